/*
 * Lets a non-bitmap cache value report its own weight, which BitmapCache uses unchanged.
 */
package image.cache

abstract class SizedValue {
    abstract fun size(): Int
}
