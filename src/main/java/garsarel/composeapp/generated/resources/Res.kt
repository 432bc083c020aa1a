/*
 * Empty namespaces that the resource accessors extend, as in Res.string.update.
 */
package garsarel.composeapp.generated.resources

/**
 * Holder of the generated resource accessors (Drawable0_commonMain.kt, String0_commonMain.kt).
 */
internal object Res {
    object drawable
    object string
    object plurals
}
