/*
 * Declares the callbacks for account deletion: showing the deletion form, and requesting, fetching
 * and cancelling a forget-user operation. The scheduled-status payload is state, deadline in epoch
 * seconds, deletionType with its hasDeletionType flag, ageRange and platform, and three methods
 * carry it. Only onShowAccountDeletionFormIfRequiredSuccess adds hasStatus, and
 * onFetchForgetStatusNotScheduled carries nothing.
 */
package com.velsavio.bacon.unity

interface UnityUserDeletionCallback {
    fun onShowAccountDeletionFormIfRequiredSuccess(state: Int, deadlineEpochSeconds: Long, deletionType: Int, hasDeletionType: Boolean, ageRange: String, platform: String, hasStatus: Boolean)
    fun onShowAccountDeletionFormIfRequiredFailure(errorCode: Int, errorMessage: String)
    fun onShowAccountDeletionFormIfRequiredExternally(state: Int, deadlineEpochSeconds: Long, deletionType: Int, hasDeletionType: Boolean, ageRange: String, platform: String)
    fun onForgetUserResultSuccess(result: Int)
    fun onForgetUserResultFailure(errorCode: Int, errorMessage: String)
    fun onFetchForgetStatusScheduled(state: Int, deadlineEpochSeconds: Long, deletionType: Int, hasDeletionType: Boolean, ageRange: String, platform: String)
    fun onFetchForgetStatusNotScheduled()
    fun onFetchForgetStatusFailure(errorCode: Int, errorMessage: String)
    fun onCancelForgetUserResultSuccess()
    fun onCancelForgetUserResultFailure(errorCode: Int, errorMessage: String)
}
