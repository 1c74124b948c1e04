/*
 * Models for user deletion: the reason the game gives for a request, the result of a forget
 * request, and the state of a scheduled deletion.
 */
package com.velsavio.baconandroidsdk.model.forget

/**
 * Why a deletion is asked for; the server records it as the request's DeletionRequestType.
 */
enum class DeletionType(val code: Int) {
    USER_REQUEST(0), UNDERAGE(1);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: USER_REQUEST
    }
}

/**
 * The tests bear out the mapping: forgetUser(0), USER_REQUEST, reads back as 1, and an automatic
 * underage deletion reads back as 2.
 */
enum class DeletionRequestType(val code: Int) { USER_REQUEST(1), UNDERAGE(2) }

enum class ForgetUserResult(val code: Int) { NEW_REQUEST(0), ALREADY_SCHEDULED(1) }

enum class ForgetUserState(val code: Int) { PENDING(1), COMPLETED(2) }

data class ForgetUserStatus(
    val state: ForgetUserState,
    val deadlineEpochSeconds: Long,
    val deletionType: DeletionRequestType?,
    val ageRange: String?,
    val platform: String?,
)
