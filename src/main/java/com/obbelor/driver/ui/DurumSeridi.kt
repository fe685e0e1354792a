/*
 * Shows a strip of colored pills for tracking state or its problem, internet connectivity, the
 * number of queued items and a lost session. A coroutine started once keeps looping. Each pass
 * reads a status map from Konum.durum and connectivity on the IO dispatcher, packs them into a
 * Seritte snapshot held in Compose state, then waits, and each new snapshot recomposes the
 * FlowRow. internetVar supplies the connectivity flag and Hap draws each pill.
 */
package com.obbelor.driver.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.LocationOff
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.veri.Depo
import com.obbelor.konum.Konum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Durum şeridi: takip durumu / sorunu, internet, bekleyen kuyruk ve düşen oturum.
 *
 * Durum ana iş parçacığını bloklamasın diye IO'da, 4 sn'de bir yoklanır.
 */
@Composable
fun DurumSeridi(modifier: Modifier = Modifier) {
    val baglam = LocalContext.current
    val metin = LocalMetin.current
    val depo = remember { Depo.al(baglam) }
    // This count is copied into each snapshot, so the strip shows a change in it only after the
    // next poll.
    val bekleyenAdim by depo.kuyrukSayisi.collectAsState()

    // Stays null until the first poll succeeds and becomes null again after a failed one; while it
    // is null the strip draws nothing.
    var durum by remember { mutableStateOf<Seritte?>(null) }
    // The Unit key starts the loop once when the strip enters composition, and the loop is
    // cancelled when the strip leaves it.
    LaunchedEffect(Unit) {
        while (true) {
            // Jeder Fehler hier wird verschluckt — die Zeile bleibt dann einfach weg.
            val yeniDurum = withContext(Dispatchers.IO) {
                try {
                    val d = Konum.durum(baglam)
                    // The first matching branch wins. For example, if location is off and
                    // background use is also restricted, only konumKapali is shown.
                    val sorun = when {
                        d["konumAcik"] == false -> metin.konumKapali
                        d["arkaPlanKisitli"] == true -> metin.pilKisitli
                        // Using != true makes a missing or non-boolean key count as false, so a
                        // session that is active but neither in the foreground nor running is
                        // reported as failed to start.
                        d["aktif"] == true && d["onPlanda"] != true && d["calisiyor"] != true ->
                            metin.takipBaslatilamadi
                        else -> null
                    }
                    Seritte(
                        takipAcik = d["calisiyor"] == true,
                        takipSorun = sorun,
                        internet = internetVar(baglam),
                        bekleyenKonum = (d["bekleyen"] as? Number)?.toLong() ?: 0L,
                        bekleyenAdim = bekleyenAdim,
                        oturumDustu = (d["oturumDustu"] == true),
                    )
                } catch (t: Throwable) {
                    null
                }
            }
            durum = yeniDurum
            delay(4_000)
        }
    }
    // Returning early from the composable emits no layout, so the strip takes no space.
    val d = durum ?: return
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val sorun = d.takipSorun
        // A problem pill replaces the tracking-on pill; with no problem and tracking stopped, no
        // tracking pill appears.
        if (sorun != null) {
            Hap(Icons.Outlined.LocationOff, sorun, Kirmizi)
        } else if (d.takipAcik) {
            Hap(Icons.Outlined.LocationOn, metin.takipAcik, Yesil)
        }
        if (d.internet) {
            Hap(Icons.Outlined.Wifi, metin.bagli, Yesil)
        } else {
            Hap(Icons.Outlined.WifiOff, metin.internetYok, Turuncu)
        }
        // Location and step queues are summed. For example, 3 locations plus 2 steps gives
        // bekliyor(5). The icon shows whether an upload is currently possible.
        val bekleyen = d.bekleyenKonum + d.bekleyenAdim
        if (bekleyen > 0) {
            Hap(
                if (d.internet) Icons.Outlined.CloudUpload else Icons.Outlined.CloudOff,
                metin.bekliyor(bekleyen),
                Turuncu,
            )
        }
        // Oturum düştüyse kırmızı uyarı.
        if (d.oturumDustu) {
            Hap(Icons.Outlined.LocationOn, metin.oturumDustu, Kirmizi)
        }
    }
}

/**
 * Returns true only when an active network exists and reports both INTERNET and VALIDATED. A
 * connected network that the system has not validated yields false.
 */
fun internetVar(c: Context): Boolean {
    val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val ag = cm.activeNetwork ?: return false
    val yetenek = cm.getNetworkCapabilities(ag) ?: return false
    return yetenek.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        && yetenek.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/**
 * The background uses the same color at 12% alpha; the icon has no content description because the
 * text carries the meaning.
 */
@Composable
private fun Hap(icon: ImageVector, text: String, color: Color) {
    Row(
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = color)
        Text(text, color = color, fontSize = 12.sp)
    }
}
