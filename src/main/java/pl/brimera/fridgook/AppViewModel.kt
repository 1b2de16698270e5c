/*
 * Holds the state of the scan, recipe, fridge and account screens as Compose snapshot state, and
 * runs their server calls in viewModelScope, with blocking work on Dispatchers.IO. A scan goes
 * from photos through scan() and scanShots into applyResult, which splits the findings into
 * confident products and a review list. sureProducts, which adds the hand-made entries, then feeds
 * loadRecipes, the filters and saveScanToFridge. The language drives tr() and the scanTr,
 * cuisineTr and detailCache maps, which are cleared and filled again on each change. init restores
 * the device id and session tokens from SharedPreferences, then starts wakeServer, which loads pay
 * config and the profile once the server answers.
 */
package pl.brimera.fridgook

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import pl.brimera.fridgook.ui.defaultDotPalette
import pl.brimera.fridgook.runForm as runFormCatching

/**
 * Confidence threshold below which a detected item counts as uncertain.
 */
const val LOW_CONFIDENCE = 0.5

/** Hard ceiling on photos per scan. */
const val MAX_PHOTOS = 6

class AppViewModel(app: Application) : AndroidViewModel(app) {

    // ---- photos ----
    val photos = mutableStateListOf<Bitmap>()
    /**
     * Index into photos; it can point past the end after a removal, so readers go through photo or
     * photoAt, which fall back.
     */
    var selectedPhoto by mutableStateOf(0)
    /**
     * With MAX_PHOTOS at 6, this is true while there are at most five photos.
     */
    val canAddPhoto get() = photos.size < MAX_PHOTOS
    /**
     * An out-of-range index (e.g. 3 with two photos) shows the last photo; null only when there
     * are no photos.
     */
    val photo: Bitmap? get() = photos.getOrNull(selectedPhoto) ?: photos.lastOrNull()
    /**
     * Unlike photo, an invalid index falls back to the first photo here.
     */
    fun photoAt(i: Int): Bitmap? = photos.getOrNull(i) ?: photos.firstOrNull()

    // ---- scan state ----
    var scanning by mutableStateOf(false); internal set
    /**
     * Reset to 0 by scan() at the start of every scan.
     */
    internal var scanDone by mutableStateOf(0)
    var progress by mutableStateOf(0f); internal set
    var stage by mutableStateOf(""); internal set
    /**
     * Cleared by scan() and backToStart().
     */
    var warning by mutableStateOf<String?>(null)
    /**
     * null while unknown or being polled, true once the health check passed, false after
     * wakeServer gave up.
     */
    var serverReady by mutableStateOf<Boolean?>(null); internal set
    var error by mutableStateOf<String?>(null); internal set

    /** Dot colours taken from the first photo. */
    var palette by mutableStateOf(defaultDotPalette)
        /**
         * Set by updatePalette and set back to defaultDotPalette by newPhoto.
         */
        private set

    // ---- results / editing ----
    var result by mutableStateOf<ScanResult?>(null); private set
    /**
     * Products added by hand through assign and addMissing; appended unsorted at the end of
     * sureProducts.
     */
    val manual = mutableStateListOf<Product>()
    /**
     * Filled by applyResult with uncertain products and unknown findings; assign and dismiss
     * remove entries one at a time.
     */
    val review = mutableStateListOf<ReviewItem>()
    /**
     * Ingredient names left out of the recipe request; loadRecipes skips any product whose name is
     * in here.
     */
    val excluded = mutableStateListOf<String>()

    // ---- recipes ----
    var recipes by mutableStateOf<List<Recipe>>(emptyList()); private set
    var recipesLoading by mutableStateOf(false); private set
    var recipesError by mutableStateOf<String?>(null); private set
    /**
     * True when the ingredient set changed after the last recipe load; loadRecipes and applyResult
     * set it back to false.
     */
    var recipesDirty by mutableStateOf(false); private set
    /**
     * localizeRecipes points this at the matching copy in the new list, so an open recipe shows
     * the new translation.
     */
    var openRecipe by mutableStateOf<Recipe?>(null)
    var productCat by mutableStateOf<String?>(null)
    var lightbox by mutableStateOf<Lightbox?>(null)

    // ---- filters ----
    val filters = mutableStateMapOf<String, Set<String>>()
    var filtersOpen by mutableStateOf(false)
    /** lang-aware cuisine labels, filled together with recipe translation. */
    private val cuisineTr = mutableStateMapOf<String, String>()

    // ---- language ----
    private val prefs: SharedPreferences = app.getSharedPreferences("fridgook", Context.MODE_PRIVATE)
    /**
     * Stored choice first, then the device language, then "en".
     */
    var lang by mutableStateOf(initialLang()); private set

    /**
     * Both getters are evaluated from lang on every read, so a language change applies at once.
     */
    val s: Strings get() = stringsFor(lang)
    val pay: PayStrings get() = payStringsFor(lang)

    /**
     * A stored code is used only if it is one of Languages; e.g. a device language not in
     * Languages yields "en".
     */
    private fun initialLang(): String {
        prefs.getString("lang", null)?.let { if (Languages.any { l -> l.first == it }) return it }
        val device = Locale.getDefault().language
        return if (Languages.any { it.first == device }) device else "en"
    }

    /** Scan texts arrive in Polish; other languages use the cached translations. */
    private val scanTr = mutableStateMapOf<String, String>()
    /**
     * Polish, or a text with no cached translation yet, returns the original; null stays null.
     */
    fun tr(text: String?): String? = if (text == null || lang == "pl") text else scanTr[text] ?: text
    /**
     * In English, detected products prefer the server's nameEn when not blank; hand-added products
     * and other languages go through tr().
     */
    fun productName(p: Product): String =
        if (lang == "en" && !p.manual) p.nameEn?.takeIf { it.isNotBlank() } ?: tr(p.name) ?: p.name
        else tr(p.name) ?: p.name
    /**
     * Empty string when the item has neither an uncertain product nor an unknown finding.
     */
    fun reviewLabel(item: ReviewItem): String =
        item.unsure?.let { productName(it) } ?: item.unknown?.let { tr(it.bestGuess) ?: tr(it.description) } ?: ""
    /**
     * Without a translation, "italian" is shown as "Italian".
     */
    fun cuisineName(c: String): String = cuisineTr[c] ?: c.replaceFirstChar { it.uppercase() }

    // ---- intro / account state ----
    var splashDone by mutableStateOf(false)
    var introPending by mutableStateOf(false)
    var profile by mutableStateOf<Profile?>(null); private set
    var usage by mutableStateOf<Usage?>(null); private set
    val items = mutableStateListOf<FridgeItem>()
    var itemsLoading by mutableStateOf(false); private set
    var accountOpen by mutableStateOf(false)
    var loginBusy by mutableStateOf(false); private set
    var loginError by mutableStateOf<String?>(null); private set
    var saveMessage by mutableStateOf<String?>(null); internal set
    var payConfig by mutableStateOf(PayConfig()); private set
    var accountMode by mutableStateOf("login")
    var signupBusy by mutableStateOf(false); private set
    var signupError by mutableStateOf<String?>(null); private set
    var payBusy by mutableStateOf(false); private set
    val payments = mutableStateListOf<Payment>()
    var lastSpent by mutableStateOf(0); private set
    var notice by mutableStateOf<String?>(null)
    var helpOpen by mutableStateOf(false)
    var tab by mutableStateOf("scan")
    var sheet by mutableStateOf<String?>(null)
    var showTip by mutableStateOf(false)
    var formBusy by mutableStateOf(false); internal set
    var formError by mutableStateOf<String?>(null)
    var forgotSent by mutableStateOf(false); private set
    var prefillEmail by mutableStateOf("")
    var topupOpen by mutableStateOf(false)

    // Polls the server until it answers; gives up after three minutes.
    private var wakeJob: Job? = null

    /**
     * Does nothing when the server is known ready or a poll is already running; a false result can
     * be retried by calling again.
     */
    fun wakeServer() {
        if (serverReady == true || wakeJob?.isActive == true) return
        // Back to null so the UI shows the waiting state while polling.
        serverReady = null
        wakeJob = viewModelScope.launch {
            val start = System.currentTimeMillis()
            while (isActive) {
                if (withContext(Dispatchers.IO) { serverHealthy() }) {
                    serverReady = true
                    // Pay config and the profile are fetched only after the server has answered.
                    loadPayConfig()
                    refreshMe()
                    return@launch
                }
                // About 120 polls of 1.5 s fit in the 180,000 ms limit before serverReady becomes
                // false.
                if (System.currentTimeMillis() - start > 180_000L) {
                    serverReady = false
                    return@launch
                }
                delay(1500)
            }
        }
    }

    /**
     * "__manual" and "inne" are the group keys for products with no category.
     */
    fun categoryOf(p: Product): String = p.category ?: if (p.manual) "__manual" else "inne"

    // ---- adding / removing photos ----

    fun addPhotos(uris: List<Uri>) {
        error = null
        // How many more photos fit, e.g. 4 loaded gives 2; AddPhotosAction gets this as its limit.
        val left = MAX_PHOTOS - photos.size
        if (left <= 0) { error = s.maxPhotos; return }
        // Loading (EXIF rotation, scaling), the photo error and the palette are in AddPhotosAction.
        viewModelScope.launch { AddPhotosAction(uris, left, this@AppViewModel).execute() }
    }

    fun selectPhoto(i: Int) { selectedPhoto = i }

    /** Clears everything once the last photo is gone. */
    fun reset() = newPhoto()

    /**
     * Ignored while a scan runs and for an index outside photos.
     */
    fun removePhoto(i: Int) {
        if (i in photos.indices && !scanning) {
            photos.removeAt(i)
            // Keeps the selection in range: selected 2 with lastIndex now 1 gives 1; removing the
            // only photo gives lastIndex -1, raised to 0.
            selectedPhoto = selectedPhoto.coerceAtMost(photos.lastIndex).coerceAtLeast(0)
            // The first photo may have changed, so the dot colours are derived again.
            viewModelScope.launch { updatePalette() }
        }
    }

    /**
     * Extraction runs on Dispatchers.Default; with no photos the default palette is used without
     * extraction.
     */
    internal suspend fun updatePalette() {
        val first = photos.firstOrNull()
        palette = if (first == null) defaultDotPalette
                  else withContext(Dispatchers.Default) { updatePaletteOrDefault(first) }
    }

    // ---- scanning ----

    fun scan() {
        // A copy of the list, so photos added during the scan are not part of it.
        val imgs = photos.toList()
        if (imgs.isEmpty() || scanning) return
        // Clears the previous run's messages and counter before the progress loop starts.
        scanning = true; error = null; warning = null; scanDone = 0
        startProgress(imgs.size)
        // Photos are sent in parallel; partial failures, usage and errors are handled in scanShots,
        // which also stops the progress loop.
        viewModelScope.launch { scanShots(imgs, this@AppViewModel) }
    }

    /**
     * Cancelled by startProgress before a new loop is started.
     */
    internal var progressJob: Job? = null
    /**
     * Set when a checkout page is opened; cleared in refreshMe when the status goes from pending
     * to active.
     */
    private var awaitingPayment = false

    /**
     * Acts only with the server up and either a checkout opened or a pending profile; it then
     * checks up to six more times, 4 s apart (about 24 s), stopping once the status is no longer
     * pending.
     */
    fun onResume() {
        if (serverReady != true) return
        if (!awaitingPayment && profile?.status != "pending") return
        refreshMe()
        // keep asking for a while until the pending status changes
        viewModelScope.launch {
            repeat(6) {
                delay(4000)
                if (profile?.status != "pending") return@launch
                refreshMe()
            }
        }
    }

    /**
     * Per-photo start time, 0 meaning not started; sized in startProgress and read by
     * progressLoop.
     */
    internal var shotStart = LongArray(0)
    /**
     * Per-photo finished flags, same length as shotStart.
     */
    internal var shotDone = BooleanArray(0)
    var progressNote by mutableStateOf("")
        internal set

    /** Median of the last scan times, or the server's estimate when there are none. */
    private fun scanEta(): Long {
        val hist = prefs.getString("scan_ms", null)
            ?.split(",")?.mapNotNull { it.toLongOrNull() } ?: emptyList()
        return if (hist.isNotEmpty()) hist.sorted()[hist.size / 2] else Api.scanEtaMs?.plus(1_500) ?: 12_000L
    }

    /**
     * Keeps only the five newest times, so the sixth scan drops the oldest.
     */
    internal fun rememberScanTime(ms: Long) {
        val hist = (prefs.getString("scan_ms", null)
            ?.split(",")?.mapNotNull { it.toLongOrNull() } ?: emptyList()) + ms
        prefs.edit().putString("scan_ms", hist.takeLast(5).joinToString(",")).apply()
    }

    /**
     * Cancels any running loop and resets the bar and per-photo arrays for photoCount photos.
     */
    private fun startProgress(photoCount: Int) {
        progressJob?.cancel()
        progress = 0f
        progressNote = ""
        shotStart = LongArray(photoCount)
        shotDone = BooleanArray(photoCount)
        val eta = scanEta().toFloat()
        val t0 = System.currentTimeMillis()
        // Taken once at start so the stage text can tell a server still waking from a normal wait.
        val waking = serverReady != true
        // Progress, stage text and ETA note are updated by progressLoop (ProgressLoop.kt).
        progressJob = viewModelScope.launch { progressLoop(photoCount, this@AppViewModel, eta, t0, waking) }
    }

    /** Tags every finding with the index of the photo it came from. */
    private fun ScanResult.withPhoto(i: Int): ScanResult = copy(
        products = products.map { it.copy(photo = i) },
        unknown = unknown.map { it.copy(photo = i) },
    )
    /**
     * Internal wrapper so code outside this class can use the private extension.
     */
    internal fun withPhoto(res: ScanResult, i: Int): ScanResult = res.withPhoto(i)

    /** Merges per-photo results; for the same name the more confident product wins. */
    internal fun mergeScans(rows: List<ScanResult>): ScanResult {
        // A single row is returned unchanged.
        if (rows.size == 1) return rows[0]
        val seen = linkedMapOf<String, Product>()
        rows.flatMap { it.products }.forEach { p ->
            val prev = seen[p.name.trim().lowercase()]
            if (prev == null || p.confidence > prev.confidence) seen[p.name.trim().lowercase()] = p
        }
        val unknown = rows.flatMap { it.unknown }
        return ScanResult(
            products = seen.values.toList(),
            unknown = unknown,
            model = rows.firstNotNullOfOrNull { it.model },
            quality = rows.firstNotNullOfOrNull { it.quality },
        )
    }

    /**
     * Replaces everything derived from the previous scan.
     */
    internal fun applyResult(scan: ScanResult) {
        result = scan
        // Makes savedToFridge false, so the new result can be saved.
        savedKey = null
        saveMessage = null
        manual.clear(); excluded.clear(); review.clear()
        // Review numbers start at 1: uncertain products first, then unknown findings, e.g. two
        // uncertain and one unknown give #1, #2, #3.
        var nextId = 0
        // Below 0.5 goes to review, while sureProducts takes 0.5 and up, so each detected product
        // ends up in exactly one of them.
        scan.products.filter { it.confidence < LOW_CONFIDENCE }
            .forEach { review += ReviewItem(++nextId, it, null) }
        scan.unknown.forEach { review += ReviewItem(++nextId, null, it) }
        recipes = emptyList(); recipesError = null; recipesDirty = false
        // Translations, filters and open views belong to the old result, so they are reset too.
        detailCache.clear(); scanTr.clear(); clearFilters(); productCat = null; lightbox = null
    }

    // ---- payments ----

    fun payFill(text: String, vararg extra: Pair<String, Any>): String {
        val act = payConfig.activation
        val goodies = act?.goodies ?: 1000
        // The cost from the latest usage takes precedence over the one in the pay config.
        val serverCost = usage?.photoCost ?: payConfig.photoCost
        return text.fill(
            "price"   to (act?.price ?: ""),
            "goodies" to goodies,
            "cost"    to serverCost,
            "photos"  to if (serverCost > 0) goodies / serverCost else "∞",
            "free"    to payConfig.freePhotos,
            *extra
        )
    }

    /**
     * Empty price and goodies when no top-up pack is configured.
     */
    fun topupLabel(): String =
        pay.topupBtn.fill("price" to (payConfig.topup?.price ?: ""),
                          "goodies" to (payConfig.topup?.goodies ?: ""))

    /** Server message → pl as sent, other languages get our own text. */
    internal fun apiMessage(e: ApiException): String = when (e.serverCode) {
        "limit_device" -> when {
            // The device-limit text depends on whether payments are enabled.
            payConfig.enabled -> payFill(pay.freeCaptureOut)
            else              -> pay.freeBannerPaid
        }
        "limit_device_recipes" -> pay.freeRecipeOut
        "limit_pending" -> payFill(pay.freeCaptureOutMocked)
        "no_credits" -> payFill(
            if (payConfig.topup != null) pay.outOfGoodiesBody else pay.captureOutNeedPhotos)
        "blocked"        -> pay.authErrLocked
        "email_taken"    -> pay.authErrEmailInUse
        "bad_email"      -> pay.authErrEmail
        "weak_password"  -> pay.authErrPassShort
        "terms_required" -> pay.consentErrTerms
        "too_many"       -> pay.authErrRateLimit
        "pay_disabled"   -> pay.errPayOff
        "pay_failed"     -> pay.authErrCheckout
        "signup_failed"   -> pay.authErrRegister
        "wrong_password" -> pay.pwWrongCurrent
        "same_password"  -> pay.pwSameAsCurrent
        "reset_expired"  -> pay.setInvalid
        "limit_global" -> s.errLimitGlobal
        "auth" -> s.errAuth
        "disabled" -> s.errAccountsOff
        "auth_failed" -> s.loginFailed
        else -> when {
            !e.serverMessage.isNullOrBlank() && lang == "pl" -> e.serverMessage ?: ""
            e.code in setOf(500, 502, 503, 504) ->
                "${s.errServerBusy} (${e.code})"
            else -> "${s.errServer} (${e.code})"
        }
    }

    /** Scan texts come in Polish; for other languages the missing ones are translated into scanTr. */
    internal fun localizeScan() {
        val scan = result ?: return
        val code = lang
        if (code == "pl") return
        val texts = mutableListOf<String>()
        scan.products.forEach { texts += it.name; it.location?.let(texts::add) }
        scan.unknown .forEach { texts += it.description; it.bestGuess?.let(texts::add); it.location?.let(texts::add) }
        scan.quality?.let(texts::add)
        val missing = texts.filter { it.isNotBlank() && !scanTr.containsKey(it) }.distinct()
        if (missing.isEmpty()) return
        viewModelScope.launch {
            try {
                val out = withContext(Dispatchers.IO) { localizeScanOut(missing, code) }
                // A language change during the request would make these translations wrong, so
                // they are dropped.
                if (lang == code) missing.zip(out).forEach { (o, t) -> scanTr[o] = t }
            } catch (e: Exception) { /* stays in Polish */ }
        }
    }

    // ---- list after the scan ----

    /** Confident findings, most confident first, plus everything added by hand. */
    val sureProducts: List<Product>
        get() = (result?.products ?: emptyList())
            .filter { it.confidence >= LOW_CONFIDENCE }.sortedByDescending { it.confidence } + manual

    /**
     * Uses the first sure product with exactly this name; other names go through tr().
     */
    fun ingredientLabel(name: String): String =
        sureProducts.firstOrNull { it.name == name }?.let { productName(it) } ?: tr(name) ?: name

    /**
     * Duplicate names are dropped but case differences are kept.
     */
    val ingredientNames: List<String> get() = sureProducts.map { it.name }.distinct()

    /**
     * Any change to the exclusions marks the loaded recipes as out of date.
     */
    fun toggleExcluded(name: String) {
        if (name in excluded) excluded -= name else excluded += name
        recipesDirty = true
    }

    /**
     * A blank name is ignored. The item becomes a hand-made product with confidence 1.0 that keeps
     * the item's location and box, and gets a note such as "#3 Yogurt" from its number and label.
     */
    fun assign(item: ReviewItem, name: String) {
        val clean = name.trim().ifEmpty { return }
        manual += Product(
            clean, null, null, item.location, null, null, null, null, 1.0, null,
            item.box, true, "#${item.no} ${reviewLabel(item)}",
        )
        review.remove(item)
        recipesDirty = true
    }

    fun dismiss(item: ReviewItem) { review.remove(item) }

    /** Opens the find's crop of its photo in the lightbox. */
    fun openReviewProduct(item: ReviewItem) { lightbox = Lightbox(item.photo, item.box, reviewLabel(item)) }

    /**
     * A blank location is stored as null; the name is trimmed and a blank one ignored.
     */
    fun addMissing(name: String, location: String?) {
        val clean = name.trim().ifEmpty { return }
        manual += Product(clean, null, null, location?.ifBlank { null }, null, null, null, null, 1.0, null, null, true)
        recipesDirty = true
    }

    fun removeManual(p: Product) { manual.remove(p); recipesDirty = true }

    // ---- recipes ----

    fun loadRecipes() {
        val names = sureProducts.filter { it.name !in excluded }
            .distinctBy { it.name.lowercase() }
            .map { Pair(it.name, it.nameEn) }
        if (names.isEmpty()) { recipes = emptyList(); recipesError = s.errNoIngredients; recipesDirty = false; return }
        recipesLoading = true; recipesError = null
        viewModelScope.launch {
            val fetchedLang = lang
            try {
                val recs = withContext(Dispatchers.IO) { LoadRecipesAction(this@AppViewModel, names, fetchedLang).execute() }
                // Usage from the response updates the credit counters.
                recs.usage?.let { applyUsage(it) }
                recipes = recs.recipes; recipesDirty = false
                // Cached details belong to the previous recipe list.
                detailCache.clear()
                if (recipes.isEmpty()) recipesError = s.errNoRecipes
                else localizeRecipes(recipes, fetchedLang)
            } catch (e: ApiException) {
                e.usage?.let { applyUsage(it) }
                recipesError = apiMessage(e)
            }
            catch (e: Exception) { recipesError = s.errRecipesNet }
            finally { recipesLoading = false }
        }
    }

    // ---- filters (pure logic in Filters.kt) ----

    val facets: List<Facet> get() = buildFacets(recipes)
    /**
     * Total of chosen options over all facets.
     */
    val activeFilterCount: Int get() = filters.values.sumOf { it.size }
    val filtersActive: Boolean get() = activeFilterCount > 0
    /**
     * Takes a plain copy of the filter map before filtering.
     */
    val filteredRecipes: List<Recipe>
        get() {
            val facetList = facets
            val map = filters.toMap()
            return recipes.filter { passesFilters(facetList, it, map) }
        }

    fun clearFilters() = filters.clear()
    fun isSelected(f: Facet, opt: FilterOpt) = opt.v in filters[f.key].orEmpty()

    /**
     * Counts recipes that pass passesFilters, given f.key as an extra argument, and also pass this
     * facet with a test set: just this option for a single-choice facet, or the current selection
     * plus this option otherwise.
     */
    fun optionCount(f: Facet, opt: FilterOpt): Int {
        val facetList = facets
        val map = filters.toMap()
        val selected = map[f.key].orEmpty()
        val test = if (f.single) setOf(opt.v) else selected + opt.v
        return recipes.count { passesFilters(facetList, it, map, f.key) && facetPass(f, it, test) }
    }

    /**
     * A chosen option is removed; a single-choice facet replaces its selection; others add it.
     * E.g. single facet {"a"}, tap "b" gives {"b"}, tap "b" again gives empty and the key is
     * removed.
     */
    fun toggleFilter(f: Facet, opt: FilterOpt) {
        val cur = filters[f.key].orEmpty()
        val next = when {
            opt.v in cur -> cur - opt.v
            f.single     -> setOf(opt.v)
            else         -> cur + opt.v
        }
        if (next.isEmpty()) filters.remove(f.key) else filters[f.key] = next
    }

    /** Changes the language of the UI and of the scan texts. Recipes are not
     *  fetched again, only translated. */
    fun changeLanguage(code: String) {
        if (code == lang) return
        lang = code
        prefs.edit().putString("lang", code).apply()
        detailCache.clear(); scanTr.clear()
        localizeScan()
        recipes.takeIf { it.isNotEmpty() }?.let { viewModelScope.launch { localizeRecipes(it, code) } }
    }

    /** Own recipes carry their translations; for the others titles, ingredients
     *  and cuisines are translated. English clears the translations. */
    private suspend fun localizeRecipes(current: List<Recipe>, code: String) {
        val list = current.map { r -> if (r.own) r.localized(code) else r }
        if (code == "en") {
            cuisineTr.clear()
            recipes = list.map { r ->
                if (r.own) r else r.copy(
                    titleTr = null,
                    used = r.used.map { it.copy(nameTr = null) },
                    missed = r.missed.map { it.copy(nameTr = null) },
                )
            }
            // Keeps the open recipe pointing at its copy in the new list.
            openRecipe = openRecipe?.let { open -> recipes.firstOrNull { it.id == open.id } }
            return
        }

        // Published before translating so own recipes show in the new language at once.
        recipes = list
        try {
            val online = list.filter { !it.own }
            val ingredients = online.flatMap { r -> r.missed.map { it.name } + r.used.map { it.name } }.distinct()
            val cuisines = list.flatMap { r -> r.cuisines.map { it.lowercase() } }.distinct()
            val texts = online.map { it.title } + ingredients + cuisines
            if (texts.isEmpty()) {
                openRecipe = openRecipe?.let { open -> recipes.firstOrNull { it.id == open.id } }
                return
            }
            val out = withContext(Dispatchers.IO) { LocalizeRecipesAction(texts, code).execute() }
            // A language change during the request makes this answer stale.
            if (lang != code) return
            val dishCount = online.size
            val titles = online.map { it.id }.zip(out.take(dishCount)).toMap()
            val ingrLabels = ingredients.zip(out.drop(dishCount)).toMap()
            // Cuisine keys are lowercase; the stored label starts with a capital.
            cuisines.zip(out.drop(dishCount + ingredients.size)).forEach { (pl, t) ->
                cuisineTr[pl] = t.replaceFirstChar { it.uppercase() }
            }
            recipes = list.map { r ->
                if (r.own) return@map r
                val title = titles[r.id]
                val used = r.used.map { it.copy(nameTr = ingrLabels[it.name]) }
                val missing = r.missed.map { it.copy(nameTr = ingrLabels[it.name]) }
                r.copy(titleTr = title, missed = missing, used = used)
            }
            openRecipe = openRecipe?.let { open -> recipes.firstOrNull { it.id == open.id } }
        } catch (e: Exception) {
        }
    }

    // Translated recipe details, keyed by recipe id and language.
    private val detailCache = mutableStateMapOf<String, RecipeText>()

    /**
     * Own recipes use loc[lang], then loc["en"], then their raw fields. Others are cached under
     * "id:lang"; English returns the raw text with no call. The translated list is title, then one
     * line per ingredient, then the steps: with 4 ingredients flat[1..4] are ingredients and the
     * rest steps. Any failure returns the raw text without caching it.
     */
    suspend fun detailText(recipe: Recipe): RecipeText {
        if (recipe.own) {
            // own recipes carry their own translations
            val loc = recipe.loc[lang] ?: recipe.loc["en"]
            if (loc != null) return RecipeText(loc.title, loc.lines, loc.steps, loc.summary)
            return RecipeText(recipe.title, recipe.ingredients.map { it.original ?: it.name }, recipe.steps, recipe.summary)
        }
        val ck = "${recipe.id}:$lang"
        detailCache[ck]?.let { return it }
        val raw = recipe.ingredients.map { it.original ?: it.name }
        val base = RecipeText(recipe.title, raw, recipe.steps)
        if (lang == "en") return base
        // A failed translation returns the untranslated text.
        val flat = try {
            withContext(Dispatchers.IO) { DetailTextAction(recipe, raw, this@AppViewModel).execute() }
        } catch (e: Exception) { return base }
        // subList throws when the answer is shorter than expected, which also falls back to the
        // raw text.
        return try {
            RecipeText(
                flat[0],
                flat.subList(1, 1 + raw.size),
                flat.subList(1 + raw.size, flat.size),
            ).also { detailCache[ck] = it }
        } catch (e: Exception) { base }
    }

    // ---- navigation ----

    fun backToStart() { openRecipe = null; result = null; review.clear(); manual.clear(); recipes = emptyList(); recipesError = null; error = null; warning = null }

    /**
     * Starts over with no photos, the first index and the default palette.
     */
    fun newPhoto() { backToStart(); photos.clear(); selectedPhoto = 0; palette = defaultDotPalette }

    // =====================================================================
    // ACCOUNT / KITCHEN / QUOTA
    // =====================================================================

    private var refreshToken: String? = null

    // tokens are kept in prefs
    private fun saveSession(sess: Session?) {
        Api.accessToken = sess?.accessToken
        refreshToken = sess?.refreshToken

        prefs.edit()
            .putString("access_token", sess?.accessToken)
            .putString("refresh_token", sess?.refreshToken)
            .apply()
    }

    /**
     * Runs [block]; on a 401 auth error refreshes the token once and runs it
     * again. When the refresh fails, the session is dropped.
     */
    internal fun <T> authed(block: () -> T): T = try {
        block()
    } catch (e: ApiException) {
        if (e.code != 401 || e.serverCode != "auth" || Api.accessToken == null) throw e
        val refreshed = refreshToken?.let {
            // No refresh token counts as a failed refresh.
            try { saveSession(Api.refresh(it)); true } catch (e: Exception) { false } } ?: false
        if (refreshed) block() else {
            saveSession(null)
            viewModelScope.launch { profile = null; items.clear() }
            throw e
        }
    }

    /**
     * lastSpent is the credit drop between two user-mode usages for a non-admin, e.g. 120 then 90
     * gives 30; otherwise 0. The profile takes the new credits, and a pending profile becomes
     * active once usage reports user mode.
     */
    internal fun applyUsage(u: Usage) {
        lastSpent = if (usage != null && usage!!.mode == "user" && u.mode == "user"
            && !u.isAdmin && u.credits < usage!!.credits) usage!!.credits - u.credits else 0
        usage = u
        profile = profile?.copy(credits = u.credits,
            status = if (u.mode == "user" && profile!!.status == "pending") "active" else profile!!.status)
    }

    /**
     * The previous status comes from the profile or the persisted "status", so a change from
     * pending to active is also caught after a restart. No profile while a token is set drops the
     * session; any error leaves the current state as it is.
     */
    fun refreshMe() {
        viewModelScope.launch {
            try {
                val prevStatus = profile?.status ?: prefs.getString("status", null)
                val (p, u) = withContext(Dispatchers.IO) { refreshMeAuthed() }
                profile = p
                lastSpent = 0; usage = u
                if (p == null && Api.accessToken != null) saveSession(null)
                if (p != null) {
                    if (prevStatus == "pending" && p.status == "active") {
                        notice = payFill(pay.balWelcome, "n" to p.credits)
                        awaitingPayment = false; loadPayments()
                    }
                    // persist status to detect the transition on the next launch
                    prefs.edit().putString("status", p.status).apply()
                }
            } catch (e: Exception) {
                // no token / offline - silently remain guest
            }
        }
    }

    /**
     * On failure the previous pay config stays.
     */
    fun loadPayConfig() { viewModelScope.launch {
        try { payConfig = withContext(Dispatchers.IO) { LoadPayConfigAction().execute() } }
        catch (e: Exception) {}
    } }

    /**
     * The tip shows until dismissTip has stored "help_seen".
     */
    fun maybeShowHelp() {
        if (!prefs.getBoolean("help_seen", false)) showTip = true
    }

    fun dismissTip(openHelp: Boolean) {
        prefs.edit().putBoolean("help_seen", true).apply()
        showTip = false
        if (openHelp) helpOpen = true
    }

    /**
     * Resets the form error and the sent flag before showing the sheet.
     */
    fun openSheet(name: String) {
        formError = null
        forgotSent = false
        sheet = name
    }

    fun sendForgot(email: String) {
        val mail = email.trim()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$").matches(mail)) { formError = pay.authErrEmail; return }
        runForm {
            withContext(Dispatchers.IO) { Api.forgotPassword(mail, lang) }
            forgotSent = true
        }
    }

    /**
     * Passwords under 8 characters are refused locally; a session returned by the server replaces
     * the stored one.
     */
    fun changePassword(current: String, new: String) {
        if (new.length < 8) { formError = pay.authErrPassShort; return }
        runForm {
            val session = withContext(Dispatchers.IO) { authed { Api.changePassword(current, new) } }
            if (session != null) saveSession(session)
            sheet = null
            notice = pay.pwChanged
        }
    }

    /**
     * After the server deletes the account, the stored status is removed and logout clears the
     * session and lists.
     */
    fun deleteAccount(password: String) {
        runForm {
            withContext(Dispatchers.IO) { authed { Api.deleteAccount(password) } }
            sheet = null
            prefs.edit().remove("status").apply()
            logout()
            tab = "scan"
            notice = pay.delDone
        }
    }

    /**
     * Ignored while a form call runs; clearing formBusy is left to runFormCatching.
     */
    private fun runForm(block: suspend () -> Unit) {
        if (formBusy) return
        formBusy = true
        formError = null
        // Error messages and clearing formBusy are in RunForm.kt.
        viewModelScope.launch { runFormCatching(block) }
    }

    /**
     * Checks email, then password length, then terms, and shows the first failure. On success the
     * session and status are stored; a returned checkout URL is opened and awaitingPayment set so
     * onResume keeps polling, otherwise a payment error only gives a notice.
     */
    fun signup(email: String, password: String, acceptTerms: Boolean) {
        if (signupBusy) return
        val mail = email.trim()
        signupError = when {
            !Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$").matches(mail) -> pay.authErrEmail
            password.length < 8 -> pay.authErrPassShort
            !acceptTerms -> pay.consentErrTerms
            else -> null
        }
        if (signupError != null) return
        signupBusy = true
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { Api.signup(mail, password, lang) }
                saveSession(r.session)
                profile = r.profile
                r.usage?.let { usage = it }
                prefs.edit().putString("status", r.profile.status).apply()
                accountMode = "login"
                sheet = null
                val checkout = r.checkoutUrl
                if (checkout != null) {
                    awaitingPayment = true
                    openUrl(checkout)
                } else if (r.payError != null) {
                    notice = pay.authErrCheckout
                }
                loadItems()
            } catch (e: ApiException) { signupError = apiMessage(e)
            } catch (e: IOException) { signupError = s.errNetwork
            } catch (e: Exception) { signupError = pay.authErrRegister
            } finally { signupBusy = false }
        }
    }

    /**
     * Guests are sent to signup; with no top-up packs a notice is shown instead.
     */
    fun openTopup() {
        if (profile == null) return openSignup()
        if (payConfig.topups.isEmpty()) { notice = pay.errPayOff; return }
        topupOpen = true
    }

    /**
     * Ignored while busy; guests are sent to signup. "already_active" means nothing is owed, so
     * the status is refreshed instead of showing an error.
     */
    fun startCheckout(kind: String, pack: String? = null) {
        if (payBusy) return
        if (profile == null) return openSignup()
        payBusy = true
        viewModelScope.launch {
            try {
                val url = withContext(Dispatchers.IO) { checkoutUrl(kind, pack) }
                awaitingPayment = true
                topupOpen = false
                openUrl(url)
            } catch (e: ApiException) {
                // already active - nothing to pay, just refresh the status
                if (e.serverCode == "already_active") refreshMe() else notice = apiMessage(e)
            } catch (e: Exception) { notice = pay.authErrCheckout }
            finally { payBusy = false }
        }
    }

    /**
     * Guests have no payments; failures keep the current list.
     */
    fun loadPayments() {
        if (profile == null) return
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { LoadPaymentsListAction(this@AppViewModel).execute() }
                payments.clear(); payments.addAll(list)
            } catch (e: Exception) {}
        }
    }

    fun openSite(path: String) = openUrl(Api.base + path)

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
     * an activity; any failure is ignored.
     */
    fun openUrl(url: String) {
        try {
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Throwable) {}
    }

    /**
     * A 401 always shows the plain login failure, whatever the server code.
     */
    fun login(email: String, password: String) {
        if (loginBusy) return
        loginBusy = true
        loginError = null
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { loginRequest(email, password) }
                saveSession(r.session)
                profile = r.profile
                r.usage?.let { usage = it }
                prefs.edit().putString("status", r.profile.status).apply()
                sheet = null
                loadItems()
                loadPayments()
            } catch (e: ApiException) {
                loginError = if (e.code == 401) s.loginFailed else apiMessage(e)
            } catch (e: IOException) { loginError = s.errNetwork
            } catch (e: Exception) { loginError = s.loginFailed
            } finally { loginBusy = false }
        }
    }

    /**
     * Clears the session and account lists, then refreshMe fetches profile and usage again with no
     * token set.
     */
    fun logout() {
        saveSession(null)
        profile = null
        items.clear()
        payments.clear()
        prefs.edit().remove("status").apply()
        refreshMe()
    }

    /**
     * Signed-in users get the account tab, guests the login sheet.
     */
    fun openAccount() {
        loginError = null
        signupError = null
        if (profile != null) selectTab("account") else openLogin()
    }

    fun openLogin() {
        loginError = null
        sheet = "login"
    }

    /**
     * With payments disabled there is no signup sheet, so login is shown instead.
     */
    fun openSignup() {
        signupError = null
        sheet = if (payConfig.enabled) "signup" else "login"
    }

    /**
     * Fridge items and payments are fetched only for signed-in users; a pending account also
     * refreshes its status.
     */
    fun selectTab(t: String) {
        tab = t
        if (profile != null) {
            if (t == "fridge") {
                loadItems()
            } else if (t == "account") {
                loadPayments()
                if (profile?.status == "pending") refreshMe()
            }
        }
    }

    /**
     * Guests are skipped; a failed load keeps the current items.
     */
    fun loadItems() {
        if (profile == null) return
        itemsLoading = true
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { LoadItemsListAction(this@AppViewModel).execute() }
                items.clear(); items.addAll(list)
            } catch (e: Exception) {} finally { itemsLoading = false }
        }
    }

    /**
     * Quantity takes a decimal comma, so "1,5" becomes 1.5, and anything unparsable becomes JSON
     * null; blank unit or comment becomes null and the name is trimmed.
     */
    private fun itemJson(
        name: String, category: String?, quantity: String?, unit: String?,
        openedOn: String?, expiresOn: String?, status: String, comment: String?,
    ): JSONObject = JSONObject().apply {
        put("name", name.trim())
        put("category", category ?: JSONObject.NULL)
        put("quantity", quantity?.replace(',', '.')?.toDoubleOrNull() ?: JSONObject.NULL)
        put("unit", unit?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        put("opened_on", openedOn ?: JSONObject.NULL)
        put("expires_on", expiresOn ?: JSONObject.NULL)
        put("status", status)
        put("comment", comment?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
    }

    /**
     * A blank name is ignored; the list is reloaded after a successful save, and failures are
     * ignored.
     */
    fun saveItem(
        id: Long?, name: String, category: String?, quantity: String?, unit: String?,
        openedOn: String?, expiresOn: String?, status: String, comment: String?,
    ) {
        if (name.isBlank()) return
        val body = itemJson(name, category, quantity, unit, openedOn, expiresOn, status, comment)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { saveItemAuthed(id, body) }
                loadItems()
            } catch (e: Exception) {}
        }
    }

    /**
     * The item is removed locally only after the server call succeeds.
     */
    fun deleteItem(id: Long) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { DeleteItemAction(this@AppViewModel, id).execute() }
                items.removeAll { it.id == id }
            } catch (e: Exception) {}
        }
    }

    // ---- saving a scan to the fridge ----

    private var savedKey by mutableStateOf<String?>(null)

    /**
     * Display names joined by "|", e.g. "Milk|Eggs"; a change in the list or in the language
     * changes the key.
     */
    private fun saveKey(): String = sureProducts.joinToString("|") { productName(it) }
    /**
     * True only while the current sure list matches the one last saved.
     */
    val savedToFridge: Boolean get() = savedKey != null && savedKey == saveKey()

    var saveBusy by mutableStateOf(false); internal set
    var dupMatches by mutableStateOf<List<DupMatch>>(emptyList()); internal set
    /**
     * Index to whether the user treats a match as the same item; confirmDuplicates merges unless
     * the entry is false, so a missing entry counts as same.
     */
    val dupSame = mutableStateMapOf<Int, Boolean>()
    internal var pendingKey: String? = null
    internal var pendingSave: List<JSONObject> = emptyList()
    val pendingNames = mutableStateListOf<String>()

    /**
     * Guests get the login sheet with a hint; an already saved list just opens the fridge tab; an
     * empty list gives a message and no call.
     */
    fun saveScanToFridge() {
        if (profile == null) { openLogin(); loginError = s.loginToSave; return }
        if (savedToFridge) { selectTab("fridge"); return }
        val payload = sureProducts
            .map { p -> JSONObject().apply {
                put("name", productName(p)); put("name_en", p.nameEn ?: JSONObject.NULL)
                put("category", p.category ?: JSONObject.NULL); put("quantity", p.quantity ?: JSONObject.NULL); put("unit", p.unit ?: JSONObject.NULL)
                put("source", "scan")
            } }
        if (payload.isEmpty()) { saveMessage = pay.fridgeAutosaveNothing; return }
        saveMessage = null; saveBusy = true
        val key = saveKey()
        // items that may already be in the fridge are confirmed by the user first (SaveScanToFridge.kt)
        viewModelScope.launch { saveScanToFridge(payload, key) }
    }

    /**
     * Marks every current match as the same item or not.
     */
    fun setAllDup(same: Boolean) {
        dupMatches.forEach { dupSame[it.index] = same }
    }

    /**
     * Each pending entry with a match not marked false becomes a copy with "merge_into" set to the
     * fridge item id; copying through toString leaves pendingSave unchanged. The matches are
     * cleared whether the save succeeds or not.
     */
    fun confirmDuplicates() {
        val byIdx = dupMatches.associate { it.index to it.item.id }
        val toSave = pendingSave.mapIndexed { i, p ->
            val id = byIdx[i]
            if (id != null && dupSame[i] != false) JSONObject(p.toString()).put("merge_into", id)
            else p
        }
        sheet = null; saveBusy = true
        val key = pendingKey
        viewModelScope.launch {
            try { doSave(toSave, key)
            } catch (e: ApiException) { saveMessage = apiMessage(e)
            } catch (e: Exception) { saveMessage = s.errNetwork
            } finally { saveBusy = false; dupMatches = emptyList() }
        }
    }

    /**
     * The message shows added and updated counts when anything was updated, otherwise just the
     * added count; the key is recorded so savedToFridge turns true.
     */
    internal suspend fun doSave(payload: List<JSONObject>, key: String?) {
        val res = withContext(Dispatchers.IO) { authed { Api.addItems(payload) } }
        saveMessage = if (res.updated > 0)
            pay.fridgeAutosavedSummary.fill("added" to res.added, "updated" to res.updated)
        else s.savedN.fill("n" to res.added)
        savedKey = key
        runCatching { loadItems() }
    }

    /**
     * Started from the given context with FLAG_ACTIVITY_NEW_TASK; any failure is ignored.
     */
    fun openAdminPanel(context: Context) {
        try { context.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse(Api.base + "/admin")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: Throwable) {}
    }

    /**
     * The device id is generated once and kept in prefs; the session is restored before
     * wakeServer, so the later refreshMe runs with the stored token.
     */
    init {
        val device = prefs.getString("device_id", null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString("device_id", it).apply() }
        Api.deviceId = device

        // restore the saved session
        Api.accessToken = prefs.getString("access_token", null)
        refreshToken = prefs.getString("refresh_token", null)

        wakeServer()
    }
}
