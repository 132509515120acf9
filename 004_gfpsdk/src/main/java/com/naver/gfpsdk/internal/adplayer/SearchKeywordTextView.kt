/*
 * Renders a search-keyword chip whose background is a two-layer LayerDrawable, a fill with a
 * border on top, swapped between a default pair and a pressed pair. Styled attributes read in init
 * supply the pressed alpha and the fill drawables. applyDefaultStyle replaces those fills, loads
 * the borders and icons, and sets text and layout. Compound drawables are captured whenever they
 * are set, so a press can fade them with clickedAlpha and restoreDefaultStyle can return them to
 * full opacity. Press styling runs only while isClickable is true, which applyDefaultStyle turns
 * off.
 */
package com.naver.gfpsdk.internal.adplayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.naver.ads.ui.NasTextView
import com.naver.gfpsdk.adplayer.R
import com.naver.gfpsdk.internal.DensityConverter

internal class SearchKeywordTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NasTextView(context, attrs, defStyleAttr), DensityConverter {

    @VisibleForTesting
    internal var rightDrawable: Drawable? = null
    @VisibleForTesting
    internal var leftDrawable: Drawable? = null
    @VisibleForTesting
    internal var topDrawable: Drawable? = null
    @VisibleForTesting
    internal var bottomDrawable: Drawable? = null
    /**
     * Alpha from 0 to 255 applied to the icons and text while pressed; it is 127 when the
     * attribute is absent.
     */
    @VisibleForTesting
    internal var clickedAlpha: Int

    @VisibleForTesting
    internal var defaultBackground: Drawable? = null
    @VisibleForTesting
    internal var clickedBackground: Drawable? = null
    @VisibleForTesting
    internal var defaultBorder: Drawable? = null
    @VisibleForTesting
    internal var pressedBorder: Drawable? = null

    @VisibleForTesting
    internal var backgroundLayer: LayerDrawable? = null

    /**
     * Text colour saved at ACTION_DOWN so that releasing the press can restore it; it holds 0
     * until the first press.
     */
    private var defaultTextColor: Int = 0

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SearchKeywordTextView)
        clickedAlpha = a.getInteger(R.styleable.SearchKeywordTextView_gfp__ad__clicked_alpha, 127)
        defaultBackground = a.getDrawable(R.styleable.SearchKeywordTextView_gfp__ad__default_background)
        clickedBackground = a.getDrawable(R.styleable.SearchKeywordTextView_gfp__ad__clicked_background)
        // The typed array is recycled right after the three values are read.
        a.recycle()
    }

    fun setBorderShown(isShown: Boolean) {
        // Shown means full view opacity with opaque borders; hidden means the whole view at half
        // opacity with both borders fully transparent.
        if (isShown) {
            setAlpha(1f)
            pressedBorder?.alpha = 255
            defaultBorder?.alpha = 255
        } else {
            setAlpha(0.5f)
            pressedBorder?.alpha = 0
            defaultBorder?.alpha = 0
        }
        invalidate()
    }

    fun setBorderAlpha(alpha: Float) {
        // Only the default border changes; for example, alpha 0.4 gives (0.4 * 255).toInt() = 102,
        // and pressedBorder is left as it was.
        defaultBorder?.alpha = (alpha * 255).toInt()
        invalidate()
    }
    fun applyDefaultStyle() {

        // Any fills from XML attributes are overwritten here, and the borders are assigned only in
        // this method.
        defaultBackground = ContextCompat.getDrawable(context, R.drawable.gfp__ad__search_background_default)
        clickedBackground = ContextCompat.getDrawable(context, R.drawable.gfp__ad__search_background_pressed)
        defaultBorder = ContextCompat.getDrawable(context, R.drawable.gfp__ad__search_border_default)
        pressedBorder = ContextCompat.getDrawable(context, R.drawable.gfp__ad__search_border_pressed)


        // This goes through the override below, so the left icon and right arrow are recorded for
        // press fading.
        setCompoundDrawablesWithIntrinsicBounds(
            ContextCompat.getDrawable(context, R.drawable.gfp__ad__search_keyword_icon),
            null,
            ContextCompat.getDrawable(context, R.drawable.gfp__ad__search_right_arrow),
            null
        )
        compoundDrawablePadding = dpToPixels(3f)

        // Layer order puts the fill at the bottom and draws the border over it.
        backgroundLayer = LayerDrawable(arrayOf(defaultBackground, defaultBorder))
        background = backgroundLayer
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        setTypeface(Typeface.DEFAULT_BOLD)
        setPadding(dpToPixels(6f), 0, dpToPixels(6f), 0)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // Non-clickable means onTouchEvent skips the press styling until a caller sets isClickable
        // back to true.
        isClickable = false
        // Fixed 26.5dp height with wrapped width, given as LinearLayout params so that the
        // vertical margins apply.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dpToPixels(26.5f)
        )
        params.setMargins(0, dpToPixels(4f), 0, dpToPixels(2f))
        layoutParams = params
        gravity = Gravity.CENTER_VERTICAL
        includeFontPadding = false
        textAlignment = TEXT_ALIGNMENT_CENTER
    }

    override fun setCompoundDrawablesWithIntrinsicBounds(
        left: Drawable?,
        top: Drawable?,
        right: Drawable?,
        bottom: Drawable?
    ) {
        // Captured before delegating so that onTouchEvent can change these icons' alpha later.
        leftDrawable = left
        rightDrawable = right
        topDrawable = top
        bottomDrawable = bottom
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When not clickable, every event goes straight to the superclass.
        if (isClickable) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Saved before the colour is faded, so restoreDefaultStyle returns to the original
                // colour rather than the faded one.
                defaultTextColor = currentTextColor
                bottomDrawable?.alpha = clickedAlpha
                topDrawable?.alpha = clickedAlpha
                leftDrawable?.alpha = clickedAlpha
                rightDrawable?.alpha = clickedAlpha
                // Keeps the RGB and replaces only the alpha; white with clickedAlpha 127 becomes
                // argb(127, 255, 255, 255).
                setTextColor(
                    Color.argb(
                        clickedAlpha,
                        Color.red(currentTextColor),
                        Color.green(currentTextColor),
                        Color.blue(currentTextColor)
                    )
                )

                // A new LayerDrawable is built on each press from the pressed fill and the pressed
                // border.
                backgroundLayer = LayerDrawable(arrayOf(clickedBackground, pressedBorder))
                background = backgroundLayer
            } else if (event.action == MotionEvent.ACTION_UP) {
                restoreDefaultStyle()
                // The style is restored first, then the performClick result is returned directly,
                // so super.onTouchEvent does not see this event.
                return performClick()
            } else if (event.action == MotionEvent.ACTION_CANCEL) {
                // Cancel restores the style without clicking and still falls through to super, as
                // do move events.
                restoreDefaultStyle()
            }
        }
        return super.onTouchEvent(event)
    }

    private fun restoreDefaultStyle() {
        // Icons are set to 255 whatever their alpha was before the press.
        bottomDrawable?.alpha = 255
        topDrawable?.alpha = 255
        leftDrawable?.alpha = 255
        rightDrawable?.alpha = 255
        setTextColor(defaultTextColor)
        backgroundLayer = LayerDrawable(arrayOf(defaultBackground, defaultBorder))
        background = backgroundLayer
    }
}
