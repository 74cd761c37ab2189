package app.map.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.map.data.R.layout as LayoutRes
import app.map.data.R.id as ViewIds

/**
 * The [InfoSheetFragment] is used to display short information details when the standard action
 * buttons are clicked.
 *
 * @see Fragment
 */
class InfoSheetFragment : Fragment(), CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * A lateinit var for the parent [MapActivity], which is used to dynamically load and
     * display text information
     */
    private lateinit var mainActivity: MapActivity

    /**
     * A lateinit var for a TextView which is displayed with a larger font to make the title of the
     * bottom bar stand out
     */
    lateinit var titleTextView: TextView

    /**
     * A lateinit var for a TextView which is displayed with a smaller font to provide more information
     * about the clicked button
     */
    private lateinit var infoTextView: TextView

    /**
     * A lateinit var for the primary / top text to be displayed in the bottom bar
     */
    lateinit var mainText: String

    /**
     * A lateinit var for the secondary / bottom text to be displayed in the bottom bar
     */
    lateinit var subText: String

    /**
     * The overridden onCreateView fun from [Fragment]
     *
     * This function inflates the layout and, if a main text has been provided, looks up its TextViews.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to; the fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-created from a previous saved state given.
     * @return [View], which is the root of the inflated hierarchy
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Initialize mainActivity
        mainActivity = activity as MapActivity

        // Inflate the layout associated with the Fragment
        val rootView = inflater.inflate(LayoutRes.infoSheet, container, false)

        // Check if mainText has been initialized
        if (!::mainText.isInitialized) {
            // If not initialized, just return the inflated view
            return rootView
        }

        // Initialize the requried properties from the inflated view
        titleTextView = rootView.findViewById(ViewIds.titleText)
        // The TextViews are looked up only when mainText is set. Otherwise they stay
        // uninitialized, and onViewCreated must take the branch that never touches them.
        infoTextView = rootView.findViewById(ViewIds.infoText)

        // Return the inflated view
        return rootView
    }

    /**
     * The overridden onViewCreated fun from [Fragment]
     *
     * This function sets the provided text in the appropriate TextViews, or, if we have not yet
     * been provided with any text (e.g. because the [InfoSheetFragment] was dynamically instantiated),
     * it hides the [BottomSheetBehavior] (i.e. places it out of view).
     *
     * @param view the View returned by onCreateView
     * @param savedInstanceState If non-null, this fragment is being re-created from a previous saved state as given here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the text of the two required TextViews and expand the bottom sheet if the required
        // strings for main&sub text have been set
        if (::mainText.isInitialized) {
            // subText has no check of its own, so it must be set whenever mainText is. Setting
            // only mainText throws UninitializedPropertyAccessException here.
            titleTextView.text = mainText
            infoTextView.text = subText

            // Both texts are read only while the view is created and bound. Assigning mainText or
            // subText after that does not change what is shown.
            mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)

        } else {
            // Hide the bottomSheet when no action buttons have been selected
            mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
        }
    }
}
