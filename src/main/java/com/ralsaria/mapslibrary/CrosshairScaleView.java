/*
 * Draws overlays on top of a MapView: an optional crosshair at the view centre, a scale bar that
 * shows for a while and then hides itself, and a ring marker at the route-move point. onDraw reads
 * every value it needs from the held map view at draw time. showScaleBar turns the bar on and
 * requests a redraw. Each draw with the bar on restarts a 3000 ms timer on a main-thread handler,
 * and when the timer runs out it turns the bar off and redraws. Sizes are given as units that
 * toPixels multiplies by the map view's pixel scale.
 */
package com.ralsaria.mapslibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class CrosshairScaleView extends View {
    /**
     * One Paint is shared by all three overlays, so each block sets style, stroke width and colour
     * before drawing instead of relying on what the previous block left.
     */
    private final Paint paint;
    /**
     * Bound to the main looper, so hideRunnable always runs on the UI thread, where invalidate()
     * may be called directly.
     */
    private final Handler handler;
    private MapView mapView;
    private final Runnable hideRunnable;
    private final long hideDelayMs;
    /**
     * Set by showScaleBar and cleared only by hideScaleBar through hideRunnable.
     */
    private boolean scaleVisible;

    /**
     * Example: 8 units at a pixel scale of 2.5 give 20 px.
     */
    private final float toPixels(float dp) {
        return dp * this.mapView.getPixelScale();
    }

    /**
     * These three sizes are computed once, in the constructor, from the map view passed in then.
     */
    private final float strokeWidthPx;
    private final float circleRadiusPx;
    private float tickLengthPx;
    private boolean drawCenterCrossPath;

    /**
     * Runs from the main-thread handler, which is why it uses invalidate() rather than
     * postInvalidate().
     */
    private static final void hideScaleBar(CrosshairScaleView view) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.scaleVisible = false;
        view.invalidate();
    }

    /**
     * postInvalidate() lets callers on any thread request the redraw, and that redraw starts the
     * hide timer.
     */
    public final void showScaleBar() {
        this.scaleVisible = true;
        this.postInvalidate();
    }

    public CrosshairScaleView(MapView mapView, Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(mapView, "mapView");
        // toPixels() reads the map view, so it is set before the sizes below
        this.mapView = mapView;
        this.paint = new Paint();

        this.hideDelayMs = 3000L;
        this.strokeWidthPx = this.toPixels(2.0F);
        this.circleRadiusPx = this.toPixels(8.0F);
        this.tickLengthPx = this.toPixels(4.0F);
        this.drawCenterCrossPath = true;
        this.handler = new Handler(Looper.getMainLooper());
        // One runnable instance is reused by every postDelayed in onDraw.
        this.hideRunnable = () -> hideScaleBar(this);
    }

    public final boolean getDrawCenterCrossPath() {
        return this.drawCenterCrossPath;
    }

    public final MapView getMapView() {
        return this.mapView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        if (this.drawCenterCrossPath) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.strokeWidthPx);
            // Alpha 153 of 255 makes the crosshair black at about 60% opacity.
            this.paint.setColor(Color.argb(153, 0, 0, 0));
            float cx = (float)this.getWidth() / 2.0F;
            float cy = (float)this.getHeight() / 2.0F;
            canvas.drawCircle(cx, cy, this.circleRadiusPx, this.paint);
            // Each of the four ticks starts on the ring and reaches tickLengthPx further out,
            // along the horizontal or vertical axis through the centre.
            canvas.drawLine(cx + this.circleRadiusPx, cy, cx + this.circleRadiusPx + this.tickLengthPx, cy, this.paint);
            canvas.drawLine(cx - this.circleRadiusPx, cy, cx - this.circleRadiusPx - this.tickLengthPx, cy, this.paint);
            canvas.drawLine(cx, cy + this.circleRadiusPx, cx, cy + this.circleRadiusPx + this.tickLengthPx, this.paint);
            canvas.drawLine(cx, cy - this.circleRadiusPx, cx, cy - this.circleRadiusPx - this.tickLengthPx, this.paint);
        }


        if (this.scaleVisible) {
            // Hide the scale bar again after hideDelayMs without further redraw requests
            this.handler.removeCallbacksAndMessages(null);
            this.handler.postDelayed(this.hideRunnable, this.hideDelayMs);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.strokeWidthPx);
            this.paint.setColor(Color.argb(153, 0, 0, 0));
            // Builds the point one tile unit east of the map centre in tile coordinates and
            // converts it to longitude and latitude for the current projection and level.
            PointF nextTilePoint = GeoUtils.INSTANCE.tileToLonLat(new PointF(this.mapView.getTileX() + this.mapView.getInTileX() + 1.0F, this.mapView.getTileY() + this.mapView.getInTileY()), this.mapView.getProjection(), this.mapView.getLevel());
            float dist = GeoUtils.INSTANCE.distanceMeters(nextTilePoint, this.mapView.getCenter());
            // dist is the ground distance of one tile unit at the centre; scaling by the view
            // width over the level's pixelsx and the zoom scale, then the level's correction and
            // the user zoom, gives the metres the whole view width covers, as the width
            // calculation below assumes.
            float pixels = (float)this.getWidth() * dist / this.mapView.getLevel().getPixelsx() / this.mapView.getZoomScale();
            float meters = pixels * this.mapView.getLevel().getScaleCorr() * this.mapView.getUserZoom();
            // Round the ground distance of the view width down to a 1-2-5 step
            float length = 20.0F;
            // Each threshold sits 10% above its step, so 540 m of view width gives a 200 m bar,
            // not 500 m; 55 m or less keeps the 20 m default.
            if (meters > 550000.0F) {
                length = 500000.0F;
            } else if (meters > 110000.0F) {
                length = 100000.0F;
            } else if (meters > 55000.0F) {
                length = 50000.0F;
            } else if (meters > 22000.0F) {
                length = 20000.0F;
            } else if (meters > 11000.0F) {
                length = 10000.0F;
            } else if (meters > 5500.0F) {
                length = 5000.0F;
            } else if (meters > 2200.0F) {
                length = 2000.0F;
            } else if (meters > 1100.0F) {
                length = 1000.0F;
            } else if (meters > 550.0F) {
                length = 500.0F;
            } else if (meters > 220.0F) {
                length = 200.0F;
            } else if (meters > 110.0F) {
                length = 100.0F;
            } else if (meters > 55.0F) {
                length = 50.0F;
            }

            String text;
            if (length >= 1000.0F) {
                // Integer division of whole steps: 20000 becomes "20 km" and 500 stays "500 m".
                text = (int)(length / 1000.0F) + " km";
            } else {
                text = (int)length + " m";
            }

            float anchorx = this.toPixels(15.0F);
            float anchory = this.toPixels(20.0F);
            // Example: a 1080 px wide view covering 3000 m gets a 2000 m bar 720 px long.
            float width = (float)this.getWidth() * length / meters;
            // The thick grey stroke is the translucent background band, reaching 3 units past each
            // end of the bar and centred 16 units below the anchor.
            this.paint.setStrokeWidth(this.toPixels(32.0F));
            this.paint.setColor(Color.argb(153, 178, 178, 178));
            canvas.drawLine(anchorx - this.toPixels(3.0F), anchory + this.toPixels(16.0F), anchorx + width + this.toPixels(3.0F), anchory + this.toPixels(16.0F), this.paint);
            this.paint.setColor(Color.argb(153, 0, 0, 0));
            this.paint.setStrokeWidth(this.toPixels(2.0F));
            // Draws a bracket from the left tick down to the baseline at 29 units, along the
            // baseline, and up the right tick to 18 units.
            canvas.drawLine(anchorx, anchory + this.toPixels(18.0F), anchorx, anchory + this.toPixels(29.0F), this.paint);
            canvas.drawLine(anchorx, anchory + this.toPixels(29.0F), anchorx + width, anchory + this.toPixels(29.0F), this.paint);
            canvas.drawLine(anchorx + width, anchory + this.toPixels(29.0F), anchorx + width, anchory + this.toPixels(18.0F), this.paint);
            this.paint.setTextSize(this.toPixels(16.0F));
            this.paint.setTextAlign(Paint.Align.LEFT);
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.paint.setStrokeWidth(this.toPixels(1.0F));
            canvas.drawText(text, anchorx, anchory + this.toPixels(14.0F), this.paint);
            this.paint.setTextAlign(Paint.Align.CENTER);
            // The zoom scale is shown as a truncated percentage, for example 1.257 becomes "125%",
            // centred over the bar.
            canvas.drawText((int)(100.0F * this.mapView.getZoomScale()) + "%", anchorx + width / 2.0F, anchory + this.toPixels(14.0F), this.paint);
            this.paint.setTextAlign(Paint.Align.RIGHT);
            String ltText = this.mapView.getLevel().getLevelString();
            // When the user zoom is below 0.9, the level label is prefixed with "2x ".
            if (this.mapView.getUserZoom() < 0.9) {
                ltText = "2x " + ltText;
            }

            canvas.drawText(ltText, anchorx + width, anchory + this.toPixels(14.0F), this.paint);
        }

        // The route ring is drawn only when both the route-move and route-move-allowed flags are
        // set.
        if (this.mapView.getRouteMove() && this.mapView.getRouteMoveAllowed()) {
            PointF m = this.mapView.getRouteMoveCoor();
            this.paint.setColor(this.mapView.getRouteColor());
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(this.toPixels(10.0F));
            float ringRadius = this.toPixels(35.0F);
            float tickLength = this.toPixels(15.0F);
            canvas.drawCircle(m.x, m.y, ringRadius, this.paint);
            // Unlike the crosshair, these four ticks point inward from the 35-unit ring, each 15
            // units long, toward the move point.
            canvas.drawLine(m.x - ringRadius, m.y, m.x - ringRadius + tickLength, m.y, this.paint);
            canvas.drawLine(m.x + ringRadius - tickLength, m.y, m.x + ringRadius, m.y, this.paint);
            canvas.drawLine(m.x,m.y - ringRadius, m.x, m.y - ringRadius + tickLength, this.paint);
            canvas.drawLine(m.x,m.y + ringRadius - tickLength, m.x, m.y + ringRadius, this.paint);
        }
    }

    /**
     * Does not invalidate, so the change appears at the next draw.
     */
    public final void setDrawCenterCrossPath(boolean drawCenterCrossPath) {
        this.drawCenterCrossPath = drawCenterCrossPath;
    }

    /**
     * Only values read during onDraw follow the new map view; the crosshair sizes keep the scale
     * taken in the constructor.
     */
    public final void setMapView(MapView mapView) {
        Intrinsics.checkNotNullParameter(mapView, "<set-?>");
        this.mapView = mapView;
    }
}
