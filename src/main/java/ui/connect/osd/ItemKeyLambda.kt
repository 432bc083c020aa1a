/*
 * Maps a list index to the key computed for that item.
 */
package ui.connect.osd

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = key(items[index])
}
