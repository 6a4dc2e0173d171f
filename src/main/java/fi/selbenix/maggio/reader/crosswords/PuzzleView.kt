/*
 * A ViewGroup that paints the whole grid itself in `onDraw` from the box rects and characters of
 * the current view model. Keyboard input goes through a 1×1 PuzzleBoxTextView child. A finger lift
 * over a box reports `boxTapped` and raises the keyboard. Text typed into the child reaches
 * `charChanged` for the active box through PuzzleViewTextWatcher. `update` swaps in a new model,
 * seeds the child with the active box's character without echoing it back, and invalidates. Box
 * rects are in the parent's coordinates, so drawing and hit-testing shift them by this view's
 * `left` and `top`.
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
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(context: Context, viewModel: PuzzleViewModel) : ViewGroup(context) {
    private val editText: PuzzleBoxTextView
    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
    private var viewModel: PuzzleViewModel
    private val textWatcher: PuzzleViewTextWatcher
    private val paint = Paint()
    private val textBoxBounds = Rect()
    /**
     * On API 28 and above the default face is requested at weight 400; older versions use style 0
     * (`Typeface.NORMAL`).
     */
    private val typeFace = if (Build.VERSION.SDK_INT >= 28) {
        Typeface.create(Typeface.DEFAULT, 400, false)
    } else {
        Typeface.create(Typeface.DEFAULT, 0)
    }
    /**
     * While true, `onDraw` fills every box with the single flash colour instead of its own
     * background.
     */
    internal var isFlashing: Boolean = false

    init {
        this.viewModel = viewModel

        setBackgroundColor(this.viewModel.backgroundColor)

        editText = PuzzleBoxTextView(context, object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
            override fun switchOrientation() {
                puzzleViewListener?.get()?.switchOrientation()
            }

            override fun goBack() {
                puzzleViewListener?.let {
                    it.get()?.goBack()
                }
            }
        }).apply {
            background = null
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // Upper-casing and a two-character limit apply before the watcher sees any text.
            filters = arrayOf(
                InputFilter.AllCaps(),
                InputFilter.LengthFilter(2),
                AlphaNumericInputFilter()
            )
            setTextColor(Color.BLACK)
            isFocusable = true
            setPadding(0, 0, 0, 0)
            inputType = this@PuzzleView.viewModel.inputType
        }.also {
            textWatcher = PuzzleViewTextWatcher(it) { text ->
                this@PuzzleView.viewModel.activeBoxView?.let { activeBox ->
                    activeBox.id?.let { id ->
                        puzzleViewListener?.let { listener -> listener.get()?.charChanged(id, text) }
                    }
                }
            }
        }.apply {
            addTextChangedListener(textWatcher)
        }.also {
            addView(it)
        }

        // Every touch event is consumed, but only ACTION_UP acts. Event coordinates are
        // view-local, so `left`/`top` are added to compare with parent-space rects; for example, a
        // lift at x=20 in a view at left=100 tests x=120. The first box that contains the point
        // wins.
        setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_UP -> {
                    for (boxViewModel in this@PuzzleView.viewModel.boxViewModels.values) {
                        if (boxViewModel.rect.contains(
                                (motionEvent.x + left).toInt(),
                                (motionEvent.y + top).toInt()
                            )
                        ) {
                            puzzleViewListener?.get()?.boxTapped(boxViewModel.id)
                            showKeyboard()
                            break
                        }
                    }
                }
            }

            true
        }
    }

    private fun showKeyboard() {
        editText.requestFocus()
        val inputMethodManager =
            this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * The flag is set at once. After a 300 ms delay the view fades in over 300 ms and reverses
     * once, so the animation ends about 900 ms after the call. Its end clears the flag and redraws
     * with normal colours.
     */
    fun flash() {
        isFlashing = true
        AndroidVersionUtils.currentLooperHandler().postDelayed({
            val animation: Animation = AlphaAnimation(0.0f, 1.0f)
            animation.duration = 300
            animation.repeatMode = Animation.REVERSE
            animation.repeatCount = 1
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    isFlashing = false
                    invalidate()
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })

            startAnimation(animation)

        }, 300)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (boxViewModel in viewModel.boxViewModels.values) {
            if (isFlashing) {
                paint.color = 0x80FFFF00.toInt()
            } else {
                paint.color = boxViewModel.backgroundColor
            }
            canvas.drawRect(
                boxViewModel.rect.left.toFloat() - left.toFloat(),
                boxViewModel.rect.top.toFloat() - top.toFloat(),
                boxViewModel.rect.right.toFloat() - left.toFloat(),
                boxViewModel.rect.bottom.toFloat() - top.toFloat(),
                paint
            )

            // Text is 70% of the box height and centred from its measured bounds. For a 50×50 box
            // with 20×25 text bounds, x is offset by 15 and the baseline sits 50 − 12.5 = 37.5
            // below the box top.
            val xRoom = boxViewModel.rect.right - boxViewModel.rect.left
            val yRoom = boxViewModel.rect.bottom - boxViewModel.rect.top
            paint.color = Color.BLACK
            paint.textSize = yRoom * 0.7f
            paint.typeface = typeFace
            val text = boxViewModel.char
            paint.getTextBounds(text, 0, text.length, textBoxBounds)
            val textXLoc: Double = (xRoom - textBoxBounds.width()) / 2.0
            val textYLoc: Double = (yRoom - textBoxBounds.height()) / 2.0
            canvas.drawText(
                text,
                boxViewModel.rect.left.toFloat() - left.toFloat() + textXLoc.toFloat(),
                boxViewModel.rect.top.toFloat() - top.toFloat() + yRoom.toFloat() - textYLoc.toFloat(),
                paint
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // All arguments are ignored, and the input child is placed as a 1×1 view at the top-left
        // so it can hold focus and receive keystrokes without covering the grid.
        editText.layout(0, 0, 1, 1)
    }

    fun setListener(listener: PuzzleViewListener) {
        puzzleViewListener = WeakReference(listener)
    }

    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel

        viewModel.activeBoxView?.let {
            editText.apply {
                // The watcher is detached around `setText` so seeding the active box's letter does
                // not come back as a `charChanged` call.
                removeTextChangedListener(textWatcher)
                setText(it.char)
                addTextChangedListener(textWatcher)

                showKeyboard()
                // The caret is moved to the end so a new keystroke follows the seeded character.
                setSelection(editText.text.toString().length)
            }
        }

        invalidate()
    }
}
