package app.map.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.ralsaria.amma.MainActivity
import com.ralsaria.amma.R
import com.ralsaria.mapslibrary.GeoUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior

class InfoFragment() : Fragment() {

    /**
     * Fixed ids let RelativeLayout rules refer to sibling views, so they must stay distinct among
     * this layout's children.
     */
    private val layoutId = 200
    private val unusedId = 201
    private val logoId = 202
    private val secondLogoId = 203
    private val copyrightTextId = 204
    /**
     * Set in onCreateView and read in onViewCreated, which works because the fragment lifecycle
     * always calls them in that order.
     */
    private lateinit var mainActivity : MainActivity

    /**
     * The view argument is ignored; only the tap itself matters.
     */
    private fun openWebsite(view: View?) {
        val websiteIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://lgl-bw.de"))
        startActivity(websiteIntent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Expands the sheet so the content is shown at full height as soon as it appears.
        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    override fun onCreateView
                       (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requires the fragment to be hosted by MainActivity; any other host makes this cast
        // throw.
        mainActivity = activity as MainActivity

        val returnLayout = RelativeLayout(requireContext())
        returnLayout.id = layoutId
        var lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        returnLayout.layoutParams = lp

        // Logo and copyright
        val ivLogo = ImageView(requireContext())
        ivLogo.id = logoId
        lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        // dpToPx gives a float, and toInt truncates it to whole pixels for the margin.
        lp.topMargin = GeoUtils.dpToPx(26f, requireContext()).toInt()
        lp.bottomMargin = GeoUtils.dpToPx(10f, requireContext()).toInt()
        ivLogo.layoutParams = lp
        ivLogo.adjustViewBounds = true
        ivLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE
        ivLogo.setImageResource(R.drawable.fill_alpha)
        returnLayout.addView(ivLogo)

        val tvCopyright = TextView(requireContext())
        tvCopyright.id = copyrightTextId
        lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // This rule only resolves because the logo received logoId above; without that id the text
        // would sit at the top and overlap the logo.
        lp.addRule(RelativeLayout.BELOW, logoId)
        lp.bottomMargin = GeoUtils.dpToPx(25f, requireContext()).toInt()
        tvCopyright.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        tvCopyright.layoutParams = lp
        tvCopyright.setText("\u00A9 2024 Bundesamt für Eich- und Vermessungswesen")
        tvCopyright.setTextColor(ContextCompat.getColor(requireContext(), R.color.sheetText))
        tvCopyright.textSize = 20f
        // The whole text line, centered in a full-width view, is the tap target.
        tvCopyright.setOnClickListener { view: View? -> openWebsite(view) }
        returnLayout.addView(tvCopyright)

        // Second logo and version
        val ivSecondLogo = ImageView(requireContext())
        ivSecondLogo.id = secondLogoId
        lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        lp.addRule(RelativeLayout.BELOW, copyrightTextId)
        lp.bottomMargin = GeoUtils.dpToPx(26f, requireContext()).toInt()
        ivSecondLogo.layoutParams = lp
        ivSecondLogo.adjustViewBounds = true
        ivSecondLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE
        ivSecondLogo.setImageResource(R.drawable.alfaview_grey)
        returnLayout.addView(ivSecondLogo)

        val versionView = TextView(requireContext())
        lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.BELOW, secondLogoId)
        // Only the version line gets a left margin, since it is left-aligned text rather than
        // centered.
        lp.leftMargin = GeoUtils.dpToPx(10f, requireContext()).toInt()
        lp.bottomMargin = GeoUtils.dpToPx(25f, requireContext()).toInt()
        versionView.layoutParams = lp
        versionView.setText("Version 41 - 2.1.4")
        versionView.setTextColor(ContextCompat.getColor(requireContext(), R.color.sheetText))
        returnLayout.addView(versionView)

        // Scrolls, so that the version line is reached on any screen.
        return NestedScrollView(requireContext()).apply { addView(returnLayout) }
    }
}
