/*
 * Turns text into WordPiece id sequences for the MiniLM model. load reads the vocabulary once,
 * mapping each line to its line index, and encode only reads that map. If encode runs before load,
 * the map is empty, so each word becomes the fallback unknown id.
 */
package app.core

import android.content.Context
import java.text.Normalizer

/**
 * BERT WordPiece tokenizer (uncased) for the MiniLM embedding model: lower-cases, strips accents,
 * splits on whitespace and punctuation, then greedy longest-match sub-words from "minilm/vocab.txt".
 * encode gives [CLS] ids [SEP], at most [MAX_TOKENS] ids.
 */
object Tokenizer {
    private const val MAX_TOKENS = 256
    /**
     * Volatile, so that encode, which is not synchronized, sees the map that load builds and
     * publishes.
     */
    @Volatile private var vocab: Map<String, Long> = emptyMap()

    @Synchronized
    fun load(context: Context) {
        // A second call returns at once, so the file is read only once per process.
        if (vocab.isNotEmpty()) return
        val map = HashMap<String, Long>()
        ModelAssets.open(context, "minilm/vocab.txt").bufferedReader().useLines { lines ->
            lines.forEachIndexed { i, line -> map[line.trimEnd()] = i.toLong() }
        }
        vocab = map
    }

    fun encode(text: String): LongArray {
        val v = vocab
        // These fallback ids are used only when the vocabulary has no entry for the special token.
        val unk = v["[UNK]"] ?: 100L
        val ids = ArrayList<Long>()
        ids += v["[CLS]"] ?: 101L
        // NFD splits accented letters into a base letter plus combining marks (\p{Mn}), and the
        // regex then drops the marks, so "é" becomes "e".
        val clean = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
        val words = Regex("[\\p{L}\\p{N}]+|[^\\s\\p{L}\\p{N}]").findAll(clean).map { it.value }
        loop@ for (word in words) {
            var start = 0
            val pieces = ArrayList<Long>()
            while (start < word.length) {
                var end = word.length
                var found: Long? = null
                while (start < end) {
                    // Pieces after the first carry the "##" prefix. For "playing", "playing" is
                    // tried, then shorter prefixes down to "play", and then "##ing" is tried on
                    // the rest.
                    val piece = (if (start > 0) "##" else "") + word.substring(start, end)
                    found = v[piece]
                    if (found != null) break
                    end--
                }
                // If no piece matches at some position, the whole word becomes a single unknown
                // id.
                if (found == null) { pieces.clear(); pieces += unk; break }
                pieces += found
                start = end
            }
            for (p in pieces) {
                // One slot stays free for [SEP], so the array never holds more than MAX_TOKENS
                // ids.
                if (ids.size >= MAX_TOKENS - 1) break@loop
                ids += p
            }
        }
        ids += v["[SEP]"] ?: 102L
        return ids.toLongArray()
    }
}
