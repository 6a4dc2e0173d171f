package fi.selbenix.editions.reader.crosswords

import android.content.Context
import android.text.InputType
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the puzzle overlay rests on: a tap focuses a box and marks its word, a second tap
 * turns the word, a typed letter moves on inside the word and is stored; a sudoku box is a word
 * of its own and takes digits.
 */
@RunWith(RobolectricTestRunner::class)
class PuzzleRulesTest {
    // A 2 x 2 grid: b0 b1 on the top row, b2 b3 below.
    private fun page(sudoku: String?) = Gson().fromJson(
        """{"crosswords": [{"id": "p1", "bounds": [0, 0, 20, 20], "coordinate_space": "page",
            ${if (sudoku != null) "\"sudoku\": \"$sudoku\"," else ""}
            "boxes": [
              {"id": "b0", "b": [0, 0, 10, 10], "a": true, "n": {"r": 1, "d": 2}, "f": ["h_ws", "v_ws"]},
              {"id": "b1", "b": [10, 0, 20, 10], "a": true, "n": {"l": 0, "d": 3}, "f": ["h_we", "v_ws"]},
              {"id": "b2", "b": [0, 10, 10, 20], "a": true, "n": {"u": 0, "r": 3}, "f": ["h_ws", "v_we"]},
              {"id": "b3", "b": [10, 10, 20, 20], "a": true, "n": {"u": 1, "l": 2}, "f": ["h_we", "v_we"]}]}]}""",
        CrosswordsPageModel::class.java,
    ).crosswords.single()

    private val direct = Executor { it.run() }

    private fun marked(viewModel: PuzzleViewModel) =
        viewModel.getBoxViewModels().values.filter { it.backgroundColor != 0 }.map { it.id }.sorted()

    @Test
    fun tapsMarkWordsAndTypingMovesOnAndIsStored() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val stateFile = File(context.filesDir, "puzzle.state").apply { delete() }
        val controller = PuzzleController(context, page(null), 1f, PuzzleStore(stateFile.path, direct, direct))

        controller.boxTapped("b0")
        assertEquals("b0", controller.viewModel.getActiveBoxView()?.id)
        assertEquals(listOf("b0", "b1"), marked(controller.viewModel))

        controller.boxTapped("b0")
        assertEquals(CrosswordsOrientation.VERTICAL, controller.viewModel.getOrientation())
        assertEquals(listOf("b0", "b2"), marked(controller.viewModel))

        controller.charChanged("b0", "K")
        assertEquals("b2", controller.viewModel.getActiveBoxView()?.id)
        assertTrue(stateFile.exists())

        val reopened = PuzzleController(context, page(null), 1f, PuzzleStore(stateFile.path, direct, direct))
        assertEquals("K", reopened.viewModel.fillState()["b0"])
    }

    @Test
    fun sudokuBoxIsItsOwnWordAndTakesDigits() {
        val sudoku = page("2x2")
        assertEquals(2, sudoku.sudoku?.size?.width)
        assertEquals(listOf("b1"), sudoku.wordForBox(1, CrosswordsOrientation.HORIZONTAL))
        assertEquals(InputType.TYPE_CLASS_NUMBER, PuzzleViewModel(sudoku, 1f).getInputType())
    }
}
