/*
 * Builds the debug text for loadProfile with the profile name and the stored string it read; that
 * string is null when nothing was saved.
 */
package app.gpx;

final class ProfileLoadMessage extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   final String profile;

   final String config;

   ProfileLoadMessage(String profile, String config) {
      super(0);

      this.profile = profile;
      this.config = config;
   }

   @Override
   public final String invoke() {
      return "Loading profile " + this.profile + ": " + this.config;
   }
}
