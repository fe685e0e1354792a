/*
 * Renders the body of one step card inside a Compose column. It shows the step heading, an
 * optional description and target lines, and a directions button while the driver is heading to
 * loading or delivery. Below that is an action area with PIN boxes, photo capture, an error line,
 * a missing-info line and the step button. All inputs come through the parameters. The PIN text
 * and the two photo-less flags are shared MutableState objects reached through delegated
 * properties, so writes here go straight to their owner. The step button either sets fotosuzSor to
 * raise the photo-less question or calls gonder to submit.
 */
package com.obbelor.driver.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.ui.tur.turHedefi
import com.obbelor.driver.veri.Adim
import com.obbelor.driver.veri.Asama
import com.obbelor.driver.veri.FotoOgesi
import com.obbelor.driver.veri.Kayit
import com.obbelor.driver.veri.Rota
import com.obbelor.driver.veri.RotaNoktasi

/**
 * Adım kartının içeriği: adım başlığı, açıklama, hedefler, yol tarifi,
 * PIN, fotoğraf alanı ve adım düğmesi.
 *
 * [gonder] adımın gönderimini yapar.
 */
@Composable
internal fun ColumnScope.AdimKartiIcerik(
    adim: Adim,
    toplam: Int,
    metin: Metin,
    hedef: List<String>,
    rota: List<RotaNoktasi>?,
    adres: String?,
    asama: Asama,
    context: Context,
    kayit: Kayit?,
    odak: FocusRequester,
    hata: String?,
    eksik: String?,
    pinTamam: Boolean,
    mesgul: Boolean,
    fotolar: List<FotoOgesi>,
    pinState: MutableState<String>,
    cekici: FotoCekici,
    fotosuzOnayState: MutableState<Boolean>,
    fotosuzSorState: MutableState<Boolean>,
    gonder: () -> Unit,
) {
    /**
     * Reading pin reads pinState and assigning it writes pinState, so every composable observing
     * that state recomposes on each keystroke.
     */
    var pin by pinState
    /**
     * Read-only here; it is consulted only when the step button is pressed, to decide whether the
     * photo-less question is still needed.
     */
    val fotosuzOnay by fotosuzOnayState
    /**
     * Writable because the button handler sets it to true; this function never sets it back to
     * false.
     */
    var fotosuzSor by fotosuzSorState

    // As a ColumnScope extension it can only be called from inside a Column scope, and it lays out
    // its own padded column with 14 dp spacing.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The sequence label comes from metin.adimSiradaki using the step's sira and the total
        // step count, together with the primary container colour.
        AdimBasligi(
            adim,
            toplam,
            metin.adimSiradaki(adim.sira, toplam),
            MaterialTheme.colorScheme.primaryContainer,
        )
        // Nothing is drawn when adimMetni returns null for the step's aciklama.
        metin.adimMetni(adim.aciklama)?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
        }
        // Hedef satırları alt alta
        if (hedef.isNotEmpty()) {
            // Joining with newlines gives each target its own line inside a single Text, for
            // example two targets produce two lines.
            Text(hedef.joinToString("\n"), fontSize = 15.sp)
        }

        // Rota varsa yol tarifi için harita adresi
        val haritaAdresi = rota?.let {
            // The second argument is true only in the TESLIMATA_GIT stage, and the pickup
            // address is null when there is no kayit; haritaAdresi itself stays null when rota
            // is null.
            Rota.haritaAdresi(
                it,
                asama == Asama.TESLIMATA_GIT,
                kayit?.metin("pickup_address"),
            )
        }
        // Yükleme ya da teslimat yolundayken yol tarifi düğmesi
        if ((adres != null || haritaAdresi != null) &&
            (asama == Asama.YUKLEMEYE_GIT || asama == Asama.TESLIMATA_GIT)
        ) {
            // Both the map address and the plain address are passed on, so yolTarifiAc
            // receives whichever is present, and either one alone is enough to show the
            // button.
            OutlinedButton(
                onClick = { yolTarifiAc(context, haritaAdresi, adres) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
            ) { Text(metin.yolTarifi) }
        }

        // The turHedefi tags such as "islemAlani" mark areas by string key, so renaming a tag
        // breaks anything that looks it up by that key.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .turHedefi("islemAlani"),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (adim.pinGerekli) {
                Text(
                    metin.pinYaz,
                    fontWeight = FontWeight.SemiBold,
                )
                PinKutulari(
                    pin,
                    {
                        // Non-digits are dropped before truncating, for example typing
                        // "12a3-4567" stores "123456".
                        pin = it.filter { ch -> ch.isDigit() }
                            .take(6)
                    },
                    Modifier
                        .focusRequester(odak)
                        .turHedefi("pinKutulari"),
                )
            }

            if (adim.fotoGerekli) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .turHedefi("fotoAlani")
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant,
                            RoundedCornerShape(12.dp),
                        )
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
                        Text(
                            metin.adimFotoBaslik,
                            modifier = Modifier.padding(start = 8.dp),
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 16.sp,
                        )
                    }
                    // Capture buttons work through the cekici passed in, and the strip below
                    // shows the current fotolar list.
                    FotoDugmeleri(cekici)
                    FotoSeridi(fotolar)
                }
            }

            // The error line appears whenever hata is non-null, independent of the PIN
            // content.
            hata?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 15.sp,
                )
            }
            // Eksik bilgi, PIN girilmeye başlanınca gösterilir
            if (eksik != null && pin.isNotEmpty()) {
                // eksik can be used as a String here because the null check above smart-casts
                // the parameter.
                Text(
                    eksik,
                    modifier = Modifier.fillMaxWidth(),
                    color = Turuncu,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // Fotoğraf gereken adımda hatasız fotoğraf yoksa ve fotoğrafsız
            // onay verilmediyse önce sorulur; aksi hâlde adım gönderilir
            val dugmeMetni = adim.dugmeMetni(metin)
            BuyukDugme(
                dugmeMetni,
                Modifier.turHedefi("adimDugmesi"),
                pinTamam,
                mesgul,
            ) {
                // Example: with two photos whose hata values are both non-null and no
                // photo-less consent, only fotosuzSor is set and gonder is not called; a
                // single photo with null hata is enough to submit.
                if (adim.fotoGerekli && !fotolar.any { it.hata == null } && !fotosuzOnay) {
                    fotosuzSor = true
                } else {
                    gonder()
                }
            }
        }
    }
}
