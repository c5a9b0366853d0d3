/*
 * Sends a JSON object as a blocking POST through the caller's OkHttp client. It returns the
 * response body text, or null for a non-success status, an absent body or any exception.
 */
package cyou.alrira.alrira.utilities

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object HttpJsonPoster {
    val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun postJson(client: OkHttpClient, url: String, json: JSONObject): String? {
        return try {
            // toString(4) pretty-prints the JSON with four-space indentation before sending.
            val body = json.toString(4).toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            // execute blocks the calling thread; use closes the response after the body is read.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.string()
                } else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
