/*
 * A singleton handler that takes a request and response and returns Unit, with one shared
 * instance.
 */
package cyou.alrira.alrira.httpd

import kotlin.jvm.internal.Lambda

internal object ServerMatchRequestFilter : Lambda<Unit>(2), (HttpRequest, HttpResponse) -> Unit {
    override fun invoke(request: HttpRequest, res: HttpResponse): Unit = TODO()
}
