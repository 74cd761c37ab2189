/*
 * Shows a measurement panel with a text line, a pause/resume button and a stop button, all
 * forwarded to the host MapActivity's mapView. The host must be a MapActivity, since both handlers
 * cast to it. Stopping also hides the activity's bottom sheet. setMeasurement writes into the text
 * view that onCreateView assigns.
 */
package app.map.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.map.data.R.layout as LayoutRes
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.map.data.R.id as ViewIds
import com.ralsaria.mapslibrary.MapActivity

class MeasurementFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null

    /**
     * This field is lateinit and set in onCreateView, so setMeasurement works only after the view
     * has been created.
     */
    private lateinit var textView: TextView

    private fun onPauseResumeClick(view: View) {
        val mapActivity = activity as MapActivity
        mapActivity.mapView.pauseResumeMeasuring()
    }

    private fun onStopClick(view: View) {
        val mapActivity = (activity as MapActivity)
        mapActivity.mapView.stopMeasuring()
        // After measuring stops, the bottom sheet holding this panel is hidden.
        mapActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    fun setMeasurement(measurement: String) {
        textView.text = measurement
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(LayoutRes.test2_measurement, container, false)

        val pauseResumeButton: Button = view.findViewById(ViewIds.pause_resume_button)
        pauseResumeButton.setOnClickListener {
            onPauseResumeClick(view)
        }
        val stopButton: ImageButton = view.findViewById(ViewIds.stop_button)
        stopButton.setOnClickListener {
            onStopClick(view)
        }
        textView = view.findViewById(ViewIds.measurement_text)
        return view
    }

    companion object
}
