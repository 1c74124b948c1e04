/*
 * The SDK's entry point: consent, age gating, feature restrictions and user deletion against the
 * server at ApiConfig.endpointUrl. Network calls run on one background thread; state changes and
 * every listener call happen on the main thread.
 */
package com.velsavio.baconandroidsdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.widget.EditText

import com.google.android.play.agesignals.AgeSignalsException
import com.velsavio.baconandroidsdk.api.AgeGatingListener
import com.velsavio.baconandroidsdk.api.ConsentListener
import com.velsavio.baconandroidsdk.api.FeatureRestrictionsListener
import com.velsavio.baconandroidsdk.api.UserDeletionListener
import com.velsavio.baconandroidsdk.internal.age.GooglePlayAgeSignalsAdapter
import com.velsavio.baconandroidsdk.internal.log.Logger
import com.velsavio.baconandroidsdk.internal.net.ApiResponse
import com.velsavio.baconandroidsdk.internal.net.BaconApi
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.Failure.FailureType
import com.velsavio.baconandroidsdk.model.age.AgeAssessment
import com.velsavio.baconandroidsdk.model.age.AgeAssessmentAccessStatus
import com.velsavio.baconandroidsdk.model.age.AgeFeatureRestriction
import com.velsavio.baconandroidsdk.model.age.AgeGatingData
import com.velsavio.baconandroidsdk.model.age.AgeParentalControls
import com.velsavio.baconandroidsdk.model.age.AgePolicy
import com.velsavio.baconandroidsdk.model.age.AgeRangeSource
import com.velsavio.baconandroidsdk.model.age.AgeSource
import com.velsavio.baconandroidsdk.model.age.AgeUserStatus
import com.velsavio.baconandroidsdk.model.age.FakeAgeAssessmentConfig
import com.velsavio.baconandroidsdk.model.age.FeatureRestrictionsData
import com.velsavio.baconandroidsdk.model.config.ApiConfig
import com.velsavio.baconandroidsdk.model.config.CmpConfig
import com.velsavio.baconandroidsdk.model.config.CmpType
import com.velsavio.baconandroidsdk.model.config.HashingAlgorithm
import com.velsavio.baconandroidsdk.model.config.TokenConfig
import com.velsavio.baconandroidsdk.model.config.TokenSource
import com.velsavio.baconandroidsdk.model.consent.Consent
import com.velsavio.baconandroidsdk.model.consent.ConsentBehaviour
import com.velsavio.baconandroidsdk.model.consent.ConsentData
import com.velsavio.baconandroidsdk.model.consent.ConsentMode
import com.velsavio.baconandroidsdk.model.consent.ConsentType
import com.velsavio.baconandroidsdk.model.consent.FacebookLDUData
import com.velsavio.baconandroidsdk.model.consent.PopupType
import com.velsavio.baconandroidsdk.model.consent.RegulationPolicy
import com.velsavio.baconandroidsdk.model.consent.UMPDebugGeography
import com.velsavio.baconandroidsdk.model.consent.UserConsent
import com.velsavio.baconandroidsdk.model.forget.DeletionRequestType
import com.velsavio.baconandroidsdk.model.forget.DeletionType
import com.velsavio.baconandroidsdk.model.forget.ForgetUserResult
import com.velsavio.baconandroidsdk.model.forget.ForgetUserState
import com.velsavio.baconandroidsdk.model.forget.ForgetUserStatus

import org.json.JSONObject

import java.io.IOException
import java.security.MessageDigest
import java.util.Date
import java.util.concurrent.Executors

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Holds all SDK state in one process-wide object. The public calls wrapped in onMain read and
 * write these fields on the main thread, and the single executor thread only does network calls
 * and cache writes, then hands results back through onMain. The plain setters (test device, debug
 * origin, force flags, listeners) write their fields directly on the caller's thread.
 */
object BaconSDK {
    private const val prefsName = "bacon_sdk"
    private const val selfDeclaredAgeKey = "selfDeclaredAge"
    /**
     * epochDay divides epoch seconds by this, so every ttl check counts whole days; 172,800
     * seconds gives day 2.
     */
    private const val secondsPerDay = 86_400L

    /**
     * Queued network calls run one at a time, in order. The daemon flag keeps this thread from
     * holding the process open.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "BaconSDK").apply { isDaemon = true } }

    /**
     * Several entry points set this: setupConsent, the test device setters, setApiConfig and
     * requestAgeAssessment. prefs() throws until one of them has run.
     */
    private var appContext: Context? = null
    private var userId: String? = null
    /**
     * api() returns null while this is unset, so every server call reports NOT_SET_UP until
     * setupConsent or setApiConfig provides a token.
     */
    private var token: String? = null
    private var apiConfig: ApiConfig? = null
    private var cmpConfig = CmpConfig()
    private var consentListener: ConsentListener? = null
    /**
     * setupConsent resets this to null, then rebuilds it from the server's JSON or the cached
     * JSON; postAnswer replaces it after each successful answer.
     */
    private var consentData: ConsentData? = null
    private var testGeography: UMPDebugGeography? = null
    private var testDeviceIds: List<String> = emptyList()
    /**
     * Sent as debug request headers by api(). viewerCountry is also part of the feature
     * restrictions cache key.
     */
    private var forwardedFor: String? = null
    private var viewerCountry: String? = null

    /**
     * Created lazily by adapter(context) and reused afterwards, so the fake config has to be
     * pushed into it whenever that config changes.
     */
    private var adapter: GooglePlayAgeSignalsAdapter? = null
    private var fakeAgeConfig: FakeAgeAssessmentConfig? = null
    private var ageGatingListener: AgeGatingListener? = null
    private var useExternalAgePopup = false
    private var forceCustomAgeUI = false
    private var debugForceCustomAgeUI = false
    private var debugForceAgeGating = false
    private var autoUnderageDeletion = false
    /**
     * Set by joinAgeGating; forgetUser sends its age range with each deletion request.
     */
    private var lastAssessment: AgeAssessment? = null
    private var featureRestrictionsListener: FeatureRestrictionsListener? = null
    private var debugFeatureRestrictions: FeatureRestrictionsData? = null
    private var userDeletionListener: UserDeletionListener? = null
    /**
     * True from the external branch of showAccountDeletionFormIfRequired until
     * closeExternalAccountDeletionForm clears it.
     */
    private var externalDeletionFormOpen = false

    // region: Consent

    /**
     * Builds the user's token, fetches the consents from the server and reports them; when the
     * server can't be reached, a cached copy within its ttl is reported instead.
     */
    fun setupConsent(
        activity: Activity,
        userId: String,
        tokenConfig: TokenConfig,
        apiConfig: ApiConfig,
        cmpConfig: CmpConfig,
        listener: ConsentListener,
    ) = onMain {
        // The whole body is posted to the main looper, so the listener is called asynchronously
        // even when setup fails at once.
        appContext = activity.applicationContext
        this.userId = userId
        this.apiConfig = apiConfig
        this.cmpConfig = cmpConfig
        consentListener = listener
        // Cleared so that show, manage and get report NOT_SET_UP while the new fetch is pending,
        // instead of serving the earlier consents.
        consentData = null
        // Any exception from buildToken, such as a missing offline config or a Mac that fails to
        // initialise, becomes UNAUTHORIZED, and setup stops before any prefs write or network
        // call.
        val userToken = try {
            buildToken(userId, tokenConfig)
        } catch (e: Exception) {
            listener.onSetupFailure(FailureType.UNAUTHORIZED.toFailure(e.message))
            return@onMain
        }
        token = userToken
        // Persisted so that setApiConfig in a later process can restore the user and token without
        // running consent setup again.
        prefs().edit().putString("userId", userId).putString("token", userToken).apply()
        // Cannot be null here: apiConfig, token and appContext were all set just above.
        val api = api()!!
        background {
            // reach gives null only on IOException, and only that case falls back to the cache; an
            // error response from a reachable server fails directly.
            val response = reach { api.call("GET", "/consents") }
            when {
                response == null -> {
                    val cached = prefs().getString("consent_$userId", null)?.let { JSONObject(it) }
                    // The cache is fresh through the last ttl day inclusive. For example, cached
                    // on day 19000 with a ttl of 7, it is fresh up to day 19007 and stale on day
                    // 19008.
                    val fresh = cached != null &&
                            epochDay() <= cached.getLong("dateCachedEpochDays") + cached.getLong("ttlEpochDays")
                    onMain {
                        if (fresh) {
                            // The rebuild reads the current cmpConfig and TCF string, so the
                            // cached copy still follows the latest underAgeOfConsent setting.
                            consentData = buildConsentData(cached!!)
                            listener.onSetupSuccess(consentData!!)
                        } else {
                            listener.onSetupFailure(FailureType.NETWORK.toFailure())
                        }
                    }
                }
                // A reachable server that answers with an error gives no cache fallback.
                !response.ok -> onMain { listener.onSetupFailure(response.failure()) }
                else -> {
                    // Stamped and written to prefs on the background thread; the ConsentData is
                    // then built on the main thread.
                    val json = cacheConsent(userId, response.body)
                    onMain {
                        consentData = buildConsentData(json)
                        listener.onSetupSuccess(consentData!!)
                    }
                }
            }
        }
    }

    /**
     * Only failures reach the listener. On success consentData is replaced with the server's
     * answer and nothing is reported.
     */
    fun setUserAnswer(type: ConsentType, answer: Boolean) = onMain {
        postAnswer(type, answer) { failure -> failure?.let { consentListener?.onSetUserAnswerFailure(it) } }
    }

    /**
     * A form is required when the consent has a popup, no answer yet and is not read-only.
     */
    fun showConsentFormIfRequired(type: ConsentType, activity: Activity) = onMain {
        // Without a consent listener the call does nothing.
        val listener = consentListener ?: return@onMain
        val data = consentData
        val consent = data?.consents?.get(type)
        when {
            // Covers both a setup that has not run and one still in flight or failed.
            data == null || consent == null ->
                listener.onShowConsentFormIfRequiredFailure(type, ConsentData(), FailureType.NOT_SET_UP.toFailure())
            // No dialog is needed when there is no popup, an answer is already known or the
            // consent is locked. This check comes before the EXTERNAL check, so an external CMP is
            // told only when a form is really required.
            consent.popupType == PopupType.NONE || consent.userConsent != UserConsent.UNKNOWN || consent.readOnly ->
                listener.onShowConsentFormIfRequiredSuccess(type, data)
            // The SDK shows nothing in this case and does not track the external form's outcome.
            cmpConfig.type == CmpType.EXTERNAL -> listener.onShowConsentFormIfRequiredExternally(type)
            else -> showConsentDialog(activity, consent, manage = false) { failure ->
                if (failure == null) {
                    // Reads the field again after postAnswer replaced it, so the listener gets the
                    // server's recomputed consents.
                    listener.onShowConsentFormIfRequiredSuccess(type, consentData!!)
                } else {
                    listener.onShowConsentFormIfRequiredFailure(type, consentData!!, failure)
                }
            }
        }
    }

    fun manageConsentForm(type: ConsentType, activity: Activity) = onMain {
        val listener = consentListener ?: return@onMain
        val data = consentData
        val consent = data?.consents?.get(type)
        when {
            // Unlike showConsentFormIfRequired, popup type and an existing answer don't matter
            // here, and a read-only consent is a failure rather than a success.
            data == null || consent == null ->
                listener.onManageConsentFormFailure(type, ConsentData(), FailureType.NOT_SET_UP.toFailure())
            consent.readOnly -> listener.onManageConsentFormFailure(type, data, FailureType.READ_ONLY.toFailure())
            cmpConfig.type == CmpType.EXTERNAL -> listener.onManageConsentFormExternally(type)
            else -> showConsentDialog(activity, consent, manage = true) { failure ->
                if (failure == null) {
                    listener.onManageConsentFormSuccess(type, consentData!!)
                } else {
                    listener.onManageConsentFormFailure(type, consentData!!, failure)
                }
            }
        }
    }

    /**
     * Answers from memory alone; no network call is made.
     */
    fun getConsentData() = onMain {
        val listener = consentListener ?: return@onMain
        consentData?.let { listener.onConsentDataSuccess(it) }
            ?: listener.onConsentDataFailure(FailureType.NOT_SET_UP.toFailure())
    }

    /**
     * The geography is sent only while this device's id is among the test device ids.
     */
    fun setTestDeviceGeography(activity: Activity, geography: UMPDebugGeography) {
        // The context is kept so that api() can hash this device's id when deciding whether to
        // send the geography.
        appContext = activity.applicationContext
        testGeography = geography
    }

    fun setTestDeviceAdvertisingIdentifiers(activity: Activity, ids: List<String>) {
        appContext = activity.applicationContext
        testDeviceIds = ids
    }

    /**
     * Returns true when at least one origin is set; blank or null origins clear it.
     */
    fun setDebugNetworkOrigin(forward: String?, viewer: String?): Boolean {
        // A blank string counts as unset, the same as null.
        forwardedFor = forward?.takeIf { it.isNotBlank() }
        viewerCountry = viewer?.takeIf { it.isNotBlank() }
        return forwardedFor != null || viewerCountry != null
    }

    fun setLoggingDebug(debugLogs: Boolean) {
        Logger.enabled = debugLogs
    }

    /**
     * Lets age gating, feature restrictions and deletion reach the server without consent setup,
     * with the user and token of an earlier setup.
     */
    fun setApiConfig(activity: Activity, apiConfig: ApiConfig) {
        // Restores the user and token only when none is in memory, so a token from setupConsent in
        // this process wins.
        appContext = activity.applicationContext
        this.apiConfig = apiConfig
        if (token == null) {
            // These values come from the last setupConsent write. If there was none, token stays
            // null and api() keeps returning null.
            userId = prefs().getString("userId", null)
            token = prefs().getString("token", null)
        }
    }

    // endregion

    // region: Age gating and feature restrictions

    fun setupAgeGating(listener: AgeGatingListener, useExternalPopup: Boolean) {
        // Only stores the settings; nothing runs until requestAgeAssessment.
        ageGatingListener = listener
        useExternalAgePopup = useExternalPopup
    }

    fun setupFeatureRestrictions(listener: FeatureRestrictionsListener) {
        featureRestrictionsListener = listener
    }

    /**
     * A stored self-declared age answers at once; a forced custom UI or a missing store asks the
     * user; else the store's age signals decide.
     */
    fun requestAgeAssessment(activity: Activity) = onMain {
        // Returns silently when no age gating listener is set.
        val listener = ageGatingListener ?: return@onMain
        appContext = activity.applicationContext
        val adapter = adapter(activity)
        // A stored self-declared age takes precedence over both the store and the custom UI flags.
        // It stays until setDebugAgeToDefault removes it.
        if (prefs().contains(selfDeclaredAgeKey)) {
            // The default of 0 is never used, because contains() was checked just above.
            joinAgeGating(selfDeclaredAssessment(adapter, prefs().getInt(selfDeclaredAgeKey, 0)))
            return@onMain
        }
        // Either force flag, or a store API that is not available, leads to asking the user. The
        // SDK's own dialog feeds setUserAgeAnswer, while the external path only notifies the
        // listener.
        if (forceCustomAgeUI || debugForceCustomAgeUI || !adapter.isAvailable) {
            if (useExternalAgePopup) listener.onAgeGatingExternally() else showAgeDialog(activity)
            return@onMain
        }
        // The adapter's callback thread is not known here, so the result is re-posted to the main
        // thread.
        adapter.getAgeAssessment(activity) { result ->
            onMain {
                result.onSuccess { joinAgeGating(it) }.onFailure { e ->
                    val code = (e as? AgeSignalsException)?.errorCode
                    val failure = Failure(code ?: FailureType.AGE_ASSESSMENT.code, e.message ?: FailureType.AGE_ASSESSMENT.message)
                    if (adapter.isRetryableCode(code)) {
                        // Reads the field at callback time, so a listener set in the meantime
                        // receives the result.
                        ageGatingListener?.onAgeAssessmentRecoverableFailure(failure)
                    } else {
                        ageGatingListener?.onAgeAssessmentFailed(failure)
                    }
                }
            }
        }
    }

    fun getFeatureRestrictions() = onMain {
        val listener = featureRestrictionsListener ?: return@onMain
        // loadFeatureRestrictions always passes exactly one non-null argument, so the failure is
        // present whenever data is null.
        loadFeatureRestrictions { data, failure ->
            if (data != null) listener.onFeatureRestrictionsAvailable(data) else listener.onFeatureRestrictionsFailed(failure!!)
        }
    }

    /**
     * The user's own age, 0 to 120, kept until setDebugAgeToDefault.
     */
    fun setUserAgeAnswer(age: Int) = onMain {
        val listener = ageGatingListener ?: return@onMain
        val context = appContext
        when {
            // The context is checked before the range. A dialog entry of -1 (non-numeric text)
            // therefore reaches the range check and fails as INVALID_AGE.
            context == null -> listener.onSetUserAgeAnswerFailure(FailureType.NOT_SET_UP.toFailure())
            // The range includes both ends: 0 and 120 pass, while -1 and 121 fail.
            age !in 0..120 -> listener.onSetUserAgeAnswerFailure(FailureType.INVALID_AGE.toFailure())
            else -> {
                // Stored before gating runs, so the next requestAgeAssessment answers from it
                // without asking again.
                prefs().edit().putInt(selfDeclaredAgeKey, age).apply()
                joinAgeGating(selfDeclaredAssessment(adapter(context), age))
            }
        }
    }

    fun setForceCustomAgeUI(force: Boolean) {
        forceCustomAgeUI = force
    }

    /**
     * Creates and caches the adapter if it doesn't exist yet.
     */
    fun isStoreAgeSignalsApiAvailable(activity: Activity): Boolean = adapter(activity).isAvailable

    // endregion

    // region: User deletion

    fun setupUserDeletion(listener: UserDeletionListener) {
        userDeletionListener = listener
    }

    fun forgetUser(type: DeletionType) = onMain {
        val listener = userDeletionListener
        val body = JSONObject().put("deletionType", type.name)
        // Missing bounds become empty text: a lower bound of 13 with no upper bound is sent as
        // "13-". Without any assessment, no ageRange field is sent.
        lastAssessment?.let { body.put("ageRange", "${it.ageLower ?: ""}-${it.ageUpper ?: ""}") }
        // Unlike the other deletion calls, this runs even with no deletion listener; the result is
        // then dropped. Automatic underage deletion from joinAgeGating goes through this path.
        forgetRequest("POST", body, { listener?.onForgetUserResultFailure(it) }) { response ->
            if (response.ok) {
                // The body's "result" string must exactly match a ForgetUserResult name.
                listener?.onForgetUserResultSuccess(ForgetUserResult.valueOf(response.body.getString("result")))
            } else {
                listener?.onForgetUserResultFailure(response.failure())
            }
        }
    }

    fun fetchForgetStatus() = onMain {
        val listener = userDeletionListener ?: return@onMain
        // fetchStatus maps a 404 to a null status with no failure, which gives the not-scheduled
        // callback.
        fetchStatus { status, failure ->
            when {
                failure != null -> listener.onFetchForgetStatusFailure(failure)
                status != null -> listener.onFetchForgetStatusScheduled(status)
                else -> listener.onFetchForgetStatusNotScheduled()
            }
        }
    }

    fun cancelForgetUser() = onMain {
        val listener = userDeletionListener ?: return@onMain
        // Sends a DELETE; cancelRequest turns a 404 into NOTHING_SCHEDULED.
        cancelRequest(listener::onCancelForgetUserResultFailure) { listener.onCancelForgetUserResultSuccess() }
    }

    /**
     * Nothing scheduled gives Success(null). A scheduled deletion is shown by the game (external)
     * until closeExternalAccountDeletionForm, or by the SDK's own dialog.
     */
    fun showAccountDeletionFormIfRequired(activity: Activity, external: Boolean) = onMain {
        val listener = userDeletionListener ?: return@onMain
        fetchStatus { status, failure ->
            when {
                failure != null -> listener.onShowAccountDeletionFormIfRequiredFailure(failure)
                status == null -> listener.onShowAccountDeletionFormIfRequiredSuccess(null)
                external -> {
                    // Only this branch sets the flag, so closing is allowed only after an external
                    // form was shown.
                    externalDeletionFormOpen = true
                    listener.onShowAccountDeletionFormIfRequiredExternally(status)
                }
                else -> AlertDialog.Builder(activity)
                    .setTitle("Account deletion")
                    .setMessage("Your account will be deleted on ${Date(status.deadlineEpochSeconds * 1000)}.")
                    .setCancelable(false)
                    .setPositiveButton("Cancel deletion") { _, _ ->
                        cancelRequest(listener::onShowAccountDeletionFormIfRequiredFailure) { reportDeletionForm(listener) }
                    }
                    .setNegativeButton("Keep deletion") { _, _ -> listener.onShowAccountDeletionFormIfRequiredSuccess(status) }
                    .show()
            }
        }
    }

    fun closeExternalAccountDeletionForm() = onMain {
        val listener = userDeletionListener ?: return@onMain
        if (!externalDeletionFormOpen) {
            // Closing without an open external form fails with NO_EXTERNAL_FORM.
            listener.onShowAccountDeletionFormIfRequiredFailure(FailureType.NO_EXTERNAL_FORM.toFailure())
            return@onMain
        }
        // Cleared before the fetch, so a second close fails even if this fetch fails.
        externalDeletionFormOpen = false
        reportDeletionForm(listener)
    }

    // endregion

    // region: Debug methods

    fun setDebugFakeAgeAssessmentConfig(config: FakeAgeAssessmentConfig?) {
        // Kept for an adapter created later and pushed into the existing adapter, if one exists.
        fakeAgeConfig = config
        adapter?.fakeConfig = config
    }

    /**
     * Debug restrictions replace the server's until set to null.
     */
    fun setDebugFeatureRestrictions(data: FeatureRestrictionsData?) {
        // loadFeatureRestrictions checks this first, so it bypasses both the cache and the server,
        // and works even without an api config.
        debugFeatureRestrictions = data
    }

    fun setDebugForceAgeGating(force: Boolean) {
        // When true, joinAgeGating marks gating as required whatever the age.
        debugForceAgeGating = force
    }

    fun setDebugAgeToDefault() {
        // Does nothing before a context exists. It also does not re-run the assessment.
        appContext?.let { prefs().edit().remove(selfDeclaredAgeKey).apply() }
    }

    fun setAutoUnderageDeletion(enabled: Boolean) {
        // When true, each time a user must be blocked, an UNDERAGE deletion is requested.
        autoUnderageDeletion = enabled
    }

    fun setDebugForceCustomAgeUI(force: Boolean) {
        debugForceCustomAgeUI = force
    }

    // endregion

    // region: Internals

    private fun onMain(action: () -> Unit) {
        // Always posts, even when already on the main thread. Actions therefore run later, in the
        // order they were posted.
        Handler(Looper.getMainLooper()).post(action)
    }

    private fun background(work: () -> Unit) = executor.execute(work)

    /**
     * Null when the server can't be reached.
     */
    private fun reach(call: () -> ApiResponse): ApiResponse? = try {
        call()
    } catch (e: IOException) {
        Logger.log(this, "Server unreachable: $e")
        null
    }

    private fun prefs(): SharedPreferences =
        checkNotNull(appContext) { "BaconSDK has no context yet" }.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Both divisions truncate: 1,500 ms gives 1 second, which is day 0.
     */
    private fun epochDay() = System.currentTimeMillis() / 1000 / secondsPerDay

    /**
     * EXTERNAL sends the game's token; AUTO_GENERATED signs header.payload with the offline key.
     */
    private fun buildToken(userId: String, config: TokenConfig): String {
        // An EXTERNAL token is passed through as given, or an empty string when none is set.
        if (config.source == TokenSource.EXTERNAL) return config.userToken.orEmpty()
        // Without an offline config, this throws, and setupConsent reports the exception as
        // UNAUTHORIZED.
        val offline = requireNotNull(config.offlineTokenGeneratorConfig) { "No offline token config" }
        val algorithm = offline.hashingAlgorithm ?: HashingAlgorithm.SHA256
        val header = JSONObject().put("alg", algorithm.jwtName).put("typ", "JWT")
        val payload = JSONObject()
            .put("sub", userId)
            .put("gameId", offline.gameId)
            .put("exp", System.currentTimeMillis() / 1000 + (offline.offlineTokenExpirationTimeSecs ?: 3600L))
        offline.userDateOfBirthEpochSecs?.let { payload.put("dob", it) }
        // Compact JWT form: base64url of the header JSON, a dot, then base64url of the payload
        // JSON.
        val unsigned = base64Url(header.toString().toByteArray()) + "." + base64Url(payload.toString().toByteArray())
        val mac = Mac.getInstance(algorithm.macName)
        // The key is the UTF-8 bytes of the configured string, used with the same algorithm as the
        // header.
        mac.init(SecretKeySpec(offline.offlineTokenKey.toByteArray(), algorithm.macName))
        // The signature covers the ASCII "header.payload" text and is appended as a third
        // base64url part.
        return unsigned + "." + base64Url(mac.doFinal(unsigned.toByteArray()))
    }

    private fun base64Url(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * Built fresh on every call, so changes to country, test geography or debug headers apply to
     * the next request. Returns null if config, token or context is missing; callers map that to
     * NOT_SET_UP.
     */
    private fun api(): BaconApi? {
        val config = apiConfig ?: return null
        val userToken = token ?: return null
        val context = appContext ?: return null
        val query = linkedMapOf<String, String>()
        config.country?.let { query["country"] = it }
        // The geography's enum name is sent only when it is not DISABLED and this device's hash is
        // in the test list.
        testGeography?.takeIf { it != UMPDebugGeography.DISABLED && isTestDevice(context) }
            ?.let { query["debugGeography"] = it.name }
        // Compared with true because the setting is nullable; null counts as off.
        if (config.includePlatformData == true) {
            query["platform"] = "android"
            query["osVersion"] = Build.VERSION.RELEASE
            query["appPackage"] = context.packageName
        }
        val headers = linkedMapOf<String, String>()
        forwardedFor?.let { headers["X-Forwarded-For"] = it }
        viewerCountry?.let { headers["X-Viewer-Country"] = it }
        return BaconApi(config, userToken, query, headers)
    }

    /**
     * This device's id is the upper-case MD5 hex of its ANDROID_ID.
     */
    private fun isTestDevice(context: Context): Boolean {
        // A missing ANDROID_ID is replaced with an empty string before hashing.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val deviceId = MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
            .joinToString("") { "%02X".format(it) }
        // Compared case-insensitively, so ids entered in lower case also match.
        return testDeviceIds.any { it.equals(deviceId, ignoreCase = true) }
    }

    /**
     * Stamps the server's consents with today's date and keeps them per user.
     */
    private fun cacheConsent(userId: String, json: JSONObject): JSONObject {
        // Mutates and returns the same object, keeping the server's ttl next to the local day it
        // was stored.
        json.put("dateCachedEpochDays", epochDay())
        // One entry per user id, so switching users never reuses another user's consents.
        prefs().edit().putString("consent_$userId", json.toString()).apply()
        return json
    }

    private fun buildConsentData(json: JSONObject): ConsentData {
        // Only TargetedAds and PrivacyPolicy are read. A missing "consents" object or a missing
        // entry throws JSONException.
        val consents = json.getJSONObject("consents")
        fun consent(type: ConsentType): Consent {
            val o = consents.getJSONObject(type.name)
            val behaviour = ConsentBehaviour.valueOf(o.getString("behaviour"))
            // A missing answer counts as UNKNOWN. Names that match no enum value throw in valueOf.
            val answer = UserConsent.valueOf(o.optString("userConsent", UserConsent.UNKNOWN.name))
            // Under the age of consent, targeted ads are off and can't be changed.
            val locked = cmpConfig.underAgeOfConsent && type == ConsentType.TargetedAds
            return Consent(
                consentType = type,
                popupType = PopupType.valueOf(o.getString("popupType")),
                regulationPolicy = RegulationPolicy.valueOf(o.getString("regulationPolicy")),
                behaviour = behaviour,
                userConsent = answer,
                boolConsent = !locked && when (answer) {
                    UserConsent.GRANTED -> true
                    UserConsent.DENIED -> false
                    UserConsent.UNKNOWN -> behaviour.defaultConsent
                },
                readOnly = locked,
            )
        }
        // Built first, because the ads consent mode below needs privacy.boolConsent.
        val privacy = consent(ConsentType.PrivacyPolicy)
        val ads = consent(ConsentType.TargetedAds).let {
            @Suppress("DEPRECATION")
            val tcf = PreferenceManager.getDefaultSharedPreferences(appContext).getString("IABTCF_TCString", null)
            it.copy(
                consentMode = ConsentMode(privacy.boolConsent, it.boolConsent, it.boolConsent, it.boolConsent),
                tcfString = tcf,
            )
        }
        // Optional; when the object is absent, ldu is null, but a present object must have both
        // codes.
        val ldu = json.optJSONObject("facebookLDUData")?.let {
            FacebookLDUData(it.getString("countryCode"), it.getString("subdivisionCode"))
        }
        return ConsentData(
            consents = mapOf(ConsentType.TargetedAds to ads, ConsentType.PrivacyPolicy to privacy),
            facebookLDUData = ldu,
            ttlEpochDays = json.getLong("ttlEpochDays"),
            dateCachedEpochDays = json.getLong("dateCachedEpochDays"),
        )
    }

    /**
     * Posts the answer; the server's recomputed consents replace the current ones. done gets null
     * on success.
     */
    private fun postAnswer(type: ConsentType, answer: Boolean, done: (Failure?) -> Unit) {
        val consent = consentData?.consents?.get(type)
        val api = api()
        val user = userId
        when {
            // The not-set-up check comes before the read-only check.
            consent == null || api == null || user == null -> done(FailureType.NOT_SET_UP.toFailure())
            consent.readOnly -> done(FailureType.READ_ONLY.toFailure())
            else -> background {
                val response = reach { api.call("POST", "/consents", JSONObject().put("type", type.name).put("answer", answer)) }
                // A null response or one that is not ok both take the failure branch.
                if (response?.ok == true) {
                    val json = cacheConsent(user, response.body)
                    onMain {
                        consentData = buildConsentData(json)
                        done(null)
                    }
                } else {
                    // An unreachable server, giving a null response, is reported as NETWORK.
                    onMain { done(response?.failure() ?: FailureType.NETWORK.toFailure()) }
                }
            }
        }
    }

    private fun showConsentDialog(activity: Activity, consent: Consent, manage: Boolean, done: (Failure?) -> Unit) {
        val type = consent.consentType
        // The dialog can't be cancelled, so one button must be pressed, and done runs once that
        // button's post has finished.
        val builder = AlertDialog.Builder(activity)
            .setTitle(if (type == ConsentType.TargetedAds) "Personalised ads" else "Privacy policy")
            .setMessage(
                if (type == ConsentType.TargetedAds) "May we show you ads based on how you play?"
                else "Please read and accept our privacy policy."
            )
            .setCancelable(false)
        // A NOTICE popup shown for the first time offers a single OK that records acceptance;
        // manage mode always offers both choices.
        if (consent.popupType == PopupType.NOTICE && !manage) {
            builder.setPositiveButton("OK") { _, _ -> postAnswer(type, true, done) }
        } else {
            builder.setPositiveButton("Accept") { _, _ -> postAnswer(type, true, done) }
                .setNegativeButton("Decline") { _, _ -> postAnswer(type, false, done) }
        }
        builder.show()
    }

    private fun adapter(context: Context): GooglePlayAgeSignalsAdapter =
        adapter ?: GooglePlayAgeSignalsAdapter(context.applicationContext, AgePolicy.DEFAULT).also {
            it.fakeConfig = fakeAgeConfig
            adapter = it
        }

    /**
     * An exact age makes both bounds equal; the adapter maps the age to a user status.
     */
    private fun selfDeclaredAssessment(adapter: GooglePlayAgeSignalsAdapter, age: Int) = AgeAssessment(
        ageStatus = adapter.userStatusFromAge(age),
        ageLower = age,
        ageUpper = age,
        source = AgeSource.SELF_DECLARED,
        parentalControls = AgeParentalControls(),
        accessStatus = AgeAssessmentAccessStatus.UNKNOWN,
        ageRangeSource = AgeRangeSource.SELF_DECLARED,
    )

    private fun showAgeDialog(activity: Activity) {
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "Age"
        }
        AlertDialog.Builder(activity)
            .setTitle("How old are you?")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> setUserAgeAnswer(input.text.toString().toIntOrNull() ?: -1) }
            .show()
    }

    /**
     * Joins the assessment with the feature restrictions. Gating is required when forced, when the
     * age is unknown or when a feature needs more than the lower age; an UNDER_13 user who needs
     * gating must be blocked.
     */
    private fun joinAgeGating(assessment: AgeAssessment) {
        // Saved before the restrictions load, so forgetUser can send the range even if the load
        // fails.
        lastAssessment = assessment
        loadFeatureRestrictions { restrictions, failure ->
            val listener = ageGatingListener ?: return@loadFeatureRestrictions
            if (restrictions == null) {
                listener.onAgeAssessmentFailed(failure!!)
                return@loadFeatureRestrictions
            }
            val lower = assessment.ageLower
            // A missing minimum counts as 0. For example, with a lower age of 15 and minimums 13
            // and 16, the 16 makes gating required; a null lower age always requires it.
            val required = debugForceAgeGating || lower == null ||
                    restrictions.restrictions.any { (it.minimumAge ?: 0) > lower }
            // Underage depends only on the status, not on the lower age.
            val underage = assessment.ageStatus == AgeUserStatus.UNDER_13
            val data = AgeGatingData(assessment, restrictions, underage, required)
            // An UNDER_13 user is blocked only when gating is required; otherwise the data arrives
            // through the normal callback.
            if (required && underage) {
                listener.onUserMustBeBlockedDueToAge(data)
                // forgetUser is posted, so the deletion request starts after this callback
                // returns.
                if (autoUnderageDeletion) forgetUser(DeletionType.UNDERAGE)
            } else {
                listener.onAgeGatingDataAvailable(data)
            }
        }
    }

    /**
     * Debug data (unless expired), else a cached copy within its ttl, else the server. done runs
     * on the main thread with the data or the failure.
     */
    private fun loadFeatureRestrictions(done: (FeatureRestrictionsData?, Failure?) -> Unit) {
        debugFeatureRestrictions?.let { debug ->
            val expired = !debug.disableExpiryValidation && epochDay() > debug.dateCachedEpochDays + debug.ttlEpochDays
            if (expired) done(null, FailureType.RESTRICTIONS_EXPIRED.toFailure()) else done(debug, null)
            return
        }
        // Reported synchronously, since done returns Unit.
        val api = api() ?: return done(null, FailureType.NOT_SET_UP.toFailure())
        // The key includes the configured country and the debug viewer country, so changing either
        // never reuses another region's list. With country DE and no viewer country, it is
        // "restrictions_DE_".
        val key = "restrictions_${apiConfig?.country.orEmpty()}_${viewerCountry.orEmpty()}"
        val cached = prefs().getString(key, null)?.let { JSONObject(it) }
        // Uses the same inclusive ttl rule as the consent cache. A hit calls done synchronously on
        // the caller's thread, without posting.
        if (cached != null && epochDay() <= cached.getLong("dateCachedEpochDays") + cached.getLong("ttlEpochDays")) {
            return done(parseRestrictions(cached), null)
        }
        background {
            val response = reach { api.call("GET", "/feature-restrictions") }
            if (response?.ok == true) {
                // The response body is stamped with today's day before caching, so the ttl check
                // above can use it later.
                val json = response.body.put("dateCachedEpochDays", epochDay())
                prefs().edit().putString(key, json.toString()).apply()
                onMain { done(parseRestrictions(json), null) }
            } else {
                onMain { done(null, response?.failure() ?: FailureType.NETWORK.toFailure()) }
            }
        }
    }

    private fun parseRestrictions(json: JSONObject): FeatureRestrictionsData {
        val list = json.getJSONArray("restrictions")
        val restrictions = List(list.length()) { i ->
            val o = list.getJSONObject(i)
            AgeFeatureRestriction(
                featureId = o.getString("featureId"),
                minimumAge = if (o.has("minimumAge")) o.getInt("minimumAge") else null,
                accountDateAfterString = if (o.has("accountDateAfter")) o.getString("accountDateAfter") else null,
            )
        }
        return FeatureRestrictionsData(
            restrictions = restrictions,
            region = json.getString("region"),
            ttlEpochDays = json.getLong("ttlEpochDays"),
            dateCachedEpochDays = json.getLong("dateCachedEpochDays"),
        )
    }

    private fun forgetRequest(method: String, body: JSONObject?, onFailure: (Failure) -> Unit, onResponse: (ApiResponse) -> Unit) {
        // A missing setup is reported synchronously. Otherwise an IOException becomes NETWORK, and
        // every HTTP status, including 404, goes to onResponse on the main thread.
        val api = api() ?: return onFailure(FailureType.NOT_SET_UP.toFailure())
        background {
            val response = reach { api.call(method, "/forget", body) }
            onMain { if (response == null) onFailure(FailureType.NETWORK.toFailure()) else onResponse(response) }
        }
    }

    /**
     * done gets the status, or null when nothing is scheduled, or the failure.
     */
    private fun fetchStatus(done: (ForgetUserStatus?, Failure?) -> Unit) {
        forgetRequest("GET", null, { done(null, it) }) { response ->
            when {
                // Checked before ok, so a 404 means nothing is scheduled, not a failure.
                response.status == 404 -> done(null, null)
                !response.ok -> done(null, response.failure())
                else -> with(response.body) {
                    done(
                        ForgetUserStatus(
                            state = ForgetUserState.valueOf(getString("state")),
                            deadlineEpochSeconds = getLong("deadlineEpochSeconds"),
                            deletionType = DeletionRequestType.entries.firstOrNull { it.name == optString("deletionType") },
                            ageRange = optString("ageRange").ifEmpty { null },
                            platform = optString("platform").ifEmpty { null },
                        ),
                        null,
                    )
                }
            }
        }
    }

    private fun cancelRequest(onFailure: (Failure) -> Unit, onCancelled: () -> Unit) {
        forgetRequest("DELETE", null, onFailure) { response ->
            when {
                // Success is checked first; a 404 then means there was no scheduled deletion to
                // cancel.
                response.ok -> onCancelled()
                response.status == 404 -> onFailure(FailureType.NOTHING_SCHEDULED.toFailure())
                else -> onFailure(response.failure())
            }
        }
    }

    private fun reportDeletionForm(listener: UserDeletionListener) {
        // Fetches again so the listener gets the server's current state: a status when one is
        // still scheduled, null when none is.
        fetchStatus { status, failure ->
            if (failure != null) {
                listener.onShowAccountDeletionFormIfRequiredFailure(failure)
            } else {
                listener.onShowAccountDeletionFormIfRequiredSuccess(status)
            }
        }
    }

    // endregion
}
