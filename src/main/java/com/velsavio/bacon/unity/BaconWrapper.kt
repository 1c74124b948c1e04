/*
 * Connects an external caller to the SDK's consent, age-gating, feature-restriction and
 * user-deletion APIs. Inbound calls arrive as primitives, integer codes and nullable values. These
 * are turned into SDK enums and config objects, mostly through fromCode lookups, and forwarded at
 * once. Each setup method registers one anonymous listener whose callbacks flatten SDK results
 * into IntArrays, maps, parallel arrays and sentinel values (-1, 0, empty string) before calling
 * the caller's callback interface. The action methods return nothing, so their outcomes can reach
 * the caller only through a listener registered by the matching setup method. The object keeps no
 * mutable state of its own.
 */
package com.velsavio.bacon.unity

import android.app.Activity

import com.velsavio.baconandroidsdk.BaconSDK
import com.velsavio.baconandroidsdk.api.AgeGatingListener
import com.velsavio.baconandroidsdk.api.ConsentListener
import com.velsavio.baconandroidsdk.api.FeatureRestrictionsListener
import com.velsavio.baconandroidsdk.api.UserDeletionListener
import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.age.AgeAssessmentAccessStatus
import com.velsavio.baconandroidsdk.model.age.AgeFeatureRestriction
import com.velsavio.baconandroidsdk.model.age.AgeGatingData
import com.velsavio.baconandroidsdk.model.age.AgeRangeSource
import com.velsavio.baconandroidsdk.model.age.AgeSignificantChangeStatus
import com.velsavio.baconandroidsdk.model.age.AgeSource
import com.velsavio.baconandroidsdk.model.age.AgeUserStatus
import com.velsavio.baconandroidsdk.model.age.FakeAgeAssessmentConfig
import com.velsavio.baconandroidsdk.model.age.FeatureRestrictionsData
import com.velsavio.baconandroidsdk.model.config.ApiConfig
import com.velsavio.baconandroidsdk.model.config.CmpConfig
import com.velsavio.baconandroidsdk.model.config.CmpType
import com.velsavio.baconandroidsdk.model.config.HashingAlgorithm
import com.velsavio.baconandroidsdk.model.config.OfflineTokenGeneratorConfig
import com.velsavio.baconandroidsdk.model.config.TokenConfig
import com.velsavio.baconandroidsdk.model.config.TokenSource
import com.velsavio.baconandroidsdk.model.consent.Consent
import com.velsavio.baconandroidsdk.model.consent.ConsentData
import com.velsavio.baconandroidsdk.model.consent.ConsentMode
import com.velsavio.baconandroidsdk.model.consent.ConsentType
import com.velsavio.baconandroidsdk.model.consent.UMPDebugGeography
import com.velsavio.baconandroidsdk.model.forget.DeletionRequestType
import com.velsavio.baconandroidsdk.model.forget.DeletionType
import com.velsavio.baconandroidsdk.model.forget.ForgetUserResult
import com.velsavio.baconandroidsdk.model.forget.ForgetUserStatus

@Suppress("UNUSED", "LongParameterList", "TooGenericExceptionCaught")
object BaconWrapper {

    private const val logTag = "BaconUnity"

    /**
     * Serializes a [Consent] to an [IntArray] holding, in order:
     * - the ConsentType code
     * - the popup type code
     * - the regulation policy code
     * - the behaviour code
     * - the user's answer code
     * - the bool consent as 0 to represent FALSE and 1 to represent TRUE
     * - the readOnly as 0 to represent FALSE and 1 to represent TRUE
     */
    private fun serializeConsent(consent: Consent): IntArray {
        // The array positions are the contract with the receiving side, so reordering or inserting
        // an element shifts every later index. For example, a consent with boolConsent true and
        // readOnly false ends in ..., 1, 0, and the array always has seven elements.
        return intArrayOf(
            consent.consentType.code,
            consent.popupType.code,
            consent.regulationPolicy.code,
            consent.behaviour.code,
            consent.userConsent.code,
            serializeBoolean(consent.boolConsent),
            serializeBoolean(consent.readOnly),
        )
    }

    /**
     * Serializes the [Consent] stored for the given [ConsentType] to an [IntArray],
     * falling back to a default consent of that type when none is stored.
     */
    private fun serializeConsent(
        consentType: ConsentType,
        consentData: ConsentData,
    ): IntArray {
        // The map lookup yields null when consentData has no entry for this type. Substituting a
        // default Consent of that type keeps the output at seven ints, so the receiver never sees
        // a missing block.
        val consent = consentData.consents[consentType]
            ?: Consent(consentType = consentType)
        return serializeConsent(consent)
    }

    /**
     * Unique function to handle Boolean to Int serialization.
     */
    private fun serializeBoolean(bool: Boolean) = if (bool) 1 else 0

    /**
     * Reads consent-mode flags only from the TargetedAds entry and ignores any mode on other
     * consent types. When that entry or its consentMode is null, a default ConsentMode() is
     * serialized instead, so all four keys are always present. Each flag becomes 1 or 0, e.g.
     * adStorage true yields "adStorage" to 1.
     */
    private fun serializeConsentMode(consentData: ConsentData): Map<String, Int> {
        val consent = consentData.consents[ConsentType.TargetedAds]
        val consentMode: ConsentMode = consent?.consentMode ?: ConsentMode()
        return mapOf(
            "analyticsStorage" to serializeBoolean(consentMode.analyticsStorage),
            "adStorage" to serializeBoolean(consentMode.adStorage),
            "adUserData" to serializeBoolean(consentMode.adUserData),
            "adPersonalization" to serializeBoolean(consentMode.adPersonalization),
        )
    }

    /**
     * Status and source leave as their enum's code property, so the receiving side must decode by
     * that code value.
     */
    private fun serializeAgeUserStatus(status: AgeUserStatus) = status.code

    private fun serializeAgeSource(source: AgeSource) = source.code

    /**
     * Only the nested state's code is sent here; the other status fields are passed as separate
     * arguments by the send helpers below.
     */
    private fun serializeForgetState(status: ForgetUserStatus) = status.state.code

    /**
     * A null deletion type is sent as 0. Each send helper pairs it with deletionType != null, so
     * the receiver can tell absence apart without relying on the 0.
     */
    private fun serializeDeletionRequestType(type: DeletionRequestType?) = type?.code ?: 0

    /**
     * Flattens a non-null status into positional arguments: state code, deadline, deletion-type
     * code, a presence flag for the type, then age range and platform, with null strings mapped to
     * empty.
     */
    private fun sendFetchForgetStatusScheduled(
        callback: UnityUserDeletionCallback,
        status: ForgetUserStatus,
    ) {
        callback.onFetchForgetStatusScheduled(
            serializeForgetState(status),
            status.deadlineEpochSeconds,
            serializeDeletionRequestType(status.deletionType),
            status.deletionType != null,
            status.ageRange ?: "",
            status.platform ?: "",
        )
    }

    /**
     * Unlike the other two helpers, status may be null here. Each field then falls back to a
     * sentinel, and the last argument (status != null) tells the receiver whether the fields mean
     * anything. Example: a null status sends (0, -1, 0, false, "", "", false).
     */
    private fun sendShowAccountDeletionFormSuccess(
        callback: UnityUserDeletionCallback,
        status: ForgetUserStatus?,
    ) {
        callback.onShowAccountDeletionFormIfRequiredSuccess(
            status?.let { serializeForgetState(it) } ?: 0,
            status?.deadlineEpochSeconds ?: -1L,
            serializeDeletionRequestType(status?.deletionType),
            status?.deletionType != null,
            status?.ageRange ?: "",
            status?.platform ?: "",
            status != null,
        )
    }

    /**
     * Same positional layout as sendFetchForgetStatusScheduled. There is no trailing presence flag
     * because the status is non-null on this path.
     */
    private fun sendShowAccountDeletionFormExternally(
        callback: UnityUserDeletionCallback,
        status: ForgetUserStatus,
    ) {
        callback.onShowAccountDeletionFormIfRequiredExternally(
            serializeForgetState(status),
            status.deadlineEpochSeconds,
            serializeDeletionRequestType(status.deletionType),
            status.deletionType != null,
            status.ageRange ?: "",
            status.platform ?: "",
        )
    }

    /**
     * tokenSource and cmpType arrive as integer codes and hashingAlgorithm as an optional code.
     * The method builds the token, API and CMP configs and registers a single listener. That
     * listener re-serializes ConsentData into one common shape for every success and failure case.
     */
    @JvmStatic
    fun setupConsent(
        activity: Activity,
        userId: String,
        tokenSource: Int,
        userToken: String?,
        offlineTokenKey: String?,
        offlineGameId: String?,
        userDateOfBirthEpochSecs: Long?,
        offlineTokenExpirationTimeSecs: Long?,
        hashingAlgorithm: Int?,
        endpointUrl: String,
        country: String?,
        includePlatformData: Boolean?,
        fetchTimeoutSeconds: Int?,
        cmpType: Int,
        underAgeOfConsent: Boolean,
        callback: UnityConsentCallback,
    ) {
        // Any source that does not resolve to EXTERNAL takes the else branch and builds an
        // AUTO_GENERATED config, so userToken is ignored in that case.
        val source = TokenSource.fromCode(tokenSource)
        val tokenConfig = if (source == TokenSource.EXTERNAL) {
            // A null external token becomes an empty string here rather than failing in the
            // wrapper.
            TokenConfig(TokenSource.EXTERNAL, userToken = userToken ?: "")
        } else {
            // Only the key and game id are coerced to empty strings. Date of birth, expiration
            // time and hashing algorithm stay null when absent and are passed through as null.
            TokenConfig(
                TokenSource.AUTO_GENERATED,
                offlineTokenGeneratorConfig = OfflineTokenGeneratorConfig(
                    offlineTokenKey ?: "",
                    offlineGameId ?: "",
                    userDateOfBirthEpochSecs,
                    offlineTokenExpirationTimeSecs,
                    hashingAlgorithm?.let { HashingAlgorithm.fromCode(it) },
                ),
            )
        }
        // The listener closes over callback. In this file, setUserAnswer,
        // showConsentFormIfRequired, manageConsentForm and consentData register no listener of
        // their own, so this listener is the only route by which their results reach the caller.
        BaconSDK.setupConsent(
            activity,
            userId,
            tokenConfig,
            apiConfig = ApiConfig(endpointUrl, country, includePlatformData, fetchTimeoutSeconds),
            cmpConfig = CmpConfig(
                type = CmpType.fromCode(cmpType),
                underAgeOfConsent = underAgeOfConsent
            ),
            listener = object : ConsentListener {
                // Both TargetedAds and PrivacyPolicy are serialized every time, each as seven ints
                // even when absent from consentData. tcfString comes from the TargetedAds entry
                // only, and the two LDU codes collapse null to empty. The same mapping is repeated
                // in each consent-carrying callback below, so a change to one should be mirrored
                // in all of them.
                override fun onSetupSuccess(consentData: ConsentData) {
                    callback.onSetupSuccess(
                        consentValues = serializeConsent(ConsentType.TargetedAds, consentData),
                        consentModeValues = serializeConsentMode(consentData),
                        tcfString = consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        consentValuesPrivacy = serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        facebookLDUDataCountryCode = consentData.facebookLDUData?.countryCode ?: "",
                        facebookLDUDataSubdivisionCode = consentData.facebookLDUData?.subdivisionCode ?: "",
                        ttlEpochDays = consentData.ttlEpochDays,
                        dateCachedEpochDays = consentData.dateCachedEpochDays,
                    )
                }

                // Setup failures carry only the failure's code and message, with no consent
                // snapshot.
                override fun onSetupFailure(failure: Failure) {
                    callback.onSetupFailure(failure.code, failure.message)
                }

                // This is the only outcome this listener forwards for setUserAnswer; it has no
                // matching success override.
                override fun onSetUserAnswerFailure(failure: Failure) {
                    callback.onSetUserAnswerFailure(failure.code, failure.message)
                }

                // consentType is the type the form was shown for and is sent as its code. The
                // payload still carries both the TargetedAds and PrivacyPolicy snapshots, whatever
                // that type is.
                override fun onShowConsentFormIfRequiredSuccess(
                    consentType: ConsentType,
                    consentData: ConsentData,
                ) {
                    callback.onShowConsentFormIfRequiredSuccess(
                        consentType = consentType.code,
                        consentValues = serializeConsent(ConsentType.TargetedAds, consentData),
                        consentModeValues = serializeConsentMode(consentData),
                        tcfString = consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        consentValuesPrivacy = serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        facebookLDUDataCountryCode = consentData.facebookLDUData?.countryCode ?: "",
                        facebookLDUDataSubdivisionCode = consentData.facebookLDUData?.subdivisionCode ?: "",
                        ttlEpochDays = consentData.ttlEpochDays,
                        dateCachedEpochDays = consentData.dateCachedEpochDays,
                    )
                }

                // Even on failure the full consent snapshot is forwarded, with errorCode and
                // errorMessage appended after the usual fields.
                override fun onShowConsentFormIfRequiredFailure(
                    consentType: ConsentType,
                    consentData: ConsentData,
                    failure: Failure,
                ) {
                    callback.onShowConsentFormIfRequiredFailure(
                        consentType = consentType.code,
                        consentValues = serializeConsent(ConsentType.TargetedAds, consentData),
                        consentModeValues = serializeConsentMode(consentData),
                        tcfString = consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        consentValuesPrivacy = serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        facebookLDUDataCountryCode = consentData.facebookLDUData?.countryCode ?: "",
                        facebookLDUDataSubdivisionCode = consentData.facebookLDUData?.subdivisionCode ?: "",
                        ttlEpochDays = consentData.ttlEpochDays,
                        dateCachedEpochDays = consentData.dateCachedEpochDays,
                        errorCode = failure.code,
                        errorMessage = failure.message,
                    )
                }

                // The external path sends only the type code; no consent data goes with it.
                override fun onShowConsentFormIfRequiredExternally(consentType: ConsentType) {
                    callback.onShowConsentFormIfRequiredExternally(consentType.code)
                }

                // Same payload as onShowConsentFormIfRequiredSuccess, but delivered through the
                // manage-form callback.
                override fun onManageConsentFormSuccess(
                    consentType: ConsentType,
                    consentData: ConsentData,
                ) {
                    callback.onManageConsentFormSuccess(
                        consentType = consentType.code,
                        consentValues = serializeConsent(ConsentType.TargetedAds, consentData),
                        consentModeValues = serializeConsentMode(consentData),
                        tcfString = consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        consentValuesPrivacy = serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        facebookLDUDataCountryCode = consentData.facebookLDUData?.countryCode ?: "",
                        facebookLDUDataSubdivisionCode = consentData.facebookLDUData?.subdivisionCode ?: "",
                        ttlEpochDays = consentData.ttlEpochDays,
                        dateCachedEpochDays = consentData.dateCachedEpochDays,
                    )
                }

                // Same payload as the manage success case, with the failure's code and message
                // appended.
                override fun onManageConsentFormFailure(consentType: ConsentType, consentData: ConsentData, failure: Failure) {
                    callback.onManageConsentFormFailure(
                        consentType = consentType.code,
                        consentValues = serializeConsent(ConsentType.TargetedAds, consentData),
                        consentModeValues = serializeConsentMode(consentData),
                        tcfString = consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        consentValuesPrivacy = serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        facebookLDUDataCountryCode = consentData.facebookLDUData?.countryCode ?: "",
                        facebookLDUDataSubdivisionCode = consentData.facebookLDUData?.subdivisionCode ?: "",
                        ttlEpochDays = consentData.ttlEpochDays,
                        dateCachedEpochDays = consentData.dateCachedEpochDays,
                        errorCode = failure.code,
                        errorMessage = failure.message,
                    )
                }

                // Like the show-form external case, only the type code is forwarded.
                override fun onManageConsentFormExternally(consentType: ConsentType) {
                    callback.onManageConsentFormExternally(consentType.code)
                }

                // Delivers the data requested by consentData(), in the same layout as
                // onSetupSuccess.
                override fun onConsentDataSuccess(consentData: ConsentData) {
                    callback.onConsentDataSuccess(
                        consentValues = serializeConsent(ConsentType.TargetedAds, consentData),
                        consentModeValues = serializeConsentMode(consentData),
                        tcfString = consentData.consents[ConsentType.TargetedAds]?.tcfString ?: "",
                        consentValuesPrivacy = serializeConsent(ConsentType.PrivacyPolicy, consentData),
                        facebookLDUDataCountryCode = consentData.facebookLDUData?.countryCode ?: "",
                        facebookLDUDataSubdivisionCode = consentData.facebookLDUData?.subdivisionCode ?: "",
                        ttlEpochDays = consentData.ttlEpochDays,
                        dateCachedEpochDays = consentData.dateCachedEpochDays,
                    )
                }

                // A failed data fetch carries only code and message, so the caller keeps whatever
                // snapshot it last received.
                override fun onConsentDataFailure(failure: Failure) {
                    callback.onConsentDataFailure(failure.code, failure.message)
                }
            },
        )
    }

    /**
     * type is a ConsentType code. Nothing is returned, and only a failure for this call is
     * forwarded, through the setupConsent listener.
     */
    @JvmStatic
    fun setUserAnswer(
        type: Int,
        answer: Boolean,
    ) {
        BaconSDK.setUserAnswer(ConsentType.fromCode(type), answer)
    }

    /**
     * The activity is passed so the SDK can present UI. The outcome arrives as
     * onShowConsentFormIfRequiredSuccess, Failure or Externally on the setupConsent listener.
     */
    @JvmStatic
    fun showConsentFormIfRequired(
        type: Int,
        activity: Activity,
    ) {
        BaconSDK.showConsentFormIfRequired(ConsentType.fromCode(type), activity)
    }

    /**
     * The outcome arrives through the manage-form callbacks of the setupConsent listener, each
     * tagged with the type's code.
     */
    @JvmStatic
    fun manageConsentForm(
        type: Int,
        activity: Activity,
    ) {
        BaconSDK.manageConsentForm(ConsentType.fromCode(type), activity)
    }

    /**
     * The SDK call's result is not returned here. The wrapper forwards it through
     * onConsentDataSuccess or onConsentDataFailure on the setupConsent listener.
     */
    @JvmStatic
    fun consentData() {
        BaconSDK.getConsentData()
    }

    @JvmStatic
    fun setTestDeviceGeography(activity: Activity, geo: Int) {
        // Matches on umpValue instead of a fromCode lookup. An integer with no matching entry
        // makes find return null, and the SDK call is then skipped without any error.
        val geography = UMPDebugGeography.entries.find { it.umpValue == geo }
        geography?.let { BaconSDK.setTestDeviceGeography(activity, it) }
    }

    @JvmStatic
    fun setTestDeviceAdvertisingIdentifiers(
        activity: Activity,
        ids: Array<String>,
    ) {
        // The Java-friendly array is converted to a List, which is the shape the SDK call takes.
        BaconSDK.setTestDeviceAdvertisingIdentifiers(
            activity,
            ids.toList(),
        )
    }

    @JvmStatic
    fun setDebugNetworkOrigin(
        forward: String?,
        viewer: String?,
    ): Boolean {
        // Both origins may be null, and the SDK's Boolean result is returned to the caller
        // unchanged.
        return BaconSDK.setDebugNetworkOrigin(
            forward,
            viewer
        )
    }

    @JvmStatic
    fun setLoggingDebug(debugLogs: Boolean) {
        BaconSDK.setLoggingDebug(debugLogs)
    }

    @JvmStatic
    fun setAgeGatingApiConfig(
        activity: Activity,
        endpointUrl: String,
        country: String?,
        includePlatformData: Boolean?,
        fetchTimeoutSeconds: Int?
    ) {
        // Only an API config is forwarded. Unlike setupConsent, no token, CMP config or listener
        // is supplied.
        BaconSDK.setApiConfig(
            activity,
            apiConfig = ApiConfig(
                endpointUrl,
                country,
                includePlatformData,
                fetchTimeoutSeconds
            )
        )
    }

    @JvmStatic
    fun setupAgeGating(callback: UnityAgeGatingCallback, useExternalPopup: Boolean) {
        // The listener is passed first and useExternalPopup second. The flag is forwarded as
        // given.
        BaconSDK.setupAgeGating(
            object : AgeGatingListener {
                override fun onAgeGatingExternally() {
                    callback.onAgeGatingExternally()
                }

                // Flattens the assessment, feature restrictions and flags into primitives.
                // Nullable ages become -1 and nullable strings become empty. Each restriction list
                // becomes three parallel arrays with matching indexes. Example: restrictions [(a,
                // 13, null), (b, null, d)] send featureIds [a, b], featureMinimumAges [13, -1] and
                // featureAccountDateAfterStrings ["", d].
                override fun onAgeGatingDataAvailable(data: AgeGatingData) {
                    // Read once into a local, so the three parallel arrays are built from the same
                    // list and stay the same length.
                    val featureRestrictions = data.featureRestrictions
                    callback.onAgeGatingDataAvailable(
                        // Assessment
                        ageUserStatus = serializeAgeUserStatus(data.assessment.ageStatus),
                        ageLower = data.assessment.ageLower ?: -1,
                        ageUpper = data.assessment.ageUpper ?: -1,
                        ageSource = serializeAgeSource(data.assessment.source),
                        accessStatus = data.assessment.accessStatus.code,
                        ageRangeSource = data.assessment.ageRangeSource.code,
                        significantChangeStatus = data.assessment.significantChangeStatus.code,
                        significantChangeApprovalDate = data.assessment.significantChangeApprovalDate ?: "",
                        installId = data.assessment.installId ?: "",
                        communicationLimits = data.assessment.parentalControls.communicationLimits,
                        significantAppChangeApprovalRequired = data.assessment.parentalControls.significantAppChangeApprovalRequired,
                        // Feature Restrictions
                        featureIds = featureRestrictions.restrictions.map { it.featureId }.toTypedArray(),
                        featureMinimumAges = IntArray(featureRestrictions.restrictions.size) { i ->
                            featureRestrictions.restrictions[i].minimumAge ?: -1
                        },
                        featureAccountDateAfterStrings = featureRestrictions.restrictions.map { it.accountDateAfterString ?: "" }.toTypedArray(),
                        region = featureRestrictions.region,
                        ttlEpochDays = featureRestrictions.ttlEpochDays,
                        dateCachedEpochDays = featureRestrictions.dateCachedEpochDays,
                        // Flags
                        underAgeOfConsent = data.underAgeOfConsent,
                        isAgeGatingRequired = data.isAgeGatingRequired,
                    )
                }

                // Kept separate from onAgeAssessmentRecoverableFailure; both pass only the
                // failure's code and message.
                override fun onAgeAssessmentFailed(failure: Failure) {
                    callback.onAgeAssessmentFailed(
                        errorCode = failure.code,
                        errorMessage = failure.message
                    )
                }

                // Forwarded through its own callback so the caller can tell this case apart from
                // onAgeAssessmentFailed.
                override fun onAgeAssessmentRecoverableFailure(failure: Failure) {
                    callback.onAgeAssessmentRecoverableFailure(
                        errorCode = failure.code,
                        errorMessage = failure.message
                    )
                }

                // Failure for setUserAgeAnswer. It reaches the caller only if setupAgeGating was
                // called with this callback.
                override fun onSetUserAgeAnswerFailure(failure: Failure) {
                    callback.onSetUserAgeAnswerFailure(
                        errorCode = failure.code,
                        errorMessage = failure.message
                    )
                }

                // Uses exactly the same field mapping as onAgeGatingDataAvailable. Keep the two in
                // step so both callbacks deliver identical layouts.
                override fun onUserMustBeBlockedDueToAge(data: AgeGatingData) {
                    val featureRestrictions = data.featureRestrictions
                    callback.onUserMustBeBlockedDueToAge(
                        // Assessment
                        ageUserStatus = serializeAgeUserStatus(data.assessment.ageStatus),
                        ageLower = data.assessment.ageLower ?: -1,
                        ageUpper = data.assessment.ageUpper ?: -1,
                        ageSource = serializeAgeSource(data.assessment.source),
                        accessStatus = data.assessment.accessStatus.code,
                        ageRangeSource = data.assessment.ageRangeSource.code,
                        significantChangeStatus = data.assessment.significantChangeStatus.code,
                        significantChangeApprovalDate = data.assessment.significantChangeApprovalDate ?: "",
                        installId = data.assessment.installId ?: "",
                        communicationLimits = data.assessment.parentalControls.communicationLimits,
                        significantAppChangeApprovalRequired = data.assessment.parentalControls.significantAppChangeApprovalRequired,
                        // Feature Restrictions
                        featureIds = featureRestrictions.restrictions.map { it.featureId }.toTypedArray(),
                        featureMinimumAges = IntArray(featureRestrictions.restrictions.size) { i ->
                            featureRestrictions.restrictions[i].minimumAge ?: -1
                        },
                        featureAccountDateAfterStrings = featureRestrictions.restrictions.map { it.accountDateAfterString ?: "" }.toTypedArray(),
                        region = featureRestrictions.region,
                        ttlEpochDays = featureRestrictions.ttlEpochDays,
                        dateCachedEpochDays = featureRestrictions.dateCachedEpochDays,
                        // Flags
                        underAgeOfConsent = data.underAgeOfConsent,
                        isAgeGatingRequired = data.isAgeGatingRequired,
                    )
                }
            },
            useExternalPopup
        )
    }

    /**
     * Registers the listener that getFeatureRestrictions results are forwarded through in this
     * file.
     */
    @JvmStatic
    fun setupFeatureRestrictions(callback: UnityFeatureRestrictionsCallback) {
        BaconSDK.setupFeatureRestrictions(
            object : FeatureRestrictionsListener {
                // Same parallel-array encoding as the age-gating payload: -1 means no minimum age
                // and an empty string means no account date. region, ttl and cache date pass
                // through unchanged.
                override fun onFeatureRestrictionsAvailable(data: FeatureRestrictionsData) {
                    callback.onFeatureRestrictionsAvailable(
                        featureIds = data.restrictions.map { it.featureId }.toTypedArray(),
                        featureMinimumAges = IntArray(data.restrictions.size) { i ->
                            data.restrictions[i].minimumAge ?: -1
                        },
                        featureAccountDateAfterStrings = data.restrictions.map { it.accountDateAfterString ?: "" }.toTypedArray(),
                        region = data.region,
                        ttlEpochDays = data.ttlEpochDays,
                        dateCachedEpochDays = data.dateCachedEpochDays,
                    )
                }

                // Only the failure's code and message are forwarded.
                override fun onFeatureRestrictionsFailed(failure: Failure) {
                    callback.onFeatureRestrictionsFailed(
                        errorCode = failure.code,
                        errorMessage = failure.message
                    )
                }
            }
        )
    }

    /**
     * Registers the listener for forgetUser, fetchForgetStatus, cancelForgetUser and
     * showAccountDeletionFormIfRequired, none of which take a callback themselves.
     */
    @JvmStatic
    fun setupUserDeletion(
        callback: UnityUserDeletionCallback
    ) {
        BaconSDK.setupUserDeletion(
            object : UserDeletionListener {
                // The result is reduced to its code.
                override fun onForgetUserResultSuccess(result: ForgetUserResult) {
                    callback.onForgetUserResultSuccess(result.code)
                }

                override fun onForgetUserResultFailure(failure: Failure) {
                    callback.onForgetUserResultFailure(failure.code, failure.message)
                }

                // Delegates to the shared helper so the positional layout is defined in one place.
                override fun onFetchForgetStatusScheduled(status: ForgetUserStatus) {
                    sendFetchForgetStatusScheduled(callback, status)
                }

                // Carries no payload; the caller must treat this as "no deletion pending" without
                // a status.
                override fun onFetchForgetStatusNotScheduled() {
                    callback.onFetchForgetStatusNotScheduled()
                }

                override fun onFetchForgetStatusFailure(failure: Failure) {
                    callback.onFetchForgetStatusFailure(failure.code, failure.message)
                }

                override fun onCancelForgetUserResultSuccess() {
                    callback.onCancelForgetUserResultSuccess()
                }

                override fun onCancelForgetUserResultFailure(failure: Failure) {
                    callback.onCancelForgetUserResultFailure(failure.code, failure.message)
                }

                // status may be null on this path; the helper encodes that with sentinels and a
                // trailing presence flag.
                override fun onShowAccountDeletionFormIfRequiredSuccess(status: ForgetUserStatus?) {
                    sendShowAccountDeletionFormSuccess(callback, status)
                }

                override fun onShowAccountDeletionFormIfRequiredFailure(failure: Failure) {
                    callback.onShowAccountDeletionFormIfRequiredFailure(failure.code, failure.message)
                }

                // Status is non-null here, so the helper without the presence flag is used.
                override fun onShowAccountDeletionFormIfRequiredExternally(status: ForgetUserStatus) {
                    sendShowAccountDeletionFormExternally(callback, status)
                }
            }
        )
    }

    /**
     * The result is delivered through the listener registered by setupAgeGating.
     */
    @JvmStatic
    fun requestAgeAssessment(activity: Activity) {
        BaconSDK.requestAgeAssessment(activity)
    }

    /**
     * The result is delivered through the listener registered by setupFeatureRestrictions.
     */
    @JvmStatic
    fun getFeatureRestrictions() {
        BaconSDK.getFeatureRestrictions()
    }

    /**
     * age is forwarded as given, with no range check in this wrapper.
     */
    @JvmStatic
    fun setUserAgeAnswer(age: Int) {
        BaconSDK.setUserAgeAnswer(age)
    }

    /**
     * deletionType is a DeletionType code resolved through fromCode before forwarding.
     */
    @JvmStatic
    fun forgetUser(deletionType: Int) {
        BaconSDK.forgetUser(DeletionType.fromCode(deletionType))
    }

    /**
     * Leads to onFetchForgetStatusScheduled, NotScheduled or Failure on the setupUserDeletion
     * listener.
     */
    @JvmStatic
    fun fetchForgetStatus() {
        BaconSDK.fetchForgetStatus()
    }

    @JvmStatic
    fun cancelForgetUser() {
        BaconSDK.cancelForgetUser()
    }

    /**
     * external is forwarded as given. The matching results come back as the Success, Failure or
     * Externally callbacks of the setupUserDeletion listener.
     */
    @JvmStatic
    fun showAccountDeletionFormIfRequired(activity: Activity, external: Boolean) {
        BaconSDK.showAccountDeletionFormIfRequired(activity, external)
    }

    @JvmStatic
    fun closeExternalAccountDeletionForm() {
        // Takes no arguments and is forwarded as given.
        BaconSDK.closeExternalAccountDeletionForm()
    }

    // region: Debug methods

    @JvmStatic
    fun setDebugFakeAgeAssessmentConfig(
        userStatus: Int?,
        ageLower: Int?,
        ageUpper: Int?,
        simulateNetworkError: Boolean?,
        accessStatus: Int,
        ageRangeSource: Int,
        significantChangeStatus: Int,
        significantChangeApprovalDate: String?,
        installId: String?,
    ) {
        // A null userStatus makes the whole config null, so null reaches the SDK and every other
        // argument, including the three non-null codes, is ignored. Otherwise blank date and
        // install id strings become null, and a null simulateNetworkError becomes false.
        val config = userStatus?.let {
            FakeAgeAssessmentConfig(
                userStatus = AgeUserStatus.fromCode(it),
                ageLower = ageLower,
                ageUpper = ageUpper,
                accessStatus = AgeAssessmentAccessStatus.fromCode(accessStatus),
                ageRangeSource = AgeRangeSource.fromCode(ageRangeSource),
                significantChangeStatus = AgeSignificantChangeStatus.fromCode(significantChangeStatus),
                significantChangeApprovalDate = significantChangeApprovalDate?.takeIf { it.isNotBlank() },
                installId = installId?.takeIf { it.isNotBlank() },
                simulateNetworkError = simulateNetworkError ?: false,
            )
        }
        // The possibly-null config is passed straight through.
        BaconSDK.setDebugFakeAgeAssessmentConfig(config)
    }

    @JvmStatic
    fun setDebugFeatureRestrictions(
        featureIds: Array<String>?,
        minimumAges: IntArray?,
        accountDates: Array<String>?,
        region: String?,
        ttlEpochDays: Long,
        dateCachedEpochDays: Long,
        disableExpiryValidation: Boolean,
    ) {
        // A null region alone means "pass null", and the three arrays are not examined at all.
        if (region == null) {
            BaconSDK.setDebugFeatureRestrictions(null)
            return
        }
        val fIds = featureIds ?: emptyArray()
        val fAges = minimumAges ?: IntArray(0)
        val fDates = accountDates ?: emptyArray()
        // Arrays of unequal length are cut to the shortest, and extra entries are dropped
        // silently. Example: 3 ids, 2 ages and 3 dates give count 2, so the third id and date are
        // lost.
        val count = minOf(fIds.size, minOf(fAges.size, fDates.size))

        // This reverses the outbound encoding: a negative age becomes null and an empty date
        // string becomes null, matching the -1 and "" sentinels sent by
        // onFeatureRestrictionsAvailable.
        val restrictions = List(count) { i ->
            AgeFeatureRestriction(
                featureId = fIds[i],
                minimumAge = fAges[i].takeIf { it >= 0 },
                accountDateAfterString = fDates[i].takeIf { it.isNotEmpty() },
            )
        }
        // The TTL, cache date and expiry flag are not passed to the constructor. They are assigned
        // afterwards as mutable properties inside apply.
        val debugData = FeatureRestrictionsData(
            restrictions = restrictions,
            region = region,
        ).apply {
            this.ttlEpochDays = ttlEpochDays
            this.dateCachedEpochDays = dateCachedEpochDays
            this.disableExpiryValidation = disableExpiryValidation
        }
        BaconSDK.setDebugFeatureRestrictions(debugData)
    }

    @JvmStatic
    fun setDebugForceAgeGating(force: Boolean) {
        // Forwarded as given; it takes effect in the SDK, not in this wrapper.
        BaconSDK.setDebugForceAgeGating(force)
    }

    @JvmStatic
    fun setDebugAgeToDefault() {
        // Takes no arguments and is forwarded as given.
        BaconSDK.setDebugAgeToDefault()
    }

    @JvmStatic
    fun setAutoUnderageDeletion(enabled: Boolean) {
        // The flag is forwarded as given and not recorded in this wrapper.
        BaconSDK.setAutoUnderageDeletion(enabled)
    }

    @JvmStatic
    fun setDebugForceCustomAgeUI(force: Boolean) {
        // A debug variant beside setForceCustomAgeUI; each forwards to its own SDK method.
        BaconSDK.setDebugForceCustomAgeUI(force)
    }

    @JvmStatic
    fun setForceCustomAgeUI(force: Boolean) {
        // Forwarded as given and not recorded in this wrapper.
        BaconSDK.setForceCustomAgeUI(force)
    }

    @JvmStatic
    fun isStoreAgeSignalsApiAvailable(activity: Activity): Boolean {
        // The SDK's answer for this activity is returned unchanged.
        return BaconSDK.isStoreAgeSignalsApiAvailable(activity)
    }

    // endregion
}
