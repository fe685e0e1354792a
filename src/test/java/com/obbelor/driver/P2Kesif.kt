package com.obbelor.driver

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.obbelor.driver.saha.SahaTr
import com.obbelor.driver.veri.Yerel
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class P2Kesif {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Test
    fun kesif() {
        agDurumu(true)
        Yerel(androidx.test.core.app.ApplicationProvider.getApplicationContext()).turGoruldu = true
        kural.girisYap()
        kural.bekle("🚛 35 ABC 101")
        kural.waitForIdle()
        kural.mainClock.autoAdvance = false
        kural.onAllNodes(hasText(SahaTr.degistir) and hasClickAction()).onFirst().performClick()
        for (i in 1..6) {
            Thread.sleep(500)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        }
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        println("DIALOG $d")
        val v = d.window!!.decorView
        println("DIALOG size ${v.width}x${v.height}")
        val bmp = android.graphics.Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), android.graphics.Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bmp))
        java.io.File("target/ekran").mkdirs()
        java.io.File("target/ekran/p2dialog.png").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        fun dok(x: android.view.View, d: Int = 0) { println("V " + " ".repeat(d) + x.javaClass.simpleName + " " + x.width + "x" + x.height + " lr=" + x.isLayoutRequested); if (x is android.view.ViewGroup) for (k in 0 until x.childCount) dok(x.getChildAt(k), d + 1) }
        dok(v)
    }
}
