/*
 * Builds a clickable, bordered container with a loading spinner. Each constructor inflates
 * view_hr_button into the view itself and then styles the background from XML attributes. Children
 * declared inside the button in XML are sent by addView to the inner clContain area once it
 * exists. Enabling or disabling the button cascades to every descendant except ProgressBars, and
 * showLoading/hideLoading use that cascade so the spinner stays active while everything else is
 * locked.
 */
package jp.co.zalralor.iot.droom.common.controls

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.utils.hide
import jp.co.zalralor.iot.droom.utils.show

class HRButton : ConstraintLayout {
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        applyStyle(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflater = LayoutInflater.from(context)
        // Inflation calls addView before clContain exists, so the template's own views attach
        // directly to this layout; only later children are redirected.
        inflater.inflate(R.layout.view_hr_button, this, true)
        applyStyle(attrs)
    }

    override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
        // Null means the template is not yet in place, which is the case during the inflate call
        // in the constructor.
        if (this.findViewById<ConstraintLayout>(R.id.clContain) == null) {
            super.addView(child, params)
            return
        }
        this.findViewById<ConstraintLayout>(R.id.clContain).addView(child, params)
    }

    @SuppressLint("Recycle")
    fun applyStyle(attrs: AttributeSet?) {
        context.obtainStyledAttributes(
            attrs,
            R.styleable.HRButtonStyleable,
            0,
            0
        ).apply {
            try {
                // Chooses the background: a drawable from hrButtonDrawable wins, otherwise
                // hrButtonBorder picks between two drawables, for example an unset border flag
                // gives border_button_white and false gives none_border_button.
                val withBorder = getBoolean(R.styleable.HRButtonStyleable_hrButtonBorder, true)
                this@HRButton.findViewById<RelativeLayout>(R.id.rlContainer).background =
                    getDrawable(R.styleable.HRButtonStyleable_hrButtonDrawable)
                        ?: resources.getDrawable(
                            if (withBorder) R.drawable.border_button_white else R.drawable.none_border_button,
                            context.applicationContext.theme
                        )
            } finally {
                // Recycling in finally releases the TypedArray even if a lookup throws.
                recycle()
            }
        }
    }

    fun hideLoading() {
        this.isEnabled = true
        this.findViewById<ProgressBar>(R.id.pbHrButtonLoading).hide()
    }

    fun showLoading() {
        // Disabling goes through the overridden setEnabled, so every child except the spinner is
        // locked while loading.
        this.isEnabled = false
        this.findViewById<ProgressBar>(R.id.pbHrButtonLoading).show()
    }

    fun setLoading(isLoading: Boolean) {
        if (isLoading) this.showLoading()
        else this.hideLoading()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        this.setInteractedWithAllViews(enabled, this)
    }

    /**
     * Walks the tree depth-first. ProgressBars keep their state, but their nested groups are still
     * visited because the recursion test is separate from the enable test.
     */
    fun setInteractedWithAllViews(isInteracted: Boolean, view: ViewGroup) {
        val len = view.childCount
        for (i in 0 until len) {
            val child = view.getChildAt(i)
            if (child !is ProgressBar) {
                child.isEnabled = isInteracted
            }
            if (child is ViewGroup) {
                this.setInteractedWithAllViews(isInteracted, child)
            }
        }
    }
}
