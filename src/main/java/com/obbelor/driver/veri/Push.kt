package com.obbelor.driver.veri

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.obbelor.konum.Konum
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/**
 * FCM itme: token’ı sunucuya kaydet + gelen push’u işle.
 */
object Push {
    /**
     * SupervisorJob keeps one failed push job from cancelling the scope, so later launches still
     * run.
     */
    private val kapsam = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Token’ı sunucuya yazar; aynı sunucu/kullanıcı/token için tekrar
     *  göndermez. Oturum yoksa sessizce çıkar. */
    fun kaydet(c: Context, token: String? = null) {
        // Without a session token nothing is sent and no token is fetched.
        if (Konum.oturumOku(c).token == null) return
        kapsam.launch { runCatching {
            val t = token ?: FirebaseMessaging.getInstance().token.await()
            val sp = c.getSharedPreferences("kolaysurucu", Context.MODE_PRIVATE)
            // The signature joins server, user and token, so a change in any one sends the token
            // again.
            val imza = "${Konum.oturumOku(c).apiUrl}|${Konum.oturumOku(c).kullanici}|$t"
            if (sp.getString("fcm_kayitli", null) == imza) return@launch
            Depo.al(c).api.istek("POST", "/notifications/token", JSONObject()
                .put("token", t).put("platform", "android-fcm"))
            // Saved only after istek returns; if it throws, runCatching drops the error and the
            // next call retries.
            sp.edit().putString("fcm_kayitli", imza).apply()
        } }
    }

    /** Gelen push: sohbet → mesaj bildirimi; filo değerlendirmesi → filo
     *  bildirimi; teslim → saha bildirimi; diğer → işleri çek, bayat değilse yeni iş kontrolü. */
    fun geldi(c: Context, veri: Map<String, String>) {
        kapsam.launch { pushGeldiIslem(veri, c) }
    }
}
