/*
 * Binds parallel lists into list rows, indexed by row position, with touchedItems setting the row
 * count. Each row shows touchedItems text, bold when touchedObjects marks it "selected", and an
 * icon taken from touchedResources as a Bitmap or drawable id. When there is no resource, the
 * row's touchedObjects entry goes to bindObject instead. touchedUrls decides whether a link button
 * appears. getView reuses recycled rows through a ViewHolder kept in each view's tag.
 */
package app.map.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.gpx.ProfileManager
import app.map.data.R.string as AppStrings
import app.map.data.R.layout as LayoutRes
import app.map.data.R.id as ViewIds

open class TouchItemAdapter(
    private val context: Context,
    private val touchedItems: List<*>,
    private val touchedResources: List<*>,
    private val touchedObjects: List<*>,
    private val tintColor: Int,
    private val touchedUrls: List<*>

) : BaseAdapter() {

    /**
     * Caches a row's three child views so a recycled row skips the findViewById lookups.
     */
    inner class ViewHolder(view: View) {
        val text: TextView = view.findViewById(ViewIds.text)
        val icon: ImageView = view.findViewById(ViewIds.icon)
        val linkButton: ImageView = view.findViewById(ViewIds.link_button)
    }

    override fun getCount(): Int = touchedItems.size
    /**
     * Throws NullPointerException when the entry at this position is null.
     */
    override fun getItem(position: Int): Any = touchedItems[position]!!
    /**
     * The id is the position itself, so ids shift whenever the list contents change.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {

        var view = convertView
        val holder: ViewHolder

        if (view == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Passing parent with attach false gives the row the parent's layout params, while the
            // list itself attaches the view.
            view = inflater.inflate(
                LayoutRes.touch_item_row,
                parent,
                false
            )

            holder = ViewHolder(view)
            view.tag = holder
        } else {

            // Every recycled row was inflated in the branch above, so its tag holds a ViewHolder.
            holder = view.tag as ViewHolder
        }

        // Plain text is set first so that a recycled row does not keep bold text from an earlier
        // selected row.
        holder.text.text = touchedItems[position] as CharSequence

        // The size check lets touchedObjects be shorter than touchedItems; a missing entry counts
        // as not selected.
        if(touchedObjects.size > position && touchedObjects[position] == "selected")
        {
            val stringBuilder = SpannableStringBuilder()
            val start = stringBuilder.length
            val span: StyleSpan = StyleSpan(Typeface.BOLD)
            stringBuilder.append(touchedItems[position] as CharSequence)
            // The builder starts empty, so start is 0 and the bold span covers the whole text.
            stringBuilder.setSpan(span, start, stringBuilder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            holder.text.text = stringBuilder
        }
        // Allows one line on API levels 26 and up, and up to three lines below that.
        holder.text.maxLines = if (Build.VERSION.SDK_INT > 25) 1  else  3
        // The link button is only shown for a non-empty URL other than "NULL"
        if(position < touchedUrls.size && (touchedUrls[position] as CharSequence).isNotEmpty() &&  (touchedUrls[position] as String).uppercase() != "NULL")
        {
            holder.linkButton.visibility = View.VISIBLE
            // The listener captures this position; rebinding a recycled row replaces it.
            holder.linkButton.setOnClickListener { openUrl(position, it)}
        }
        else
        {
            holder.linkButton.visibility = View.GONE
        }
        val icon = holder.icon

        // touchedResources must be at least as long as touchedItems; with no resource,
        // touchedObjects must hold this position.
        if (touchedResources[position] != null)
        {
            // A resource that is neither a Bitmap nor an Int leaves the ImageView as it was.
            when(val resource = touchedResources[position])
            {
                is Bitmap -> icon.setImageBitmap(resource)

                is Int -> {
                    val drawable = ContextCompat.getDrawable(context, resource)

                    // getDrawable returns null for an unknown resource id, so this throws. The
                    // drawable is mutated so its tint is not shared with rows of the same icon.
                    val wrapped = DrawableCompat.wrap(drawable!!.mutate())

                    // Only the matching or selected entries keep the tint color
                    if (touchedItems[position] != context.getString(AppStrings.touch_item_tinted) && !(touchedObjects.size > position && touchedObjects[position] == "selected"))
                        // A null tint list removes the tint, so the icon shows its own colors.
                        DrawableCompat.setTintList(wrapped, null)
                    else
                        DrawableCompat.setTint(wrapped, tintColor)

                    icon.setImageDrawable(wrapped)
                }
            }

        }
        else
            bindObject(icon, touchedObjects[position]!!)

        return view
    }

    /**
     * Does nothing by default; subclasses override it to draw the icon from the row's object.
     */
    open fun bindObject(imageView: ImageView, myObject: Any){
        return

    }

   private fun openUrl(position: Int, view: View)
    {
        // Reached only from a visible link button, whose URL entry was already cast to String in
        // getView.
        ProfileManager.openUrl(touchedUrls[position] as String, context)
    }
}
