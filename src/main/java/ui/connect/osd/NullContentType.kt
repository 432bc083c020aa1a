/*
 * Content-type function that returns null for any item given.
 */
package ui.connect.osd

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
