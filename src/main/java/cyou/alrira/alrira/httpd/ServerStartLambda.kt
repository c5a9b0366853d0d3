/*
 * A one-argument function object holding a Server that maps an HttpRequest to a request/response
 * handler.
 */
package cyou.alrira.alrira.httpd

import kotlin.jvm.internal.Lambda

/**
 * The arity 1 given to Lambda matches the single HttpRequest parameter of invoke.
 */
internal class ServerStartLambda(private val server: Server)
    : Lambda<(request: HttpRequest, response: HttpResponse) -> Any?>(1),
        (HttpRequest) -> ((HttpRequest, HttpResponse) -> Any?) {

    override fun invoke(request: HttpRequest): (request: HttpRequest, response: HttpResponse) -> Any? = TODO()
}
