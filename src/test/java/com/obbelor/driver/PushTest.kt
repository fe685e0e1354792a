/*
 * Covers push handling against StubSunucu and MainActivity: a chat push posts a message
 * notification that opens the chat, an FCM token registers once per server, user and token, a new
 * job is notified once, the upcoming-job reminder fires on return to the foreground, and
 * notification intents are dropped before sign-in but honoured after it. Pushes arrive by building
 * PushServisi with Robolectric and calling onMessageReceived, as Firebase does on a device. Before
 * runs isYoneticisiKur, and each test signs in through listeyeGir, which also dismisses the
 * first-run tour.
 */
package com.obbelor.driver

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.obbelor.driver.ui.Tr
import com.obbelor.driver.veri.MesajBildirimi
import com.obbelor.driver.veri.PushServisi
import com.obbelor.driver.veri.Sohbet
import com.obbelor.driver.veri.YaklasanIsUyarisi
import com.obbelor.driver.veri.YeniIs
import com.obbelor.driver.veri.Yerel
import com.obbelor.driver.veri.pushGeldiIslem
import com.obbelor.konum.Konum
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use reads the shadow's current notifications.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** What Firebase does on the phone: the host creates the service and hands it the message. */
    private fun servis() = Robolectric.buildService(PushServisi::class.java).create().get()
    /**
     * Each push goes to a freshly created service and carries only the given data pairs.
     */
    private fun itme(vararg veri: Pair<String, String>) =
        servis().onMessageReceived(RemoteMessage.Builder("kolay@fcm.googleapis.com").setData(mapOf(*veri)).build())

    @Before
    fun isYoneticisi() = isYoneticisiKur(app)

    /** Signs in and lets the first-run tour question go. */
    private fun listeyeGir() {
        kural.girisYap()
        kural.bekle(Tr.turSoruBaslik)
        kural.dokun(Tr.sonra)
        kural.bekle("REF-1001")
    }

    /**
     * Every registration the stub recorded, as JSON objects in arrival order.
     */
    private fun tokenlar() = stub.durum().getJSONArray("push_tokens").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun sohbetItmesiBildirimdenSohbetiAcar() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        listeyeGir()
        val s = Sohbet.al(app)
        // Waits for the first chat load to record a last notified message, so the message added
        // next is a new one.
        kural.waitUntil(15_000) { s.oturumAnahtari()?.let { Yerel(app).sonBildirilenMesaj(it) } != null }
        stub.admin("chat", JSONObject().put("body", "Rampa 4'e gel"))
        itme("type" to "chat")
        kural.waitUntil(15_000) { nm.allNotifications.any { it.channelId == MesajBildirimi.KANAL } }
        kural.onNodeWithContentDescription(Tr.ayarlar).performClick()
        // Ayarlardaki deneme bildirimi yeni iş kanalında.
        kural.dokun(Tr.bildirimiDene)
        assertEquals(Tr.denemeBildirim, nm.allNotifications.single { it.channelId == YeniIs.KANAL }.extras.getString(Notification.EXTRA_TEXT))
        // Opening the message notification's intent lands on the chat, which then shows the pushed
        // message.
        kural.bildirimeDokun(nm.allNotifications.single { it.channelId == MesajBildirimi.KANAL })
        kural.bekle(Tr.sohbetAlt, icinde = true)
        kural.bekle("Rampa 4'e gel")
    }

    @Test
    fun tokenKaydi() {
        // A FirebaseApp must exist under Robolectric before tokens arrive.
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        // Oturum yokken gelen token gönderilmez.
        servis().onNewToken("tok-0")
        listeyeGir()
        servis().onNewToken("tok-1")
        // fcm_kayitli in the kolaysurucu preferences is written once a registration succeeds.
        kural.waitUntil(15_000) { app.getSharedPreferences("kolaysurucu", 0).getString("fcm_kayitli", null) != null }
        // Aynı sunucu, kullanıcı ve token için bir kez.
        servis().onNewToken("tok-1")
        // A fixed real-time pause, since nothing should arrive to wait for.
        Thread.sleep(1500)
        // Exactly one registration: tok-0, which came before sign-in, and the repeated tok-1 were
        // not sent.
        assertEquals(listOf("u1|tok-1|android-fcm"), tokenlar().map { "${it.getString("user")}|${it.getString("token")}|${it.getString("platform")}" })
    }

    @Test
    fun ofisinAtadigiIsBirKezBildirilir() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        listeyeGir()
        // States of the unique work kolaysurucu-yeni-is; right after sign-in it has one ENQUEUED
        // entry.
        val isler = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("kolaysurucu-yeni-is").get().map { it.state } }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), isler())
        // İlk yükleme yalnız bilinen işleri kaydeder.
        val o = Konum.oturumOku(app)
        // Known jobs are stored per server and user under the key apiUrl|kullanici.
        kural.waitUntil(15_000) { Yerel(app).bilinenIsler("${o.apiUrl}|${o.kullanici}") != null }
        // Job r9 assigned on the stub; its reference and route make the notification text REF-2001
        // · İzmir → Manisa.
        stub.admin("assign", JSONObject().put("record", JSONObject().put("id", "r9").put("route", "İzmir → Manisa")
            .put("values", JSONObject().put("reference_no", "REF-2001"))
            .put("tasks", JSONArray().put(JSONObject().put("id", "t91").put("name", "İşi kabul et")))))
        itme("type" to "task_assigned")
        kural.waitUntil(15_000) { nm.allNotifications.any { it.channelId == YeniIs.KANAL } }
        val n = nm.allNotifications.single { it.channelId == YeniIs.KANAL }
        assertEquals(Tr.yeniIsAtandi, n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("REF-2001 · İzmir → Manisa", n.extras.getString(Notification.EXTRA_TEXT))
        // Bilinen iş bir daha bildirilmez.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Calls the push handling directly, without the service, and waits for it to finish.
        runBlocking { pushGeldiIslem(mapOf("type" to "task_assigned"), app) }
        assertTrue(nm.allNotifications.isEmpty())
        // Öne her dönüşte yaklaşan iş uyarısı: başlamamış ilk iş, sıradaki adımıyla; süreçte bir kez.
        kural.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        kural.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        kural.waitUntil(15_000) { nm.allNotifications.isNotEmpty() }
        val u = nm.allNotifications.single().extras
        // The title is the default, the text joins reference and route, and the big text adds the
        // next step on a new line.
        assertEquals(listOf(Tr.yeniIsVarsayilan, "REF-1001 · İzmir → Kocaeli", "REF-1001 · İzmir → Kocaeli\nİşi kabul et"),
            listOf(u.getString(Notification.EXTRA_TITLE), u.getString(Notification.EXTRA_TEXT), u.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A second check in the same process posts nothing.
        runBlocking { YaklasanIsUyarisi.kontrolEt(app) }
        assertTrue(nm.allNotifications.isEmpty())
        // Çıkışta yoklama iptal edilir.
        kural.onNodeWithContentDescription(Tr.cikis).performClick()
        kural.dokun(Tr.cikisYap)
        // Logout cancels the unique work, so its one entry turns CANCELLED.
        kural.waitUntil(15_000) { isler() == listOf(WorkInfo.State.CANCELLED) }
    }

    @Test
    fun yonlendirmeKurallari() {
        // Girişten önce bildirim istekleri düşer (bekletilmez).
        val istekler = listOf(Intent().putExtra(MesajBildirimi.EK_SOHBET, "gercek"),
            Intent().putExtra("type", "fleet_submission"), Intent().putExtra("type", "handover"))
        // Delivered before sign-in, and the sign-in screen with its company field still shows.
        istekler.forEach { kural.intentGelir(it) }
        kural.bekle(Tr.firmaAlani)
        listeyeGir()
        // Girişten sonra: type=fleet_submission "Bildirimlerim"i açar.
        kural.intentGelir(Intent().putExtra("type", "fleet_submission"))
        kural.bekle(Tr.yeniBildirim)
    }
}
