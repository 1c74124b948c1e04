/*
 * Configuration the game passes at setup: how the user token is obtained (passed in or generated
 * offline with an HMAC key), which endpoint, country and timeout the API uses, and which consent
 * UI runs. The fromCode lookups fall back to the first entry for an unknown code; for example,
 * CmpType.fromCode(7) gives DEFAULT.
 */
package com.velsavio.baconandroidsdk.model.config

enum class TokenSource(val code: Int) {
    AUTO_GENERATED(0), EXTERNAL(1);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: AUTO_GENERATED
    }
}

/**
 * HMAC algorithm of the offline token; jwtName goes in the token's header.
 */
enum class HashingAlgorithm(val code: Int, val jwtName: String, val macName: String) {
    /**
     * macName is the standard JCA name accepted by javax.crypto.Mac.getInstance; jwtName is the
     * matching JWT "alg" value.
     */
    SHA256(0, "HS256", "HmacSHA256"), SHA384(1, "HS384", "HmacSHA384"), SHA512(2, "HS512", "HmacSHA512");

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: SHA256
    }
}

enum class CmpType(val code: Int) {
    DEFAULT(0), EXTERNAL(1);

    companion object {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code } ?: DEFAULT
    }
}

data class OfflineTokenGeneratorConfig(
    val offlineTokenKey: String,
    val gameId: String,
    val userDateOfBirthEpochSecs: Long?,
    val offlineTokenExpirationTimeSecs: Long?,
    val hashingAlgorithm: HashingAlgorithm?,
)

data class TokenConfig(
    val source: TokenSource,
    val userToken: String? = null,
    val offlineTokenGeneratorConfig: OfflineTokenGeneratorConfig? = null,
)

/**
 * A null fetchTimeoutSeconds means 10 seconds in BaconApi.
 */
data class ApiConfig(
    val endpointUrl: String,
    val country: String?,
    val includePlatformData: Boolean?,
    val fetchTimeoutSeconds: Int?,
)

/**
 * With EXTERNAL, the tests see onShowConsentFormIfRequiredExternally instead of a dialog.
 */
data class CmpConfig(
    val type: CmpType = CmpType.DEFAULT,
    val underAgeOfConsent: Boolean = false,
)
