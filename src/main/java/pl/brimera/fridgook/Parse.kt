/*
 * Turns server JSON into the app's model objects. Each public function takes one JSONObject or
 * JSONArray and returns one value or list, and the small private helpers read field shapes that
 * repeat across responses. Some parsers build on others: items maps item over an array, duplicates
 * calls item for each match, and signup calls session, profile and usage. Parse keeps no state, so
 * its functions can be called in any order. Optional text goes through str, so a blank or null
 * value becomes null, while get* reads throw JSONException when a required key or element is
 * missing.
 */
package pl.brimera.fridgook

import org.json.JSONArray
import org.json.JSONObject

object Parse {
    // Brak pola, null albo pusty tekst → null.
    internal fun str(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).ifBlank { null }

    /**
     * isNull is true for a missing key as well as JSON null, and both give null. Any other value
     * goes through optInt, so a non-numeric string such as "abc" becomes 0, not null.
     */
    private fun intOrNull(o: JSONObject, key: String): Int? =
        if (o.isNull(key)) null else o.optInt(key)

    private fun box(o: JSONObject): Box? {
        val b = o.optJSONArray("box_2d") ?: return null
        // The array must have exactly four entries, so a three-entry array gives no box at all.
        // The entries go by position into Box's four slots, and a non-numeric entry becomes 0.
        if (b.length() != 4) return null
        return Box(b.optInt(0), b.optInt(1), b.optInt(2), b.optInt(3))
    }

    // Bez klucza tłumaczenia (null) pole nameTr zostaje null.
    private fun ings(a: JSONArray?, translatedKey: String?): List<Ing> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            Ing(
                id = if (o.isNull("id")) null else o.optLong("id"),
                name = o.optString("name"),
                original = str(o, "original"),
                nameTr = translatedKey?.let { str(o, it) },
            )
        }
    }

    /**
     * Every field has a fallback, so an empty object gives a disabled anonymous usage with zero
     * credits and a photo cost of 5.
     */
    fun usage(o: JSONObject): Usage = Usage(
        enabled = o.optBoolean("enabled", false),
        mode = o.optString("mode", "anon"),
        credits = o.optInt("credits", 0),
        isAdmin = o.optBoolean("is_admin", false),
        photoCost = o.optInt("photo_cost", 5),
        recipesCost = o.optInt("recipes_cost", 0),
        photosLeft = o.optInt("photos_left", 0),
        photosLimit = o.optInt("photos_limit", 0),
        recipesLeft = o.optInt("recipes_left", 0),
        recipesLimit = o.optInt("recipes_limit", 0),
    )

    /**
     * access_token is required and getString throws when it is missing. The refresh token may be
     * absent or blank, which gives null.
     */
    fun session(o: JSONObject): Session =
        Session(o.getString("access_token"), str(o, "refresh_token"))

    fun profile(o: JSONObject): Profile = Profile(
        id = o.optString("id"),
        email = o.optString("email"),
        credits = o.optInt("credits", 0),
        isAdmin = o.optBoolean("is_admin", false),
        status = o.optString("status", "active").ifBlank { "active" },
    )

    /**
     * A missing id becomes 0 through optLong. A present but non-numeric quantity becomes NaN
     * through optDouble, while a missing or null quantity stays null.
     */
    fun item(o: JSONObject): FridgeItem = FridgeItem(
        id = o.optLong("id"),
        name = o.optString("name"),
        nameEn = str(o, "name_en"),
        category = str(o, "category"),
        quantity = if (o.isNull("quantity")) null else o.optDouble("quantity"),
        unit = str(o, "unit"),
        comment = str(o, "comment"),
        openedOn = str(o, "opened_on"),
        expiresOn = str(o, "expires_on"),
        status = str(o, "status") ?: "active",
        source = str(o, "source") ?: "manual",
        createdAt = str(o, "created_at"),
    )

    fun items(a: JSONArray?): List<FridgeItem> {
        if (a == null) return emptyList()
        return (0 until a.length()).map { item(a.getJSONObject(it)) }
    }

    fun scan(o: JSONObject): ScanResult {
        // A missing array is replaced by an empty one, so the lists below come out empty instead
        // of failing.
        val products = o.optJSONArray("products") ?: JSONArray()
        val unknown = o.optJSONArray("unidentified") ?: JSONArray()
        return ScanResult(
            products = (0 until products.length()).map { i ->
                val p = products.getJSONObject(i)
                Product(
                    name = p.optString("name"),
                    nameEn = str(p, "name_en"),
                    category = str(p, "category"),
                    location = str(p, "location"),
                    quantity = if (p.isNull("quantity")) null else p.optDouble("quantity"),
                    unit = str(p, "unit"),
                    brand = str(p, "brand"),
                    evidence = str(p, "evidence"),
                    confidence = p.optDouble("confidence", 0.0),
                    notes = str(p, "notes"),
                    box = box(p),
                )
            },
            unknown = (0 until unknown.length()).map { i ->
                val u = unknown.getJSONObject(i)
                Unknown(
                    description = u.optString("description"),
                    location = str(u, "location"),
                    bestGuess = str(u, "best_guess"),
                    box = box(u),
                )
            },
            model = str(o, "model"),
            quality = str(o, "image_quality"),
        )
    }

    fun recipes(o: JSONObject): List<Recipe> {
        val a = o.optJSONArray("recipes") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val r = a.getJSONObject(i)
            // Each key of "flags" is copied. optBoolean turns any value it cannot read as a
            // boolean into false, so a key that is present always gives an entry.
            val f = r.optJSONObject("flags")
            val flags = mutableMapOf<String, Boolean>()
            if (f != null) {
                for (k in f.keys()) flags[k] = f.optBoolean(k)
            }
            // The "name_tr" translation is read only for used and missed ingredients. Full
            // ingredients keep nameTr null.
            Recipe(
                id = r.optLong("id"),
                title = r.optString("title"),
                titleTr = str(r, "title_tr"),
                image = str(r, "image"),
                match = r.optDouble("match", 0.0),
                usedCount = r.optInt("used_count"),
                missedCount = r.optInt("missed_count"),
                used = ings(r.optJSONArray("used"), "name_tr"),
                missed = ings(r.optJSONArray("missed"), "name_tr"),
                readyInMinutes = intOrNull(r, "ready_in_minutes"),
                servings = intOrNull(r, "servings"),
                vegetarian = r.optBoolean("vegetarian", false),
                sourceUrl = str(r, "source_url") ?: str(r, "url"),
                sourceName = str(r, "source_name"),
                ingredients = ings(r.optJSONArray("ingredients"), null),
                steps = strings(r.optJSONArray("steps")),
                dishTypes = strings(r.optJSONArray("dish_types")),
                diets = strings(r.optJSONArray("diets")),
                cuisines = strings(r.optJSONArray("cuisines")),
                flags = flags,
                own = r.optBoolean("own", false),
                summary = str(r, "summary"),
                loc = recipeLoc(r.optJSONObject("loc")),
                imageCredit = r.optJSONObject("image_credit")?.let { c ->
                    // Bez licencji nie ma atrybucji → null.
                    val license = str(c, "license")
                    if (license == null) null else PhotoCredit(
                        author = str(c, "author"),
                        license = license,
                        licenseUrl = str(c, "license_url"),
                        source = str(c, "source"),
                        sourceUrl = str(c, "source_url"),
                    )
                },
            )
        }
    }

    private fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        // Entries are read with optString, so each index yields a string and the list keeps the
        // array's length.
        return (0 until a.length()).map { a.optString(it) }
    }

    // Wersje przepisu pod kluczami obiektu "loc"; wpisy niebędące obiektami są pomijane.
    private fun recipeLoc(o: JSONObject?): Map<String, RecipeLoc> {
        if (o == null) return emptyMap()
        val out = mutableMapOf<String, RecipeLoc>()
        for (k in o.keys()) {
            val r = o.optJSONObject(k) ?: continue
            // Unlike fields read through str, a missing title or summary here becomes an empty
            // string, not null.
            out[k] = RecipeLoc(
                title = r.optString("title"),
                summary = r.optString("summary"),
                steps = strings(r.optJSONArray("steps")),
                names = strings(r.optJSONArray("names")),
                lines = strings(r.optJSONArray("lines")),
            )
        }
        // Keys keep the spelling used in "loc", so callers look up versions by those exact
        // strings.
        return out
    }

    /**
     * A missing pack stays null and missing numbers take the PayConfig defaults.
     */
    fun payConfig(o: JSONObject): PayConfig {
        // A pack object that is present but lacks its fields gives 0 goodies and an empty price.
        fun pack(p: JSONObject?): Pack? = p?.let { Pack(it.optInt("goodies"), it.optString("price")) }
        // A missing "topups" array gives an empty list.
        val t = o.optJSONArray("topups") ?: JSONArray()
        return PayConfig(
            enabled = o.optBoolean("enabled", false),
            activation = pack(o.optJSONObject("activation")),
            topup = pack(o.optJSONObject("topup")),
            topups = (0 until t.length()).map { i ->
                val p = t.getJSONObject(i)
                // Arguments are positional in the order id, goodies, price, badge, bonus_pct. A
                // missing badge becomes an empty string and a missing bonus_pct becomes 0.
                TopupPack(p.optString("id"), p.optInt("goodies"), p.optString("price"),
                    p.optString("badge"), p.optInt("bonus_pct"))
            },
            photoCost = o.optInt("photo_cost", 5),
            freePhotos = o.optInt("free_photos", 10),
        )
    }

    /** Kept in the server's order. */
    fun payments(o: JSONObject): List<Payment> {
        // With no "payments" array the history is empty.
        val a = o.optJSONArray("payments") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val p = a.getJSONObject(i)
            Payment(
                id = p.optLong("id"),
                kind = p.optString("kind"),
                status = p.optString("status"),
                credits = p.optInt("credits"),
                amount = p.optString("amount"),
                createdAt = str(p, "created_at"),
                receiptUrl = str(p, "receipt_url"),
                testMode = p.optBoolean("test_mode", false),
            )
        }
    }

    /** Each match names the index of the sent item and the saved item it may be. */
    fun duplicates(o: JSONObject): List<DupMatch> {
        val a = o.optJSONArray("matches") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val m = a.getJSONObject(i)
            // Every match must carry an "item" object, and getJSONObject throws without one. A
            // missing index becomes 0.
            DupMatch(m.optInt("index"), item(m.getJSONObject("item")))
        }
    }

    /**
     * A missing count reads as 0.
     */
    fun saveResult(o: JSONObject): SaveResult = SaveResult(o.optInt("added"), o.optInt("updated"))

    /** The session and profile are required; usage, checkout URL and payment error may be absent. */
    fun signup(o: JSONObject): SignupResult = SignupResult(
        session = session(o),
        profile = profile(o.getJSONObject("profile")),
        usage = o.optJSONObject("usage")?.let { usage(it) },
        checkoutUrl = str(o, "checkout_url"),
        payError = str(o, "pay_error"),
    )
}
