/*
 * Wraps the Google Play Age Signals client to produce an AgeAssessment through a completion
 * callback, or a scripted assessment when fakeConfig is set. getAgeAssessment checks fakeConfig
 * first, then the manager created at construction, and then requests access. Only a SHARED access
 * status goes on to checkAgeSignals, whose result is mapped into the model. Both Play calls retry
 * AgeSignalsException codes from -8 to -1 with exponential back-off on a shared IO coroutine
 * scope, and each stage counts its own attempts. Private code tables translate the model enums to
 * and from integer codes, and dates travel as UTC yyyy-MM-dd strings.
 */
package com.velsavio.baconandroidsdk.internal.age

import android.app.Activity
import android.content.Context

import com.google.android.play.agesignals.AgeSignalsAccessRequest
import com.google.android.play.agesignals.AgeSignalsAccessResult
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.velsavio.baconandroidsdk.internal.log.Logger
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.age.AgeAssessment
import com.velsavio.baconandroidsdk.model.age.AgeAssessmentAccessStatus
import com.velsavio.baconandroidsdk.model.age.AgeParentalControls
import com.velsavio.baconandroidsdk.model.age.AgePolicy
import com.velsavio.baconandroidsdk.model.age.AgeRangeSource
import com.velsavio.baconandroidsdk.model.age.AgeSignificantChangeStatus
import com.velsavio.baconandroidsdk.model.age.AgeSource
import com.velsavio.baconandroidsdk.model.age.AgeUserStatus
import com.velsavio.baconandroidsdk.model.age.FakeAgeAssessmentConfig

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * policy supplies the thresholds used by userStatusFromAge. context is used only to create
 * signalsManager.
 */
internal class GooglePlayAgeSignalsAdapter(
    context: Context,
    private val policy: AgePolicy = AgePolicy.DEFAULT
) {
    companion object {
        /**
         * Counts retries after the first call, so each stage makes at most four calls, with
         * attempt values 0 to 3.
         */
        private const val maxAttempts = 3
        /**
         * Attempt n waits 300 * 2^n ms before retrying, so the three retries wait 300, 600 and
         * 1200 ms.
         */
        private const val retryBaseDelayMs = 300L

        /**
         * IO scope for background retry coroutines.
         */
        private val ioScope = CoroutineScope(Dispatchers.IO)
    }

    /**
     * Any Exception during creation becomes null. isAvailable is then false unless fakeConfig is
     * set, and real requests fail with AGE_STORE_UNAVAILABLE.
     */
    private val signalsManager: AgeSignalsManager? = try {
        AgeSignalsManagerFactory.create(context)
    } catch (_: Exception) {
        null
    }

    /**
     * When non-null, getAgeAssessment answers from this config and never touches signalsManager.
     * It is read once per call, so changing it while a request or its retries are in flight does
     * not affect that request.
     */
    var fakeConfig: FakeAgeAssessmentConfig? = null

    val isAvailable: Boolean
        get() = fakeConfig != null || signalsManager != null

    /**
     * On every path shown, completion is called once: immediately for the fake and unavailable
     * cases, or later from a Play listener, possibly after delayed retries.
     */
    fun getAgeAssessment(activity: Activity, completion: (Result<AgeAssessment>) -> Unit) {
        val fake = fakeConfig
        if (fake != null) {
            completeWithFakeConfig(fake, completion)
            return
        }

        val manager = signalsManager
        if (manager == null) {
            completion(Result.failure(Exception(Failure.FailureType.AGE_STORE_UNAVAILABLE.message)))
            return
        }

        // The access request is bound to the activity, and the same request object is reused on
        // every retry.
        val accessRequest = AgeSignalsAccessRequest.builder().setActivity(activity).build()
        requestAgeSignalsAccess(
            manager = manager,
            request = accessRequest,
            attempt = 0,
            completion = completion
        )
    }

    private fun completeWithFakeConfig(
        config: FakeAgeAssessmentConfig,
        completion: (Result<AgeAssessment>) -> Unit
    ) {
        Logger.log(this, "GooglePlayAgeSignalsAdapter using fake config: $config")
        // This code lies inside the range that isRetryableCode accepts, but the fake path hands it
        // straight to completion without retrying.
        if (config.simulateNetworkError) {
            completion(Result.failure(AgeSignalsException(-3)))
            return
        }
        // Any status other than SHARED short-circuits to an assessment with no ages, just as the
        // live access path does.
        if (config.accessStatus != AgeAssessmentAccessStatus.SHARED) {
            completion(Result.success(unavailableAssessment(config.accessStatus)))
            return
        }

        // An explicit ageLower takes priority; otherwise the lower age is derived from userStatus.
        val lower = config.ageLower ?: ageForUserStatus(config.userStatus)

        // ageUpper has no fallback, so a fake result has an upper bound only when the config sets
        // one.
        val upper = config.ageUpper
        // The fake values go into a real AgeSignalsResult, so they are read back through the same
        // getters as live data.
        val resultBuilder = AgeSignalsResult.builder()
        lower?.let { resultBuilder.setAgeLower(it) }
        upper?.let { resultBuilder.setAgeUpper(it) }
        // UNKNOWN has no code, so that builder field is left unset.
        rangeSourceCode(resolveRangeSource(config))?.let { resultBuilder.setAgeRangeSource(it) }
        significantChangeCode(config.significantChangeStatus)?.let { resultBuilder.setSignificantChangeStatus(it) }
        config.installId?.let { resultBuilder.setInstallId(it) }
        // An unparseable date becomes null and is dropped, rather than failing the fake request.
        val approvalDate = config.significantChangeApprovalDate?.let { parseDate(it) }
        approvalDate?.let { resultBuilder.setSignificantChangeApprovalDate(it) }
        val result = resultBuilder.build()
        // Unlike the live path, ageStatus comes from config.userStatus instead of being recomputed
        // from ageLower. A config can therefore pair VERIFIED with an ageLower of 10.
        completion(Result.success(buildAssessmentFromUser(result, config.userStatus)))
    }

    /**
     * Used only when the fake config has no ageLower. For example, SUPERVISED gives 15, while
     * UNKNOWN gives null, so no lower age is set.
     */
    private fun ageForUserStatus(status: AgeUserStatus): Int? = when (status) {
        AgeUserStatus.UNDER_13 -> 8
        AgeUserStatus.SUPERVISED -> 15
        AgeUserStatus.VERIFIED -> 18
        AgeUserStatus.UNKNOWN -> null
    }

    /**
     * An explicit range source takes priority; otherwise it is inferred from userStatus. For
     * example, UNDER_13 with an UNKNOWN source becomes GUARDIAN_MANAGED.
     */
    private fun resolveRangeSource(config: FakeAgeAssessmentConfig): AgeRangeSource {
        if (config.ageRangeSource != AgeRangeSource.UNKNOWN) return config.ageRangeSource
        return when (config.userStatus) {
            AgeUserStatus.VERIFIED -> AgeRangeSource.STRONGLY_VERIFIED
            AgeUserStatus.SUPERVISED, AgeUserStatus.UNDER_13 -> AgeRangeSource.GUARDIAN_MANAGED
            AgeUserStatus.UNKNOWN -> AgeRangeSource.UNKNOWN
        }
    }

    /**
     * This is the live-path mapping. ageStatus is recomputed from ageLower through policy, and
     * accessStatus is carried over from the access stage.
     */
    private fun buildAssessment(
        result: AgeSignalsResult,
        accessStatus: AgeAssessmentAccessStatus
    ): AgeAssessment {
        val lower = result.ageLower()
        val upper = result.ageUpper()
        val significantChange = significantChangeFromCode(result.significantChangeStatus())
        val user = userStatusFromAge(lower)
        return AgeAssessment(
            ageStatus = user,
            ageLower = lower,
            ageUpper = upper,
            source = AgeSource.GOOGLE_PLAY_AGE_SIGNALS,
            parentalControls = parentalControlsFor(significantChange),
            accessStatus = accessStatus,
            ageRangeSource = rangeSourceFromCode(result.ageRangeSource()),
            significantChangeStatus = significantChange,
            significantChangeApprovalDate = result.significantChangeApprovalDate()?.let { formatDate(it) },
            installId = result.installId()
        )
    }

    /**
     * Maps fields the same way as buildAssessment, except that ageStatus comes from the caller and
     * accessStatus is fixed to SHARED. Keep the two methods in step when changing a field mapping.
     */
    private fun buildAssessmentFromUser(
        result: AgeSignalsResult,
        userStatus: AgeUserStatus
    ): AgeAssessment {
        val lower = result.ageLower()
        val upper = result.ageUpper()
        val significantChange = significantChangeFromCode(result.significantChangeStatus())
        return AgeAssessment(
            ageStatus = userStatus,
            ageLower = lower,
            ageUpper = upper,
            source = AgeSource.GOOGLE_PLAY_AGE_SIGNALS,
            parentalControls = parentalControlsFor(significantChange),
            accessStatus = AgeAssessmentAccessStatus.SHARED,
            ageRangeSource = rangeSourceFromCode(result.ageRangeSource()),
            significantChangeStatus = significantChange,
            significantChangeApprovalDate = result.significantChangeApprovalDate()?.let { formatDate(it) },
            installId = result.installId()
        )
    }

    /**
     * The child check runs before the adult check, and a null lower age gives UNKNOWN. If childAge
     * were 13 and adultAge 18, an ageLower of 12 would give UNDER_13, 16 would give SUPERVISED and
     * 18 would give VERIFIED.
     */
    fun userStatusFromAge(ageLower: Int?): AgeUserStatus = when {
        ageLower == null -> AgeUserStatus.UNKNOWN
        ageLower < policy.childAge -> AgeUserStatus.UNDER_13
        ageLower >= policy.adultAge -> AgeUserStatus.VERIFIED
        else -> AgeUserStatus.SUPERVISED
    }

    private fun parentalControlsFor(
        significantChangeStatus: AgeSignificantChangeStatus
    ): AgeParentalControls {
        // Supervision is inferred only from a PENDING or DECLINED significant change, so APPROVED
        // and UNKNOWN give false. A supervised user needs approval for significant app changes.
        val isSupervised = significantChangeStatus == AgeSignificantChangeStatus.PENDING
                || significantChangeStatus == AgeSignificantChangeStatus.DECLINED
        return AgeParentalControls(significantAppChangeApprovalRequired = isSupervised)
    }

    private fun requestAgeSignalsAccess(
        manager: AgeSignalsManager,
        request: AgeSignalsAccessRequest,
        attempt: Int,
        completion: (Result<AgeAssessment>) -> Unit
    ) {
        // A failed access call re-enters this method with attempt + 1. A SHARED success starts
        // checkAgeSignals at attempt 0, so the two stages have independent retry budgets.
        manager.requestAgeSignalsAccess(request)
            .addOnSuccessListener { result: AgeSignalsAccessResult ->
                val accessStatus = accessStatusFromCode(result.ageSignalsStatus())
                // Non-SHARED access, including codes outside 1..3 that map to UNKNOWN, ends the
                // flow with a success result carrying no ages, not with a failure.
                if (accessStatus != AgeAssessmentAccessStatus.SHARED) {
                    completion(Result.success(unavailableAssessment(accessStatus)))
                } else {
                    val checkRequest = AgeSignalsRequest.builder().build()
                    checkAgeSignals(
                        manager = manager,
                        request = checkRequest,
                        accessStatus = accessStatus,
                        attempt = 0,
                        completion = completion
                    )
                }
            }
            .addOnFailureListener { exception ->
                val code = errorCodeOf(exception)
                // Only AgeSignalsException codes in -8..-1 are retried. Any other exception has a
                // null code and fails at once.
                if (attempt < maxAttempts && isRetryableCode(code)) {
                    val nextAttempt = attempt + 1
                    val delayMs = (retryBaseDelayMs * 2.0.pow(attempt)).toLong()
                    Logger.log(this, "GooglePlayAgeSignalsAdapter retryable access failure code=$code, retry=$nextAttempt/$maxAttempts in ${delayMs}ms")
                    // delay suspends without blocking a thread, and the next attempt is issued
                    // from the coroutine once the wait ends.
                    ioScope.launch {
                        delay(delayMs)
                        requestAgeSignalsAccess(manager, request, nextAttempt, completion)
                    }
                } else {
                    Logger.log(this, "GooglePlayAgeSignalsAdapter requestAgeSignalsAccess failed: code=$code, message=${exception.message}")
                    completion(Result.failure(exception))
                }
            }
    }

    private fun checkAgeSignals(
        manager: AgeSignalsManager,
        request: AgeSignalsRequest,
        accessStatus: AgeAssessmentAccessStatus,
        attempt: Int,
        completion: (Result<AgeAssessment>) -> Unit
    ) {
        // On success, the result is mapped with the access status from the first stage. Failures
        // retry under the same rules and budget as the access stage.
        manager.checkAgeSignals(request)
            .addOnSuccessListener { result: AgeSignalsResult ->
                completion(Result.success(buildAssessment(result, accessStatus)))
            }
            .addOnFailureListener { exception ->
                val code = errorCodeOf(exception)
                if (attempt < maxAttempts && isRetryableCode(code)) {
                    val nextAttempt = attempt + 1
                    val delayMs = (retryBaseDelayMs * 2.0.pow(attempt)).toLong()
                    Logger.log(this, "GooglePlayAgeSignalsAdapter retryable check failure code=$code, retry=$nextAttempt/$maxAttempts in ${delayMs}ms")
                    ioScope.launch {
                        delay(delayMs)
                        checkAgeSignals(manager, request, accessStatus, nextAttempt, completion)
                    }
                } else {
                    Logger.log(this, "GooglePlayAgeSignalsAdapter checkAgeSignals failed: code=$code, message=${exception.message}")
                    completion(Result.failure(exception))
                }
            }
    }

    /**
     * Used for every non-SHARED outcome: no ages, UNKNOWN user status and default parental
     * controls. The remaining fields are left to AgeAssessment's defaults.
     */
    private fun unavailableAssessment(accessStatus: AgeAssessmentAccessStatus) = AgeAssessment(
        ageStatus = AgeUserStatus.UNKNOWN,
        ageLower = null,
        ageUpper = null,
        source = AgeSource.GOOGLE_PLAY_AGE_SIGNALS,
        parentalControls = AgeParentalControls(),
        accessStatus = accessStatus,
    )

    /**
     * This table and rangeSourceFromCode must stay inverses over 1..4. Any other code reads back
     * as UNKNOWN.
     */
    private fun rangeSourceCode(source: AgeRangeSource): Int? = when (source) {
        AgeRangeSource.SELF_DECLARED -> 1
        AgeRangeSource.GUARDIAN_MANAGED -> 2
        AgeRangeSource.ASSESSED -> 3
        AgeRangeSource.STRONGLY_VERIFIED -> 4
        AgeRangeSource.UNKNOWN -> null
    }

    private fun rangeSourceFromCode(source: Int?): AgeRangeSource = when (source) {
        1 -> AgeRangeSource.SELF_DECLARED
        2 -> AgeRangeSource.GUARDIAN_MANAGED
        3 -> AgeRangeSource.ASSESSED
        4 -> AgeRangeSource.STRONGLY_VERIFIED
        else -> AgeRangeSource.UNKNOWN
    }

    /**
     * Inverse of significantChangeFromCode over 1..3. UNKNOWN has no code and is not written.
     */
    private fun significantChangeCode(status: AgeSignificantChangeStatus): Int? = when (status) {
        AgeSignificantChangeStatus.APPROVED -> 1
        AgeSignificantChangeStatus.PENDING -> 2
        AgeSignificantChangeStatus.DECLINED -> 3
        AgeSignificantChangeStatus.UNKNOWN -> null
    }

    private fun significantChangeFromCode(status: Int?): AgeSignificantChangeStatus = when (status) {
        1 -> AgeSignificantChangeStatus.APPROVED
        2 -> AgeSignificantChangeStatus.PENDING
        3 -> AgeSignificantChangeStatus.DECLINED
        else -> AgeSignificantChangeStatus.UNKNOWN
    }

    /**
     * There is no reverse table, because access status is only read from library results and never
     * written into a builder.
     */
    private fun accessStatusFromCode(status: Int?): AgeAssessmentAccessStatus = when (status) {
        1 -> AgeAssessmentAccessStatus.SHARED
        2 -> AgeAssessmentAccessStatus.NOT_SHARED
        3 -> AgeAssessmentAccessStatus.VERIFICATION_REQUIRED
        else -> AgeAssessmentAccessStatus.UNKNOWN
    }

    /**
     * Returns null on any parse exception, so callers can skip the field instead of failing.
     */
    private fun parseDate(value: String): Date? {
        return try {
            dateFormat().parse(value)
        } catch (_: Exception) {
            null
        }
    }

    private fun formatDate(value: Date): String = dateFormat().format(value)

    /**
     * A new formatter is created on each call, so no SimpleDateFormat instance is shared across
     * the listener and coroutine threads. UTC stops a date from moving by a day between zones.
     */
    private fun dateFormat(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    /**
     * A null code, meaning the failure was not an AgeSignalsException, is never retried. For
     * example, -3 is retried, but 0 and -9 are not.
     */
    fun isRetryableCode(code: Int?): Boolean {
        if (code == null) return false
        return code in -8..-1
    }

    /**
     * Any other exception type gives null, which isRetryableCode treats as final.
     */
    private fun errorCodeOf(exception: Exception): Int? {
        return (exception as? AgeSignalsException)?.errorCode
    }
}
