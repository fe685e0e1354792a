package com.obbelor.driver

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import com.obbelor.driver.ui.Tr
import java.io.File

typealias Kural = AndroidComposeTestRule<*, *>

/** Waits until a node with this text (or containing it) is shown. */
fun Kural.bekle(metin: String, icinde: Boolean = false, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodes(hasText(metin, substring = icinde)).fetchSemanticsNodes().isNotEmpty() }

fun Kural.dokun(metin: String, icinde: Boolean = false) {
    bekle(metin, icinde)
    onAllNodes(hasText(metin, substring = icinde)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Types into the n-th text field on screen. */
fun Kural.yaz(n: Int, metin: String) {
    waitUntil(15_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size > n }
    onAllNodes(hasSetTextAction())[n].performTextInput(metin)
    waitForIdle()
}

/** Every text on screen, in tree order. */
fun Kural.yazilar(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

fun Kural.ekranKaydet(ad: String): File {
    val f = File("target/ekran/$ad.png").apply { parentFile.mkdirs() }
    val bmp = onRoot().captureToImage().asAndroidBitmap()
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f
}

/** Signs in through the screens as a driver does: company, driver and password, disclosure, permissions. */
fun Kural.girisYap(firma: String = "demo-lojistik", kullanici: String = "surucu1", sifre: String = "1234",
                   riza: Boolean = true) {
    yaz(0, firma)
    dokun(Tr.devam)
    bekle(Tr.girisYap)
    yaz(0, kullanici)
    yaz(1, sifre)
    dokun(Tr.girisYap)
    dokun(if (riza) Tr.kabulEdiyorum else Tr.hayirTesekkurler)
    // Declined: no permission wizard, straight to the list.
    if (riza) dokun(Tr.sonra)
}

/**
 * The host's network, as a device has it: Robolectric's default network has no validated internet,
 * so a test sets it. false takes the default network away; each change reaches the registered
 * network callbacks the way the system delivers them.
 */
fun agDurumu(bagli: Boolean) {
    val cm = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSystemService(android.net.ConnectivityManager::class.java)!!
    val s = org.robolectric.Shadows.shadowOf(cm)
    s.setDefaultNetworkActive(true)
    val ag = cm.activeNetwork!!
    val yetenek = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also {
        val g = org.robolectric.Shadows.shadowOf(it)
        g.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        g.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // what a phone's default network also has, and WorkManager's CONNECTED request asks for
        g.addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
    }
    s.setNetworkCapabilities(ag, yetenek)
    s.setDefaultNetworkActive(bagli)
    s.networkCallbacks.toList().forEach {
        if (bagli) { it.onAvailable(ag); it.onCapabilitiesChanged(ag, yetenek); it.onBlockedStatusChanged(ag, false) } else it.onLost(ag)
    }
}

/**
 * While a test waits on network-bound work: runs what WorkManager left for the main thread, then
 * answers the network requests it registered since (a phone answers a new request with the network
 * it has; Robolectric doesn't).
 */
fun agiBildir() {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    agDurumu(true)
}

/**
 * An intent reaching the running MainActivity (singleTop) as the system delivers it, e.g. a
 * notification's tap: onNewIntent. MainActivity keeps it (setIntent), but ActivityScenario follows
 * its activity by the launch intent and would wait forever at the end, so that is put back after.
 */
fun Kural.intentGelir(i: android.content.Intent) {
    val a = activity
    runOnUiThread {
        val acilis = a.intent
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i)
        a.intent = acilis
    }
    waitForIdle()
}

fun Kural.bildirimeDokun(n: android.app.Notification) =
    intentGelir(android.content.Intent(org.robolectric.Shadows.shadowOf(n.contentIntent).savedIntent))
