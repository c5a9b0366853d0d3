/*
 * A zero-argument, String-producing function object that holds one HttpRequest.
 */
package cyou.alrira.alrira.httpd

import kotlin.jvm.internal.Lambda

internal class HttpRequestContentLambda(private val request: HttpRequest) : Lambda<String>(0), () -> String {
    override fun invoke(): String = TODO()
}
