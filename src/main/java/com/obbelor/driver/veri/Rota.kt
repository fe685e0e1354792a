/*
 * Reads waypoint JSON into validated points, finds which point matches the loading address, and
 * builds a Google Maps driving-directions URL that goes either to that point or on to the final
 * point. haritaAdresi needs at least two points, which json guarantees when it returns non-null.
 * yuklemeSirasi supplies the index that splits the route, and seyrelt caps the stops between it
 * and the end.
 */
package com.obbelor.driver.veri

import java.net.URLEncoder
import java.util.Locale
import kotlin.math.abs

import org.json.JSONObject

/**
 * Rota noktaları: JSON'dan okunur ve Google Haritalar yol tarifi adresine aktarılır.
 */
object Rota {

    /** JSON → nokta listesi. Geçersiz/boş/tek noktalı rota için null. */
    fun json(o: JSONObject?): List<RotaNoktasi>? {
        // A null object or a missing "waypoints" array gives null.
        val arr = o?.optJSONArray("waypoints") ?: return null
        // Entries that are not objects are dropped, so result indices can differ from the JSON
        // array positions.
        val noktalar = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)
        }.mapNotNull { n ->
            val lat = n.optDouble("lat", Double.NaN)
            val lng = n.optDouble("lng", Double.NaN)
            // NaN ya da aralık dışı noktalar atlanır.
            if (lat.isNaN() || lng.isNaN() || abs(lat) > 90 || abs(lng) > 180) return@mapNotNull null
            RotaNoktasi(lat, lng, n.str("label"))
        }
        // Fewer than two valid points gives null, even if one point was valid.
        return noktalar.takeIf { it.size >= 2 }
    }

    /**
     * Yükleme adresine etiketi uyan ilk noktanın sırası (son nokta hariç). Etiket ile adres normalleştirilip
     * eşitlik ya da önek eşleşmesiyle karşılaştırılır; eşleşme yoksa 0.
     */
    fun yuklemeSirasi(n: List<RotaNoktasi>, yuklemeAdresi: String?): Int {
        val y = yuklemeAdresi?.let(::normal)?.takeIf { it.length >= 3 } ?: return 0
        // The last point is skipped because it is the delivery destination, so the result is
        // always below n.size - 1.
        for (i in 0 until n.size - 1) {
            val e = n[i].etiket?.let(::normal)?.takeIf { it.length >= 3 } ?: continue
            // The prefix test works both ways, so the label "merkez depo" matches the address
            // "merkez depo kapı 3". The minimum length of 3 stops a very short string from
            // prefix-matching almost anything.
            if (e == y || y.startsWith(e) || e.startsWith(y)) return i
        }
        return 0
    }

    /**
     * Haritada açılacak Google Haritalar adresi. [teslimata] ise hedef son noktadır ve yükleme noktasından
     * sonraki ara noktalar (seyreltilerek) yol üstü durak olarak eklenir; değilse hedef yükleme noktasıdır.
     */
    fun haritaAdresi(n: List<RotaNoktasi>, teslimata: Boolean, yuklemeAdresi: String?): String? {
        if (n.size < 2) return null
        val y = yuklemeSirasi(n, yuklemeAdresi)
        val hedef = if (teslimata) n.last() else n[y]
        // The stops are taken strictly between the loading point and the last point. When y is
        // n.size - 2 the range is empty.
        val yollar = if (teslimata) seyrelt(n.subList(y + 1, n.size - 1)) else emptyList()
        return buildString {
            append("https://www.google.com/maps/dir/?api=1&destination=")
            append(kodla(nokta(hedef)))
            if (yollar.isNotEmpty()) {
                append("&waypoints=")
                append(kodla(yollar.joinToString("|") { nokta(it) }))
            }
            append("&travelmode=driving")
        }
    }

    // Ara durakları en fazla ARA_DURAK_SINIRI noktaya eşit aralıkla seyreltir; uç noktalar korunur.
    const val ARA_DURAK_SINIRI = 9

    private fun seyrelt(l: List<RotaNoktasi>): List<RotaNoktasi> {
        if (l.size <= ARA_DURAK_SINIRI) return l
        // With 21 stops, i*20/8 picks indices 0,2,5,7,10,12,15,17,20, so the first and last are
        // kept.
        return (0 until ARA_DURAK_SINIRI).map { i -> l[i * (l.size - 1) / (ARA_DURAK_SINIRI - 1)] }
    }

    /**
     * Locale.US forces a dot decimal separator, so a Turkish default locale cannot write
     * coordinates with commas.
     */
    private fun nokta(p: RotaNoktasi): String =
        String.format(Locale.US, "%.6f,%.6f", p.lat, p.lng)

    /**
     * This also percent-encodes the comma and the "|" separator.
     */
    private fun kodla(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Boşluk/büyük-küçük harf toleranslı eşleme için adres normali. */
    private fun normal(s: String): String = s.trim().lowercase(Locale.forLanguageTag("tr")).replace(Regex("\\s+"), " ")
}
