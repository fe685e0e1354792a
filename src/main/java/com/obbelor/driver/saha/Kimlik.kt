/*
 * Reads identity data from the chip of a Turkish ID card over NFC, and recovers the card's MRZ
 * fields from printed text or a photo. The MRZ fields come from `mrzCoz` (fed by ML Kit OCR in
 * `fotograftan`) or from typed dates through `tarihYYMMDD`. `oku` uses them as the access key: it
 * tries PACE first, falls back to BAC, then returns the raw DG1 and SOD as Base64 text. Every card
 * failure leaves `oku` as one of the `Hata` cases, so callers tell a lost connection from a wrong
 * key or any other error.
 */
package com.obbelor.driver.saha

import android.content.Context
import android.net.Uri
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.util.Base64
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException
import java.security.Security
import kotlinx.coroutines.tasks.await
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.CardAccessFile
import org.jmrtd.lds.PACEInfo

/**
 * TC kimlik kartinin cipini NFC ile okur ve kartin MRZ bilgisini
 * fotograftan cikarir.
 */
object Kimlik {

    /**
     * `tamam` checks only lengths, not digits or date validity, so it is a cheap pre-check before
     * calling `oku`.
     */
    data class Mrz(val belgeNo: String, val dogum: String, val gecerlilik: String) {
        // Belge no 8-9 karakter, tarihler YYMMDD.
        val tamam get() = belgeNo.length in 8..9 && dogum.length == 6 && gecerlilik.length == 6
    }

    /**
     * `erisim` is "PACE" or "BAC", whichever access method opened the card; `okunduAn` comes from
     * `simdiIso()` at the moment of reading.
     */
    data class Cip(
        val dg1: String,
        val sod: String,
        val erisim: String,
        val okunduAn: String,
    )

    /**
     * Each failure of `oku` surfaces as one of these subclasses, so callers can branch on type
     * instead of parsing messages.
     */
    sealed class Hata(m: String) : Exception(m) {
        class Koptu : Hata("koptu")        // kartla baglanti koptu
        class BilgiYanlis : Hata("bilgi") // MRZ bilgileri kartla uyusmuyor
        class Diger(m: String) : Hata(m)
    }

    /**
     * Once kartin CardAccess dosyasindaki PACEInfo ile PACE dener, olmazsa
     * BAC ile baglanir. DG1 ve SOD'u Base64 olarak dondurur.
     */
    fun oku(tag: Tag, mrz: Mrz): Cip {
        // Runs before any channel is opened, so the PACE and BAC cryptography find the full
        // provider.
        bcHazirla()

        val isodep = IsoDep.get(tag) ?: throw Hata.Diger("Bu kart çipli kimlik kartı değil")
        // A generous timeout leaves time for the slow key-agreement exchanges; a dropped card
        // still shows up as `TagLostException` or `IOException`.
        isodep.setTimeout(15_000)
        val kart = CardService.getInstance(isodep)
        try {
            kart.open()
            val uyg = PassportService(
                kart, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, false,
            )
            uyg.open()
            val anahtar = BACKey(mrz.belgeNo, mrz.dogum, mrz.gecerlilik)

            // PACE parametreleri kartin kendi CardAccess dosyasindan alinir;
            // okunamazsa ya da PACE basarisizsa BAC'a dusulur.
            var pace = false
            // Every exception here is swallowed, including a failing `doPACE`, so `pace` stays
            // false and control always continues to BAC.
            try {
                val cardAccessFile = CardAccessFile(uyg.getInputStream(PassportService.EF_CARD_ACCESS))
                for (sec in cardAccessFile.securityInfos) {
                    // Only PACEInfo entries are used, and the first one that succeeds ends the
                    // loop.
                    val info = sec as? PACEInfo ?: continue
                    uyg.doPACE(
                        anahtar,
                        info.objectIdentifier,
                        PACEInfo.toParameterSpec(info.parameterId),
                        info.parameterId,
                    )
                    pace = true
                    break
                }
            } catch (_: Exception) {
            }

            // The applet is selected after the access attempt; the flag tells the service whether
            // a PACE secure channel is already set up.
            uyg.sendSelectApplet(pace)
            if (!pace) {
                try {
                    uyg.doBAC(anahtar)
                } catch (e: CardServiceException) {
                    // Kart okuyucudan cekilirse kopma, BAC hatasinin icine sarili gelir.
                    throw if (kart.isConnectionLost(e)) Hata.Koptu() else Hata.BilgiYanlis()
                }
            }

            // Both files are read only after access succeeds; `use` closes each stream even if
            // reading throws.
            val dg1 = uyg.getInputStream(PassportService.EF_DG1).use { it.readBytes() }
            val sod = uyg.getInputStream(PassportService.EF_SOD).use { it.readBytes() }
            return Cip(
                Base64.encodeToString(dg1, Base64.NO_WRAP),
                Base64.encodeToString(sod, Base64.NO_WRAP),
                if (pace) "PACE" else "BAC",
                simdiIso()
            )
        } catch (e: Hata) {
            // A `Hata` raised inside, such as `BilgiYanlis` from BAC, passes through unchanged.
            throw e
        } catch (e: TagLostException) {
            throw Hata.Koptu()
        } catch (e: IOException) {
            throw Hata.Koptu()
        } catch (e: CardServiceException) {
            // The status word decides the mapping: 0x6300 or 0x6982 means a wrong key; anything
            // else is judged by its cause and message.
            throw when (e.sw) {
                // 6300 / 6982: kart erisim anahtarini reddetti, MRZ bilgisi yanlis.
                0x6300, 0x6982 -> Hata.BilgiYanlis()
                else -> {
                    // Kopma, IOException olarak sarilmis halde de gelebiliyor.
                    if (e.cause is IOException ||
                        e.message?.contains("Tag was lost", ignoreCase = true) == true
                    ) {
                        Hata.Koptu()
                    } else {
                        Hata.Diger(e.message ?: "kart")
                    }
                }
            }
        } finally {
            // `runCatching` keeps a failing close from replacing the returned value or the mapped
            // error.
            runCatching { kart.close() }
        }
    }

    // "BC" adiyla kayitli saglayici tam BouncyCastle degilse onu en basa koyar.
    private fun bcHazirla() {
        val bc = Security.getProvider("BC")
        // The class name is compared, not just presence, because another provider may be
        // registered under the name "BC".
        if (bc?.javaClass?.name != BouncyCastleProvider::class.java.name) {
            Security.removeProvider("BC")
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
    }

    /** OCR metnindeki TD1 MRZ satirlarindan belge no, dogum ve gecerlilik tarihini cikarir. */
    fun mrzCoz(metin: String): Mrz? {
        // OCR often reads the filler '<' as guillemets and adds spaces, so those are normalised
        // before lines are measured.
        val hatlar = metin.uppercase().lines()
            .map { it.replace(" ", "").replace("«", "<").replace("‹", "<").trim() }
            // MRZ satirlari uzundur ve en az bir '<' dolgu karakteri icerir.
            .filter { it.length >= 25 && it.count { c -> c == '<' } >= 1 }
        for (i in hatlar.indices) {
            val ust = hatlar[i]
            // "1<" covers OCR reading the leading 'I' as a digit; the line right after a matching
            // upper line is taken as the second MRZ line.
            if (!(ust.startsWith("I") || ust.startsWith("1<") || ust.startsWith("ID"))) continue
            if (!ust.contains("TUR")) continue
            val alt = hatlar.getOrNull(i + 1) ?: continue

            // Padding to 30 (the TD1 line length) keeps the fixed substrings below in range when
            // OCR drops trailing fillers.
            val ust30 = ust.padEnd(30, '<')
            val alt30 = alt.padEnd(30, '<')

            // The document number is not passed through `sayisal`, so letters in it are kept and
            // weighted as letters by `hane`.
            val belgeNo = ust30.substring(5, 14)
            val belgeNoKontrol = sayisal(ust30.substring(14, 15))

            val dogum = sayisal(alt30.substring(0, 6))
            val dogumKontrol = sayisal(alt30.substring(6, 7))

            val gecerlilik = sayisal(alt30.substring(8, 14))
            val gecerlilikKontrol = sayisal(alt30.substring(14, 15))

            // Belge numarasindaki '<' dolgularini sil.
            val belgeTemiz = belgeNo.replace("<", "")

            // A candidate is accepted only if all three check digits match; a non-digit check
            // character gives null and never matches.
            if (kontrol(belgeNo) != belgeNoKontrol.toIntOrNull() ||
                kontrol(dogum) != dogumKontrol.toIntOrNull() ||
                kontrol(gecerlilik) != gecerlilikKontrol.toIntOrNull()
            ) continue

            // Tarihler tamamen rakam olmali.
            if (dogum.any { !it.isDigit() } || gecerlilik.any { !it.isDigit() }) continue

            return Mrz(belgeTemiz, dogum, gecerlilik)
        }
        return null
    }

    /** Fotograftaki metni ML Kit ile okuyup [mrzCoz]'a verir. */
    @Throws(IOException::class)
    suspend fun fotograftan(c: Context, uri: Uri): Mrz? {
        // `fromFilePath` can throw `IOException`, which is declared and not caught here.
        val img = InputImage.fromFilePath(c, uri)
        val tanima = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        return try {
            mrzCoz(tanima.process(img).await().text)
        } finally {
            // The recognizer is closed even when `process` or `await` fails.
            tanima.close()
        }
    }

    /**
     * GG.AA.YY ya da GG.AA.YYYY bicimindeki tarihi YYMMDD'ye cevirir;
     * ay ya da gun gecersizse null doner.
     */
    fun tarihYYMMDD(s: String): String? {
        // Separators are dropped, so "15.03.1990" becomes "15031990".
        val d = s.filter { it.isDigit() }

        // Day, month and year are reordered: "15031990" gives "90"+"03"+"15" = "900315", and the
        // six-digit "150390" gives the same; an eight-digit year keeps only its last two digits.
        val yymmdd = when (d.length) {
            6 -> d.substring(4, 6) + d.substring(2, 4) + d.substring(0, 2)
            8 -> d.substring(6, 8) + d.substring(2, 4) + d.substring(0, 2)
            else -> null
        } ?: return null

        val ay = yymmdd.substring(2, 4).toInt()
        val gun = yymmdd.substring(4, 6).toInt()

        // The day is checked only against 1..31, so 31 February passes.
        return if (ay in 1..12 && gun in 1..31) yymmdd else null
    }

    // MRZ kontrol hanesi: 7-3-1 agirlikli toplamin 10'a gore kalani.
    private fun kontrol(s: String): Int {
        val agirlik = intArrayOf(7, 3, 1)
        // Example: "740812" gives 7·7+4·3+0·1+8·7+1·3+2·1 = 122, so the check digit is 2.
        return s.indices.sumOf { hane(s[it]) * agirlik[it % 3] } % 10
    }

    /**
     * Mapping '<' and any other character to 0 makes filler positions add nothing to the sum.
     */
    private fun hane(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'A'..'Z' -> c - 'A' + 10
        else -> 0
    }

    /**
     * OCR'in rakam yerine okudugu harfleri benzedikleri rakama cevirir.
     *   O/D/Q -> 0, I/L -> 1, Z -> 2, S -> 5, G -> 6, B -> 8
     */
    private fun sayisal(s: String): String = s.map {
        when (it) {
            'O', 'D', 'Q' -> '0'
            'I', 'L' -> '1'
            'Z' -> '2'
            'S' -> '5'
            'G' -> '6'
            'B' -> '8'
            else -> it
        }
    }.joinToString("")
}
