/*
 * Ranks web source files against a task text with an on-device ONNX sentence encoder. The model
 * and tokenizer load lazily under a lock; each text is tokenized, run through the session,
 * mean-pooled and scaled to unit length, so a dot product gives cosine similarity. File embeddings
 * are cached by path, length and content hash. setAppContext must run first, or every entry point
 * returns null.
 */
package app.core

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OnnxValue
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.LongBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

object SemanticFileRanker {
    /**
     * Only files with these extensions are embedded; isIndexable also drops build-output and
     * dependency folders.
     */
    private val SUPPORTED_EXTENSIONS = setOf(
        "ts", "tsx", "js", "jsx", "mjs", "css", "html", "vue", "svelte", "json"
    )
    /**
     * Minimum score the best-ranked file needs before buildPreScanContext emits anything; a top
     * score of 0.15 yields null.
     */
    private const val HIGH_CONFIDENCE_THRESHOLD = 0.18f
    /**
     * Files longer than this are embedded from their outline instead of their full text.
     */
    private const val MAX_FILE_CHARS = 4_000
    private const val DEFAULT_OUTLINE_CHARS = 4_000
    private const val EMBEDDING_DIMENSIONS = 384

    // In-memory cache of file embeddings, keyed by "path:length:hashCode".
    private val embeddingCache = ConcurrentHashMap<String, FloatArray>()

    /**
     * These fields are written inside the synchronized loadModel and read elsewhere without the
     * lock, hence volatile.
     */
    @Volatile
    private var appContext: Context? = null
    @Volatile
    private var initialized = false
    @Volatile
    private var session: OrtSession? = null
    @Volatile
    private var environment: OrtEnvironment? = null

    /**
     * Until this runs, loadModel returns null, so every ranking method yields null.
     */
    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns null when ranking fails, nothing is indexable, or the best score is under the
     * threshold; otherwise lists project paths, then outlines of the ranked files.
     */
    fun buildPreScanContext(
        task: String,
        files: Map<String, String>,
        topK: Int,
    ): String? {
        val ranked = rankFiles(
            task = task,
            files = files,
            topK = topK,
        ) ?: return null
        if (ranked.isEmpty()) return null

        val top = ranked.first()
        if (top.second < HIGH_CONFIDENCE_THRESHOLD) {
            return null
        }

        return buildString {
            append("[on-device semantic pre-scan] These files MAY be relevant to the task — verify with ")
            append("read_file before editing. If none match the bug, fall back to your normal ")
            append("search / find_references / list_files flow.\n\n")
            append("PROJECT FILES:\n")
            // Lists keys in map order, including non-indexable files; with 95 files the first 80
            // appear, followed by "…and 15 more".
            files.keys.take(80).forEach { path ->
                append("  ")
                append(path)
                append('\n')
            }
            if (files.size > 80) {
                append("  …and ")
                append(files.size - 80)
                append(" more\n")
            }
            append('\n')
            for ((path, _) in ranked) {
                val content = files[path] ?: continue
                append("OUTLINE OF ")
                append(path)
                append(":\n")
                append(extractOutline(content))
                append("\n---\n")
            }
        }
    }

    /**
     * Keeps trimmed declaration and comment lines, each cut to 140 characters; if none match,
     * returns the first 4,000 raw characters instead.
     */
    private fun extractOutline(content: String): String {
        val out = StringBuilder()
        for (line in content.lineSequence()) {
            if (DECLARATION_PATTERN.containsMatchIn(line) || COMMENT_PATTERN.containsMatchIn(line)) {
                out.append(line.trim().take(140)).append('\n')
            }
        }
        if (out.isEmpty()) {
            return content.take(DEFAULT_OUTLINE_CHARS)
        }
        return out.toString()
    }

    /**
     * Ranks [files] by cosine similarity to [task]. Returns the top-[topK] (path, score) pairs
     * sorted descending, or null if the model is unavailable or embedding fails.
     */
    fun rankFiles(task: String, files: Map<String, String>, topK: Int): List<Pair<String, Float>>? {
        if (files.isEmpty()) return null
        val queryEmbedding = embed(task) ?: return null
        val scored = ArrayList<Pair<String, Float>>(files.size)
        for ((path, content) in files) {
            if (!isIndexable(path)) continue
            // The same path with the same length and hash reuses the stored embedding; entries are
            // never evicted.
            val cacheKey = "$path:${content.length}:${content.hashCode()}"
            val fileEmbedding = embeddingCache.getOrPut(cacheKey) {
                // This return is non-local: one file failing to embed makes the whole call return
                // null and caches nothing for that file.
                embed(buildEmbeddingText(path, content)) ?: return null
            }
            // Both vectors are unit length, so this is their cosine similarity.
            scored.add(path to dotProduct(queryEmbedding, fileEmbedding))
        }
        if (scored.size > 1) scored.sortByDescending { it.second }
        // A topK above the count returns all scores; a negative topK makes take throw.
        return scored.take(topK)
    }

    /**
     * Returns a path → score map for every file scored, without filtering by threshold.
     */
    fun scoreFiles(instruction: String, files: Map<String, String>): Map<String, Float>? {
        // Unlike rankFiles, a blank instruction is rejected, and having no indexable file gives
        // null rather than an empty map.
        if (files.isEmpty() || instruction.isBlank()) return null
        val queryEmbedding = embed(instruction) ?: return null
        val result = HashMap<String, Float>()
        for ((path, content) in files) {
            if (!isIndexable(path)) continue
            val cacheKey = "$path:${content.length}:${content.hashCode()}"
            val fileEmbedding = embeddingCache.getOrPut(cacheKey) {
                embed(buildEmbeddingText(path, content)) ?: return null
            }
            result[path] = dotProduct(queryEmbedding, fileEmbedding)
        }
        return if (result.isEmpty()) null else result
    }

    /**
     * Path words come first; for example src/userList.tsx contributes "src user List".
     */
    private fun buildEmbeddingText(path: String, content: String): String {
        val body = if (content.length > MAX_FILE_CHARS) extractOutline(content) else content
        return "${pathToText(path)}\n${splitIdentifiers(body)}"
    }

    private fun pathToText(path: String): String {
        val withoutExt = path.substringBeforeLast('.')
        return splitIdentifiers(withoutExt)
    }

    /**
     * Camel splitting runs before separators become spaces, so fooBar_v2 becomes "foo Bar v2",
     * then "foo Bar v 2".
     */
    private fun splitIdentifiers(text: String): String {
        // camelCase → camel Case, snake_case → snake case, letter then digit: foo2bar → foo 2bar
        return text
            .replace(CAMEL_BOUNDARY, "$1 $2")
            .replace(SEPARATOR, " ")
            .replace(LETTER_DIGIT, "$1 $2")
    }

    /**
     * Returns null when no model is loaded or any tensor or inference step throws; all tensors and
     * the result are closed by use.
     */
    private fun embed(text: String): FloatArray? {
        val session = loadModel() ?: return null
        val environment = environment ?: return null
        val inputIds = Tokenizer.encode(text)
        val shape = longArrayOf(1, inputIds.size.toLong())
        // One unpadded sequence, so every token is attended and all type ids are zero.
        val attentionMask = LongArray(inputIds.size) { 1L }
        val tokenTypeIds = LongArray(inputIds.size) { 0L }
        return runCatching {
            OnnxTensor.createTensor(environment, LongBuffer.wrap(inputIds), shape).use { inputIdsTensor ->
                OnnxTensor.createTensor(environment, LongBuffer.wrap(attentionMask), shape).use { maskTensor ->
                    OnnxTensor.createTensor(environment, LongBuffer.wrap(tokenTypeIds), shape).use { typeTensor ->
                        session.run(
                            mapOf(
                                "input_ids" to inputIdsTensor,
                                "attention_mask" to maskTensor,
                                "token_type_ids" to typeTensor,
                            )
                        ).use { result ->
                            @Suppress("UNCHECKED_CAST")
                            val hidden = (result.get("last_hidden_state").get() as OnnxValue).value
                                as Array<Array<FloatArray>>
                            meanPoolNormalize(hidden[0])
                        }
                    }
                }
            }
        }.getOrNull()
    }

    /**
     * Averages the token vectors, then scales to unit length; first components 2 and 4 average to
     * 3 before normalizing. An all-zero mean is returned unscaled.
     */
    private fun meanPoolNormalize(tokens: Array<FloatArray>): FloatArray {
        val embedding = FloatArray(EMBEDDING_DIMENSIONS)
        for (token in tokens) for (i in 0 until EMBEDDING_DIMENSIONS) embedding[i] += token[i]
        val scale = 1f / tokens.size.toFloat()
        var normSq = 0f
        for (i in 0 until EMBEDDING_DIMENSIONS) {
            embedding[i] *= scale
            normSq += embedding[i] * embedding[i]
        }
        val norm = sqrt(normSq)
        if (norm > 0f) for (i in 0 until EMBEDDING_DIMENSIONS) embedding[i] /= norm
        return embedding
    }

    private fun dotProduct(a: FloatArray, b: FloatArray): Float {
        var sum = 0f
        for (i in 0 until EMBEDDING_DIMENSIONS) sum += a[i] * b[i]
        return sum
    }

    /**
     * Returns the cached session if any; a missing context or unavailable assets return null
     * without setting initialized, but once it is set a failed load is never retried.
     */
    @Synchronized
    private fun loadModel(): OrtSession? {
        session?.let { return it }
        val context = appContext ?: return null
        if (initialized) return null
        if (!ModelAssets.isAvailable(context)) return null
        initialized = true
        val modelBytes = runCatching {
            Tokenizer.load(context)
            ModelAssets.open(context, "minilm/model.onnx").use { it.readBytes() }
        }.getOrElse {
            return null
        }
        return runCatching {
            val env = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
            val sess = env.createSession(modelBytes, opts)
            // environment is set before session, so embed finding a session also finds an
            // environment.
            environment = env
            session = sess
            sess
        }.getOrElse {
            null
        }
    }

    /**
     * Extension matching ignores case, and a dotless path never matches; node_modules/ is excluded
     * anywhere, dist/ and build/ only at the start, so app/build/x.js stays indexable.
     */
    private fun isIndexable(path: String): Boolean {
        val ext = path.substringAfterLast('.', "").lowercase()
        return ext in SUPPORTED_EXTENSIONS && !path.contains("node_modules/") &&
            !path.startsWith("dist/") && !path.startsWith("build/")
    }

    private val CAMEL_BOUNDARY = Regex("([a-z0-9])([A-Z])")
    private val SEPARATOR = Regex("[_\\-/.]+")
    private val LETTER_DIGIT = Regex("([A-Za-z])([0-9])")
    /**
     * Matches lines that start, after indentation, with import or export, a function declaration,
     * or a const, let, class, interface, type or enum name.
     */
    private val DECLARATION_PATTERN = Regex(
        "^\\s*(import .*|export .*|(export\\s+)?(default\\s+)?(async\\s+)?function\\s+\\w+|" +
            "(export\\s+)?(const|let|class|interface|type|enum)\\s+\\w+)",
    )
    private val COMMENT_PATTERN = Regex("^\\s*(//|\\*|/\\*)")
}
