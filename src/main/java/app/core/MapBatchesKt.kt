package app.core

/**
 * Calls [fetchBlock] with the keys of [map] in batches of at most 999.
 *
 * @param map The map whose keys are fetched.
 * @param isRelationCollection When true, each batch holds the keys with their current values from [map];
 * otherwise each batch starts with null values and is copied back into [map] after [fetchBlock] returns.
 * @param fetchBlock Called once per batch.
 */
internal fun <K, V> fetchInBatches(
    map: HashMap<K, V>,
    isRelationCollection: Boolean,
    fetchBlock: (HashMap<K, V>) -> Unit
) {
    val queryMap = HashMap<K, V?>(999)
    var index = 0
    
    map.forEach { (key, _) ->
        if (isRelationCollection) {
            queryMap[key] = map[key]
        } else {
            queryMap[key] = null
        }
        index++
        if (index % 999 == 0) {
            @Suppress("UNCHECKED_CAST")
            fetchBlock(queryMap as HashMap<K, V>)
            if (!isRelationCollection) {
                @Suppress("UNCHECKED_CAST")
                map.putAll(queryMap as HashMap<K, V>)
            }
            queryMap.clear()
        }
    }
    
    if (index > 0 && queryMap.isNotEmpty()) {
        @Suppress("UNCHECKED_CAST")
        fetchBlock(queryMap as HashMap<K, V>)
        if (!isRelationCollection) {
            @Suppress("UNCHECKED_CAST")
            map.putAll(queryMap as HashMap<K, V>)
        }
    }
}
