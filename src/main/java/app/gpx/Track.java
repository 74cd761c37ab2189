/*
 * Holds a track as an ordered list of TrackPoints plus display and sync metadata, and works on it
 * for recording, editing, summarising, voice guidance and GPX export. During recording, onLocation
 * appends filtered fixes. Edits include cuts, duplicate removal, simplification and resets of
 * times or elevations. computeDistances or computeRecordedTimes fill the per-point caches that
 * ascentFrom, descentFrom and describe read; these caches are filled once and reused, so after the
 * points change, resetComputation has to run before figures are computed again. provideDirections
 * asks getNextTrackPoint for the point ahead and uses the guidance fields to avoid repeating
 * announcements. Equality, hashing and copy cover only the metadata and the point list.
 */
package app.gpx;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import app.map.data.LazyLogger;
import app.map.data.R;

import com.ralsaria.mapslibrary.GeoUtils;
import com.ralsaria.mapslibrary.PlayLocationController;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.math.MathKt;

import navigation.AudioFiles;
import navigation.AudioPlayer;
import navigation.RouteSegment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

/**
 * Recorded fixes arrive through onLocation. elevations and distances are caches derived from
 * trackpoints. nextCoor, lastAnnounced, badPosCount and nextIndex carry voice guidance between
 * calls.
 */
public final class Track implements PlayLocationController.LocationDelegate {
   private int id;
   @NotNull
   private String name;
   @NotNull
   private String description;
   private long timestamp;
   private int color;
   private float lineWidth;
   @NotNull
   private String commercialId;
   @NotNull
   private String image;
   private long lastChange;
   private int serverId;
   /**
    * Point order matters everywhere: segments, parts, cuts and caches are all indexed by position
    * in this list.
    */
   @NotNull
   private List<TrackPoint> trackpoints;
   /**
    * Smoothed elevations, one per point once filled by computeDistances; ascentFrom and
    * descentFrom read only this cache, never the points.
    */
   private final List<Float> elevations;
   /**
    * Running totals, one per point, from computeDistances or computeRecordedTimes; describe reads
    * them as seconds.
    */
   private final List<Double> distances;
   /**
    * Point ahead at the last announcement; provideDirections stays quiet while the point ahead is
    * unchanged and no nearer step has been reached.
    */
   private TrackPoint nextCoor;
   /**
    * Distance step of the last announcement; 987654 marks the off-track state.
    */
   private int lastAnnounced;
   /**
    * Consecutive guidance calls at 100 or more from the track line.
    */
   private int badPosCount;
   /**
    * Index of the point last returned by getNextTrackPoint.
    */
   private int nextIndex;

   // Replaces every argument whose bit is set in mask with the current value of the track.
   public static Track copy$default(Track track, int id, String name, String description, long timestamp, int color, float lineWidth, String commercialId, String image, long lastChange, int serverId, List trackpoints, int mask, Object marker) {
      if ((mask & 1) != 0) {
         id = track.id;
      }

      if ((mask & 2) != 0) {
         name = track.name;
      }

      if ((mask & 4) != 0) {
         description = track.description;
      }

      if ((mask & 8) != 0) {
         timestamp = track.timestamp;
      }

      if ((mask & 16) != 0) {
         color = track.color;
      }

      if ((mask & 32) != 0) {
         lineWidth = track.lineWidth;
      }

      if ((mask & 64) != 0) {
         commercialId = track.commercialId;
      }

      if ((mask & 128) != 0) {
         image = track.image;
      }

      if ((mask & 256) != 0) {
         lastChange = track.lastChange;
      }

      if ((mask & 512) != 0) {
         serverId = track.serverId;
      }

      if ((mask & 1024) != 0) {
         trackpoints = track.trackpoints;
      }

      return track.copy(id, name, description, timestamp, color, lineWidth, commercialId, image, lastChange, serverId, trackpoints);
   }

   // Moving average over six neighbouring elevations; the first three and last three values stay as they are.
   private final List<Float> smoothElevations() {
      if (this.trackpoints.isEmpty()) {
         return new ArrayList<>();
      } else {
         Iterable<TrackPoint> points = this.trackpoints;
         ArrayList<Float> eles = new ArrayList<>(this.trackpoints.size());

         for (TrackPoint it : points) {
            eles.add(it.getElevation());
         }

         int k = eles.size();
         if (k < 7) {
            return eles;
         } else {
            // Window sums read from the unsmoothed eles, so values already smoothed in eles2 never
            // feed later windows.
            List<Float> eles2 = CollectionsKt.toMutableList((Collection<Float>) eles);
            // The window for index first runs from first-3 to first+2, which is three values
            // before, the value itself and two after. With k = 7 only index 3 changes, to the mean
            // of indices 0 to 5.
            int last = k - 4;
            int first = 3;
            if (first <= last) {
               while (true) {
                  int j = first - 3;
                  int end = first + 2;
                  float e = 0.0F;
                  if (j <= end) {
                     while (true) {
                        if (j >= 0 && j < k) {
                           e += eles.get(j);
                        }

                        if (j == end) {
                           break;
                        }

                        ++j;
                     }
                  }

                  eles2.set(first, e / 6);
                  if (first == last) {
                     return eles2;
                  }

                  ++first;
               }
            }

            return eles2;
         }
      }
   }

   /**
    * Adds up every drop between consecutive cached elevations from startTrackPoint on and returns
    * it as a positive number. For example, 100, 90, 95, 80 gives 10 + 15 = 25. With an empty
    * elevations cache the loop never runs and the result is 0.
    */
   private final float descentFrom(int startTrackPoint) {
      if (this.trackpoints.size() < 1) {
         return 0.0F;
      } else {
         int i = startTrackPoint;
         float descent = 0.0F;

         // The loop stops at whichever of the point list and the elevations cache is shorter, so a
         // partly filled cache is never read past its end.
         while (i < this.trackpoints.size() - 1 && i < this.elevations.size() - 1) {
            float diff = this.elevations.get(i + 1) - this.elevations.get(i);
            if (diff < 0.0F) {
               descent += diff;
            }

            ++i;
         }

         return -descent;
      }
   }

   /**
    * Works on the track passed in, not on this one, and returns true when any coordinate occurs
    * more than once.
    */
   public final boolean removeDuplicatePoints(@NotNull Track track, boolean leaveTracksIntact) {
      Intrinsics.checkNotNullParameter(track, "track");
      // PointF equality compares x and y, so two points count as duplicates only when both
      // coordinates match exactly. The insertion-ordered set lets the first occurrence win.
      Set<PointF> filter = new LinkedHashSet<>();
      boolean changed = false;
      int oldSize = track.trackpoints.size();
      if (!leaveTracksIntact) {
         Collection<TrackPoint> unique = new ArrayList<>();

         for (TrackPoint it : track.trackpoints) {
            if (filter.add(it.getCoor())) {
               unique.add(it);
            }
         }

         // In this branch the list stays as it is; the result compares the original count with the
         // number of distinct coordinates.
         if (oldSize != filter.size()) {
            changed = true;
         }
      } else {
         Collection<TrackPoint> unique = new ArrayList<>();

         for (TrackPoint it : track.trackpoints) {
            if (filter.add(it.getCoor())) {
               unique.add(it);
            }
         }

         // The point list is replaced by a new mutable list holding the first occurrence of each
         // coordinate, in the original order.
         track.trackpoints = CollectionsKt.toMutableList(unique);
         if (oldSize != track.trackpoints.size()) {
            changed = true;
         }
      }

      return changed;
   }

   /**
    * Bit 2 of mask stands for leaveTracksIntact, which then defaults to false.
    */
   public static boolean removeDuplicatePoints$default(Track self, Track track, boolean leaveTracksIntact, int mask, Object marker) {
      return self.removeDuplicatePoints(track, (mask & 2) != 0 ? false : leaveTracksIntact);
   }

   /**
    * Cuts the given track into parts at points flagged as new parts and simplifies each part with
    * GeoUtils.simplifyTrack at the given accuracy. It returns a copy of that track, with the same
    * metadata, whose points are the joined results.
    */
   @NotNull
   public final Track simplify(@NotNull Track track, double accuracy) {
      Intrinsics.checkNotNullParameter(track, "track");
      ArrayList<List<TrackPoint>> splitLines = new ArrayList<>();
      ArrayList<TrackPoint> points = new ArrayList<>();
      int i = 0;

      for (TrackPoint it : track.trackpoints) {
         int index = i++;
         if (index < 0) {
            CollectionsKt.throwIndexOverflow();
         }

         // A flagged point closes the open part and opens another. Points before the first flagged
         // point are never collected, because they arrive while the open part is empty.
         if (it.isNewPart() && !points.isEmpty()) {
            splitLines.add(points);
            points = new ArrayList<>();
            points.add(it);
         } else if (it.isNewPart() && points.isEmpty()) {
            points = new ArrayList<>();
            points.add(it);
         } else if (!points.isEmpty()) {
            points.add(it);
         }

         // i already counts the current point, so this fires on the last point and closes the
         // final part.
         if (track.trackpoints.size() == i) {
            splitLines.add(points);
         }
      }

      List<TrackPoint> combined = new ArrayList<>();
      // Reached only for an empty track, since a non-empty one always adds its last part just
      // above.
      if (splitLines.isEmpty()) {
         splitLines.add(points);
      }

      for (List<TrackPoint> it : splitLines) {
         // Parts of three points or fewer are left out of the result.
         if (it.size() > 3) {
            if (track.trackpoints.get(0).getId() == 1) {
               it.remove(CollectionsKt.last(it).getSequence());
            }

            List<TrackPoint> simplified = GeoUtils.INSTANCE.simplifyTrack(it, accuracy);
            // The first point of each simplified part is flagged, so the parts stay apart in the
            // combined list.
            simplified.get(0).setNewPart(true);
            combined.addAll(simplified);
         }
      }

      // Mask 1023 sets the bits of the ten metadata fields, so they are taken from track. Bit 1024
      // stays clear, so combined becomes the point list.
      return copy$default(track, 0, null, null, 0L, 0, 0.0F, null, null, 0L, 0, combined, 1023, null);
   }

   /**
    * Sums every rise between consecutive cached elevations from startTrackPoint on. For example,
    * 100, 110, 105, 120 gives 10 + 15 = 25. It returns 0 until computeDistances has filled the
    * elevations cache.
    */
   public final float ascentFrom(int startTrackPoint) {
      if (this.trackpoints.size() < 1) {
         return 0.0F;
      } else {
         int i = startTrackPoint;
         float ascent = 0.0F;

         while (i < this.trackpoints.size() - 1 && i < this.elevations.size() - 1) {
            float diff = this.elevations.get(i + 1) - this.elevations.get(i);
            if (diff > 0.0F) {
               ascent += diff;
            }

            ++i;
         }

         return ascent;
      }
   }

   /**
    * The new Track wraps the same trackpoints list object, so point edits through either track
    * show in both. It starts with empty caches and fresh guidance state.
    */
   @NotNull
   public final Track copy(int id, @NotNull String name, @NotNull String description, long timestamp, int color, float lineWidth, @NotNull String commercialId, @NotNull String image, long lastChange, int serverId, @NotNull List<TrackPoint> trackpoints) {
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(description, "description");
      Intrinsics.checkNotNullParameter(commercialId, "commercialid");
      Intrinsics.checkNotNullParameter(image, "image");
      Intrinsics.checkNotNullParameter(trackpoints, "trackpoints");
      return new Track(id, name, description, timestamp, color, lineWidth, commercialId, image, lastChange, serverId, trackpoints);
   }

   /**
    * Compares only the eleven constructor fields. Caches and guidance fields are ignored, so
    * tracks with the same data are equal whatever has been computed on them.
    */
   @Override
   public boolean equals(@Nullable Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Track)) {
         return false;
      } else {
         Track track = (Track) other;
         if (this.id != track.id) {
            return false;
         } else if (!Objects.equals(this.name, track.name)) {
            return false;
         } else if (!Objects.equals(this.description, track.description)) {
            return false;
         } else if (this.timestamp != track.timestamp) {
            return false;
         } else if (this.color != track.color) {
            return false;
         } else if (Float.compare(this.lineWidth, track.lineWidth) != 0) {
            return false;
         } else if (!Objects.equals(this.commercialId, track.commercialId)) {
            return false;
         } else if (!Objects.equals(this.image, track.image)) {
            return false;
         } else if (this.lastChange != track.lastChange) {
            return false;
         } else if (this.serverId != track.serverId) {
            return false;
         } else {
            return Objects.equals(this.trackpoints, track.trackpoints);
         }
      }
   }

   /**
    * Combines the same fields as equals with the factor 31. lineWidth enters by its bit pattern,
    * in line with Float.compare in equals.
    */
   @Override
   public int hashCode() {
      int result = this.id;
      result = result * 31 + this.name.hashCode();
      result = result * 31 + this.description.hashCode();
      result = result * 31 + Long.hashCode(this.timestamp);
      result = result * 31 + this.color;
      result = result * 31 + Float.floatToIntBits(this.lineWidth);
      result = result * 31 + this.commercialId.hashCode();
      result = result * 31 + this.image.hashCode();
      result = result * 31 + Long.hashCode(this.lastChange);
      result = result * 31 + this.serverId;
      result = result * 31 + this.trackpoints.hashCode();
      return result;
   }

   @NotNull
   @Override
   public String toString() {
      return "Track(id=" + this.id + ", name=" + this.name + ", description=" + this.description + ", timestamp=" + this.timestamp + ", color=" + this.color + ", lineWidth=" + this.lineWidth + ", commercialid=" + this.commercialId + ", image=" + this.image + ", lastchange=" + this.lastChange + ", serverid=" + this.serverId + ", trackpoints=" + this.trackpoints + ")";
   }

   /**
    * Keeps the given list itself as trackpoints rather than a copy of it.
    */
   public Track(int id, @NotNull String name, @NotNull String description, long timestamp, int color, float lineWidth, @NotNull String commercialId, @NotNull String image, long lastChange, int serverId, @NotNull List<TrackPoint> trackpoints) {
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(description, "description");
      Intrinsics.checkNotNullParameter(commercialId, "commercialid");
      Intrinsics.checkNotNullParameter(image, "image");
      Intrinsics.checkNotNullParameter(trackpoints, "trackpoints");
      this.id = id;
      this.name = name;
      this.description = description;
      this.timestamp = timestamp;
      this.color = color;
      this.lineWidth = lineWidth;
      this.commercialId = commercialId;
      this.image = image;
      this.lastChange = lastChange;
      this.serverId = serverId;
      this.trackpoints = trackpoints;
      this.elevations = new ArrayList<>();
      this.distances = new ArrayList<>();
      // -1 stands for nothing announced yet, below every distance step provideDirections can
      // produce.
      this.lastAnnounced = -1;
   }

   // A track with every field at its default value.
   public Track() {
      this(0, null, null, 0L, 0, 0.0F, null, null, 0L, 0, null, 2047, null);
   }

   // Uses the default value for every argument whose bit is set in mask.
   public Track(int id, String name, String description, long timestamp, int color, float lineWidth, String commercialId, String image, long lastChange, int serverId, List trackpoints, int mask, DefaultConstructorMarker marker) {
      // Example: mask 2047 sets all eleven bits, so every argument is replaced. The track gets id
      // 0, name Track, a colour with alpha 191, width 7, empty strings, zero times and ids, and a
      // new empty list.
      this((mask & 1) != 0 ? 0 : id, (mask & 2) != 0 ? "Track" : name, (mask & 4) != 0 ? "" : description, (mask & 8) != 0 ? 0L : timestamp,
            (mask & 16) != 0 ? Color.argb(191, 217, 70, 210) : color, (mask & 32) != 0 ? 7.0F : lineWidth,
            (mask & 64) != 0 ? "" : commercialId, (mask & 128) == 0 ? image : "", (mask & 256) == 0 ? lastChange : 0L,
            (mask & 512) == 0 ? serverId : 0, (mask & 1024) != 0 ? new ArrayList() : trackpoints);
   }

   public final int getId() {
      return this.id;
   }

   public final void setId(int id) {
      this.id = id;
   }

   @NotNull
   public final String getName() {
      return this.name;
   }

   public final void setName(@NotNull String name) {
      Intrinsics.checkNotNullParameter(name, "<set-?>");
      this.name = name;
   }

   @NotNull
   public final String getDescription() {
      return this.description;
   }

   public final void setDescription(@NotNull String description) {
      Intrinsics.checkNotNullParameter(description, "<set-?>");
      this.description = description;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   public final void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public final int getColor() {
      return this.color;
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final float getLineWidth() {
      return this.lineWidth;
   }

   public final void setLineWidth(float lineWidth) {
      this.lineWidth = lineWidth;
   }

   @NotNull
   public final String getCommercialId() {
      return this.commercialId;
   }

   @NotNull
   public final String getImage() {
      return this.image;
   }

   public final long getLastChange() {
      return this.lastChange;
   }

   public final int getServerId() {
      return this.serverId;
   }

   @NotNull
   public final List<TrackPoint> getTrackpoints() {
      return this.trackpoints;
   }

   /**
    * Returns the live cache itself, which stays empty until computeDistances fills it.
    */
   public final List<Float> getElevations() {
      return this.elevations;
   }

   /**
    * Returns the live cache; resetComputation and resetTimes clear it.
    */
   public final List<Double> getDistances() {
      return this.distances;
   }

   // Earliest point time, or the track's own timestamp when the points carry no time.
   public final Date getStartDate() {
      if (this.trackpoints.size() == 0) {
         return new Date(this.timestamp);
      }

      Iterator<TrackPoint> iterator = this.trackpoints.iterator();
      if (!iterator.hasNext()) {
         throw new NoSuchElementException();
      }

      long earliest = iterator.next().getTimestamp();
      while (iterator.hasNext()) {
         long time = iterator.next().getTimestamp();
         if (earliest > time) {
            earliest = time;
         }
      }

      // When other times are positive, a single point with timestamp 0 pulls the minimum to 0, and
      // that alone brings the fallback.
      return new Date(earliest == 0L ? this.timestamp : earliest);
   }

   /**
    * Projects p1 onto the segment s1 to s2 with parameter t, which is 0 at s1 and 1 at s2. Only
    * when the foot lies on the segment does it compare the perpendicular distance with difference,
    * in coordinate units. Example: s1 (0,0), s2 (2,0) and p1 (1,0.5) give t 0.5, foot (1,0) and
    * distance 0.5.
    */
   private final boolean isNearSegment(PointF p1, PointF s1, PointF s2, float difference) {
      float dx = s2.x - s1.x;
      float dy = s2.y - s1.y;
      // For a zero-length segment t is NaN or infinite, and either way the method returns false.
      float t = ((p1.x - s1.x) * dx + (p1.y - s1.y) * dy) / (dx * dx + dy * dy);
      if (!((double) t < 0.0D) && !((double) t > 1.0D)) {
         float distance = (float) Math.sqrt((float) Math.pow((double) (p1.x - (s1.x + dx * t)), 2.0D) + (float) Math.pow((double) (p1.y - (s1.y + t * dy)), 2.0D));
         return distance < difference;
      } else {
         return false;
      }
   }

   /**
    * Tests whether c lies within accuracy of a segment, in coordinate units. A cheap box test
    * first keeps only the points within 9 × accuracy of c on both axes; then the segments on
    * either side of each kept point are checked exactly.
    */
   public final boolean isNear(@NotNull PointF c, float accuracy) {
      Intrinsics.checkNotNullParameter(c, "c");
      float dist = 9 * accuracy;
      ArrayList<Integer> candidates = new ArrayList<>();
      int i = 0;

      for (TrackPoint it : this.trackpoints) {
         int index = i++;
         if (index < 0) {
            CollectionsKt.throwIndexOverflow();
         }

         if (Math.abs(c.x - it.getCoor().x) < dist && Math.abs(c.y - it.getCoor().y) < dist) {
            candidates.add(index);
         }
      }

      if (candidates.isEmpty()) {
         return false;
      } else {
         Iterator<Integer> iterator = candidates.iterator();

         while (iterator.hasNext()) {
            int index = iterator.next();
            PointF tpc = this.trackpoints.get(index).getCoor();
            // Index 0 has no segment before it and the last point has none after it, hence the
            // bounds checks.
            if (index > 0 && this.isNearSegment(c, this.trackpoints.get(index - 1).getCoor(), tpc, accuracy)) {
               return true;
            }

            if (index < this.trackpoints.size() - 1 && this.isNearSegment(c, tpc, this.trackpoints.get(index + 1).getCoor(), accuracy)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Fills both caches for time estimates. elevations gets the smoothed elevations. distances gets
    * a running total that starts at 0 and adds, for each step, GeoUtils.estimateSpeed of the step
    * length in metres and the two smoothed elevations.
    */
   public final void computeDistances() {
      if (this.trackpoints.size() != 0) {
         // A first elevation of exactly 0, as left by zeroFlatElevations or resetPoints, skips
         // everything, and describe in time mode then returns an empty string.
         if (this.trackpoints.get(0).getElevation() != 0.0F) {
            int size = this.trackpoints.size();
            // Appended only while shorter than the point list, so a filled cache is never refilled
            // until it is cleared.
            if (this.elevations.size() < this.trackpoints.size()) {
               this.elevations.addAll(this.smoothElevations());
            }

            if (this.elevations.size() >= this.trackpoints.size()) {
               if (this.distances.size() != size) {
                  this.distances.add(0.0D);
                  int i = 1;
                  if (size >= 2) {
                     do {
                        TrackPoint trackPoint1 = this.trackpoints.get(i - 1);
                        TrackPoint trackPoint2 = this.trackpoints.get(i);
                        // The first point of a new part adds nothing, so the gap between parts
                        // does not count towards the total.
                        if (trackPoint2.isNewPart()) {
                           this.distances.add(this.distances.get(i - 1));
                        } else {
                           GeoUtils geo = GeoUtils.INSTANCE;
                           double distBetween = geo.estimateSpeed(geo.distanceMeters(trackPoint1.getCoor(), trackPoint2.getCoor()), this.elevations.get(i - 1), this.elevations.get(i));
                           double currentDist = this.distances.get(i - 1) + distBetween;
                           this.distances.add(currentDist);
                        }

                        ++i;
                     } while (i < size);
                  }
               }
            }
         }
      }
   }

   // Fills the distances with the seconds elapsed since the first point, taken from the recorded timestamps.
   public final void computeRecordedTimes() {
      if (this.trackpoints.size() == 0) {
         return;
      }

      if (this.distances.size() == 0) {
         // Both end timestamps must be set and differ, and the cache must be empty. For example, a
         // start at 1000 ms and a point at 61000 ms give 60.0.
         if (this.trackpoints.get(0).getTimestamp() > 0L && CollectionsKt.last(this.trackpoints).getTimestamp() > 0L
               && this.trackpoints.get(0).getTimestamp() != CollectionsKt.last(this.trackpoints).getTimestamp()) {
            long start = this.trackpoints.get(0).getTimestamp();
            int size = this.trackpoints.size();
            for (int i = 0; i < size; i++) {
               long elapsed = this.trackpoints.get(i).getTimestamp() - start;
               this.distances.add(elapsed / 1000.0D);
            }
         }
      }
   }

   @NotNull
   public final String describe(int startIndex, boolean overrideTimeLimit, int style, int mvtstyle) {
      String marker = "";
      if (this.trackpoints.size() == 0) {
         return "";
      } else {
         // Time mode is off only when summarising from index 0 a track whose last point has a
         // timestamp; overrideTimeLimit forces it on.
         boolean timeMode = startIndex == 0 && !this.trackpoints.isEmpty() && CollectionsKt.last(this.trackpoints).getTimestamp() != 0L ? false : true;
         if (overrideTimeLimit) {
            timeMode = true;
         }

         if (this.distances.size() == 0 && timeMode) {
            this.computeDistances();
         }

         // With no cache, for instance when the first elevation is 0, time mode gives an empty
         // string.
         if (this.distances.size() <= 0 && timeMode) {
            return "";
         } else {
            int startTrackPoint;
            double totalSeconds;
            String percentString;
            if (timeMode) {
               // A start at or past the last cached entry falls back to 0, the whole track.
               startTrackPoint = startIndex >= this.distances.size() - 1 ? 0 : startIndex;
               totalSeconds = this.distances.get(this.distances.size() - 1) - this.distances.get(startTrackPoint);
               if (startTrackPoint != 0) {
                  double totalTime = this.distances.get(this.distances.size() - 1) - this.distances.get(0);
                  // Share already covered: a total of 3600 with 900 remaining gives 1 - 900/3600 =
                  // 0.75, shown as 75%. Totals under 0.1 are replaced by 1, so the division never
                  // uses zero.
                  percentString = MathKt.roundToInt((1.0D - totalSeconds / (totalTime < 0.1D ? 1.0D : totalTime)) * 100.0D) + "%";
               } else {
                  percentString = "";
               }
            } else {
               totalSeconds = 0.0D;
               startTrackPoint = startIndex;
               percentString = "";
            }

            if (!timeMode) {
               // Point timestamps are in milliseconds, hence the division by 1000.
               totalSeconds = (CollectionsKt.last(this.trackpoints).getTimestamp() - CollectionsKt.first(this.trackpoints).getTimestamp()) / 1000.0D;
            }

            int hours = (int) (totalSeconds / 3600.0D);
            // Example: 5400 s gives hours 1 and minutes round(1800 / 60) = 30, shown after padding
            // as 01:30.
            int minutes = MathKt.roundToInt(totalSeconds % 3600.0D / 60.0D);
            String timeString1 = String.valueOf(hours);
            String timeString2 = String.valueOf(minutes);
            if (hours < 10) {
               timeString1 = "0" + hours;
            }

            if (minutes < 10) {
               timeString2 = "0" + minutes;
            }

            // Ascent and descent come only from the elevations cache, so outside time mode they
            // show 0 unless computeDistances has run earlier.
            int ascentApprox = (int) (float) Math.rint((double) this.ascentFrom(startTrackPoint));
            int descentApprox = (int) (float) Math.rint((double) this.descentFrom(startTrackPoint));
            // Rounds to three decimals: 12.34567 km becomes rint(12345.67) / 1000 = 12.346.
            // distanceKm receives startIndex as given, not the clamped start.
            float computedDistance = (float) Math.rint((double) (this.distanceKm(startIndex) * 1000.0F)) / 1000.0F;
            // The marker shows only together with a percentage such as 75%.
            if (percentString.length() > 1) {
               marker = "\u2316";
            }

            String modeString;
            // mvtstyle picks the symbol before the time: 1 and 2 have their own symbols, and any
            // other value gets the default.
            switch (mvtstyle) {
               case 1:
                  modeString = "\ud83d\udc5f";
                  break;
               case 2:
                  modeString = "\ud83d\udeb2\ufe0f";
                  break;
               default:
                  modeString = "\u23f1";
            }

            // Style 1 shows only distance, ascent and descent. Style 2 shows only the symbol, time
            // and percentage. Any other style shows all of them.
            if (style == 1) {
               return "\u2192\ufe0e" + computedDistance + "km \u2197\ufe0e\ufe0e" + ascentApprox + "m \u2198\ufe0e" + descentApprox + "m";
            } else {
               return style == 2 ? modeString + " " + timeString1 + ":" + timeString2 + " " + percentString : marker + percentString + " \u2192\ufe0e" + computedDistance + "km \u2197\ufe0e\ufe0e" + ascentApprox + "m \u2198\ufe0e" + descentApprox + "m " + modeString + " " + timeString1 + ":" + timeString2;
            }
         }
      }
   }

   public static String describe$default(Track track, int startIndex, boolean overrideTimeLimit, int style, int mvtstyle, int mask, Object marker) {
      // Defaults are startIndex 0, no override and style 3, which gives the full form; mvtstyle is
      // always passed through as given.
      return track.describe((mask & 1) != 0 ? 0 : startIndex, (mask & 2) != 0 ? false : overrideTimeLimit, (mask & 4) != 0 ? 3 : style, mvtstyle);
   }

   public final float distanceKm(int startIndex) {
      return GeoUtils.INSTANCE.trackLength(this, startIndex) / 1000.0F;
   }

   public final void setDefaultName() {
      // Formats the current moment in the device's default time zone.
      this.name = "Track " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
   }

   // Returns the index of the nearest segment, the distance to it and the side of the segment (1 or 2, 0 when off the segments).
   @NotNull
   public final Triple<Integer, Float, Integer> nearestSegment(@NotNull PointF c, float margin) {
      Intrinsics.checkNotNullParameter(c, "c");
      float nearestDist = 9999999.0F;
      if (this.trackpoints.size() < 2) {
         return new Triple<>(-1, 9999999.0F, 0);
      } else {
         int nearestIndex = -1;
         int j = 0;
         int i = 0;

         for (TrackPoint a : this.trackpoints) {
            int index = i++;
            if (index < 0) {
               CollectionsKt.throwIndexOverflow();
            }

            // The last point starts no segment.
            if (index < this.trackpoints.size() - 1) {
               PointF p1 = a.getCoor();
               PointF p2 = this.trackpoints.get(index + 1).getCoor();
               float dx = p2.x - p1.x;
               float dy = p2.y - p1.y;
               // t places the foot of the perpendicular from c on the segment, 0 at p1 and 1 at
               // p2. The window from -0.1 to 1.1 also accepts positions slightly beyond either
               // end.
               float t = ((c.x - p1.x) * dx + (c.y - p1.y) * dy) / (dx * dx + dy * dy);
               if ((double) t > -0.1D && (double) t < 1.1D) {
                  PointF cx = new PointF(p1.x + dx * t, p1.y + t * dy);
                  GeoUtils geo = GeoUtils.INSTANCE;
                  float dist = geo.distanceMeters(c, cx);
                  // A candidate must beat the best so far and lie closer than the segment length
                  // times margin. With margin 0.5, for example, a 40 m segment accepts only points
                  // within 20 m.
                  if (dist < nearestDist && dist < geo.distanceMeters(p1, p2) * margin) {
                     // The sign of the cross product gives the side. With x as longitude and y as
                     // latitude, a positive value means left of the direction p1 to p2 and gives
                     // 1; anything else gives 2. Example: p1 (0,0), p2 (1,0) and c (0.5,0.1) give
                     // 0.1, so 1.
                     j = (p2.x - p1.x) * (c.y - p1.y) - (p2.y - p1.y) * (c.x - p1.x) > 0.0F ? 1 : 2;
                     nearestDist = dist;
                     nearestIndex = index;
                  }
               }
            }
         }

         if (nearestIndex != -1) {
            return new Triple<>(nearestIndex, nearestDist, j);
         } else {
            // No segment qualified, so the nearer end point is returned, with side 0.
            float dStart = GeoUtils.INSTANCE.distanceMeters(c, this.trackpoints.get(0).getCoor());
            float dEnd = GeoUtils.INSTANCE.distanceMeters(c, CollectionsKt.last(this.trackpoints).getCoor());
            return dStart < dEnd ? new Triple<>(0, dStart, 0) : new Triple<>(this.trackpoints.size() - 1, dEnd, 0);
         }
      }
   }

   /**
    * Sets every elevation to 0 and every timestamp to the current time, and drops the elevations
    * cache; the distances cache stays as it is.
    */
   public final void resetPoints() {
      for (TrackPoint it : this.trackpoints) {
         it.setElevation(0.0F);
         it.setTimestamp(new Date().getTime());
      }

      this.elevations.clear();
   }

   public final void resetTimes() {
      // Reverses the point order in place before stamping the points. The newPart flags stay on
      // the same point objects, and the distances cache is dropped.
      CollectionsKt.reverse(this.trackpoints);
      this.distances.clear();

      for (TrackPoint it : this.trackpoints) {
         it.setTimestamp(new Date().getTime());
      }
   }

   // Removes every point after the given index.
   public final void cutAfter(int index) {
      if (index <= 0) {
         return;
      }

      if (index >= this.trackpoints.size()) {
         return;
      }

      // Example: 10 points and index 6 give count 4, and three removals at index 7 keep points 0
      // to 6. Index 0 or an index past the end leaves the list unchanged.
      int count = this.trackpoints.size() - index;
      for (int k = 1; k < count; k++) {
         this.trackpoints.remove(index + 1);
      }
   }

   // Removes the first count points and starts a new part at the remaining first point.
   public final void cutBefore(int count) {
      if (count <= 0) {
         return;
      }

      // A count of the whole size or more changes nothing, so at least one point always remains.
      if (count >= this.trackpoints.size()) {
         return;
      }

      for (int k = 1; k <= count; k++) {
         this.trackpoints.remove(0);
      }

      if (this.trackpoints.size() > 0) {
         this.trackpoints.get(0).setNewPart(true);
      }
   }

   /**
    * When every point has the same elevation as the first, including a track that is already all
    * 0, logs this through FlatElevationLog and sets each elevation to 0. A first elevation of 0
    * then stops computeDistances and keeps ele out of the GPX export.
    */
   public final void zeroFlatElevations() {
      if (this.trackpoints.size() != 0) {
         float previousElevation = CollectionsKt.first(this.trackpoints).getElevation();
         boolean flat = true;

         for (TrackPoint e : this.trackpoints) {
            if (e.getElevation() != previousElevation) {
               flat = false;
               break;
            }
         }

         if (flat) {
            LazyLogger.info(this, FlatElevationLog.INSTANCE);

            for (TrackPoint it : this.trackpoints) {
               it.setElevation(0.0F);
            }
         }
      }
   }

   /**
    * Appends a point with id 0. The first point of a track is always flagged as a new part,
    * whatever newPart says.
    */
   public final void addPoint(@NotNull PointF coor, float elevation, boolean newPart, long timestamp) {
      Intrinsics.checkNotNullParameter(coor, "coor");
      TrackPoint trackPoint = new TrackPoint(0, newPart, coor, elevation, timestamp);
      if (this.trackpoints.size() == 0) {
         trackPoint.setNewPart(true);
      }

      this.trackpoints.add(trackPoint);
   }

   public static void addPoint$default(Track track, PointF coor, float elevation, boolean newPart, long timestamp, int mask, Object marker) {
      // Bits 2, 4 and 8 stand for elevation, newPart and timestamp, which then default to 0, false
      // and 0.
      track.addPoint(coor, (mask & 2) != 0 ? 0.0F : elevation, (mask & 4) != 0 ? false : newPart, (mask & 8) != 0 ? 0L : timestamp);
   }

   /**
    * Changes the flag on the given object itself when it becomes the first point.
    */
   public final void addTrackpoint(@NotNull TrackPoint trackPoint) {
      Intrinsics.checkNotNullParameter(trackPoint, "trackPoint");
      if (this.trackpoints.size() == 0) {
         trackPoint.setNewPart(true);
      }

      this.trackpoints.add(trackPoint);
   }

   // Drops the cached elevations and distances, so they are computed again from the points.
   public final void resetComputation() {
      this.elevations.clear();
      this.distances.clear();
   }

   // Ends a recording: a track without real elevations gets 0 everywhere, and the caches filled
   // while recording are dropped.
   public final void finishRecording() {
      this.zeroFlatElevations();
      this.resetComputation();
   }

   /**
    * True when any point after the first starts a new part; the first point's own flag does not
    * count.
    */
   public final boolean hasPauses() {
      int i = 0;

      for (TrackPoint t : this.trackpoints) {
         int index = i++;
         if (index < 0) {
            CollectionsKt.throwIndexOverflow();
         }

         if (index != 0 && t.isNewPart()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Records a fix as a point with x as longitude and y as latitude, both narrowed to float. Fixes
    * with horizontal accuracy of 250 m or worse are logged and dropped.
    */
   @Override
   public void onLocation(Location location) {
      if (location != null) {
         double latitude = location.getLatitude();
         double longitude = location.getLongitude();
         Ref.FloatRef elevation = new Ref.FloatRef();
         elevation.element = (float) location.getAltitude();
         float accuracy = location.getAccuracy();
         float verticalAccuracyMeters;
         // Vertical accuracy is read only from Android O on and when present. Otherwise horizontal
         // accuracy stands in, so a fix with horizontal accuracy above 50 m also loses its
         // altitude below.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            verticalAccuracyMeters = location.getVerticalAccuracyMeters();
         } else {
            verticalAccuracyMeters = accuracy;
         }

         LazyLogger.debug(this, () -> "TRACK GOT LOCATION: LAT: " + latitude + " LON: " + longitude + " (Acc: " + accuracy + ") Elevation: " + elevation.element
               + " (VertAcc: " + verticalAccuracyMeters + ") BEARING: " + location.getBearing());
         PointF coor = new PointF((float) longitude, (float) latitude);
         // Only the first recorded point starts a new part.
         boolean newPart = this.trackpoints.size() == 0;
         long time = location.getTime();
         if (accuracy < 250.0F) {
            // An unreliable altitude is replaced by the last known elevation.
            if (verticalAccuracyMeters > 50.0F) {
               elevation.element = this.trackpoints.size() > 0 ? CollectionsKt.last(this.trackpoints).getElevation() : 0.0F;
            }

            this.addPoint(coor, elevation.element, newPart, time);
         } else {
            LazyLogger.warn(this, () -> "Not adding LOCATION, Accuracy is: " + accuracy);
         }
      }
   }

   /**
    * Plays a voice announcement for the point ahead: its distance, the turn there and the slope
    * after it, or an off-track, bad-position or continue notice. For the same point ahead,
    * announcements come only as the distance shrinks, with some steps skipped.
    */
   public final void provideDirections(@Nullable PointF nearbyCoor, double distanceToTrackLine, @NotNull Context context, @NotNull String volumePreferenceKey) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(volumePreferenceKey, "volumePreferenceKey");
      if (this.trackpoints.size() == 0) {
         return;
      }

      if (nearbyCoor == null) {
         return;
      }

      AudioPlayer player = AudioPlayer.forContext(context, volumePreferenceKey);
      Intrinsics.checkNotNullExpressionValue(player, "sharedInstance(...)");
      // Nothing new is announced while earlier clips are still queued.
      if (player.queueSize() != 0) {
         return;
      }

      TrackPoint nextTrackCoor = this.getNextTrackPoint(nearbyCoor);
      if (nextTrackCoor == null) {
         return;
      }

      GeoUtils geo = GeoUtils.INSTANCE;
      float distance = geo.distanceMeters(nearbyCoor, nextTrackCoor.getCoor());
      boolean goingStraight = true;
      double slope;
      double angle;
      // Turn and slope need points on both sides of the point ahead, so the first and last points
      // get angle 9999, which later selects the reached clip.
      if (nextTrackCoor.getSequence() > 0 && nextTrackCoor.getSequence() < this.trackpoints.size() - 1) {
         TrackPoint ptprev = this.trackpoints.get(nextTrackCoor.getSequence() - 1);
         TrackPoint ptnext = this.trackpoints.get(nextTrackCoor.getSequence() + 1);
         double prevBearing = ptprev.bearingTo(nextTrackCoor);
         // The turn angle is the change of bearing at the point ahead, brought into -180 to 180.
         // Example: arriving at 350 and leaving at 10 gives -340, plus 360 = 20, a half right; the
         // reverse gives 340, turned into -20, a half left.
         angle = nextTrackCoor.bearingTo(ptnext) - prevBearing;
         if (angle > 180.0D) {
            angle = -(360 - angle);
         }

         if (angle < -180.0D) {
            angle += (double) 360;
         }

         double segLenM = geo.distanceMeters(nextTrackCoor.getCoor(), ptprev.getCoor());
         if (segLenM > 0.0D) {
            // Slope in percent: the rise from the point ahead to the next one over the length of
            // the segment before it. For example, 5 m over 50 m is 10, which selects up.
            slope = 100 * (ptnext.getElevation() - nextTrackCoor.getElevation()) / segLenM;
         } else {
            slope = 0.0D;
         }
      } else {
         slope = 0.0D;
         angle = 9999.0D;
      }

      AudioFiles adf = AudioFiles.forContext(context);
      Intrinsics.checkNotNullExpressionValue(adf, "sharedInstance(...)");
      // Distance to announce, rounded to steps of ten meters; 9999 means nothing to announce.
      int d;
      // Within 12 m, d is 10 ("now"). Up to 265 m, d is the first step above the distance, less
      // five. 30 m meets step 35 and gives 30, 13 m meets step 25 and gives 20, and 264 m gives 260.
      if (distance <= 265.0F) {
         if (distance <= 12.0D) {
            d = 10;
         } else {
            d = 9999;

            for (float step = 25.0F; step <= 265.0F; step += 10.0F) {
               if (distance < step) {
                  d = (int) step - 5;
                  break;
               }
            }
         }
      } else {
         d = 9999;
      }

      // Same point ahead and no nearer step than last time: stay silent.
      if (Objects.equals(nextTrackCoor, this.nextCoor) && d >= this.lastAnnounced) {
         return;
      }

      // Also silent for certain drops, and lastAnnounced keeps its old value. From 100, the steps
      // 90, 80, 70, 60 and 50 are skipped; 40 is announced, because a drop of 60 needs d above 40.
      if (Objects.equals(nextTrackCoor, this.nextCoor) && d >= 20 && (d == this.lastAnnounced - 10 || d == this.lastAnnounced - 20 && d > 20 || d == this.lastAnnounced - 30 && d > 30 || d == this.lastAnnounced - 40 && d > 30 || d == this.lastAnnounced - 50 && d > 40 || d == this.lastAnnounced - 60 && d > 40 || d == this.lastAnnounced - 70 && d > 40 || d == this.lastAnnounced - 80 && d > 40)) {
         return;
      }

      AssetFileDescriptor adfSlope;
      // Above 20, above 8 and above 2.5 percent pick the three uphill clips and the mirrored
      // values the downhill ones; from -2.5 to 2.5 there is no slope clip.
      if (slope > 20.0D) {
         adfSlope = adf.getAsset("sup");
      } else if (slope > 8.0D) {
         adfSlope = adf.getAsset("up");
      } else if (slope > 2.5D) {
         adfSlope = adf.getAsset("hup");
      } else if (slope < -20.0D) {
         adfSlope = adf.getAsset("sdown");
      } else if (slope < -8.0D) {
         adfSlope = adf.getAsset("down");
      } else if (!(slope < -2.5D)) {
         adfSlope = null;
      } else {
         adfSlope = adf.getAsset("hdown");
      }

      // nextCoor is updated even when the off-track branch returns below.
      this.nextCoor = nextTrackCoor;
      // getNextTrackPoint gives distance 50 when no segment lies nearer than 50 m: off the track.
      if (distanceToTrackLine <= 30.0D && nextTrackCoor.getDistance() >= 50.0D) {
         Log.v("smma", "nextTrackCoor.distanceToTrackLine:" + nextTrackCoor.getDistance());
         // The off clip plays once per stretch off the track. No distance step equals 987654 or
         // lies 10 to 80 below it, so the first announcement after returning is not suppressed.
         if (this.lastAnnounced != 987654) {
            player.enqueue(AudioFiles.shared().getAsset("off"));
            player.play();
         }

         this.lastAnnounced = 987654;
         return;
      }

      this.lastAnnounced = d;
      if (distanceToTrackLine < 100.0D) {
         this.badPosCount = 0;
      } else {
         ++this.badPosCount;
         // The clip is queued only on the third call in a row at 100 or more; any closer call
         // restarts the count.
         if (this.badPosCount == 3) {
            player.enqueue(AudioFiles.shared().getAsset("badpos"));
         }
      }

      // Nothing within 265 m: the continue clip plays. With lastAnnounced now 9999, the same point
      // ahead stays silent until it comes within range.
      if (d == 9999) {
         player.enqueue(AudioFiles.shared().getAsset("cont"));
         player.play();
         return;
      }

      AssetFileDescriptor adfAngle;
      // Bands in degrees: under 18 either way is straight, 18 to 45 is half, 45 to 100 is full and
      // 100 or more is sharp; positive angles are right and negative ones left.
      if (angle == 9999.0D) {
         adfAngle = adf.getAsset("reached");
         goingStraight = false;
      } else if (angle < 18.0D && angle > -18.0D) {
         adfAngle = adf.getAsset("straight");
      } else if (angle >= 18.0D && angle < 45.0D) {
         adfAngle = adf.getAsset("hright");
         goingStraight = false;
      } else if (angle <= -18.0D && angle > -45.0D) {
         adfAngle = adf.getAsset("hleft");
         goingStraight = false;
      } else if (angle >= 45.0D && angle < 100.0D) {
         adfAngle = adf.getAsset("right");
         goingStraight = false;
      } else if (angle <= -45.0D && angle > -100.0D) {
         adfAngle = adf.getAsset("left");
         goingStraight = false;
      } else if (angle >= 100.0D) {
         adfAngle = adf.getAsset("sright");
         goingStraight = false;
      } else if (!(angle <= -100.0D)) {
         adfAngle = null;
         goingStraight = false;
      } else {
         adfAngle = adf.getAsset("sleft");
         goingStraight = false;
      }

      Log.v("smma", "Track provideDirections ang:" + angle + " slope:" + slope + " dist:" + distance + " di:" + d);
      // At d 10 the now clip comes only before a turn; when going straight just the straight clip
      // plays.
      if (d == 10) {
         if (!goingStraight) {
            player.enqueue(AudioFiles.shared().getAsset("now"));
         }
      } else {
         // After this, distance clips are needed only for 20 to 200 and for 250: 240 to 260 become
         // 250, and 210 to 230 become 200.
         if (d > 230) {
            d = 250;
         } else if (d > 200) {
            d = 200;
         }

         player.enqueue(AudioFiles.shared().getAsset("in"));
         AssetFileDescriptor adfDistance = adf.getAsset("" + d);
         Intrinsics.checkNotNullExpressionValue(adfDistance, "getAdfForAudioFile(...)");
         player.enqueue(adfDistance);
         player.enqueue(AudioFiles.shared().getAsset("meter"));
      }

      if (adfAngle != null) {
         player.enqueue(adfAngle);
      }

      if (adfSlope != null) {
         player.enqueue(adfSlope);
      }

      // A single play call covers the whole queue, including a bad-position clip queued above.
      player.play();
   }

   /**
    * Returns the end point of the nearest segment within 50 whose projection of nearbyCoor lies
    * between -0.05 and 1.0, which is the point ahead. Its distance and index are written onto it
    * and the index is kept in nextIndex.
    */
   @Nullable
   public final TrackPoint getNextTrackPoint(@Nullable PointF nearbyCoor) {
      if (nearbyCoor == null) {
         Log.v("smma", "Track.getNextTrackCoor nearbyCoor==null");
         return null;
      } else if (this.trackpoints.size() < 1) {
         return null;
      } else {
         int i = 0;
         // nextIndex is reset to 0 first, so start is -2 and the scan always begins at the first
         // segment.
         this.nextIndex = 0;
         double shortestDistance = 50.0D;
         if (this.trackpoints.size() > 1) {
            int start = this.nextIndex - 2;
            if (start >= 0) {
               i = start;
            }

            while (i < this.trackpoints.size() - 1) {
               PointF trContinue = this.trackpoints.get(i).getCoor();
               // i now names the segment's end point, which is the index nextIndex records.
               ++i;
               PointF trContinue2 = this.trackpoints.get(i).getCoor();
               RouteSegment seg = new RouteSegment(trContinue, trContinue2);
               double offset = seg.positionOf(nearbyCoor);
               if (offset >= -0.05D && offset <= 1.0D) {
                  double dM = seg.distanceTo(nearbyCoor);
                  // Strict less-than lets the earlier segment win a tie.
                  if (dM < shortestDistance && i >= this.nextIndex) {
                     this.nextIndex = i;
                     shortestDistance = dM;
                  }
               }
            }
         }

         // With no segment under 50, point 0 is returned with distance 50. The stored TrackPoint
         // itself gets distance and sequence written, and provideDirections reaches the neighbours
         // through that sequence.
         TrackPoint nextTrackCoor = this.trackpoints.get(this.nextIndex);
         nextTrackCoor.setDistance(shortestDistance);
         nextTrackCoor.setSequence(this.nextIndex);
         return nextTrackCoor;
      }
   }

   /**
    * 0 before the first call of getNextTrackPoint.
    */
   public final int getNextIndex() {
      return this.nextIndex;
   }

   // Escapes characters that would otherwise break the XML markup.
   static String escapeXml(String text) {
      // & is replaced first, so the entities added after it are not escaped again. The result is
      // used here only as element text, where quotes need no escaping.
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   /**
    * Writes a GPX 1.1 file: the waypoints stored for this track id, then one trk with name,
    * optional description, a line style extension and all points. Returns the file on success, or
    * null after printing an IOException.
    */
   @Nullable
   public final File exportGpx(@NotNull File file, @NotNull Context context) {
      Intrinsics.checkNotNullParameter(file, "file");
      Intrinsics.checkNotNullParameter(context, "context");
      File result = null;
      // The formatter works in UTC, which the literal Z in the pattern requires.
      DateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      sdfOut.setTimeZone(TimeZone.getTimeZone("UTC"));
      List<Waypoint> waypoints = TrackDatabase.instance.getWaypointsByTrack(this.id);

      try {
         String appName = context.getString(R.string.TRACK_NAME);
         Intrinsics.checkNotNullExpressionValue(appName, "getString(...)");
         String lowerName = appName.toLowerCase(Locale.ROOT);
         Intrinsics.checkNotNullExpressionValue(lowerName, "toLowerCase(...)");
         // creator is the app name in lower case with spaces removed.
         String creator = lowerName.replace(" ", "");
         OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
         Throwable cause = null;

         try {
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n");
            writer.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"" + creator + "\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

            for (Waypoint waypoint : waypoints) {
               waypoint.writeWaypoint(writer);
            }

            writer.append("  <trk>\n");
            writer.append("    <name>" + escapeXml(this.name) + "</name>\n");
            if (!Objects.equals(this.description, "")) {
               // A ]]> inside the text would end the CDATA section early, so it is split across
               // two sections.
               writer.append("    <desc><![CDATA[" + this.description.replace("]]>", "]]]]><![CDATA[>") + "]]></desc>\n");
            }

            writer.append("    <extensions><line xmlns=\"http://www.topografix.com/GPX/gpx_style/0/2\">\n");
            // The low 24 bits become RGB hex and the top byte the opacity. The default colour,
            // alpha 191 with 217, 70, 210, gives #D946D2 and 191/255, about 0.749.
            String hex = String.format("#%06X", 16777215 & this.color);
            writer.append("      <color>" + hex + "</color>\n");
            writer.append("      <trackcolor>" + hex + "</trackcolor>\n");
            writer.append("      <opacity>" + (this.color >> 24 & 255) / 255.0F + "</opacity>\n");
            writer.append("      <trackopacity>" + (this.color >> 24 & 255) / 255.0F + "</trackopacity>\n");
            writer.append("      <width>" + this.lineWidth + "</width>\n");
            // weight drops the fraction of the width, so 7.5 becomes 7.
            writer.append("      <weight>" + (int) this.lineWidth + "</weight>\n");
            writer.append("    </line></extensions>\n");
            writer.append("    <trkseg>\n");

            // Part breaks are not written: every point goes into the one trkseg.
            for (TrackPoint tp : this.trackpoints) {
               writer.append("<trkpt lat=\"" + tp.getCoor().y + "\" lon=\"" + tp.getCoor().x + "\">");
               // An elevation of 0 and a timestamp of 0 count as missing and are left out.
               if (tp.getElevation() != 0.0F) {
                  writer.append("\n<ele>" + tp.getElevation() + "</ele>\n");
               }

               if (tp.getTimestamp() != 0L) {
                  writer.append("<time>" + sdfOut.format(new Date(tp.getTimestamp())) + "</time>");
               }

               writer.append("</trkpt>\n");
            }

            writer.append("    </trkseg>\n");
            writer.append("  </trk>\n");
            writer.append("</gpx>\n");
            writer.flush();
         } catch (Throwable t) {
            cause = t;
            throw t;
         } finally {
            // Closes the writer. When a throwable is already pending, a failure on close is added
            // to it as suppressed instead of replacing it.
            CloseableKt.closeFinally(writer, cause);
         }

         // Reached only when writing and closing both succeeded.
         result = file;
      } catch (IOException e) {
         e.printStackTrace();
      }

      return result;
   }
}
