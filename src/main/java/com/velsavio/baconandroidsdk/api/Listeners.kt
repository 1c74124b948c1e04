/*
 * Callback interfaces through which the SDK reports results to the game, one per feature: consent,
 * age gating, feature restrictions and user deletion. Most operations have a success and a failure
 * method, and failures arrive as a Failure whose code comes from Failure.FailureType or the
 * server. Methods ending in Externally report that the game must show its own form instead of the
 * SDK's. The game supplies one implementation per feature, and results come back through these
 * methods, not as return values.
 */
package com.velsavio.baconandroidsdk.api

import com.velsavio.baconandroidsdk.model.Failure
import com.velsavio.baconandroidsdk.model.age.AgeGatingData
import com.velsavio.baconandroidsdk.model.age.FeatureRestrictionsData
import com.velsavio.baconandroidsdk.model.consent.ConsentData
import com.velsavio.baconandroidsdk.model.consent.ConsentType
import com.velsavio.baconandroidsdk.model.forget.ForgetUserResult
import com.velsavio.baconandroidsdk.model.forget.ForgetUserStatus

/**
 * Every listener method is called on the main thread.
 */
interface ConsentListener {
    fun onSetupSuccess(consentData: ConsentData)
    fun onSetupFailure(failure: Failure)
    fun onSetUserAnswerFailure(failure: Failure)
    fun onShowConsentFormIfRequiredSuccess(consentType: ConsentType, consentData: ConsentData)
    fun onShowConsentFormIfRequiredFailure(consentType: ConsentType, consentData: ConsentData, failure: Failure)
    /**
     * Called instead of showing a form when the form is left to the game, as the tests show for
     * CmpType EXTERNAL.
     */
    fun onShowConsentFormIfRequiredExternally(consentType: ConsentType)
    fun onManageConsentFormSuccess(consentType: ConsentType, consentData: ConsentData)
    fun onManageConsentFormFailure(consentType: ConsentType, consentData: ConsentData, failure: Failure)
    fun onManageConsentFormExternally(consentType: ConsentType)
    fun onConsentDataSuccess(consentData: ConsentData)
    fun onConsentDataFailure(failure: Failure)
}

interface AgeGatingListener {
    /**
     * The game shows its own age prompt here and hands the answer back to the SDK; an invalid
     * answer ends in onSetUserAgeAnswerFailure.
     */
    fun onAgeGatingExternally()
    fun onAgeGatingDataAvailable(data: AgeGatingData)
    fun onAgeAssessmentFailed(failure: Failure)
    /**
     * Unlike onAgeAssessmentFailed, this failure is one the tests treat as retryable, such as
     * store error code -3.
     */
    fun onAgeAssessmentRecoverableFailure(failure: Failure)
    fun onSetUserAgeAnswerFailure(failure: Failure)
    fun onUserMustBeBlockedDueToAge(data: AgeGatingData)
}

interface FeatureRestrictionsListener {
    fun onFeatureRestrictionsAvailable(data: FeatureRestrictionsData)
    fun onFeatureRestrictionsFailed(failure: Failure)
}

interface UserDeletionListener {
    fun onForgetUserResultSuccess(result: ForgetUserResult)
    fun onForgetUserResultFailure(failure: Failure)
    /**
     * Fetching the status ends in exactly one of onFetchForgetStatusScheduled,
     * onFetchForgetStatusNotScheduled or onFetchForgetStatusFailure.
     */
    fun onFetchForgetStatusScheduled(status: ForgetUserStatus)
    fun onFetchForgetStatusNotScheduled()
    fun onFetchForgetStatusFailure(failure: Failure)
    fun onCancelForgetUserResultSuccess()
    fun onCancelForgetUserResultFailure(failure: Failure)
    fun onShowAccountDeletionFormIfRequiredSuccess(status: ForgetUserStatus?)
    fun onShowAccountDeletionFormIfRequiredFailure(failure: Failure)
    fun onShowAccountDeletionFormIfRequiredExternally(status: ForgetUserStatus)
}
