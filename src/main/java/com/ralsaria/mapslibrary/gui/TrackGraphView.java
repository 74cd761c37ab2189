/*
 * Draws a track's elevation profile as a custom view and lets the user scrub along it to move the
 * map. showTrack fills the shared per-point arrays of cumulative distance and altitude, looking up
 * missing elevations from two sources along the way. It also picks a target point near the map
 * center and then calls invalidate. onDraw maps distance to x and altitude to y to paint the
 * filled profile, red steep segments, red bands at part breaks, a distance grid, the target marker
 * with its label, and the axis labels. onTouchEvent maps a touch's x back to a distance and
 * centers the map on the matching trackpoint, so both need showTrack to have run first.
 */
package com.ralsaria.mapslibrary.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralsaria.mapslibrary.DhmElevation;
import com.ralsaria.mapslibrary.GeoUtils;
import com.ralsaria.mapslibrary.MapActivity;
import com.ralsaria.mapslibrary.SrtmTileCache;

import app.map.data.R;

import app.map.ui.TrackEditFragment;

import app.gpx.Track;
import app.gpx.TrackPoint;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

/**
 * The fields from distanceSum through targetIndex are rebuilt by showTrack and only read by onDraw
 * and onTouchEvent; paint is reused and reconfigured for each element drawn.
 */
public final class TrackGraphView extends View {
    public MapActivity mainActivity;
    public Track track;
    /**
     * Cumulative track length in the units of GeoUtils.distanceMeters. It starts at a tiny
     * positive value rather than zero, so the many divisions by it in onDraw and onTouchEvent stay
     * finite even when all points coincide.
     */
    private double distanceSum;
    /**
     * Entry i is the running distance up to point i. It includes the tiny starting offset, so the
     * first entry is slightly above zero.
     */
    private double[] distances;
    /**
     * Entry i is the altitude plotted for point i, or 0 when no elevation source gave a usable
     * value.
     */
    private double[] values;
    /**
     * Lowest positive altitude seen. It stays at 10000 when no point has an elevation above zero.
     */
    private double minAltitude;
    private double maxAltitude;
    /**
     * Non-null only while a trackpoint near the map center is being followed; showTrack records
     * the target altitude and distance only in that case.
     */
    private PointF mapCenter;
    /**
     * Both target values use -1 to mean no marker, and onDraw skips the marker while either one is
     * -1.
     */
    private double targetDistance;
    private double targetAltitude;
    private int targetIndex;
    private Paint paint;
    private DhmElevation elevationSource;
    private SrtmTileCache altitudeSource;
    private TrackEditFragment trackFragment;

    /**
     * Inflation constructor; it passes a default style attribute of 0 to the three-argument
     * constructor.
     */
    public TrackGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public TrackGraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // Same purpose as the reset in showTrack: keep the divisor non-zero before any track has
        // been shown.
        this.distanceSum = 1.0E-11d;
        this.paint = new Paint();
        this.elevationSource = DhmElevation.INSTANCE;
        this.altitudeSource = SrtmTileCache.INSTANCE;
    }

    /**
     * Throws if no activity has been set, which only showTrack or the setter does. The return
     * after the throw call is never reached.
     */
    public final MapActivity getMainActivity() {
        MapActivity activity = this.mainActivity;
        if (activity != null) {
            return activity;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mainActivity");
        return null;
    }

    public final void setMainActivity(MapActivity mainActivity) {
        Intrinsics.checkNotNullParameter(mainActivity, "<set-?>");
        this.mainActivity = mainActivity;
    }

    /**
     * Throws rather than returning null when no track has been set yet.
     */
    public final Track getTrack() {
        Track track = this.track;
        if (track != null) {
            return track;
        }
        Intrinsics.throwUninitializedPropertyAccessException("track");
        return null;
    }

    public final void setTrack(Track track) {
        Intrinsics.checkNotNullParameter(track, "<set-?>");
        this.track = track;
    }

    public final double getTargetDistance() {
        return this.targetDistance;
    }

    /**
     * Does not call invalidate, so a new value only appears on the next draw.
     */
    public final void setTargetDistance(double targetDistance) {
        this.targetDistance = targetDistance;
    }

    public final int getTargetIndex() {
        return this.targetIndex;
    }

    public final void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    /**
     * Returns without changing any state when the view is not visible or the track has fewer than
     * two points, so the previous graph stays. updateRequired must not be null, because
     * checkNotNull throws before any arrays are rebuilt.
     */
    public final void showTrack(Track track, MapActivity mainActivity, TrackEditFragment trackFragment, boolean useMapCenter, Integer updateRequired) {
        Intrinsics.checkNotNullParameter(track, "track");
        Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
        Intrinsics.checkNotNullParameter(trackFragment, "trackFragment");
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        if (track.getTrackpoints().size() < 2) {
            return;
        }
        setTrack(track);
        setMainActivity(mainActivity);
        this.trackFragment = trackFragment;
        // The map center is used only once the map buffer is ready; otherwise no target is
        // followed for this call.
        if (useMapCenter && mainActivity.getMapView().mapBufferIsReady()) {
            this.mapCenter = mainActivity.getMapView().getCenter();
            TrackPoint nextTrackPoint = track.getNextTrackPoint(this.mapCenter);
            // A target is kept only when the nearest trackpoint is closer than 50 by getDistance.
            // targetIndex then becomes the point before getNextIndex. If getNextIndex is 0,
            // targetIndex keeps its earlier value.
            if (nextTrackPoint != null && nextTrackPoint.getDistance() < 50.0d) {
                if (track.getNextIndex() != 0) {
                    this.targetIndex = track.getNextIndex() - 1;
                }
            } else {
                // A far or missing nearest point clears both the index and the center, so no
                // marker is captured in the loop below.
                this.targetIndex = 0;
                this.mapCenter = null;
            }
        } else {
            this.mapCenter = null;
        }
        Intrinsics.checkNotNull(updateRequired);
        trackFragment.updateDetailsText(updateRequired);
        this.trackFragment = trackFragment;
        List<TrackPoint> trackpoints = track.getTrackpoints();
        int size = trackpoints.size();
        this.distances = new double[size];
        this.values = new double[size];
        // Reset before the loop so that a previous call's marker cannot survive when no point
        // matches targetIndex this time.
        this.targetAltitude = -1.0d;
        this.targetDistance = -1.0d;
        this.distanceSum = 1.0E-10d;
        // Min starts high and max starts at 0, so the first real altitude replaces each one.
        this.minAltitude = 10000.0d;
        this.maxAltitude = 0.0d;
        PointF previousCoor = null;
        for (int index = 0; index < size; index++) {
            TrackPoint trackPoint = trackpoints.get(index);
            // The first point is measured against itself and adds nothing. Example: three points
            // 100 and then 50 apart give distances of about 0, 100 and 150.
            double distanceMeters = GeoUtils.INSTANCE.distanceMeters(trackPoint.getCoor(), previousCoor != null ? previousCoor : trackPoint.getCoor());
            this.distanceSum += distanceMeters;
            double[] distanceArray = this.distances;
            if (distanceArray == null) {
                Intrinsics.throwUninitializedPropertyAccessException("distances");
                distanceArray = null;
            }
            distanceArray[index] = this.distanceSum;
            float elevation = trackPoint.getElevation();
            if (elevation == 0.0f) {
                // Missing elevation: look it up in the elevation model, then fall back to the tile cache
                PointF projected = GeoUtils.INSTANCE.wgsToProjection(trackPoint.getCoor(), mainActivity.getMapView().getProjection());
                elevation = this.elevationSource.getAltitude(projected, false);
                // A model result below 1 counts as not found, so the tile cache is tried next. Any
                // value above -1000 from the cache is accepted, including small negatives.
                if (elevation < 1.0f) {
                    elevation = this.altitudeSource.getAltitude(trackPoint.getCoor());
                    if (!(elevation > -1000.0f)) {
                        elevation = 0.0f;
                    } else {
                        // Found values are written back into the trackpoint. Later calls then see
                        // a non-zero elevation and skip both lookups.
                        trackPoint.setElevation(elevation);
                    }
                } else if (elevation > 0.0f) {
                    trackPoint.setElevation(elevation);
                }
            }
            double[] valueArray = this.values;
            if (valueArray == null) {
                Intrinsics.throwUninitializedPropertyAccessException("values");
                valueArray = null;
            }
            double altitude = elevation;
            valueArray[index] = altitude;
            // The target's altitude and distance come from the same pass, so they match the
            // plotted curve exactly.
            if (this.mapCenter != null && index == this.targetIndex) {
                this.targetAltitude = altitude;
                this.targetDistance = this.distanceSum;
                trackFragment.updateDetailsText(Integer.valueOf(this.targetIndex));
            }
            // Non-positive altitudes, including missing ones stored as 0, are kept out of the
            // minimum so they do not stretch the scale down to zero. The maximum takes every
            // value.
            if (elevation > 0.0f && altitude < this.minAltitude) {
                this.minAltitude = altitude;
            }
            if (altitude > this.maxAltitude) {
                this.maxAltitude = altitude;
            }
            previousCoor = trackPoint.getCoor();
        }
        Log.v("smma", toString());
        // Only schedules onDraw; the arrays are already complete at this point.
        invalidate();
        track.computeDistances();
        // In route-planning mode the fragment is given index 0 instead of the target index.
        trackFragment.updateTrackInfo(mainActivity.getRoutePlanning() ? 0 : this.targetIndex);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Nothing is drawn until showTrack has supplied an activity.
        if (this.mainActivity == null) {
            return;
        }
        int textColor = ContextCompat.getColor(getMainActivity(), R.color.textColor);
        this.paint.setColor(Color.TRANSPARENT);
        this.paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(this.paint);
        if (getTrack() == null) {
            return;
        }
        double[] distanceArray = this.distances;
        if (distanceArray == null) {
            Intrinsics.throwUninitializedPropertyAccessException("distances");
            distanceArray = null;
        }
        // Reading distances throws if showTrack never filled them. A single point cannot form a
        // profile.
        if (distanceArray.length < 2) {
            return;
        }
        int width = getWidth();
        int viewHeight = getHeight();
        GeoUtils geoUtils = GeoUtils.INSTANCE;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // The plot area stops 17dp above the bottom edge, leaving room for the minimum-altitude
        // and distance labels.
        int graphBottom = viewHeight - ((int) geoUtils.dpToPx(17.0f, context));
        // The span gets 10% headroom but is never less than a twentieth of the track length, so
        // flat tracks are not blown up. Example: a 2000-long track with altitudes 400 to 420 gives
        // 22 < 100, so the range is 100 and the curve uses a fifth of the height.
        double altitudeRange = (this.maxAltitude - this.minAltitude) * 1.1d;
        double totalDistance = this.distanceSum;
        if (altitudeRange < totalDistance / 20.0d) {
            altitudeRange = totalDistance / 20.0d;
        }
        double verticalRange = altitudeRange;
        int fillColor = ContextCompat.getColor(getContext(), R.color.graphFill);
        this.paint.setColor(fillColor);
        this.paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // The fill path starts at the bottom-left corner so that closing it encloses the area
        // under the curve.
        path.moveTo(0.0f, graphBottom);
        double[] pathDistances = this.distances;
        if (pathDistances == null) {
            Intrinsics.throwUninitializedPropertyAccessException("distances");
            pathDistances = null;
        }
        int length = pathDistances.length;
        int lastX = -1;
        for (int index = 0; index < length; index++) {
            double widthValue = width;
            double[] pointDistances = this.distances;
            if (pointDistances == null) {
                Intrinsics.throwUninitializedPropertyAccessException("distances");
                pointDistances = null;
            }
            int x = MathKt.roundToInt((widthValue * pointDistances[index]) / this.distanceSum);
            // Only points that land on a new, further-right pixel column add a vertex. This gives
            // at most one vertex per column however many points the track has.
            if (x > lastX) {
                double heightValue = graphBottom;
                double[] pointValues = this.values;
                if (pointValues == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("values");
                    pointValues = null;
                }
                // Example: with graphBottom 200, minAltitude 400, range 100 and altitude 450, y =
                // 200 - 100 = 100, halfway up the plot.
                int y = graphBottom - MathKt.roundToInt((heightValue * (pointValues[index] - this.minAltitude)) / verticalRange);
                // Clamped 2px above the baseline so the lowest stretch of the curve is still
                // visible above the fill edge.
                if (y >= graphBottom - 2) {
                    y = graphBottom - 2;
                }
                path.lineTo(x, y);
                lastX = x;
            }
        }
        // Drops to the bottom-right corner before closing, which completes the filled shape.
        path.lineTo(width, graphBottom);
        path.close();
        canvas.drawPath(path, this.paint);
        // Steep segments are drawn in red; the threshold depends on a user setting
        double slopeThreshold = getMainActivity().getSharedPreferences().getInt(getContext().getString(R.string.slopeSetting), 262) > 200 ? 0.3d : 0.12d;
        this.paint.setColor(Color.RED);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(6.0f);
        // Slopes use the trackpoints' own elevations, while y positions use the values array.
        float previousElevation = getTrack().getTrackpoints().get(0).getElevation();
        double[] firstDistances = this.distances;
        if (firstDistances == null) {
            Intrinsics.throwUninitializedPropertyAccessException("distances");
            firstDistances = null;
        }
        double previousDistance = firstDistances[0];
        // The -1 start is never drawn from, because the first point's distance delta is zero and
        // fails the slope test.
        float previousX = -1.0f;
        float previousY = graphBottom;
        double[] slopeDistances = this.distances;
        if (slopeDistances == null) {
            Intrinsics.throwUninitializedPropertyAccessException("distances");
            slopeDistances = null;
        }
        int slopeLength = slopeDistances.length;
        for (int index = 0; index < slopeLength; index++) {
            double[] currentDistances = this.distances;
            if (currentDistances == null) {
                Intrinsics.throwUninitializedPropertyAccessException("distances");
                currentDistances = null;
            }
            double distance = currentDistances[index];
            float elevation = getTrack().getTrackpoints().get(index).getElevation();
            double widthValue = width;
            double[] xDistances = this.distances;
            if (xDistances == null) {
                Intrinsics.throwUninitializedPropertyAccessException("distances");
                xDistances = null;
            }
            int x = MathKt.roundToInt((widthValue * xDistances[index]) / this.distanceSum);
            double heightValue = graphBottom;
            double[] pointValues = this.values;
            if (pointValues == null) {
                Intrinsics.throwUninitializedPropertyAccessException("values");
                pointValues = null;
            }
            int y = graphBottom - MathKt.roundToInt((heightValue * (pointValues[index] - this.minAltitude)) / verticalRange);
            double distanceDelta = distance - previousDistance;
            // The float cast skips coincident points, avoiding a division by zero. Example: a rise
            // of 10 over 50 is 0.2, which is red under the 0.12 limit but not under 0.3.
            if (((float) distanceDelta) != 0.0f && Math.abs((elevation - previousElevation) / distanceDelta) > slopeThreshold) {
                if (y >= graphBottom - 2) {
                    y = graphBottom - 2;
                }
                canvas.drawLine(previousX, previousY, x, y, this.paint);
            }
            // The previous position is updated whether or not a segment was drawn, so each red
            // line covers exactly one step between neighbouring points.
            previousY = y;
            previousX = x;
            previousElevation = elevation;
            previousDistance = distance;
        }
        this.paint.setColor(fillColor);
        this.paint.setStyle(Paint.Style.FILL);
        double[] partDistances = this.distances;
        if (partDistances == null) {
            Intrinsics.throwUninitializedPropertyAccessException("distances");
            partDistances = null;
        }
        int lastIndex = partDistances.length - 1;
        // Mark the gap before each new track part
        for (int index = 1; index <= lastIndex; index++) {
            // A point that starts a new part gets a full-height red band spanning from the
            // previous point's x to its own x.
            if (getTrack().getTrackpoints().get(index).isNewPart()) {
                double widthValue = width;
                double[] startDistances = this.distances;
                if (startDistances == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("distances");
                    startDistances = null;
                }
                int startX = MathKt.roundToInt((startDistances[index - 1] * widthValue) / this.distanceSum);
                double[] endDistances = this.distances;
                if (endDistances == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("distances");
                    endDistances = null;
                }
                int endX = MathKt.roundToInt((widthValue * endDistances[index]) / this.distanceSum);
                // When both ends round to the same column the band would have no width, so it is
                // skipped.
                if (startX != endX) {
                    Path gapPath = new Path();
                    this.paint.setColor(Color.RED);
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setStrokeWidth(2.0f);
                    float left = startX;
                    gapPath.moveTo(left, graphBottom);
                    gapPath.lineTo(left, 0.0f);
                    float right = endX;
                    gapPath.lineTo(right, 0.0f);
                    gapPath.lineTo(right, graphBottom);
                    gapPath.close();
                    canvas.drawPath(gapPath, this.paint);
                }
            }
        }
        this.paint.setColor(Color.LTGRAY);
        this.paint.setStyle(Paint.Style.STROKE);
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        this.paint.setStrokeWidth(geoUtils.dpToPx(1.0f, context2));
        // The grid step grows with track length. Example: for 3200 the step is 1000, giving lines
        // at 1000, 2000 and 3000; no line is drawn at 0.
        int gridStep = this.distanceSum > 20000.0d ? 5000 : this.distanceSum > 1500.0d ? 1000 : this.distanceSum > 150.0d ? 100 : 10;
        // Tracks of 10 or less get no grid lines.
        if (this.distanceSum > 10.0d) {
            int gridDistance = gridStep;
            while (gridDistance < this.distanceSum) {
                float gridX = MathKt.roundToInt((width * gridDistance) / this.distanceSum);
                canvas.drawLine(gridX, 0.0f, gridX, graphBottom, this.paint);
                gridDistance += gridStep;
            }
        }
        // The marker is hidden in the PDF image mode, as well as whenever showTrack found no
        // target.
        if (this.targetAltitude != -1.0d && this.targetDistance != -1.0d && !getMainActivity().getMapView().getAdjustImagesForPDF()) {
            this.paint.setColor(Color.GRAY);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(geoUtils.dpToPx(1.5f, getMainActivity()));
            int targetX = MathKt.roundToInt((width * this.targetDistance) / this.distanceSum);
            // Uses the same altitude-to-y mapping as the curve, and the next lines clamp it in the
            // same way, so the circle sits on the profile.
            int targetY = graphBottom - MathKt.roundToInt((graphBottom * (this.targetAltitude - this.minAltitude)) / verticalRange);
            float markerX = targetX;
            float markerY = targetY >= graphBottom - 2 ? graphBottom - 2 : targetY;
            Context context4 = getContext();
            Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
            canvas.drawCircle(markerX, markerY, geoUtils.dpToPx(4.0f, context4), this.paint);
            // The altitude and time label box is drawn only in the "SPM" app mode.
            if ("SPM".equals(getMainActivity().getAppMode())) {
                if (width - targetX < this.paint.getTextSize() * 2.0f) {
                    this.paint.setTextAlign(Paint.Align.RIGHT);
                } else if (markerX < this.paint.getTextSize() * 2.0f) {
                    this.paint.setTextAlign(Paint.Align.LEFT);
                }
                Context context5 = getContext();
                Intrinsics.checkNotNullExpressionValue(context5, "getContext(...)");
                this.paint.setTextSize(geoUtils.dpToPx(12.0f, context5));
                // The label goes two text heights above the marker. If that would leave less than
                // one text height at the top, it moves 3.5 text heights down instead. Example:
                // text size 36 and marker y 50 give -22, which becomes 104.
                float textY = markerY - (this.paint.getTextSize() * 2.0f);
                if (textY < this.paint.getTextSize()) {
                    textY += this.paint.getTextSize() * 3.5f;
                }
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(Color.argb(64, 132, 193, 255));
                Context context6 = getContext();
                Intrinsics.checkNotNullExpressionValue(context6, "getContext(...)");
                // The box is 52dp wide and centered on labelX. The next lines shift its center
                // inward when the marker is closer than half a box to either side.
                float halfBoxWidth = geoUtils.dpToPx(26.0f, context6);
                if (markerX < halfBoxWidth) {
                    targetX = (int) halfBoxWidth;
                }
                // Keep the label box inside the view
                float labelX = targetX > width - halfBoxWidth ? width - (int) halfBoxWidth : targetX;
                float boxLeft = labelX - halfBoxWidth;
                Context context7 = getContext();
                Intrinsics.checkNotNullExpressionValue(context7, "getContext(...)");
                // The box reaches 13dp above the text baseline and 15dp below it, enough to
                // enclose the altitude line and the time line under it.
                float boxTop = textY - geoUtils.dpToPx(13.0f, context7);
                Context context8 = getContext();
                Intrinsics.checkNotNullExpressionValue(context8, "getContext(...)");
                float boxBottom = geoUtils.dpToPx(15.0f, context8) + textY;
                RectF rectF = new RectF(boxLeft, boxTop, halfBoxWidth + labelX, boxBottom);
                Context context9 = getContext();
                Intrinsics.checkNotNullExpressionValue(context9, "getContext(...)");
                float cornerRadius = geoUtils.dpToPx(5.0f, context9);
                Context context10 = getContext();
                Intrinsics.checkNotNullExpressionValue(context10, "getContext(...)");
                canvas.drawRoundRect(rectF, cornerRadius, geoUtils.dpToPx(5.0f, context10), this.paint);
                this.paint.setTextAlign(Paint.Align.CENTER);
                this.paint.setColor(textColor);
                canvas.drawText(MathKt.roundToInt(this.targetAltitude) + "m", labelX, textY, this.paint);
                // The time line is drawn only when the track's list has an entry at targetIndex.
                // That entry is formatted as seconds.
                if (!getTrack().getDistances().isEmpty() && getTrack().getDistances().size() > this.targetIndex) {
                    double seconds = getTrack().getDistances().get(this.targetIndex).doubleValue();
                    // Minutes that round up to 60 roll over into the next hour, e.g. 3599 shows as "1h 00".
                    int minutes = MathKt.roundToInt((seconds % 3600.0d) / 60.0d) % 60;
                    // Adding 30 seconds before the integer division rounds the hours the same way
                    // the minutes are rounded.
                    String hoursText = String.valueOf((int) ((seconds + 30.0d) / 3600.0d));
                    String minutesText = String.valueOf(minutes);
                    canvas.drawText(hoursText + "h " + (minutes < 10 ? "0" + minutes : minutesText), labelX, textY + (this.paint.getTextSize() * 1.0f), this.paint);
                }
            }
        }
        this.paint.setTextAlign(Paint.Align.LEFT);
        this.paint.setStyle(Paint.Style.FILL);
        // The axis labels use black in the PDF image mode and the theme text color otherwise.
        this.paint.setColor(getMainActivity().getMapView().getAdjustImagesForPDF() ? Color.BLACK : textColor);
        Context context11 = getContext();
        Intrinsics.checkNotNullExpressionValue(context11, "getContext(...)");
        this.paint.setTextSize(geoUtils.dpToPx(12.0f, context11));
        String minLabel = "" + MathKt.roundToInt(this.minAltitude);
        float labelHeight = getHeight();
        Context context12 = getContext();
        Intrinsics.checkNotNullExpressionValue(context12, "getContext(...)");
        // The minimum altitude is printed at the bottom-left, 5dp above the view's bottom edge.
        canvas.drawText(minLabel, 0.0f, labelHeight - geoUtils.dpToPx(5.0f, context12), this.paint);
        // The maximum label sits at the height of the highest altitude but no lower than 18dp
        // above graphBottom, so it cannot overlap the minimum label.
        int maxLabelY = graphBottom - MathKt.roundToInt((graphBottom * (this.maxAltitude - this.minAltitude)) / verticalRange);
        Context context13 = getContext();
        Intrinsics.checkNotNullExpressionValue(context13, "getContext(...)");
        int maxLabelLimit = (int) (graphBottom - geoUtils.dpToPx(18.0f, context13));
        if (maxLabelY > maxLabelLimit) {
            maxLabelY = maxLabelLimit;
        }
        canvas.drawText("" + MathKt.roundToInt(this.maxAltitude), 0.0f, maxLabelY, this.paint);
        this.paint.setTextAlign(Paint.Align.RIGHT);
        // Under 1000 the length is shown in whole meters. Otherwise the rounded meters are divided
        // by 1000 as a float, so 12345.6 becomes 12346 and then 12.346 km.
        String distanceLabel = this.distanceSum < 1000.0d ? MathKt.roundToInt(this.distanceSum) + " m" : (MathKt.roundToInt(this.distanceSum) / 1000.0f) + " km";
        float bottomHeight = getHeight();
        Context context14 = getContext();
        Intrinsics.checkNotNullExpressionValue(context14, "getContext(...)");
        canvas.drawText(distanceLabel, width, bottomHeight - geoUtils.dpToPx(5.0f, context14), this.paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // As in onDraw: a track of fewer than two points has no graph to touch.
        if (this.mainActivity == null) {
            return true;
        }
        // Stops parent views from taking over the gesture, so horizontal drags keep scrubbing the
        // graph.
        getParent().requestDisallowInterceptTouchEvent(true);
        // ACTION_DOWN and ACTION_UP bracket the gesture. Dragging the sheet is switched off at the start and on
        // again at the end.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getMainActivity().getBottomSheetBehavior().setDraggable(false);
        }
        // Inverse of the x mapping used in onDraw: the touch position becomes a distance along the
        // track.
        double x = (event.getX() * this.distanceSum) / getWidth();
        double[] distanceArray = this.distances;
        if (distanceArray == null) {
            Intrinsics.throwUninitializedPropertyAccessException("distances");
            distanceArray = null;
        }
        int length = distanceArray.length;
        int index = -1;
        // Takes the first point whose running distance is beyond the touched distance. Example:
        // distances 0, 100, 150, width 300 and a touch at 220 give 110 and select index 2. A touch
        // past the end finds nothing.
        for (int candidate = 0; candidate < length; candidate++) {
            if (distanceArray[candidate] > x) {
                index = candidate;
                break;
            }
        }
        // The map is not moved while it is recomputing, or when no point was found.
        if (index >= 0 && !getMainActivity().getMapView().isRecomputing()) {
            getMainActivity().getMapView().setCenter(getTrack().getTrackpoints().get(index).getCoor());
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            getMainActivity().getBottomSheetBehavior().setDraggable(true);
        }
        return true;
    }

    @Override
    public String toString() {
        return "TrackGraphView{distanceSum=" + this.distanceSum + ", minAltitude=" + this.minAltitude + ", maxAltitude=" + this.maxAltitude + '}';
    }
}
