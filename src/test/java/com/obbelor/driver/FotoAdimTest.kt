package com.obbelor.driver

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.obbelor.driver.ui.Tr
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FotoAdimTest {
    private val stub = StubSunucu()
    private val kural = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val zincir: RuleChain = RuleChain.outerRule(stub).around(kural)

    @Test
    fun kameradanAdimaFotoSunucuya() {
        stub.admin("complete", JSONObject().put("task_ids", JSONArray(listOf("t11", "t12", "t13"))))
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        kural.girisYap()
        kural.dokun("REF-1001")
        kural.bekle("Yükleme evrakı")
        kural.ekranKaydet("foto1")
        kural.dokun(Tr.fotoCek)
        val istek = shadowOf(kural.activity).nextStartedActivityForResult
        println("INTENT " + istek?.intent + " " + istek?.intent?.extras?.keySet()?.toList())
    }
}
