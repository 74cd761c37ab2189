/*
 * Builds the error text logged when loadProfile finds neither a stored string nor a built-in
 * default for the requested name, so nothing is applied.
 */
package app.gpx;

final class ProfileInitFailedMessage extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   final String profile;

   ProfileInitFailedMessage(String profile) {
      super(0);

      this.profile = profile;
   }

   @Override
   public final String invoke() {
      return "**** Nonexistant profile '" + this.profile + "' cannot be initialized. We leave settings as they are.";
   }
}
