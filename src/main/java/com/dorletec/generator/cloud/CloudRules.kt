package com.dorletec.generator.cloud

import kotlin.comparisons.compareValues

object CloudRules {
    /** Orders items by where their kind stands in [kindOrder]. */
    val byKindOrder = Comparator<Item> { first, second ->
        compareValues(kindOrder().indexOf(first.kind), kindOrder().indexOf(second.kind))
    }
}
