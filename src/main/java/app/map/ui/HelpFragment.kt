package app.map.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.map.data.R.drawable as DrawableIds
import app.map.data.R.layout as LayoutRes
import app.map.data.R.string as StringRes
import app.map.data.R.id as ViewIds
import app.gpx.ProfileManager

/**
 * The [HelpFragment] class is used to provide information and assistance to a user of the
 * [MapActivity].
 *
 * @see Fragment
 */
class HelpFragment : Fragment() {

    /**
     * A lateinit var for the [MapActivity], used to dynamically load and display information
     */
    private lateinit var mainActivity: MapActivity

    /**
     * A lateinit var for a [RecyclerView], used to display available actions to the user.
     */
    private lateinit var listView: RecyclerView

    /**
     * Overridden onViewCreated fun from [Fragment]
     *
     * This function explicitly sets the [BottomSheetBehavior] to expanded.
     *
     * @param view the View returned by [Fragment.onCreateView]
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Expand the bottom sheet to show the action list
        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    /**
     * The overridden onCreateView fun from [Fragment]
     *
     * This function inflates the action menu / help overlay layout
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to; the fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-created from a previous saved state given.
     * @return [View], which is the root of the inflated hierarchy
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // A reference to the MapActivity containing the menu action rows
        mainActivity = activity as MapActivity

        // Inflate the layout associated with the current HelpFragment
        val rootView = inflater.inflate(LayoutRes.helpFragment, container, false)

        // Set the layout's text
        rootView.findViewById<TextView>(ViewIds.helpText).text =
            requireContext().getString(StringRes.helpTitle)


        // Create the LayoutManager
        val layoutManager = LinearLayoutManager(mainActivity).apply{ orientation = LinearLayoutManager.VERTICAL }

        // Find the RecyclerView in the inflated layout
        listView = rootView.findViewById(ViewIds.listView)
        // Bind the adapter to the RecyclerView
        listView.adapter = ActionAdapter(mainActivity.actionButtons, requireContext())
        listView.layoutManager = layoutManager

        val supportImage = rootView.findViewById<ImageView>(ViewIds.supportImage)
        // Exact, case-sensitive match: every flavor other than "SPM" hides the support image, and
        // its click listener can then never fire.
        if (mainActivity.getAppMode() != "SPM") {
            supportImage.visibility = View.GONE
        } else {
            supportImage.visibility = View.VISIBLE
        }

        // faqLang is a string resource, so the lang parameter follows the resource set chosen for
        // the current configuration.
        val lang = getString(StringRes.faqLang)
        val url = "https://support-site.example/support?faq=setup_togglebuttons&lang=" + lang

        // requireContext() is called at tap time, not now. It throws if the fragment is detached
        // when the image is tapped.
        supportImage.setOnClickListener { ProfileManager.openUrl(url, requireContext()) }

        return rootView
    }

    /**
     * [ActionAdapter], which is used to populate the contents of the [RecyclerView] with Action Rows
     * in the [onCreateViewHolder] fun.
     *
     * @property actions A list of [MapMenuItem] which we want the [ActionAdapter] to display
     * @constructor
     */
    inner class ActionAdapter(private val actions: List<MapMenuItem>, private val context: Context) : RecyclerView.Adapter<ActionAdapter.ActionViewHolder>() {

        /**
         * A custom view-holder, used to define the view's names and corresponding access keys
         *
         * @param view the action row which we want to store in the view-holder
         */
        inner class ActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The action_row layout must contain all three IDs. A missing one makes the non-null
             * property throw as soon as the holder is built.
             */
            val icon: ImageView = view.findViewById(ViewIds.icon)
            val title: TextView = view.findViewById(ViewIds.title)
            val toggleButton: ImageButton = view.findViewById(ViewIds.toggleButton)
        }

        /**
         * The overridden getItemCount fun from [RecyclerView.Adapter]
         *
         * This little bit of code aids us in evaluating the showInSettings function for each
         * action.
         *
         * @return The number of [MapMenuItem]s which are configured to be shown
         */
        override fun getItemCount() = actions.count { it.showInSettings() }

        /**
         * The overridden onBindViewHolder fun from [RecyclerView.Adapter]
         *
         * This function configures the icon, title, and toggle-button of the action to be displayed
         * in the ActionRow at the given position within [actions]
         *
         * @param holder The [ActionViewHolder] which aids in managing row visibility and layout
         * @param position The position of the item which is being bound within the adapter's [actions]
         */
        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            val action = actions.filter { it.showInSettings() }[position]

            // Set the action's icon and title
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, action.iconRes))
            holder.title.text = context.getString(action.titleRes)

            // Handle toggle buttons
            if (action.hasToggle) {

                // Rows are recycled, so both branches set visibility explicitly. Otherwise a row
                // reused from an item without a toggle would stay GONE.
                holder.toggleButton.visibility = View.VISIBLE

                // Set the correct (on/off) image on the toggle button, based on the current
                // state of the corresponding action
                holder.toggleButton.setImageDrawable(ContextCompat.getDrawable(context, if (action.isToggled) DrawableIds.toggleOn else DrawableIds.toggleOff))

                // Set the click listener to toggle the state of the button
                holder.toggleButton.setOnClickListener {
                    // The flip happens on the shared MapMenuItem before the activity refreshes, so
                    // the activity's buttons read the new state. notifyDataSetChanged then rebinds
                    // every row, redrawing the on/off image from the same value.
                    action.isToggled = !action.isToggled
                    mainActivity.refreshActionButtons(true)

                    // A full rebind also re-runs getItemCount, so showInSettings is evaluated
                    // again after every toggle.
                    notifyDataSetChanged()
                }

                // If the action has no toggleButton, set its visibility to GONE, i.e. we won't waste
                // UI space
            } else {
                holder.toggleButton.visibility = View.GONE
            }
        }

        /**
         * The overriden onCreateViewHolder fun from [RecyclerView.Adapter]
         *
         * This function creates a new ViewHolder to be displayed at a particular position by inflating
         * the appropriate XML.
         *
         * @param parent the parent the new row view is inflated for
         * @param viewType the view type of the new row
         * @return a new [ActionViewHolder] holding the inflated row
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            // Inflate a action_row layout
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.actionRow, parent, false)

            // Set a click listener on the root view of the action_row
            view.setOnClickListener {
                // Get the position of the clicked view
                val position = listView.getChildAdapterPosition(it)

                // Perform the appropriate action
                actions.filter { it.showInSettings() }[position].onClickListener(it)

                // Hide the bottom sheet after performing the action
                mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
            }

            // The row click listener is attached once per holder and looks up the position only
            // when tapped. It stays correct after the holder is rebound to another item.
            return ActionViewHolder(view)
        }
    }
}
