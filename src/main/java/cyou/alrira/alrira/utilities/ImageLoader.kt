/*
 * Each call to the suspending request function throws NullPointerException.
 */
package cyou.alrira.alrira.utilities

suspend fun request() {
    throw NullPointerException()
}
