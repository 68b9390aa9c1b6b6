/*
 * Keeps int keys sorted in parallel arrays, so lookups use binary search and inserts shift the
 * tail.
 */
package collections

import java.util.Arrays

/** An int-keyed map in two arrays sorted by key. */
class ArrayBackedMap(initialCapacity: Int) {
    @JvmField
    var keys = IntArray(initialCapacity)

    @JvmField
    var values = arrayOfNulls<Any?>(initialCapacity)

    var size = 0
        private set

    fun put(key: Int, value: Any?) {
        // Searches only the first size entries; a hit replaces the value in place.
        var i = Arrays.binarySearch(keys, 0, size, key)
        if (i >= 0) {
            values[i] = value
            return
        }
        // A miss returns -(insertion point) - 1, and inv() recovers the point; for example, -3
        // becomes 2.
        i = i.inv()
        if (size == keys.size) {
            // Doubles the capacity with a minimum of 4, so an initial capacity of 0 grows to 4.
            keys = keys.copyOf(maxOf(4, size * 2))
            values = values.copyOf(keys.size)
        }
        // Shifts entries from i one slot right to open slot i; size - i is the count moved, which
        // is 0 when appending.
        System.arraycopy(keys, i, keys, i + 1, size - i)
        System.arraycopy(values, i, values, i + 1, size - i)
        keys[i] = key
        values[i] = value
        size++
    }
}
