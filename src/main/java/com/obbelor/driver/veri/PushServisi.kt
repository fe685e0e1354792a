package com.obbelor.driver.veri

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM servisi: yenilenen token’ı ve gelen mesaj verisini Push’a iletir.
 */
class PushServisi : FirebaseMessagingService() {
    /**
     * Passing the fresh token spares kaydet a second fetch; applicationContext outlives this
     * service call.
     */
    override fun onNewToken(token: String) { Push.kaydet(applicationContext, token) }
    override fun onMessageReceived(m: RemoteMessage) {
        Push.geldi(applicationContext, m.data)
    }
}
