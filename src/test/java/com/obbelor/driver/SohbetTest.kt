package com.obbelor.driver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.Push
import com.obbelor.driver.veri.Sohbet
import com.obbelor.driver.veri.Yerel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

/** Chat with the stub as the office: the screen, the send queue and its worker, the notification. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SohbetTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** WorkManager as a fresh process has it; the network is up. */
    @Before
    fun isYoneticisi() {
        isYoneticisiKur(app)
        println("PROC " + Application.getProcessName() + " / " + app.applicationInfo.processName)
        agDurumu(true)
        androidx.work.Logger.setLogger(androidx.work.Logger.LogcatLogger(android.util.Log.VERBOSE))
        org.robolectric.shadows.ShadowLog.stream = System.out
    }

    private fun sunucuda(): List<JSONObject> = stub.durum().getJSONArray("chat").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun surucunun(govde: String) = sunucuda().firstOrNull { it.getString("direction") == "DRIVER" && it.getString("body") == govde }
    private fun tikVar(durum: String) = kural.onAllNodes(hasContentDescription(durum)).fetchSemanticsNodes().isNotEmpty()

    private val t0 = System.currentTimeMillis()
    private fun t(s: String) = println("T $s " + (System.currentTimeMillis() - t0))

    private fun jpg(renk: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(renk) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test
    fun konusma() {
        stub.admin("chat", JSONObject().put("body", "Yük hazır mı?"))
        kural.girisYap()
        kural.bekle("REF-1001")
        kural.onNodeWithContentDescription(Tr.sohbetBaslik).performClick()
        kural.bekle("Yük hazır mı?")
        kural.bekle(Tr.bugun)
        kural.waitUntil(10_000) { !sunucuda().first().isNull("read_by_driver_at") }
        t("okundu")
        kural.dokun(Tr.hYoldayim)
        kural.waitUntil(10_000) { surucunun(Tr.hYoldayim) != null && tikVar(Tr.durumGitti) }
        t("cevap")
        // The office reads it and answers while the chat is open: the next pass shows both.
        stub.admin("chat_read")
        stub.admin("chat", JSONObject().put("body", "Tamam, bekliyoruz"))
        kural.mainClock.advanceTimeBy(15_000)
        kural.bekle("Tamam, bekliyoruz")
        kural.waitUntil(10_000) { tikVar(Tr.durumOkundu) && sunucuda().none { it.isNull("read_by_driver_at") && it.getString("direction") == "OFFICE" } }
        t("ofis okudu")
        kural.ekranKaydet("sohbet-konusma")
        // From a job: the chat opens with the job's chip and the message carries its record.
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.dokun("REF-1001")
        kural.dokun(Tr.dispatcheraYaz)
        kural.bekle(Tr.isBaglam("REF-1001"))
        kural.yaz(0, "Rampa kapalı")
        kural.onNodeWithContentDescription(Tr.gonder).performClick()
        kural.waitUntil(10_000) { surucunun("Rampa kapalı") != null }
        assertEquals("r1", surucunun("Rampa kapalı")!!.getString("record_id"))
        t("is")
        // The office turns chat off: the screen says so.
        stub.admin("set", JSONObject().put("chat_enabled", false))
        kural.onNodeWithContentDescription(Tr.geri).performClick()
        kural.dokun(Tr.dispatcheraYaz)
        kural.bekle(Tr.sohbetKapali)
        t("kapali")
    }



}
