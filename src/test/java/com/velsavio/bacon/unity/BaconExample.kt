/*
 * Plays the Unity game's part: under Robolectric it makes an Activity, starts the replacement
 * server in-process and calls BaconWrapper as a game does, printing every callback it gets.
 * Run it with: mvn -B test -Dtest=BaconExample
 */
package com.velsavio.bacon.unity

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper

import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.AgeSignalsStore
import com.velsavio.baconserver.BaconServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BaconExample {
    @Test
    fun playTheGame() {
        val server = BaconServer("example-key").start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val unity = UnityCallbacks(print = true)

        // Consent: an offline token signed with the game's key, for a player in Germany.
        BaconWrapper.setupConsent(
            activity, "player-42", 0, null, "example-key", "example-game", null, null, null,
            server.endpointUrl, "DE", true, 5, 0, false, unity.consent,
        )
        unity.await("onSetupSuccess")
        BaconWrapper.showConsentFormIfRequired(0, activity)
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        unity.await("onShowConsentFormIfRequiredSuccess")
        BaconWrapper.consentData()
        unity.await("onConsentDataSuccess")

        // Age gating: the store says 16 to 17.
        AgeSignalsStore.result = AgeSignalsResult.builder().setAgeLower(16).setAgeUpper(17).build()
        BaconWrapper.setupAgeGating(unity.age, false)
        BaconWrapper.setupFeatureRestrictions(unity.restrictions)
        BaconWrapper.requestAgeAssessment(activity)
        unity.await("onAgeGatingDataAvailable")
        BaconWrapper.getFeatureRestrictions()
        unity.await("onFeatureRestrictionsAvailable")

        // User deletion: ask, look, change one's mind.
        BaconWrapper.setupUserDeletion(unity.deletion)
        BaconWrapper.forgetUser(0)
        unity.await("onForgetUserResultSuccess")
        BaconWrapper.fetchForgetStatus()
        unity.await("onFetchForgetStatusScheduled")
        BaconWrapper.cancelForgetUser()
        unity.await("onCancelForgetUserResultSuccess")
        server.stop()
    }
}
