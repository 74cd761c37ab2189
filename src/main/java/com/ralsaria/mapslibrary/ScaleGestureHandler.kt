/*
 * Turns pinch gestures into map zooming. onScaleBegin records the focus and start time; onScale
 * multiplies MapView.zoomScale by each scale factor, clamps it, scales the map buffer and passes
 * the factor to the delegate; onScaleEnd either zooms out or recomputes, then clears
 * isSwipeDetected. Within the first 100 ms scale events are ignored, and a gesture that ends that
 * soon triggers zoomOut instead of a recompute.
 */
package com.ralsaria.mapslibrary

import android.view.ScaleGestureDetector
import app.map.data.logDebug
import app.map.data.logInfo

/**
 * ScaleGestureDetector gesture listener for handling pinch-to-zoom gestures.
 */
class ScaleGestureHandler internal constructor(private val mapView: MapView) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {
    
    private var focusX: Float = 0f
    private var focusY: Float = 0f
    private var startTime: Long = 0
    
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        logDebug(OnScaleLog)
        val deltaTime = System.currentTimeMillis() - startTime
        if (deltaTime < 100) {
            return true
        }
        
        mapView.isSwipeDetected = true
        mapView.zoomScale *= detector.scaleFactor
        
        // Don't let the object get too small or too large.
        mapView.zoomScale =
            (if (mapView.level.mapScale == 1000000) 0.6f else 0.5f).coerceAtLeast(mapView.zoomScale.coerceAtMost(4f))
        // The clamped zoom lies between 0.5 and 4, or 0.6 and 4 at map scale 1000000: 4.5 becomes
        // 4, 0.55 becomes 0.6 there.
        mapView.mapBuffer?.scaleX = mapView.zoomScale
        mapView.mapBuffer?.scaleY = mapView.zoomScale
        
        mapView.mapFixedBuffer.showScaleBar()
        mapView.mapBuffer?.invalidate()
        
        mapView.delegate.setCenterPos(null, detector.scaleFactor)
        return true
    }
    
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        logInfo(ScaleBeginLog)
        focusX = detector.focusX
        focusY = detector.focusY
        startTime = System.currentTimeMillis()
        return super.onScaleBegin(detector)
    }
    
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        if (System.currentTimeMillis() - startTime < 100) {
            mapView.zoomOut()
        } else {
            mapView.recompute(message = "onScaleEnd")
        }
        mapView.isSwipeDetected = false
        super.onScaleEnd(detector)
    }
}
