/*
 * Translates the fixed Turkish job-status titles and step descriptions by exact-text lookup in a
 * single map. Only the language code "en" uses the map. Any other code, and any text without an
 * entry, comes back unchanged, so callers can always show the result.
 */
package com.obbelor.driver.ui

/** Sabit Türkçe durum ve açıklama metinlerini seçili dile göre çevirir.
 *  Yalnızca İngilizce için sözlük vardır; diğer dillerde (ve bir eşleşme
 *  bulunmadığında) metin olduğu gibi döner. */
object Sozluk {

    /**
     * The input is trimmed only for the lookup, and the fallback returns the original untrimmed
     * text. For example, cevir("en", " İş Kabul Edildi ") gives "Job accepted", while cevir("en",
     * "x ") gives "x ". The match on kod is case-sensitive, so "EN" falls to the else branch.
     * Supporting another language needs a new branch here plus its own map.
     */
    fun cevir(kod: String, tr: String): String = when (kod) {
        "en" -> INGILIZCE[tr.trim()] ?: tr
        else -> tr
    }

    /**
     * Keys must match the caller's Turkish text character for character, including case and the em
     * dash, or the lookup falls back to the original. Entries come in title and description pairs
     * for each job stage, followed by the driver's step hints. With mapOf, a duplicated key keeps
     * only its last value.
     */
    private val INGILIZCE = mapOf(
        "İş Ataması Yapıldı" to "Job assigned",
        "Dispatcher sürücüyü göreve atadı" to "The dispatcher assigned the driver to the job",
        "İş Kabul Edildi" to "Job accepted",
        "Sürücü görevi kabul etti" to "The driver accepted the job",
        "Yükleme Noktasına Geçiyor" to "Heading to loading point",
        "Sürücü yükleme noktasına doğru yola çıktı" to "The driver set off for the loading point",
        "Yükleme Noktasına Ulaşıldı" to "Arrived at loading point",
        "Sürücü yükleme adresine ulaştı" to "The driver reached the loading address",
        "Yükleme Bekleniyor" to "Waiting for loading",
        "Rampa veya operatör bekleniyor" to "Waiting for a ramp or operator",
        "PIN Doğrulaması" to "PIN verification",
        "Müşteriden alınan PIN kodu ile yükleme onaylanır" to "Loading is confirmed with the PIN code from the customer",
        "Yükleme Tamamlandı" to "Loading completed",
        "Mal araca yüklendi" to "The goods were loaded onto the vehicle",
        "Yükleme Evrakları Kaydedildi" to "Loading documents saved",
        "İrsaliye, CMR ve yükleme evrakları sisteme kaydedildi" to "Waybill, CMR and loading documents were saved to the system",
        "Sevkiyata Çıkıldı" to "Out for delivery",
        "Sürücü teslimat noktasına doğru yola çıktı" to "The driver set off for the delivery point",
        "Teslimat Noktasına Ulaşıldı" to "Arrived at delivery point",
        "Sürücü teslimat adresine ulaştı" to "The driver reached the delivery address",
        "Boşaltma Yapılıyor" to "Unloading",
        "Mal araçtan boşaltılıyor" to "The goods are being unloaded from the vehicle",
        "Teslim Evrakları Kaydedildi" to "Delivery documents saved",
        "Teslim belgesi, irsaliye ve teslim evrakları kaydedildi" to "Proof of delivery, waybill and delivery documents were saved",
        "İş Tamamlandı" to "Job completed",
        "Tüm görev başarıyla tamamlandı" to "The whole job was completed successfully",
        "Ofis bu işi sana atadı" to "The office assigned this job to you",
        "İşi kabul et — konum takibi bu adımdan sonra başlar (demoda başlamaz)" to "Accept the job — location tracking starts after this step (not in the demo)",
        "Yükleme adresine doğru yola çık" to "Set off for the loading address",
        "Yükleme adresine vardığında bas" to "Tap when you reach the loading address",
        "Müşteriden aldığın PIN kodu ile yükleme onaylanır — demoda kod 1234" to "Loading is confirmed with the PIN from the customer — the demo code is 1234",
        "İrsaliye, CMR ve yükleme evraklarının fotoğrafı" to "Photo of the waybill, CMR and loading documents",
        "Teslimat adresine doğru yola çık" to "Set off for the delivery address",
        "Teslimat adresine vardığında bas" to "Tap when you reach the delivery address",
        "Teslim belgesi ve irsaliyenin fotoğrafı" to "Photo of the proof of delivery and waybill",
        "Tüm görev tamamlandı" to "The whole job is completed"
    )
}
