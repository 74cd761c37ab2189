package collections

/**
 * Returns an empty read-only map.
 */
internal fun <K, V> emptyMap(): Map<K, V> = @Suppress("UNCHECKED_CAST") (EmptyMap as Map<K, V>)

/**
 * Returns the value for the given [key], looked up through [getOrImplicitDefaultNullable].
 */
internal fun <K, V> Map<K, V>.getValue(key: K): V = getOrImplicitDefaultNullable(key)

/**
 * Returns a new read-only map of given pairs.
 * The returned map preserves the entry iteration order of the original array.
 * If any of two pairs would have the same key the last one gets added to the map.
 */
internal fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> {
    // The map is presized for all pairs, so no rehash happens; a LinkedHashMap keeps the argument
    // order.
    return if (pairs.isNotEmpty()) pairs.toMap(LinkedHashMap(mapCapacity(pairs.size))) else emptyMap()
}

/**
 * Returns an empty map for no entries, a singleton map for a single entry and this map otherwise.
 */
internal fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> = when (size) {
    // Every empty result shares the single EmptyMap instance.
    0 -> emptyMap()
    1 -> toSingletonMap()
    else -> this
}

/**
 * Puts all the given [pairs] into this mutable map with the first component of each pair
 * used as a key and the second as a value.
 */
internal fun <K, V> MutableMap<in K, in V>.putAll(pairs: Array<out Pair<K, V>>): Unit {
    // put overwrites, so with duplicate keys the last pair wins.
    for ((key, value) in pairs) {
        put(key, value)
    }
}

/**
 * Puts all the given [pairs] into this mutable map with the first component of each pair
 * used as a key and the second as a value.
 */
internal fun <K, V> MutableMap<in K, in V>.putAll(pairs: Iterable<Pair<K, V>>): Unit {
    for ((key, value) in pairs) {
        put(key, value)
    }
}

/**
 * Returns a new read-only map containing all key-value pairs from the given collection of pairs.
 *
 * The returned map preserves the entry iteration order of the original collection.
 * If any of two pairs would have the same key the last one gets added to the map.
 */
internal fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> = 
    when (this) {
        is Collection -> when (size) {
            0 -> emptyMap()
            // A List is indexed directly rather than iterated; a single pair yields a singleton
            // map.
            1 -> (if (this is List<Pair<K, V>>) this[0] else iterator().next()).let { 
                mapOf(it) 
            }
            else -> toMap(LinkedHashMap<K, V>(mapCapacity(size)))
        }
        else -> toMap(LinkedHashMap<K, V>()).optimizeReadOnlyMap()
    }

/**
 * Populates and returns the [destination] mutable map with key-value pairs
 * from the given iterable of pairs.
 */
internal fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.toMap(destination: M): M =
    destination.apply { putAll(this@toMap) }

/**
 * Populates and returns the [destination] mutable map with key-value pairs
 * from the given array of pairs.
 */
internal fun <K, V, M : MutableMap<in K, in V>> Array<out Pair<K, V>>.toMap(destination: M): M = 
        destination.apply { putAll(this@toMap) }
