/*
 * Hosts the Compose root, turns intent extras into Gezinti requests, and tells Konum whether the
 * UI is visible.
 */
package com.obbelor.driver

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.obbelor.konum.Konum

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped when state is restored, so a recreated activity does not repeat a request from
        // its launch intent.
        if (savedInstanceState == null) bildirimIstegi(intent)
        setContent { Kok() }
    }

    // Uygulama açıkken gelen intent de aynı şekilde iletilir.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then return this intent instead of the launch intent.
        setIntent(intent)
        bildirimIstegi(intent)
    }

    private fun bildirimIstegi(i: Intent?) {
        // Example: type=fleet_submission sets bildirimlerIstegi and removes type, so the handover
        // check below sees null; likewise handover is skipped when bildirimlerim is also true.
        if (i?.getBooleanExtra("kolaysurucu.bildirimlerim", false) == true ||
            i?.getStringExtra("type") == "fleet_submission") {
            // İstek bir kez işlensin diye ekstralar kaldırılır.
            i?.removeExtra("kolaysurucu.bildirimlerim")
            i?.removeExtra("type")
            Gezinti.bildirimlerIstegi.value = true
        }
        // El değişikliği bildirimi (type=handover): sahaya git.
        if (i?.getStringExtra("type") == "handover") {
            i.removeExtra("type")
            Gezinti.sahaIstegi.value = true
        }
        // Sohbet bildirimi: gelen anahtar sohbet isteği olarak iletilir.
        i?.getStringExtra("kolaysurucu.sohbet")?.let { anahtar ->
            i.removeExtra("kolaysurucu.sohbet")
            Gezinti.sohbetIstegi.value = anahtar
        }
    }

    // Arayüzün görünür olup olmadığı Konum'a bildirilir.
    override fun onStart() {
        super.onStart()
        Konum.arayuzCanli = true
    }

    override fun onStop() {
        // The flag is cleared before super.onStop runs.
        Konum.arayuzCanli = false
        super.onStop()
    }
}
