/*
 * Function object that reports whether a string has any non-whitespace character.
 */
package cyou.alrira.alrira.httpd

internal object IsNotBlank : (String) -> Boolean {
    override fun invoke(p0: String): Boolean {
        return p0.isNotBlank()
    }
}
