/*
 * Builds the debug text logged when loadProfile hides a visible map object whose database name
 * does not occur in the applied profile string.
 */
package app.gpx;

import com.ralsaria.mapslibrary.MapObjects;

final class DisableMapObjectMessage extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   final MapObjects mapObject;

   DisableMapObjectMessage(MapObjects mapObject) {
      super(0);

      this.mapObject = mapObject;
   }

   @Override
   public final String invoke() {
      return "Disable " + this.mapObject.getDbName() + " as it is not found in current profile";
   }
}
