/*
 * BitmapCache calls each live listener with the same arguments it receives in entryRemoved.
 */
package image.cache

interface EntryRemovedListener<T> {
    fun onEntryRemoved(evicted: Boolean, key: T, oldValue: Any?, newValue: Any?)
}
