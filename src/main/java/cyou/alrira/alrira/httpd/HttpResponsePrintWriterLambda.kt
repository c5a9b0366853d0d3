/*
 * A zero-argument function object that yields a PrintWriter and holds the HttpResponse it was
 * built with.
 */
package cyou.alrira.alrira.httpd

import java.io.PrintWriter

import kotlin.jvm.internal.Lambda

internal class HttpResponsePrintWriterLambda(private val response: HttpResponse) : Lambda<PrintWriter>(0), () -> PrintWriter {
    override fun invoke(): PrintWriter = TODO()
}
