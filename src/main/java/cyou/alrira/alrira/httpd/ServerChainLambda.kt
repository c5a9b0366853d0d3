/*
 * A request/response function object built from two handlers that keeps them as first and second.
 */
package cyou.alrira.alrira.httpd

import kotlin.jvm.internal.Lambda

/**
 * The arity 2 given to Lambda matches the request and response parameters that invoke takes.
 */
internal class ServerChainLambda(
        private val first: (request: HttpRequest, response: HttpResponse) -> Any?,
        private val second: (request: HttpRequest, response: HttpResponse) -> Any?)
    : Lambda<Any?>(2), (HttpRequest, HttpResponse) -> Any? {
    override fun invoke(req: HttpRequest, res: HttpResponse): Any? = TODO()
}
