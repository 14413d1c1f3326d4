package app.core

import android.graphics.Bitmap

/**
 * Access-ordered bitmap cache keeping at most three entries; evicted bitmaps are recycled.
 */
class BitmapLruCache : LinkedHashMap<Int, Bitmap>(4, 0.75f, true) {
	/**
	 * With access order, a fourth entry evicts and recycles the least recently used bitmap.
	 */
	override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>?): Boolean {
		if (size <= 3) return false
		// A recycled bitmap cannot be drawn, so callers must not keep evicted references.
		eldest?.value?.recycle()
		return true
	}
}
