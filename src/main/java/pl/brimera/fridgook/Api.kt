package pl.brimera.fridgook

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server client: JSON over HTTP, answers read through [Parse]. Every call blocks, so callers
 * run it on Dispatchers.IO. An error answer becomes an [ApiException] with the status, the text,
 * the code and the usage the server sent.
 */
object Api {
    /** Read on every call, so a run or a test can point the app at another server. */
    val base: String get() = System.getProperty("fridgook.api") ?: BuildConfig.API_BASE

    @Volatile var accessToken: String? = null
    /** Sent with each request; set by the view model. */
    @Volatile var deviceId: String? = null
    /** The server's estimate of one photo's scan time, from the health answer. */
    @Volatile var scanEtaMs: Long? = null

    private fun call(method: String, path: String, body: Any? = null, timeoutMs: Int = 30_000): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 10_000
            c.readTimeout = timeoutMs
            c.setRequestProperty("Accept", "application/json")
            deviceId?.let { c.setRequestProperty("X-Device-Id", it) }
            accessToken?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // A photo goes as raw JPEG bytes, everything else as a JSON object.
                val bytes = if (body is ByteArray) body else body.toString().toByteArray()
                c.setRequestProperty("Content-Type",
                    if (body is ByteArray) "image/jpeg" else "application/json; charset=utf-8")
                c.doOutput = true
                c.outputStream.use { it.write(bytes) }
            }
            val code = c.responseCode
            val raw = (if (code < 400) c.inputStream else c.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            val o = try { JSONObject(raw.ifBlank { "{}" }) } catch (e: Exception) { null }
            if (code >= 400) throw ApiException(code, o?.let { Parse.str(it, "message") }, o?.let { Parse.str(it, "code") },
                o?.optJSONObject("usage")?.let { Parse.usage(it) })
            return o ?: throw IOException("Not a JSON answer from $path")
        } finally {
            c.disconnect()
        }
    }

    private fun usage(o: JSONObject): Usage? = o.optJSONObject("usage")?.let { Parse.usage(it) }

    private fun list(items: List<JSONObject>) = JSONObject().put("items", JSONArray(items))

    /** False for any failure, so the wake loop just tries again. */
    fun health(): Boolean = try {
        val o = call("GET", "/health", timeoutMs = 10_000)
        if (!o.isNull("scan_eta_ms")) scanEtaMs = o.optLong("scan_eta_ms")
        o.optBoolean("ok", false)
    } catch (e: Exception) { false }

    fun scan(jpeg: ByteArray): ScanResult {
        val o = call("POST", "/scan", jpeg, 120_000)
        return Parse.scan(o).copy(usage = usage(o))
    }

    fun recipes(items: List<Pair<String, String?>>, lang: String): RecipesResult {
        val names = JSONArray()
        items.forEach { (name, en) -> names.put(JSONObject().put("name", name).put("name_en", en ?: JSONObject.NULL)) }
        val o = call("POST", "/recipes", JSONObject().put("ingredients", names).put("lang", lang), 60_000)
        return RecipesResult(Parse.recipes(o), usage(o))
    }

    /** Recipe texts are English; scan texts come in Polish and pass [fromEn] = false. */
    fun translate(texts: List<String>, lang: String, fromEn: Boolean = true): List<String> {
        val o = call("POST", "/translate", JSONObject().put("texts", JSONArray(texts))
            .put("from", if (fromEn) "en" else "pl").put("to", lang), 60_000)
        val a = o.optJSONArray("texts") ?: JSONArray()
        return (0 until a.length()).map { a.optString(it) }
    }

    /** A guest gets a null profile and the usage of this device. */
    fun me(): Pair<Profile?, Usage> {
        val o = call("GET", "/me")
        return o.optJSONObject("profile")?.let { Parse.profile(it) } to Parse.usage(o.optJSONObject("usage") ?: JSONObject())
    }

    fun login(email: String, password: String): LoginResult {
        val o = call("POST", "/auth/login", JSONObject().put("email", email).put("password", password))
        return LoginResult(Parse.session(o), Parse.profile(o.getJSONObject("profile")), usage(o))
    }

    /** Callers reach this only after the terms were accepted, so it says so. */
    fun signup(email: String, password: String, lang: String): SignupResult = Parse.signup(call("POST", "/auth/signup",
        JSONObject().put("email", email).put("password", password).put("lang", lang).put("terms", true)))

    fun refresh(refreshToken: String): Session =
        Parse.session(call("POST", "/auth/refresh", JSONObject().put("refresh_token", refreshToken)))

    fun items(): List<FridgeItem> = Parse.items(call("GET", "/items").optJSONArray("items"))

    /** Items carrying merge_into are merged into that item, the others are added. */
    fun addItems(items: List<JSONObject>): SaveResult = Parse.saveResult(call("POST", "/items", list(items)))

    fun updateItem(id: Long, item: JSONObject): FridgeItem = Parse.item(call("PUT", "/items/$id", item))

    fun deleteItem(id: Long) { call("DELETE", "/items/$id") }

    /** Saved items that may be the same as the given ones, by index in the given list. */
    fun checkItems(items: List<JSONObject>): List<DupMatch> =
        Parse.duplicates(call("POST", "/items/duplicates", list(items)))

    fun payConfig(): PayConfig = Parse.payConfig(call("GET", "/pay/config"))

    fun payments(): List<Payment> = Parse.payments(call("GET", "/payments"))

    /** Returns the URL of the checkout page. */
    fun checkout(kind: String, lang: String, pack: String?): String = call("POST", "/checkout",
        JSONObject().put("kind", kind).put("lang", lang).put("pack", pack ?: JSONObject.NULL)).getString("url")

    /** The server ends the other sessions and answers with a new one. */
    fun changePassword(current: String, new: String): Session =
        Parse.session(call("POST", "/auth/password", JSONObject().put("current", current).put("new", new)))

    fun deleteAccount(password: String) { call("POST", "/auth/delete", JSONObject().put("password", password)) }

    fun forgotPassword(email: String, lang: String) {
        call("POST", "/auth/forgot", JSONObject().put("email", email).put("lang", lang))
    }
}
