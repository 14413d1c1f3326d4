package com.dorletec.generator

// Orders manifest attributes by their known position; unknown names go last.
class AttributeOrderComparator<T> : Comparator<Map.Entry<String, Any?>> {
    override fun compare(o1: Map.Entry<String, Any?>, o2: Map.Entry<String, Any?>): Int {
        val name1 = o1.key
        // The "android:" prefix is stripped before the lookup. Unknown names compare equal to each
        // other.
        fun getOrder(key: String) = BinaryManifestWriter.ATTRIBUTE_RESOURCE_IDS[key.removePrefix("android:")] ?: Int.MAX_VALUE
        return getOrder(name1).compareTo(getOrder(o2.key))
    }
}
