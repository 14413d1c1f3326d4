/*
 * Gives twenty-seven Int properties, each a getter that forwards to a field of another table
 * object. No value is held here, so every read goes back to the table, and a change there shows up
 * on the next access.
 */
package app.core

/** Accessors that read the current attribute ids from [AttrTable] and [ExtraAttrTable]. */
internal object AttrIds {
    val valueA: Int get() = AttrTable.valueA
    val valueB: Int get() = AttrTable.valueB
    val valueC: Int get() = AttrTable.valueC
    val valueD: Int get() = AttrTable.valueD
    val valueE: Int get() = AttrTable.valueE
    val valueF: Int get() = AttrTable.valueF
    val valueG: Int get() = AttrTable.valueG
    val valueH: Int get() = AttrTable.valueH
    val valueI: Int get() = AttrTable.valueI
    val valueJ: Int get() = AttrTable.valueJ
    val valueK: Int get() = AttrTable.valueK
    val valueL: Int get() = AttrTable.valueL
    val valueM: Int get() = AttrTable.valueM
    /**
     * Only valueN and valueO forward to ExtraAttrTable, and every other property reads AttrTable.
     */
    val valueN: Int get() = ExtraAttrTable.valueN
    val valueO: Int get() = ExtraAttrTable.valueO
    val valueP: Int get() = AttrTable.valueP
    val valueQ: Int get() = AttrTable.valueQ
    val valueR: Int get() = AttrTable.valueR
    val valueS: Int get() = AttrTable.valueS
    val valueT: Int get() = AttrTable.valueT
    val valueU: Int get() = AttrTable.valueU
    val valueV: Int get() = AttrTable.valueV
    val valueW: Int get() = AttrTable.valueW
    val valueX: Int get() = AttrTable.valueX
    val valueY: Int get() = AttrTable.valueY
    val valueZ: Int get() = AttrTable.valueZ
    val valueUpperA: Int get() = AttrTable.valueUpperA
}
