/*
 * A singleton zero-argument function whose invoke hands back the ServerMatchRequestFilter object,
 * so every call yields that same shared instance.
 */
package cyou.alrira.alrira.httpd

import kotlin.jvm.internal.Lambda

internal object ServerMatchRequestFilterProvider : Lambda<(request: HttpRequest, response: HttpResponse) -> Unit>(0),
        () -> ((HttpRequest, HttpResponse) -> Unit) {
    override fun invoke(): (request: HttpRequest, response: HttpResponse) -> Unit = ServerMatchRequestFilter
}
