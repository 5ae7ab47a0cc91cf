/*
 * Draws a crossword grid from a PuzzleViewModel and passes taps and typed characters to a
 * PuzzleViewListener that is held only weakly. Each box is painted at its view-model rect, shifted
 * by this view's left and top, with its character centered inside it. An edit text with no
 * background takes keyboard input and reports changes for the focused box through
 * PuzzleViewTextWatcher. update installs a new model, refills the edit text and redraws. flash
 * paints every box in one color and fades the whole view in and out.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(context: Context, private var viewModel: PuzzleViewModel) : ViewGroup(context) {

    fun setListener(listener: PuzzleViewListener) {
        // Only a weak reference is kept, so this view does not keep the listener alive; once it is
        // collected, every callback silently does nothing.
        puzzleViewListener = WeakReference(listener)
    }

    /**
     * Set by flash and cleared when its animation ends; while true, onDraw paints every box with
     * one fixed color instead of the box's own background.
     */
    private var isFlashing = false

    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
    private val paint = Paint()
    /**
     * Uses weight 500 on API 28 and above, plain normal style below it.
     */
    private val typeFace: Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(Typeface.DEFAULT, 500, false)
        else
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    private val textBoxBounds = Rect()
    private val textWatcher: PuzzleViewTextWatcher

    private val editText: PuzzleBoxTextView

    init {
        setBackgroundColor(viewModel.backgroundColor)

        editText = PuzzleBoxTextView(
            context,
            object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
                override fun goBack() {
                    puzzleViewListener?.get()?.goBack()
                }

                override fun switchOrientation() {
                    puzzleViewListener?.get()?.switchOrientation()
                }
            }
        )
        editText.background = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        }
        // Two characters are allowed so a new keystroke next to the existing character reaches
        // PuzzleViewTextWatcher, which keeps only the last one.
        editText.filters = arrayOf(
            InputFilter.AllCaps(),
            InputFilter.LengthFilter(2),
            AlphaNumericInputFilter()
        )
        editText.setTextColor(Color.BLACK)
        editText.isFocusable = true
        editText.setPadding(0, 0, 0, 0)
        // The callback runs after the watcher has trimmed the text, and nothing is reported when
        // no box has focus.
        textWatcher = PuzzleViewTextWatcher(editText) { currentText ->
            val activeBoxView: PuzzleBoxViewModel? = this.viewModel.getActiveBoxView()
            activeBoxView?.id?.let { id ->
                puzzleViewListener?.get()?.charChanged(id, currentText)
            }
        }
        editText.addTextChangedListener(textWatcher)

        addView(editText)
        // Box rects are in parent coordinates (onDraw subtracts left and top), so the touch point
        // is shifted by left and top before hit-testing; a tap at x=10 in a view with left=100
        // tests x=110. Every event is consumed, and a tap that misses all boxes fires nothing.
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val match = this.viewModel.boxViewModels.values.firstOrNull { it ->
                    it.rect.contains((event.x + this.left).toInt(), (event.y + this.top).toInt())
                }
                if (match == null) {
                    return@setOnTouchListener true
                }
                puzzleViewListener?.get()?.boxTapped(match.id)
                showKeyboard()
            }
            return@setOnTouchListener true
        }
    }

    private fun showKeyboard() {
        // Focus is requested first so the soft keyboard attaches to editText.
        editText.requestFocus()

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    fun flash() {
        isFlashing = true
        // isFlashing is set at once, so any redraw during the 300 ms delay already uses the flash
        // color; the fade runs 0 to 1 and back once, about 600 ms in total.
        AndroidVersionUtils.currentLooperHandler().postDelayed(
            {
                val anim: Animation = AlphaAnimation(0f, 1f)
                anim.duration = 300L
                anim.repeatMode = Animation.REVERSE
                anim.repeatCount = 1
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}
                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationEnd(animation: Animation?) {
                        isFlashing = false
                        // Restores full opacity and redraws with each box's own color.
                        alpha = 1f
                        invalidate()
                    }
                })
                startAnimation(anim)
            },
            300
        )
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.let { canvas ->
            viewModel.boxViewModels.values.forEach { box ->
                if (isFlashing) {
                    // Same value as focusBoxColor in PuzzleViewModel.
                    paint.color = (0x80FFFF00).toInt()
                } else {
                    paint.color = box.backgroundColor
                }
                val rect = box.rect
                canvas.drawRect(
                    rect.left.toFloat() - left,
                    rect.top.toFloat() - top,
                    rect.right.toFloat() - left,
                    rect.bottom.toFloat() - top,
                    paint
                )

                val boxWidth = rect.right.toDouble() - rect.left
                val boxHeight = rect.bottom.toDouble() - rect.top
                paint.color = Color.BLACK
                // Text size is 70% of box height, and the glyph is centered using its measured
                // bounds; for a 40x40 box with bounds 20x20, both offsets are 10 and the baseline
                // sits at top+30.
                paint.textSize = boxHeight.toFloat() * 0.7f
                paint.typeface = typeFace
                val text = box.char
                paint.getTextBounds(text, 0, text.length, textBoxBounds)

                val offsetX = (boxWidth - textBoxBounds.width()) / 2.0
                val offsetY = (boxHeight - textBoxBounds.height()) / 2.0
                canvas.drawText(
                    text,
                    rect.left.toFloat() - left + offsetX.toFloat(),
                    rect.top.toFloat() - top + boxHeight.toFloat() - offsetY.toFloat(),
                    paint
                )
            }
        }
    }

    /**
     * Left empty, so child views are not positioned here.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel
        // The watcher is removed while the text is replaced so that refilling does not report a
        // character change back to the listener; the cursor then goes to the end. With no focused
        // box, only the redraw happens.
        viewModel.getActiveBoxView()?.let {
            editText.removeTextChangedListener(textWatcher)
            editText.setText(it.char)
            editText.addTextChangedListener(textWatcher)
            showKeyboard()
            editText.setSelection(editText.text.toString().length)
        }
        invalidate()
    }
}
