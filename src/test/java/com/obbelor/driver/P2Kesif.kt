package com.obbelor.driver

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class P2Kesif {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Test
    fun kesif() {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val n = cm.activeNetwork
        println("AG: net=$n info=${cm.activeNetworkInfo} caps=${n?.let { cm.getNetworkCapabilities(it) }} all=${cm.allNetworks.toList()}")
        kural.girisYap()
        kural.bekle("REF-1001")
        Thread.sleep(3000); kural.waitForIdle()
        println("Yazılar: " + kural.yazilar().joinToString(" | "))
        kural.ekranKaydet("p2liste")
    }
}
