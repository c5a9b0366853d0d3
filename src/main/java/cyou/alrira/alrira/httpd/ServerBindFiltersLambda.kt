/*
 * A request/response function object that captures the handler actionRef and a Server.
 */
package cyou.alrira.alrira.httpd

import kotlin.jvm.internal.Lambda

/**
 * The 2 passed to Lambda is the arity reported for this function, matching the two parameters of
 * invoke.
 */
internal class ServerBindFiltersLambda(
        private val actionRef: (request: HttpRequest, response: HttpResponse) -> Any?,
        private val server: Server) : Lambda<Any?>(2), (HttpRequest, HttpResponse) -> Any? {
    override fun invoke(req: HttpRequest, res: HttpResponse): Any? = TODO()
}
