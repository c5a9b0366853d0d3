/*
 * Talks to one catalog endpoint through blocking multipart POSTs, each naming its operation in a
 * "func" field and decoding a JSON reply whose "status" must equal "OK". Every request method
 * first clears lastError. On an HTTP failure or a non-OK status it stores a message in lastError
 * and returns null, so callers read lastError after a null result. Login keeps the returned key
 * both in authkey and in a file in app storage. Construction reads that file back and, if it holds
 * a non-blank key, fetches the user at once. The nested data classes carry the decoded JSON
 * objects.
 */
package cyou.alrira.alrira.models

import android.content.Context
import cyou.alrira.alrira.AlriRa
import java.io.File
import org.json.JSONObject
import okhttp3.MultipartBody
import okhttp3.Request

/**
 * Construction makes a blocking network call whenever a saved key exists, so Android requires it
 * to run off the main thread in that case.
 */
class CatalogAPI(public val context: Context) {
    /**
     * Resolved once per instance through at(), so a later change to the server property is not
     * seen by this object.
     */
    public val apiTarget = at("https://games.example/catalog/api.php")
    /**
     * saveKey overwrites this file and init reads it back, which carries a login across app
     * restarts.
     */
    public val keyPath = "${context.filesDir.absolutePath}/.authkey"
    /**
     * getAvatar appends the username as the seed, so the same name always yields the same image
     * URL.
     */
    public val avatarTarget = "https://api.dicebear.com/7.x/lorelei-neutral/png?seed="

    /**
     * Null until init loads a non-blank saved key or login succeeds; getAPIUser and
     * addORUpdateReview send it to the server.
     */
    public var authkey: String? = null
    /**
     * Holds either a fixed connection message or the server's own status text from the most recent
     * call.
     */
    public var lastError: String? = null
    public var user: User? = null

    init {
        val keyFile = File(keyPath)

        // Load user key
        if (keyFile.exists()) {
            // readText takes the whole file, so the key is stored exactly as saveKey wrote it.
            val temp = keyFile.readText()

            // A file holding only whitespace leaves authkey null, so the user counts as logged
            // out.
            if (temp.isNotBlank())
                authkey = temp
        }

        // Load user data via key
        if (user == null && authkey != null && authkey!!.isNotBlank())
            // This needs authkey from the step above, so the order matters; a failed fetch leaves
            // user null and the reason in lastError.
            user = getAPIUser()
    }

    /**
     * writeText replaces the file's contents; a write failure is only printed, so login still sets
     * the in-memory key.
     */
    private fun saveKey(user: User) {
        val keyFile = File(keyPath)

        try {
            keyFile.writeText(user.authkey)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public fun getAvatar(): String {
        return "${avatarTarget}${user?.username}"
    }

    /**
     * Returns true on an OK status and null otherwise, never false; it does not sign in or store a
     * key.
     */
    public fun register(username: String, password: String, email: String): Boolean? {
        lastError = null

        val formBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("func", "signup")
            addFormDataPart("username", username)
            addFormDataPart("password", password)
            addFormDataPart("email", email)
        }.build()

        val request = Request.Builder().apply {
            url(apiTarget)
            method("POST", formBody)
        }.build()

        // execute() blocks until the reply arrives, and use closes the response even when a return
        // leaves the block early.
        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                lastError = "Can't connect to server."
                return null
            }

            // The whole body is read as one string and parsed; a reply without a "status" key
            // makes getString throw JSONException.
            val json = JSONObject(response.body!!.string())

            // Any status other than "OK" is copied into lastError verbatim, so callers can show
            // the server's own message.
            if (json.getString("status") != "OK") {
                lastError = json.getString("status")
                return null
            }
        }

        return true
    }

    /**
     * On success the decoded user is saved to disk and set as the current user and key, so later
     * calls are authenticated.
     */
    public fun login(username:String, password:String): User? {
        lastError = null

        val formBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("func", "signin")
            addFormDataPart("username", username)
            addFormDataPart("password", password)
        }.build()

        val request = Request.Builder().apply {
            url(apiTarget)
            method("POST", formBody)
        }.build()

        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                lastError = "Can't connect to server."
                return null
            }

            val json = JSONObject(response.body!!.string())

            if (json.getString("status") != "OK") {
                lastError = json.getString("status")
                return null
            }

            val uuser = json.getJSONObject("data")

            val user = User(
                uuser.getInt("id"),
                uuser.getString("username"),
                uuser.getString("email"),
                uuser.getString("authkey")
            )

            // The key is written to disk before the fields are set; the in-memory state is updated
            // even if the write fails.
            saveKey(user)
            this.user = user
            this.authkey = user.authkey

            return user
        }
    }

    /**
     * Fetches the user for the stored key without assigning this.user or saving anything; init
     * stores the result itself.
     */
    public fun getAPIUser(): User? {
        lastError = null

        // A blank key is refused here without a request, the same as a missing one.
        if (authkey == null || authkey!!.isBlank()) {
            lastError = "Not logged in"
            return null
        }

        val formBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("func", "get_user")
            addFormDataPart("authkey", authkey!!)
        }.build()

        val request = Request.Builder().apply {
            url(apiTarget)
            method("POST", formBody)
        }.build()

        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                lastError = "Can't connect to server."
                return null
            }

            val json = JSONObject(response.body!!.string())

            if (json.getString("status") != "OK") {
                lastError = json.getString("status")
                return null
            }

            val uuser = json.getJSONObject("data")

            return User(
                uuser.getInt("id"),
                uuser.getString("username"),
                uuser.getString("email"),
                uuser.getString("authkey")
            )
        }
    }

    /**
     * Most fields arrive as plain strings and are passed on unparsed; a "suggested" value of 1
     * becomes true, any other integer false.
     */
    public fun getGameData(id: String): GameData? {
        lastError = null

        val formBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("func", "get_game")
            addFormDataPart("id", id)
        }.build()

        val request = Request.Builder().apply {
            url(apiTarget)
            method("POST", formBody)
        }.build()

        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                lastError = "Can't connect to server."
                return null
            }

            val json = JSONObject(response.body!!.string())

            if (json.getString("status") != "OK") {
                lastError = json.getString("status")
                return null
            }

            val game = json.getJSONObject("data")

            return GameData(
                game.getString("id"),
                game.getString("title"),
                game.getString("version"),
                game.getString("tags"),
                game.getString("developer"),
                game.getString("prefixes"),
                game.getInt("views"),
                game.getDouble("rating"),
                game.getString("cover"),
                game.getString("screens"),
                game.getString("description"),
                game.getString("links"),
                game.getInt("suggested") == 1
            )
        }
    }

    /**
     * Each filter left null is simply not sent; for example getReview(game = "g1") posts only
     * "func" and "game".
     */
    public fun getReview(id:Int?=null, game:String?=null, user:String?=null): MutableList<Review>? {
        lastError = null

        val mform = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("func", "get_review")
        }

        if (id != null)
            mform.addFormDataPart("id", id.toString())

        if (game != null)
            mform.addFormDataPart("game", game)

        if (user != null)
            mform.addFormDataPart("user", user.toString())

        val formBody = mform.build()

        val request = Request.Builder().apply {
            url(apiTarget)
            method("POST", formBody)
        }.build()

        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                lastError = "Can't connect to server."
                return null
            }

            val json = JSONObject(response.body!!.string())

            if (json.getString("status") != "OK") {
                lastError = json.getString("status")
                return null
            }

            // The "data" value must be a JSON array here, unlike the single objects that the other
            // lookups read.
            val juser = json.getJSONArray("data")

            var returnUser = mutableListOf<Review>()

            // An empty array yields an empty list rather than null, so null still means only an
            // error.
            if (juser.length() < 1)
                return returnUser

            // Rows are added in the server's order, and each one must carry all five keys or
            // getJSONObject/getInt will throw.
            for (i in 0 until juser.length()) {
                val buser = juser.getJSONObject(i)

                val user = Review(
                    buser.getInt("id"),
                    buser.getString("game"),
                    buser.getInt("user"),
                    buser.getString("review"),
                    buser.getDouble("rating"),
                )

                returnUser.add(user)
            }

            return returnUser
        }
    }

    /**
     * Whether the review is added or replaced is decided by the server; the client sends the same
     * "add_review" request either way.
     */
    public fun addORUpdateReview(game: String, review: String, rating: Double): Boolean? {
        // Only a null key is refused here; lastError is set before the reset below, so this
        // message survives.
        if (authkey == null) {
            lastError = "Not logged in"
            return null
        }

        lastError = null

        val formBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("func", "add_review")
            addFormDataPart("authkey", authkey!!)
            addFormDataPart("game", game)
            addFormDataPart("review", review)
            addFormDataPart("rating", rating.toString())
        }.build()

        val request = Request.Builder().apply {
            url(apiTarget)
            method("POST", formBody)
        }.build()

        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                lastError = "Can't connect to server."
                return null
            }

            val json = JSONObject(response.body!!.string())

            if (json.getString("status") != "OK") {
                lastError = json.getString("status")
                return null
            }
        }

        return true
    }

    /**
     * Uses the key passed in rather than the stored one, and sends the "game" parameter as the
     * "id" field.
     */
    public fun deleteReview(authkey: String, game: Int): Boolean? {
        lastError = null

        val formBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("func", "delete_review")
            addFormDataPart("authkey", authkey)
            addFormDataPart("id", game.toString())
        }.build()

        val request = Request.Builder().apply {
            url(apiTarget)
            method("POST", formBody)
        }.build()

        AlriRa.defaultHandlerHolder.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                lastError = "Can't connect to server."
                return null
            }

            val json = JSONObject(response.body!!.string())

            if (json.getString("status") != "OK") {
                lastError = json.getString("status")
                return null
            }
        }

        return true
    }

    companion object {
        /**
         * The catalog's hosts (games.example, launcher.example), or, when the system property
         * alrira.catalog.server names one (e.g. http://127.0.0.1:8080), that server instead: the
         * stand-in of stubs/catalog-server for tests and tries. The hub's URLs go the same way
         * through alrira.hub.server (stubs/hub-server).
         */
        @JvmStatic
        @JvmOverloads
        fun at(url: String, setting: String = "alrira.catalog.server"): String =
            System.getProperty(setting)?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url
    }

    /**
     * Built by login and getAPIUser from the reply's "data" object; authkey is the value that
     * saveKey persists.
     */
    data class User(
        val id: Int,
        val username: String,
        val email: String,
        val authkey: String
    )

    /**
     * Mirrors the get_game reply one field per key, with suggested converted from an integer flag.
     */
    data class GameData(
        val id: String,
        val title: String,
        val version: String,
        val tags: String,
        val developer: String,
        val prefixes: String,
        val views: Int,
        val rating: Double,
        val cover: String,
        val screens: String,
        val description: String,
        val links: String,
        val suggested: Boolean
    )

    /**
     * user is a numeric id even though getReview's user filter is sent as a string.
     */
    data class Review(
        val id: Int,
        val game: String,
        val user: Int,
        val review: String,
        val rating: Double
    )
}
