/*
 * Holds the colours, font, font size and title visibility for a bottom navigation bar, and applies
 * them to a BottomNavigationView. Fixed defaults fill in every missing value, either through
 * defaultConfig or through the constructor that takes nullable values. configureBottomTabBar
 * resolves the colours for the bar's current context. It then sets icon and text tints, installs a
 * background drawable with a separator line at the top, and either hides the labels or sets their
 * font on every text view in the bar.
 */
package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.shape.MaterialShapeDrawable
import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class BottomTabBarConfiguration(
    val backgroundColor: ColorGroup,
    val activeColor: ColorGroup,
    val inactiveColor: ColorGroup,
    private val fontName: String?,
    val fontSize: Float,
    val separatorBarColor: ColorGroup,
    val hideTitles: Boolean,
) {

    companion object {

        fun defaultConfig(): BottomTabBarConfiguration {
            return BottomTabBarConfiguration(
                backgroundColor = DEFAULT_BACKGROUND_COLOR,
                activeColor = DEFAULT_ACTIVE_COLOR,
                inactiveColor = DEFAULT_INACTIVE_COLOR,
                fontName = null,
                fontSize = 11.0f,
                separatorBarColor = DEFAULT_SEPARATOR_COLOR,
                hideTitles = false
            )
        }
    }

    /**
     * Each null argument falls back to its default; a null fontName stays null and later selects
     * the bold default typeface.
     */
    constructor(
        backgroundColor: ColorGroup?,
        activeColor: ColorGroup?,
        inactiveColor: ColorGroup?,
        fontName: String?,
        fontSize: Float?,
        separatorBarColor: ColorGroup?,
        hideTitles: Boolean?,
    ) : this(
        backgroundColor = backgroundColor ?: DEFAULT_BACKGROUND_COLOR,
        activeColor = activeColor ?: DEFAULT_ACTIVE_COLOR,
        inactiveColor = inactiveColor ?: DEFAULT_INACTIVE_COLOR,
        fontName = fontName,
        fontSize = fontSize ?: 11.0f,
        separatorBarColor = separatorBarColor ?: DEFAULT_SEPARATOR_COLOR,
        hideTitles = hideTitles ?: false
    )
    /**
     * Falls back to bold when there is no font name, no asset pack, or no font file for the name.
     */
    private fun typeFace(): Typeface {
        fontName?.let {
            val assetPack = AssetPackHolder.assetPack
            assetPack?.fontFile(it)?.let { filePath ->
                return Typeface.createFromFile(filePath)
            }
        }

        return Typeface.DEFAULT_BOLD
    }

    fun configureBottomTabBar(tabBar: BottomNavigationView) {
        // The first matching state wins: a checked item gets activeColor, and any other item
        // matches the negated, not-checked state and gets inactiveColor.
        val navColorStateList = ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_checked),
            ),
            intArrayOf(
                activeColor.colorForCurrentTheme(tabBar.context),
                inactiveColor.colorForCurrentTheme(tabBar.context),
            ),
        )

        tabBar.itemIconTintList = navColorStateList
        tabBar.itemTextColor = navColorStateList
        // The colours are resolved once here and kept in the paints, so the drawable does not
        // follow a later theme change unless this method runs again.
        tabBar.background = object : MaterialShapeDrawable() {
            private val backgroundPaint = Paint()
            private val separatorPaint = Paint()
            private val separatorHeight = 1f

            init {
                backgroundPaint.color = backgroundColor.colorForCurrentTheme(tabBar.context)
                separatorPaint.color = separatorBarColor.colorForCurrentTheme(tabBar.context)
            }

            // Fills the whole bounds, then draws a 1dp strip along the top edge. The pixel height
            // is truncated by toInt, so a result of 2.75 draws 2 pixels.
            override fun draw(canvas: Canvas) {
                canvas.drawRect(bounds, backgroundPaint)
                val separatorRect = Rect(
                    bounds.left,
                    bounds.top,
                    bounds.right,
                    bounds.top + Helpers.convertDpToPixels(tabBar.context, separatorHeight).toInt()
                )
                canvas.drawRect(separatorRect, separatorPaint)
            }
        }

        // With hidden titles, no font or size is applied.
        if (hideTitles) {
            tabBar.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_UNLABELED
        } else {
            setTabBarFont(tabBar, typeFace(), fontSize)
        }
    }
}

/**
 * Walks the view tree depth first. Every TextView found gets the typeface and a size in sp, and
 * other leaf views are left alone. Only text views that exist at the time of the call are changed.
 */
internal fun setTabBarFont(view: View, typeface: Typeface?, sizeSp: Float) {
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            setTabBarFont(view.getChildAt(i), typeface, sizeSp)
        }
    } else if (view is TextView) {
        view.typeface = typeface
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }
}

private const val DEFAULT_FONT_SIZE = 11.0f // SP

/**
 * The hex literals are above Int.MAX_VALUE and so have type Long; toInt keeps the same ARGB bits,
 * with full alpha.
 */
internal val DEFAULT_ACTIVE_COLOR = ColorGroup(0xFF3399FF.toInt()) // Blue
internal val DEFAULT_INACTIVE_COLOR = ColorGroup(0xFF999999.toInt()) // Grey
internal val DEFAULT_SEPARATOR_COLOR = ColorGroup(0xFFDFEBF9.toInt()) // Light grey
internal val DEFAULT_BACKGROUND_COLOR = ColorGroup.defaultBackground

private const val DEFAULT_HIDE_TITLES = false
