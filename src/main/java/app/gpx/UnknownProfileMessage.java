/*
 * Builds the error text logged when loadProfile gets a name outside the known profile list;
 * loading still goes on.
 */
package app.gpx;

final class UnknownProfileMessage extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   final String profile;

   UnknownProfileMessage(String profile) {
      super(0);

      this.profile = profile;
   }

   @Override
   public final String invoke() {
      return "**** Nonexistant profile '" + this.profile + "' was requested";
   }
}
