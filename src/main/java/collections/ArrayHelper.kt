package collections

/**
 * Returns an array of the component type of [reference] with the given [size], initialized with null values.
 */
internal fun <T> arrayOfNulls(reference: Array<T>, size: Int): Array<T> {
    // The component type comes from the reference's runtime class, e.g. String[] rather than
    // Object[].
    @Suppress("UNCHECKED_CAST")
    return java.lang.reflect.Array.newInstance(reference.javaClass.getComponentType(), size) as Array<T>
}
