/*
 * A request/response handler object returning Unit that holds one File supplied at construction.
 */
package cyou.alrira.alrira.httpd

import java.io.File

import kotlin.jvm.internal.Lambda

internal class ServerStaticFilesLambda(private val file: File)
    : Lambda<Unit>(2), (HttpRequest, HttpResponse) -> Unit {
    override fun invoke(request: HttpRequest, res: HttpResponse): Unit = TODO()
}
