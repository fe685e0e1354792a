/*
 * Drives MainActivity against the stub's version settings: a forced update before sign-in, and a
 * suggestion strip on the job list. surum sets the minimum and latest version codes through the
 * stub's admin call. donus pauses and resumes the activity, since the check runs on resume, so
 * each test sets the codes first and then calls donus. The forced case also checks that back sends
 * the task to the background and that the update button opens a store link.
 */
package com.obbelor.driver

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuncellemeTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * The stub is the outer rule, so the server is up before the activity starts.
     */
    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private fun surum(min: Int, son: Int) =
        stub.admin("version", JSONObject().put("min_version_code", min).put("latest_version_code", son))

    /** The app goes to the background and comes back: Kok checks the version on resume. */
    private fun donus() {
        // From RESUMED, moving to STARTED pauses the activity; moving back to RESUMED runs
        // onResume again.
        kural.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        kural.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun zorunluGuncellemeUygulamayiKapatirMagazayaGonderir() {
        // A minimum one above this build's code makes the update forced; the message is shown as
        // given.
        stub.admin("version", JSONObject().put("min_version_code", BuildConfig.VERSION_CODE + 1)
            .put("message", "Eski sürüm artık çalışmıyor"))
        // Before sign-in: the company is resolved, then the check needs no session.
        kural.yaz(0, "demo-lojistik")
        kural.dokun(Tr.devam)
        kural.bekle(Tr.girisYap)
        donus()
        kural.bekle(Tr.guncellemeGerekli)
        kural.bekle("Eski sürüm artık çalışmıyor")
        // The forced-update screen replaces sign-in entirely.
        assertTrue(kural.onAllNodes(hasText(Tr.girisYap)).fetchSemanticsNodes().isEmpty())

        // Back does not close anything; the task is only moved to the background.
        kural.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        kural.activityRule.scenario.onActivity { assertTrue(shadowOf(it).isTaskMovedToBack) }

        // Play can't be reached here: the code falls back to the store link.
        kural.dokun(Tr.guncelle)
        var acilan: Intent? = null
        // The next started activity is polled for up to 15 s until one appears.
        kural.waitUntil(15_000) { acilan = shadowOf(app).nextStartedActivity; acilan != null }
        assertEquals(Intent.ACTION_VIEW, acilan!!.action)
        assertEquals("market://details?id=${app.packageName}", acilan!!.dataString)
    }

    @Test
    fun oneriSeridiListedeKapatilabilir() {
        // Minimum 1 with a higher latest code gives a suggestion, not a forced update.
        surum(1, BuildConfig.VERSION_CODE + 1)
        kural.girisYap()
        kural.bekle("REF-1001")
        donus()
        kural.bekle(Tr.yeniSurumVar)
        kural.bekle("Yeni sürüm hazır.")
        kural.onNodeWithContentDescription(Tr.gizle).performClick()
        // After hiding, the strip's title is gone while the list stays.
        kural.waitUntil(5_000) { kural.onAllNodes(hasText(Tr.yeniSurumVar)).fetchSemanticsNodes().isEmpty() }
        kural.bekle("REF-1001")
    }
}
