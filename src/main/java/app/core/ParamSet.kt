/*
 * Holds up to ten int values indexed by id, with a bitmask marking which ids were set; slot
 * getters fall back to fixed defaults when unset, and copyFrom merges only present values.
 */
package app.core

class ParamSet {
    private var presentMask = 0
    private val values = IntArray(10)

    /**
     * There is no presence check, so an id that was never set reads 0.
     */
    fun getValue(id: Int): Int = values[id]

    /**
     * Mask bit n guards slot n, so 0b10 guards slot 1.
     */
    fun getSlotOne(): Int = if ((presentMask and 0b10) != 0) values[1] else -1
    fun getSlotFour(): Int = if ((presentMask and 0b10000) != 0) values[4] else 0xFFFF
    fun getSlotThree(): Int = if ((presentMask and 0b1000) != 0) values[3] else Int.MAX_VALUE
    fun getSlotFive(defaultValue: Int): Int = if ((presentMask and 0b100000) != 0) values[5] else defaultValue

    fun has(id: Int): Boolean = (presentMask and (1 shl id)) != 0

    fun copyFrom(other: ParamSet) {
        for (i in 0 until 10) {
            if (other.has(i)) {
                set(i, other.getValue(i))
            }
        }
    }

    // Out-of-range ids are ignored
    fun set(id: Int, value: Int): ParamSet {
        if (id >= 0 && id < values.size) {
            presentMask = (1 shl id) or presentMask
            values[id] = value
        }
        return this
    }

    fun count(): Int = Integer.bitCount(presentMask)

    companion object
}
