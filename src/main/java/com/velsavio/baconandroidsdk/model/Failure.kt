/*
 * A failure pairs a numeric code with a message. FailureType lists the SDK's own codes, 1 to 11,
 * each with a default message, and toFailure builds a Failure from one of them.
 */
package com.velsavio.baconandroidsdk.model

/**
 * A failed SDK call: code and message reach the game unchanged.
 */
data class Failure(val code: Int, val message: String) {
    enum class FailureType(val code: Int, val message: String) {
        NOT_SET_UP(1, "The SDK is not set up for this call"),
        NETWORK(2, "The server could not be reached"),
        UNAUTHORIZED(3, "The server refused the user token"),
        SERVER(4, "The server answered with an error"),
        READ_ONLY(5, "This consent is read-only"),
        INVALID_AGE(6, "The age must be between 0 and 120"),
        RESTRICTIONS_EXPIRED(7, "The feature restrictions have expired"),
        NOTHING_SCHEDULED(8, "No deletion is scheduled"),
        NO_EXTERNAL_FORM(9, "No external account deletion form is open"),
        AGE_STORE_UNAVAILABLE(10, "The store's age signals API is unavailable"),
        AGE_ASSESSMENT(11, "The age assessment failed");

        /**
         * A detail replaces the stock message: SERVER.toFailure("quota") gives Failure(4,
         * "quota"), while toFailure() gives Failure(4, "The server answered with an error").
         */
        fun toFailure(detail: String? = null) = Failure(code, detail ?: message)
    }
}
