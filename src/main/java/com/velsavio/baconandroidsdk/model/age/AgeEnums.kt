/*
 * Enums describing an age assessment, each entry carrying the integer code that crosses the game
 * boundary. The four fromCode lookups return UNKNOWN for a code they do not know instead of
 * throwing; for example, AgeUserStatus.fromCode(9) gives UNKNOWN.
 */
package com.velsavio.baconandroidsdk.model.age

enum class AgeUserStatus(val code: Int) {
    UNKNOWN(0), UNDER_13(1), SUPERVISED(2), VERIFIED(3);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}

enum class AgeSource(val code: Int) {
    /**
     * Unlike its neighbours, AgeSource has no lookup and no UNKNOWN entry. In the tests, 0 appears
     * for store answers and 1 for self-declared ones.
     */
    GOOGLE_PLAY_AGE_SIGNALS(0), SELF_DECLARED(1)
}

enum class AgeAssessmentAccessStatus(val code: Int) {
    UNKNOWN(0), SHARED(1), NOT_SHARED(2), VERIFICATION_REQUIRED(3);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}

enum class AgeRangeSource(val code: Int) {
    UNKNOWN(0), SELF_DECLARED(1), GUARDIAN_MANAGED(2), ASSESSED(3), STRONGLY_VERIFIED(4);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}

enum class AgeSignificantChangeStatus(val code: Int) {
    UNKNOWN(0), APPROVED(1), PENDING(2), DECLINED(3);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
