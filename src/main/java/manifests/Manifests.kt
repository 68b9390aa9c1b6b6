/*
 * copy narrows a manifest to the given keys and returns a FilterableManifest, so the result can be
 * narrowed again.
 */
package manifests

/** A manifest that can be cut down to some of its keys. */
interface FilterableManifest {
    fun copy(keys: List<*>): FilterableManifest
}
