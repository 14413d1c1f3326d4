/*
 * Callback given a pointer segment state and tracking position when a segment changes.
 */
package app.core

interface SegmentListener {
    fun onSegmentChanged(segmentState: PointerSegment<*>, trackingPosition: Int)
}
