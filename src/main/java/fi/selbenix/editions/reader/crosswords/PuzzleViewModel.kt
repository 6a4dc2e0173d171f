/*
 * Holds per-box state for one puzzle at a given scale: scaled rect, background color, focus flag
 * and entered character, keyed by box id. The modelWith methods change this same instance and
 * return it, so callers get the identical object back. Highlighting uses puzzle.wordForBox to pick
 * the boxes of the word in the current orientation.
 */
package fi.selbenix.editions.reader.crosswords

import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.text.InputType
import fi.selbenix.editions.reader.crosswords.CrosswordsOrientation.HORIZONTAL
import fi.selbenix.editions.reader.crosswords.CrosswordsOrientation.VERTICAL
import kotlin.math.roundToInt

/**
 * Each puzzle coordinate is multiplied by scale and rounded, e.g. 10.3 at scale 1.5 gives 15.45,
 * stored as 15.
 */
class PuzzleViewModel(private val puzzle: CrosswordsModel, private var scale: Float) {
  private val focusBoxColor = 0x80FFFF00.toInt()
  private val activeRowBoxColor = -2133601325

  /**
   * Numeric keyboard when the puzzle has a sudoku, text otherwise.
   */
  private val inputType = if (puzzle.sudoku != null) {
    InputType.TYPE_CLASS_NUMBER
  } else {
    InputType.TYPE_CLASS_TEXT
  }
  private val backgroundColor = Color.TRANSPARENT

  /**
   * Only active boxes get entries. idx is the position in the full box list, so it can have gaps.
   */
  private val initialBoxes: HashMap<String, PuzzleBoxViewModel> = hashMapOf()
  private var initialRect: Rect = Rect(0, 0, 0, 0)
  /**
   * Toggled only by tapping a box that already has focus.
   */
  private var orientation: CrosswordsOrientation = HORIZONTAL

  init {
    setup()
  }

  private fun clearFocus() {
    initialBoxes.forEach { (_, box) ->
      box.backgroundColor = Color.TRANSPARENT
      box.hasFocus = false
    }
  }

  private fun createBoxViewModels() {
    puzzle.boxes.forEachIndexed { id, box ->
      if (box.active) {
        initialBoxes[box.id] = PuzzleBoxViewModel(
          id,
          box.id,
          Rect(
            (box.rect().left * scale).roundToInt(),
            (box.rect().top * scale).roundToInt(),
            (box.rect().right * scale).roundToInt(),
            (box.rect().bottom * scale).roundToInt()
          ),
          0,
          false,
          ""
        )
      }
    }
  }

  private fun setup() {
    initialRect = Rect(
      (puzzle.rect().left * scale).roundToInt(),
      (puzzle.rect().top * scale).roundToInt(),
      (puzzle.rect().right * scale).roundToInt(),
      (puzzle.rect().bottom * scale).roundToInt()
    )
    createBoxViewModels()
  }

  /**
   * Returns the live map, so changes made through it alter this model.
   */
  fun getBoxViewModels(): HashMap<String, PuzzleBoxViewModel> {
    return initialBoxes
  }

  fun getRect(): Rect {
    return initialRect
  }

  fun setRect(rect: Rect) {
    initialRect = rect
  }

  fun getInputType(): Int {
    return inputType
  }

  fun getOrientation(): CrosswordsOrientation {
    return orientation
  }

  fun getBackgroundColor(): Int {
    return backgroundColor
  }

  fun fillState(): Map<String, String> {
    return initialBoxes.map { (key, box) ->
      key to box.char
    }.toMap()
  }

  /**
   * Boxes missing from filledBoxes are cleared to an empty string; extra keys are ignored.
   */
  fun setFillState(filledBoxes: Map<String, String>) {
    initialBoxes.forEach { (key, box) ->
      box.char = filledBoxes[key] ?: ""
    }
  }

  /**
   * Returns the first focused box found; null when none has focus.
   */
  fun getActiveBoxView(): PuzzleBoxViewModel? {
    initialBoxes.values.forEach { boxViewModel ->
      if (boxViewModel.hasFocus) {
        return boxViewModel
      }
    }
    return null
  }

  fun updateScale(scale: Float) {
    this.scale = scale
    initialRect = Rect(
      (puzzle.rect().left * scale).roundToInt(),
      (puzzle.rect().top * scale).roundToInt(),
      (puzzle.rect().right * scale).roundToInt(),
      (puzzle.rect().bottom * scale).roundToInt()
    )
    puzzle.boxes.forEachIndexed { id, box ->
      if (box.active) {
        val scaledRect = Rect(
          (box.rect().left * scale).roundToInt(),
          (box.rect().top * scale).roundToInt(),
          (box.rect().right * scale).roundToInt(),
          (box.rect().bottom * scale).roundToInt()
        )
        // Char, color and focus are kept by copying with the new rect. The map then holds a new
        // object, so earlier references no longer follow later changes.
        initialBoxes[box.id] = initialBoxes[box.id]?.copy(rect = scaledRect) ?: PuzzleBoxViewModel(
          id,
          box.id,
          scaledRect,
          0,
          false,
          ""
        )
      }
    }
  }

  fun modelWithNoFocus(): PuzzleViewModel {
    clearFocus()
    return this
  }

  fun modelWithBoxTapped(id: String): PuzzleViewModel {
    getBoxViewModels()[id]?.let { puzzleBoxViewModel ->
      if (puzzleBoxViewModel.hasFocus) {
        // A second tap on the focused box flips orientation, so it then highlights the crossing
        // word.
        orientation = if (orientation == VERTICAL) HORIZONTAL else VERTICAL
      }
    }
    return modelWithBoxActivated(id)
  }

  /**
   * An unknown id changes nothing. Ids from wordForBox with no entry are skipped. The given box
   * gets focus only if its own id is in the returned word.
   */
  fun modelWithBoxActivated(id: String): PuzzleViewModel {
    getBoxViewModels()[id]?.let {
      clearFocus()
      puzzle.wordForBox(it.idx, orientation).forEach { emphasizedBoxId ->
        val puzzleBoxViewModel = getBoxViewModels()[emphasizedBoxId] ?: return@forEach
        if (emphasizedBoxId == id) {
          puzzleBoxViewModel.backgroundColor = focusBoxColor
          puzzleBoxViewModel.hasFocus = true
          return@forEach
        }
        puzzleBoxViewModel.backgroundColor = activeRowBoxColor
      }
    }
    return this
  }

  /**
   * An unknown id is ignored.
   */
  fun modelWithCharChange(id: String, char: String): PuzzleViewModel {
    getBoxViewModels()[id]?.let {
      it.char = char
    }
    return this
  }
}
