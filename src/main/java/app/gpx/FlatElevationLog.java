/*
 * Supplies, through invoke, the fixed text that Track.zeroFlatElevations passes to LazyLogger.info
 * through the single shared INSTANCE when all elevations of a track match and are about to be
 * zeroed.
 */
package app.gpx;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class FlatElevationLog extends Lambda implements Function0 {
   public static final FlatElevationLog INSTANCE = new FlatElevationLog();

   FlatElevationLog() {
      super(0);
   }

   @NotNull
   @Override
   public final String invoke() {
      return "All Elevations are the same ... deleting them";
   }
}
