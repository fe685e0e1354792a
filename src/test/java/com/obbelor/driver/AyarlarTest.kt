/*
 * Drives MainActivity under Robolectric against StubSunucu through the settings screen. It
 * switches the language to English, picks a larger text scale and turns two switches off, then
 * checks that each choice survives an activity recreate. It also checks that the WorkManager
 * schedule named "kolaysurucu-yeni-is" goes from ENQUEUED to CANCELLED, and that a demo job can be
 * added and removed. The helpers measure a text node's height, pick a switch by its index among
 * Role.Switch nodes and read the states of that unique work.
 */
package com.obbelor.driver

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.obbelor.driver.ui.En
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Yerel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The fixed screen size keeps the node heights, and so the before-and-after height comparison, the
 * same on each run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AyarlarTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain starts the stub before the compose rule launches the activity and stops it after
     * the activity is gone.
     */
    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Height in pixels of the first matching node; the unmerged tree is used so the text node
     * itself is measured, not a merged parent.
     */
    private fun yukseklik(metin: String) =
        kural.onAllNodes(hasText(metin), useUnmergedTree = true).onFirst().fetchSemanticsNode().size.height

    /**
     * Index n counts Role.Switch nodes in semantics order; scrolling first brings the node on
     * screen before it is clicked or asserted.
     */
    private fun anahtar(n: Int) =
        kural.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[n].apply { performScrollTo() }

    /**
     * get() blocks on the future; the list is empty if nothing was ever queued under that name.
     */
    private fun yeniIsIsi() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("kolaysurucu-yeni-is").get().map { it.state }

    /**
     * waitForIdle lets the new screen compose before the next lookup.
     */
    private fun ayarlaraGit(ayarlar: String) {
        kural.onNodeWithContentDescription(ayarlar).performClick()
        kural.waitForIdle()
    }

    /** A WorkManager of this test's own, so the new-job schedule is this test's. */
    @Before
    fun isYoneticisi() = isYoneticisiKur(app)

    @Test
    fun dilYaziBoyutuAnahtarlarDemoIs() {
        // Granted up front so the demo job's notification checked near the end can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        kural.girisYap()
        kural.bekle(Tr.turSoruBaslik)
        kural.dokun(Tr.sonra)
        kural.bekle("REF-1001")
        // Baseline height in Turkish at the default text scale, before any setting changes.
        val once = yukseklik("REF-1001")
        assertEquals(listOf(WorkInfo.State.ENQUEUED), yeniIsIsi())

        ayarlaraGit(Tr.ayarlar)
        kural.bekle("Demo Lojistik · Ali Yılmaz · " + Tr.surum(BuildConfig.VERSION_NAME))
        kural.dokun(En.dilAdi)
        // The fourth scale entry, read back below as 1.5f.
        kural.dokun(En.olcekAdlari[3])
        anahtar(0).performClick()
        anahtar(1).performClick()
        kural.waitForIdle()
        // With both switches turned off, the new-job schedule ends CANCELLED.
        assertEquals(listOf(WorkInfo.State.CANCELLED), yeniIsIsi())
        kural.onNodeWithContentDescription(En.geri).performClick()
        kural.bekle(En.islerim)
        kural.bekle("REF-1001")
        // A 1.5 scale must grow the row by more than 30%, which leaves a margin below the full
        // 50%.
        assertTrue(yukseklik("REF-1001") > once * 1.3f)

        // Recreating the activity proves the settings were stored, not just held in memory.
        kural.activityRule.scenario.recreate()
        // Consent given but permissions left for later: the permission screen comes first again.
        kural.dokun(En.sonra)
        kural.bekle(En.islerim)
        // Fresh Yerel instances read the stored language and scale.
        assertEquals("en", Yerel(app).dil)
        assertEquals(1.5f, Yerel(app).yaziOlcegi)
        ayarlaraGit(En.ayarlar)
        anahtar(1).assertIsOff()
        anahtar(0).assertIsOff()

        kural.dokun(En.demoAta)
        kural.bekle(En.demoGelecek)
        kural.bekle("DEMO")
        kural.bekle(En.islerim)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The demo notification is found by its sub text among all posted notifications.
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_SUB_TEXT) == En.demoBildirim })

        ayarlaraGit(En.ayarlar)
        kural.dokun(En.demoSil)
        kural.bekle(En.demoSilindi)
        kural.onNodeWithContentDescription(En.geri).performClick()
        kural.bekle("REF-1001")
        // Waits up to 5 seconds, because the demo row can still be on the list when it first shows
        // again.
        kural.waitUntil(5_000) { kural.onAllNodes(hasText("DEMO")).fetchSemanticsNodes().isEmpty() }
    }
}
