/*
 * Maps a list index to the content type of that item.
 */
package ui.connect.osd

class ItemContentTypeLambda(private val contentType: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = contentType(items[index])
}
