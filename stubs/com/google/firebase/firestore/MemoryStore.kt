// Stands in for firebase-firestore (com.google.firebase:firebase-firestore), not served by Maven Central.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.TreeMap

/** Runs [block] now and hands back an already-completed task with its result or its exception. */
internal inline fun <T> completed(block: () -> T): Task<T> =
    try {
        Tasks.forResult(block())
    } catch (e: Exception) {
        Tasks.forException(e)
    }

/** [completed] for writes, whose tasks carry no result (the SDK's Task<Void>). */
internal inline fun completedWrite(block: () -> Unit): Task<Void> =
    try {
        block()
        Tasks.forResult<Void>(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

/**
 * The documents of one [FirebaseFirestore]: collection -> document id -> fields. Field values are
 * kept as Firestore keeps them (whole numbers as Long, fractions as Double, lists, maps, strings,
 * booleans, null); stored maps are never handed out for writing.
 */
internal class MemoryStore {

    private val lock = Any()
    private val collections = HashMap<String, TreeMap<String, Map<String, Any?>>>()
    private val listeners = HashMap<String, MutableList<(Map<String, Any?>?) -> Unit>>()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Runs [block] under the lock; if it throws, the documents are put back as they were. */
    fun <T> atomically(block: () -> T): T = synchronized(lock) {
        val before = collections.mapValuesTo(HashMap()) { TreeMap(it.value) }
        try { block() } catch (e: Exception) { collections.clear(); collections.putAll(before); throw e }
    }

    fun read(collection: String, id: String): Map<String, Any?>? =
        synchronized(lock) { collections[collection]?.get(id) }

    /** Every document of [collection], by ascending id. */
    fun all(collection: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(lock) { collections[collection]?.map { it.key to it.value } ?: emptyList() }

    fun set(collection: String, id: String, data: Map<String, Any?>, merge: Boolean) {
        write(collection, id) { old ->
            if (merge && old != null) mergeInto(old, data) else resolve(emptyMap(), data)
        }
    }

    /** Changes the named top-level fields of an existing document. */
    fun update(collection: String, id: String, changes: Map<String, Any?>) {
        write(collection, id) { old ->
            old ?: throw FirebaseFirestoreException(
                "NOT_FOUND: No document to update: $collection/$id",
                FirebaseFirestoreException.Code.NOT_FOUND
            )
            val next = LinkedHashMap(old)
            for ((field, value) in changes) next[field] = resolveValue(old[field], value)
            next
        }
    }

    fun delete(collection: String, id: String) {
        write(collection, id) { null }
    }

    /** Calls [onChange] on the main thread with the current document now and after each write. */
    fun listen(collection: String, id: String, onChange: (Map<String, Any?>?) -> Unit): ListenerRegistration {
        val key = "$collection/$id"
        synchronized(lock) { listeners.getOrPut(key) { mutableListOf() }.add(onChange) }
        val current = read(collection, id)
        main.post { if (isListening(key, onChange)) onChange(current) }
        return ListenerRegistration { synchronized(lock) { listeners[key]?.remove(onChange) } }
    }

    private fun isListening(key: String, onChange: (Map<String, Any?>?) -> Unit): Boolean =
        synchronized(lock) { listeners[key]?.contains(onChange) == true }

    private fun write(collection: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        val key = "$collection/$id"
        val (next, toCall) = synchronized(lock) {
            val docs = collections.getOrPut(collection) { TreeMap() }
            val next = change(docs[id])?.let { java.util.Collections.unmodifiableMap(LinkedHashMap(it)) }
            if (next == null) docs.remove(id) else docs[id] = next
            next to listeners[key].orEmpty().toList()
        }
        for (listener in toCall) main.post { if (isListening(key, listener)) listener(next) }
    }

    private fun mergeInto(old: Map<String, Any?>, data: Map<String, Any?>): Map<String, Any?> {
        val next = LinkedHashMap(old)
        for ((field, value) in data) {
            val before = old[field]
            @Suppress("UNCHECKED_CAST")
            next[field] = if (value is Map<*, *> && before is Map<*, *>) {
                mergeInto(before as Map<String, Any?>, value as Map<String, Any?>)
            } else {
                resolveValue(before, value)
            }
        }
        return next
    }

    private fun resolve(old: Map<String, Any?>, data: Map<String, Any?>): Map<String, Any?> =
        data.mapValuesTo(LinkedHashMap()) { (field, value) -> resolveValue(old[field], value) }

    /** Applies a [FieldValue] sentinel against the stored value; plain values replace it. */
    private fun resolveValue(before: Any?, value: Any?): Any? = when (value) {
        is FieldValue.NumericIncrement -> {
            val operand = value.operand
            when {
                before !is Number -> operand
                before is Long && operand is Long -> before + operand
                else -> before.toDouble() + operand.toDouble()
            }
        }
        else -> value
    }

    companion object {
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = SecureRandom()

        /** A new document id: 20 random letters and digits, as the SDK makes them. */
        fun newId(): String = String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })

        /** The fields of a write: a map with String keys, values in stored form. */
        fun fields(data: Any): Map<String, Any?> {
            require(data is Map<*, *>) { "This stand-in stores maps of fields, not ${data.javaClass.name}" }
            return data.entries.associateTo(LinkedHashMap()) { (k, v) ->
                require(k is String) { "Field names must be strings" }
                k to normalize(v)
            }
        }

        fun normalize(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double, is FieldValue -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> java.util.Collections.unmodifiableMap(fields(value))
            is Collection<*> -> java.util.Collections.unmodifiableList(value.map { normalize(it) })
            is Array<*> -> java.util.Collections.unmodifiableList(value.map { normalize(it) })
            else -> throw IllegalArgumentException("Unsupported field value type: ${value.javaClass.name}")
        }

        /** Firestore's order of values: by type first (null, boolean, number, string, array, map). */
        fun compare(a: Any?, b: Any?): Int {
            val byType = rank(a).compareTo(rank(b))
            if (byType != 0) return byType
            return when (a) {
                null -> 0
                is Boolean -> a.compareTo(b as Boolean)
                is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is String -> a.compareTo(b as String)
                is List<*> -> {
                    val other = b as List<*>
                    for (i in 0 until minOf(a.size, other.size)) {
                        val c = compare(a[i], other[i])
                        if (c != 0) return c
                    }
                    a.size.compareTo(other.size)
                }
                is Map<*, *> -> {
                    val left = a.entries.sortedBy { it.key as String }
                    val right = (b as Map<*, *>).entries.sortedBy { it.key as String }
                    for (i in 0 until minOf(left.size, right.size)) {
                        val c = (left[i].key as String).compareTo(right[i].key as String)
                            .takeIf { it != 0 } ?: compare(left[i].value, right[i].value)
                        if (c != 0) return c
                    }
                    left.size.compareTo(right.size)
                }
                else -> 0
            }
        }

        fun rank(value: Any?): Int = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is String -> 3
            is List<*> -> 4
            is Map<*, *> -> 5
            else -> 6
        }
    }
}
