/*
 * Robolectric tests for choosing which project files go into an instruction's context, and for the
 * WordPiece tokenizer. The tokenizer reads a vocabulary file from the app's files directory. The
 * semantic ranker gets the application context before any pick. With no model file present, the
 * ranker stays off.
 */
package app.core

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AiContextPickTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun anEditRequestSendsTheFilesItIsAboutWithinTheBudget() = runBlocking {
        // 13 chars times 400 gives 5200 chars. Three padded files together are far past the 9000
        // budget, so not all of them can be sent.
        val filler = "const x = 1;\n".repeat(400)
        val files = linkedMapOf(
            "src/App.tsx" to "import Cart from './Cart'\nexport default function App() { return <Cart/> }",
            "src/Cart.tsx" to "export default function Cart() { /* cart total */ }\n" + filler,
            "src/Profile.tsx" to "export default function Profile() {}\n" + filler,
            "src/Settings.tsx" to "export default function Settings() {}\n" + filler,
        )
        SemanticFileRanker.setAppContext(ctx)
        val pick = FilePicker.pickInstructionContext(files, "Fix the cart total in Cart.tsx", maxChars = 9000, smallProjectChars = 4000)
        assertTrue(pick.includedFiles.toString(), "src/Cart.tsx" in pick.includedFiles)
        // At most one of the two unrelated files may be included.
        assertFalse("src/Profile.tsx" in pick.includedFiles && "src/Settings.tsx" in pick.includedFiles)
        // The total may run up to 2000 chars over maxChars.
        assertTrue(pick.totalChars <= 9000 + 2000)
    }

    @Test
    fun wordPieceSplitsWordsIntoVocabularyPieces() {
        val dir = File(ctx.filesDir, "models/minilm").apply { mkdirs() }
        // Vocabulary ids follow line order: [PAD] 0, [UNK] 1, [CLS] 2, [SEP] 3, hello 4, "," 5, un
        // 6, ##aff 7, ##able 8, "!" 9.
        File(dir, "vocab.txt").writeText(listOf("[PAD]", "[UNK]", "[CLS]", "[SEP]", "hello", ",", "un", "##aff", "##able", "!").joinToString("\n"))
        assertFalse(ModelAssets.isAvailable(ctx))  // no model.onnx: the ranker stays off
        Tokenizer.load(ctx)
        // "Héllo" matches hello (4), "unaffable" splits into un, ##aff and ##able (6, 7, 8), "zzz"
        // becomes [UNK] (1), and [CLS] and [SEP] wrap the sequence.
        assertArrayEquals(longArrayOf(2, 4, 5, 6, 7, 8, 9, 1, 3), Tokenizer.encode("Héllo, unaffable! zzz"))
        // Empty input still yields [CLS] and [SEP].
        assertEquals(2, Tokenizer.encode("").size)
    }
}
