/*
 * Splits a list of colors into pager pages of at most countOnPage swatches each, and lays out each
 * page as a spread horizontal constraint chain of CheckableColorView items. Each swatch keeps its
 * color in its tag. A click reads that tag back, stores the color's index as the selection,
 * rebuilds every page and then calls the registered callback. selectColor changes the selection in
 * the same way but does not call the callback. Subclasses draw each swatch through bindItem.
 */
package app.effects

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.viewpager.widget.PagerAdapter
import app.resources.Dimens
import com.fenriro.sdk.veui.ui.widget.CheckableColorView
import kotlin.math.ceil
import kotlin.math.min

abstract class ColorPagerAdapter<T>(
    private val colors: List<T>,
    private val countOnPage: Int
) : PagerAdapter() {
    /**
     * Starts as a no-op, so clicks made before setOnColorSelectedListener is called do nothing
     * beyond changing the selection.
     */
    private var colorCallback: (T) -> Unit = NoOpColorCallback
    private val onItemClickListener = View.OnClickListener { onItemClick(it) }
    /**
     * An index into the whole colors list, not into a page; -1 matches no swatch, so none is
     * activated.
     */
    private var selectedIndex = -1

    fun setOnColorSelectedListener(callback: (T) -> Unit) {
        colorCallback = callback
    }

    private fun onItemClick(view: View) {
        @Suppress("UNCHECKED_CAST")
        val color = view.tag as T
        // indexOf returns the first equal element, so among duplicate colors the earlier one is
        // marked; a color missing from colors gives -1 and clears the selection.
        selectedIndex = colors.indexOf(color)
        // Combined with getItemPosition returning POSITION_NONE, this makes the pager recreate its
        // pages, which reapplies isActivated from the new selectedIndex.
        notifyDataSetChanged()
        colorCallback.invoke(color)
    }

    fun selectColor(color: T) {
        selectedIndex = colors.indexOf(color)
        notifyDataSetChanged()
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        // Rounds up so a partly filled last page still counts, e.g. 10 colors at 4 per page gives
        // ceil(2.5) = 3 pages.
        return ceil(colors.size.div(countOnPage.toDouble())).toInt()
    }

    override fun getItemPosition(`object`: Any): Int {
        // Marks every existing page as stale, so any data change rebuilds all pages instead of
        // reusing them.
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): ConstraintLayout {
        val ctx = container.context
        val pageLayout = ConstraintLayout(ctx)
        pageLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // For page 2 at 4 per page, offset is 8 and end is 11; with 10 colors, min against
        // lastIndex cuts this to 9, so the page holds the slice 8..9.
        val offset = position * countOnPage
        val end = (countOnPage + offset) - 1
        colors.slice(offset..min(end, colors.lastIndex))
            .mapIndexed { index, color ->
                val item = CheckableColorView(pageLayout.context).apply {
                    val size = resources.getDimensionPixelSize(Dimens.k)
                    layoutParams = ConstraintLayout.LayoutParams(
                        size,
                        resources.getDimensionPixelSize(Dimens.k)
                    )
                    id = View.generateViewId()
                    tag = color

                    bindItem(view = this, params = color)

                    setOnClickListener(onItemClickListener)
                    // index counts within the page slice, so offset is added before comparing with
                    // the absolute selectedIndex.
                    isActivated = index + offset == selectedIndex
                }
                item
            }
            .also {
                val ids = it.map { view -> view.id }
                it.forEach { view -> pageLayout.addView(view) }
                // The set is cloned only after the views are added, so it knows their ids. It then
                // pins the first view to the parent's left, the last to the parent's right, and
                // each neighbour to the one before it, and spreads them as a chain.
                ConstraintSet().apply {
                    clone(pageLayout)
                    ids.apply {
                        connectStartToParent(first())
                        connectEndToParent(last())
                        zip(drop(1))
                            .forEach { (from, to) -> connectHorizontal(from, to) }
                    }

                    createHorizontalChain(
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.RIGHT,
                        ids.toIntArray(),
                        null,
                        ConstraintSet.CHAIN_SPREAD
                    )
                    applyTo(pageLayout)
                }
            }

        pageLayout.apply {
            val padding = context.resources.getDimensionPixelSize(Dimens.m)
            // Only horizontal padding is set, so the chain spreads across the padded width.
            setPadding(padding, 0, padding, 0)

            // The page is added here and also returned as the page key, which isViewFromObject
            // compares by identity and destroyItem removes.
            container.addView(this)
        }

        return pageLayout
    }

    protected abstract fun bindItem(view: CheckableColorView, params: T)

    private fun ConstraintSet.connectStartToParent(view: Int) {
        connect(view, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
    }

    private fun ConstraintSet.connectEndToParent(view: Int) {
        connect(view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
    }

    private fun ConstraintSet.connectHorizontal(from: Int, to: Int) {
        connect(to, ConstraintSet.LEFT, from, ConstraintSet.RIGHT)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    private object NoOpColorCallback : (Any?) -> Unit {
        override fun invoke(value: Any?) {
            // No op
        }
    }
}
