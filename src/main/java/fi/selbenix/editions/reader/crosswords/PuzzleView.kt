/*
 * Draws a puzzle grid from a PuzzleViewModel and collects typed characters through a hidden
 * one-pixel edit field. Box rects are in the parent's coordinate space, so touches are shifted
 * into it and drawing shifts back out by this view's left/top. Taps, edits and keyboard actions
 * are sent to a weakly held PuzzleViewListener, which is expected to hand a changed model back
 * through update. Until setListener is called, all events are dropped.
 */
package fi.selbenix.editions.reader.crosswords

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
import androidx.compose.ui.geometry.Offset
import fi.selbenix.common.utils.currentLooperHandler
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(
  context: Context,
  private var viewModel: PuzzleViewModel,
  enableEvents: Boolean = true
) :
  ViewGroup(context) {
  /**
   * Held weakly so this view does not keep the listener alive; once it is collected, every
   * callback is skipped.
   */
  private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
  private val paint = Paint()
  private val textBoxBounds = Rect()
  private val typeFace: Typeface
  /**
   * While true, onDraw paints every box with the flash color instead of its own background.
   */
  internal var isFlashing = false
  private val textWatcher: PuzzleViewTextWatcher
  /**
   * Laid out at 1x1 px in onLayout; it exists only to take focus and receive keyboard input.
   */
  private val editText: PuzzleBoxTextView

  init {
    // Weight 500 needs API 28 or later; older versions fall back to the normal style.
    typeFace = if (Build.VERSION.SDK_INT >= 28) {
      Typeface.create(Typeface.DEFAULT, 500, false)
    } else {
      Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
    }
    setBackgroundColor(viewModel.getBackgroundColor())

    val listener = object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
      override fun clearFocus() {
          puzzleViewListener?.get()?.clearFocus()
      }

      override fun goBack() {
          puzzleViewListener?.get()?.goBack()
      }

      override fun switchOrientation() {
          puzzleViewListener?.get()?.switchOrientation()
      }
    }
    editText = PuzzleBoxTextView(context, listener).apply {
      background = null
      importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
      // Filters run in array order: upper-casing, then a two-character cap, then
      // AlphaNumericInputFilter.
      val maxLengthInputFilter = InputFilter.LengthFilter(2)
      filters = arrayOf(
        InputFilter.AllCaps(),
        maxLengthInputFilter,
        AlphaNumericInputFilter()
      )
      setTextColor(Color.BLACK)
      isFocusable = true
      setPadding(0, 0, 0, 0)
      inputType = viewModel.getInputType()
    }
    // Changes are reported for whichever box has focus at that moment; with no focused box nothing
    // is sent.
    textWatcher = PuzzleViewTextWatcher(editText) { s ->
        viewModel.getActiveBoxView()?.id?.let { id ->
            puzzleViewListener?.get()?.charChanged(id, s)
        }
    }
    editText.addTextChangedListener(textWatcher)
    addView(editText)

    // With events disabled the view only draws and ignores touches.
    if (enableEvents) {
      setOnTouchListener { _, motionEvent ->
        when (motionEvent.action) {
          MotionEvent.ACTION_UP -> {
              // A tap at (10,5) in a view placed at (100,200) becomes (110,205), matching the
              // model's rects.
              handleTap(Offset(motionEvent.x + left, motionEvent.y + top))
          }
        }
        // Consuming every event, including ACTION_DOWN, is what makes ACTION_UP arrive here.
        return@setOnTouchListener true
      }
    }
  }

  private fun showKeyboard() {
    // Focus must be on the edit field before showSoftInput so the keyboard targets it.
    editText.requestFocus()
    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
      .showSoftInput(editText, InputMethodManager.SHOW_FORCED)
  }

  /**
   * The point must be in parent coordinates, as in handleTap.
   */
  fun containsPoint(point: Offset): Boolean {
    return viewModel.getRect().contains(point.x.toInt(), point.y.toInt())
  }

  /**
   * isFlashing is set at once, the fade starts 300 ms later, and with one reverse repeat it lasts
   * about 600 ms; the end callback clears the flag and redraws with box colors.
   */
  fun flash() {
    isFlashing = true

    val mainHandler = currentLooperHandler()
    mainHandler.postDelayed({
      val flash = AlphaAnimation(0.0f, 1.0f)

      flash.duration = 300
      flash.repeatMode = Animation.REVERSE
      flash.repeatCount = 1
      flash.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
          isFlashing = false
          invalidate()
        }

        override fun onAnimationRepeat(animation: Animation) {
        }
      })

      startAnimation(flash)
    }, 300)
  }

  /**
   * The keyboard opens for any tap inside the puzzle rect, even between boxes; only the first hit
   * box in map iteration order is reported.
   */
  fun handleTap(point: Offset) {
    if (viewModel.getRect().contains(point.x.toInt(), point.y.toInt())) {
      showKeyboard()
    }

    for (box in viewModel.getBoxViewModels().values) {
      if (box.rect.contains(point.x.toInt(), point.y.toInt())) {
        puzzleViewListener?.get()?.boxTapped(box.id)
        break
      }
    }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    viewModel.getBoxViewModels().values.forEach { box ->
      if (isFlashing) {
        paint.color = 0x80FFFF00.toInt()
      } else {
        paint.color = box.backgroundColor
      }
      canvas.drawRect(
        (box.rect.left - left).toFloat(),
        (box.rect.top - top).toFloat(),
        (box.rect.right - left).toFloat(),
        (box.rect.bottom - top).toFloat(),
        paint
      )

      val boxWidth = box.rect.right - box.rect.left
      val boxHeight = box.rect.bottom - box.rect.top

      paint.color = Color.BLACK
      // Text is 70% of box height, e.g. a 40 px box gets 28 px text.
      paint.textSize = 0.7f * boxHeight
      paint.typeface = typeFace

      val char = box.char
      // The measured glyph bounds center the text; drawText takes a baseline, so a 40 px box with
      // 20 px glyph height gets padding 10 and a baseline 30 px below the top.
      paint.getTextBounds(char, 0, char.length, textBoxBounds)
      val boxHorizontalPadding = (boxWidth - textBoxBounds.width()) / 2.0
      val boxVerticalPadding = (boxHeight - textBoxBounds.height()) / 2.0
      canvas.drawText(
        char,
        ((box.rect.left - left) + boxHorizontalPadding).toFloat(),
        ((box.rect.top - top) + boxHeight - boxVerticalPadding).toFloat(),
        paint
      )
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // editText is the only child; a 1x1 slot at the origin keeps it focusable but effectively
    // invisible.
    editText.layout(0, 0, 1, 1)
  }

  /**
   * The watcher is removed while the text is set so this programmatic change does not come back as
   * charChanged. The cursor then moves to the end. Without a focused box the field text is left as
   * it was.
   */
  fun update(viewModel: PuzzleViewModel) {
    this.viewModel = viewModel
    this.viewModel.getActiveBoxView()?.let {
      editText.removeTextChangedListener(textWatcher)
      editText.setText(it.char)
      editText.addTextChangedListener(textWatcher)
      editText.setSelection(editText.text.toString().length)
    }
    invalidate()
  }

  fun setListener(listener: PuzzleViewListener) {
    puzzleViewListener = WeakReference(listener)
  }
}
