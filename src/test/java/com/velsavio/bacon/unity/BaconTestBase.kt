/*
 * A shared test harness. UnityCallbacks records every callback the SDK makes into the game.
 * BaconTestBase gives each Robolectric test a freshly started test server, an Activity and reset
 * fake-store and debug state, plus helpers for consent setup and dialog clicks. SDK calls are
 * asynchronous: a test calls BaconWrapper, and await then pumps the main looper until the named
 * callback is recorded, taking that event out of the queue.
 */
package com.velsavio.bacon.unity

import android.app.Activity
import android.os.Looper

import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.AgeSignalsStore
import com.velsavio.baconserver.BaconServer

import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Takes the Unity game's part: one object implements the four callback interfaces and records (or
 * prints) each callback with its arguments.
 */
class UnityCallbacks(private val print: Boolean = false) {
    /**
     * Each event pairs the method name with its arguments. A CopyOnWriteArrayList lets a callback
     * on another thread append while await scans the list.
     */
    private val events = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    /**
     * A dynamic proxy implements all four callback interfaces, so every callback method lands in
     * the one handler below.
     */
    private val proxy = Proxy.newProxyInstance(
        javaClass.classLoader,
        arrayOf(
            UnityConsentCallback::class.java, UnityAgeGatingCallback::class.java,
            UnityFeatureRestrictionsCallback::class.java, UnityUserDeletionCallback::class.java,
        ),
    ) { _, method, args ->
        val values = args?.map { if (it is IntArray) it.toList() else if (it is Array<*>) it.toList() else it }.orEmpty()
        if (print) println("${method.name}$values")
        events.add(method.name to values)
        null
    }
    /**
     * The same proxy is exposed under each interface; the casts hold because the proxy implements
     * all four.
     */
    val consent = proxy as UnityConsentCallback
    val age = proxy as UnityAgeGatingCallback
    val restrictions = proxy as UnityFeatureRestrictionsCallback
    val deletion = proxy as UnityUserDeletionCallback

    /**
     * Runs the main looper until the callback [name] arrives, and returns its arguments.
     */
    fun await(name: String, timeoutMs: Long = 10_000): List<Any?> {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Callbacks are delivered on the main looper, so idling it runs any posted callback
            // before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle()
            // The oldest event with that name is taken first. Events with other names stay queued
            // for later awaits.
            events.firstOrNull { it.first == name }?.let {
                // Removal means two awaits for the same name need two callbacks, which
                // forgetTwiceSchedulesOnceWithDeadlineThirtyDaysAhead relies on.
                events.remove(it)
                return it.second
            }
            // The pause gives background work, such as server requests, time to finish between
            // polls.
            Thread.sleep(10)
        }
        // The message lists the names received, to show what came instead.
        fail("No $name; received ${events.map { it.first }}")
        // fail returns Unit as Kotlin sees it, so this throw gives the function its required
        // ending.
        throw AssertionError()
    }
}

@RunWith(RobolectricTestRunner::class)
abstract class BaconTestBase {
    /**
     * The server checks offline tokens with this same key, so the default token key in
     * setupConsent is accepted.
     */
    protected val key = "test-key"
    protected lateinit var server: BaconServer
    protected lateinit var activity: Activity
    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty event
     * queue.
     */
    protected val unity = UnityCallbacks()

    @Before
    fun startServer() {
        server = BaconServer(key).start()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Resets the shared fake store: an empty result and no queued error codes, so a store
        // answer from one test does not reach the next.
        AgeSignalsStore.accessStatus = 1
        AgeSignalsStore.result = AgeSignalsResult.builder().build()
        AgeSignalsStore.pendingErrorCodes.clear()
        // BaconSDK is one object for the whole run: each test starts from the game's defaults.
        BaconWrapper.setForceCustomAgeUI(false)
        BaconWrapper.setDebugForceCustomAgeUI(false)
        BaconWrapper.setAutoUnderageDeletion(false)
        BaconWrapper.setDebugFeatureRestrictions(null, null, null, null, 0, 0, false)
        BaconWrapper.setDebugNetworkOrigin(null, null)
        BaconWrapper.setDebugFakeAgeAssessmentConfig(null, null, null, null, 0, 0, 0, null, null)
        BaconWrapper.setDebugForceAgeGating(false)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Uses a fixed user and game; only the country, token key, endpoint and CMP type vary between
     * tests, and all other positional arguments stay fixed.
     */
    protected fun setupConsent(
        country: String?,
        tokenKey: String = key,
        endpointUrl: String = server.endpointUrl,
        cmpType: Int = 0,
    ) = BaconWrapper.setupConsent(
        activity, "player-1", 0, null, tokenKey, "game-1", null, null, null,
        endpointUrl, country, true, 5, cmpType, false, unity.consent,
    )

    /**
     * Waits for a dialog to show, then clicks its [button].
     */
    protected fun clickLatestDialog(button: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds until the latest dialog is showing, idling the looper so that
        // the SDK can post it.
        while (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    }
}
