/*
 * Supplies every piece of user-facing text through an abstract bundle, with one concrete instance
 * per language. LocalMetin hands the active bundle to Compose, and Tr is used when no bundle has
 * been provided. The companion lists the available bundles and turns a stored language code back
 * into one of them. Subclasses supply every string and formatting function. The base class adds
 * shared logic on top of them: translating step names through Sozluk, mapping each Asama to its
 * label, and rewriting known Turkish server errors into the active language.
 */
package com.obbelor.driver.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.obbelor.driver.veri.Asama
import java.util.Locale

/** Uygulama genelinde etkin metin paketi. */
val LocalMetin: ProvidableCompositionLocal<Metin> = staticCompositionLocalOf<Metin> { Tr }

/** Çevrilebilir tüm arayüz metnini taşıyan dil altyapısı. */
abstract class Metin(val kod: String, val yerel: Locale, val sagdanSola: Boolean = false) {
    /**
     * Holds what is shared by every language rather than owned by one bundle: the bundle registry,
     * the code lookup and the text-size factors.
     */
    companion object {
        /**
         * Lazy, so the list of Tr and En is built on first access rather than when the companion
         * is set up. Its order is the order in which bul tests the bundles.
         */
        val HEPSI: List<Metin> by lazy { listOf(Tr, En) }
        /**
         * Compares codes by exact string equality and returns the first match. A null code, or one
         * that no bundle's kod equals (different letter case included), falls back to Tr, so
         * callers always get a usable bundle.
         */
        fun bul(kod: String?): Metin = HEPSI.firstOrNull { it.kod == kod } ?: Tr
        /**
         * Four fixed text-size multipliers, from 1.0 up to 1.5. They are the same for every
         * language because they live in the companion, not in the bundles.
         */
        val OLCEKLER = listOf(1.0f, 1.15f, 1.30f, 1.50f)
    }

    /**
     * A concrete English string held in the base class, so every bundle returns the same English
     * text here whatever its kod is.
     */
    val aciklamaEn: String = "ExampleFleet Driver collects location data to enable live job tracking, route deviation alerts and delivery records, even when the app is closed or not in use."

    /** Adım adını etkin dile çevirir. */
    fun adimMetni(tr: String?): String? = tr?.let { Sozluk.cevir(kod, it) }

    /**
     * An exhaustive when with no else branch, so any new Asama value fails to compile until it is
     * mapped here. Each branch reads one of the abstract asama* strings that every subclass must
     * define.
     */
    fun asamaAdi(a: Asama): String = when (a) {
        Asama.KABUL -> asamaKabul
        Asama.YUKLEMEYE_GIT -> asamaYuklemeyeGit
        Asama.YUKLEME -> asamaYukleme
        Asama.TESLIMATA_GIT -> asamaTeslimataGit
        Asama.TESLIMAT -> asamaTeslimat
    }

    /** Sunucudan gelen Türkçe hata metnini etkin dile uyarlar; tanınmayan metin olduğu gibi döner. */
    fun hata(tr: String?): String {
        // A missing server message becomes the generic gonderilemedi text, so callers never get
        // null back.
        if (tr == null) return gonderilemedi
        // Server messages are already Turkish, so the Turkish bundle returns them unchanged. All
        // the pattern matching below runs only for other language codes.
        if (kod == "tr") return tr
        // Captures the quoted step name. For example, Önce "2. Yükleme" tamamlanmalı gives ad = 2.
        // Yükleme. Only a match at the start of the message counts.
        Regex("^Önce \"(.+)\" tamamlanmalı").find(tr)?.let { m ->
            val ad = m.groupValues[1]
            // Strips a leading number, dot and space before the lookup, so 2. Yükleme is
            // translated as Yükleme. If the lookup gives null, the full captured name, number
            // included, is passed to oncekiBitmeli instead.
            return oncekiBitmeli(adimMetni(Regex("^\\d+\\. ").replace(ad, "")) ?: ad)
        }
        // Captures everything after the colon up to the first period. For example, Önce açık
        // işinizi bitirin: AB-12. passes AB-12 to acikIsVar. Any text after that period is
        // dropped.
        Regex("^Önce açık işinizi bitirin: ([^.]+)").find(tr)?.let { m ->
            return acikIsVar(m.groupValues[1])
        }
        // Checks run in order and the first match wins. The PIN text must open the message, while
        // the next two phrases may appear anywhere in it.
        if (tr.startsWith("PIN hatalı")) return pinHatali
        if (tr.contains("zaten işlenmiş")) return zatenIslenmis
        if (tr.contains("size atanmamış")) return atanmamis
        // A message that matches no pattern is shown as is, so it stays in Turkish even under
        // another language.
        return tr
    }

    /**
     * Each bundle builds these messages from their arguments. acikIsVar receives the text captured
     * by hata's open-job pattern, already cut off at the first period.
     */
    abstract fun acikIsVar(x: String): String
    abstract fun adimGecmis(s: Int, t: Int): String
    abstract fun adimGelecek(s: Int, t: Int): String
    abstract fun adimSiradaki(s: Int, t: Int): String
    /**
     * Receives two counts and a name. asamaAdi is the base-class source of localized stage names
     * that can be passed in as ad.
     */
    abstract fun asama(i: Int, n: Int, ad: String): String
    /**
     * Takes a Long, unlike the other counts here, which are Int.
     */
    abstract fun bekliyor(n: Long): String
    abstract fun demoAciklama(pin: String): String
    abstract fun ekler(n: Int): String
    abstract fun firmaAskida(ad: String): String
    abstract fun fotoFazlaSecildi(eklenen: Int, n: Int): String
    abstract fun fotoKalan(kalan: Int, n: Int): String
    abstract fun fotoSayisi(n: Int, bekleyen: Int): String
    abstract fun fotoSiniriDoldu(n: Int): String

    /**
     * Every subclass must give a value for each string below. Base-class code reads some of them
     * directly: gonderilemedi, pinHatali, zatenIslenmis and atanmamis in hata, and the five asama*
     * strings in asamaAdi. Renaming or removing those breaks hata or asamaAdi as well as the
     * subclasses.
     */
    abstract val aciklama1: String
    abstract val aciklama2: String
    abstract val aciklamaBaslik: String
    abstract val acil: String
    abstract val aciliyet: String
    abstract val adimFotoBaslik: String
    abstract val adimKuyrukta: String
    abstract val arac: String
    abstract val aracYok: String
    abstract val arizaAciklama: String
    /**
     * These five must stay in step with the branches of asamaAdi, one string per Asama value.
     */
    abstract val asamaKabul: String
    abstract val asamaTeslimat: String
    abstract val asamaTeslimataGit: String
    abstract val asamaYukleme: String
    abstract val asamaYuklemeyeGit: String
    abstract val atanmamis: String
    abstract val atanmisIsYok: String
    abstract val atanmisIsYokAlt: String
    abstract val ayarlar: String
    abstract val ayarlariAc: String
    abstract val baglamiKaldir: String
    abstract val baglanilamadi: String
    abstract val bagli: String
    abstract val baskaFirma: String
    abstract val ben: String
    abstract val bildir: String
    abstract val bildirAlt: String
    abstract val bildirim: String
    abstract val bildirimAlt: String
    abstract val bildirimIzniKapali: String
    abstract val bildirimOnaylandi: String
    abstract val bildirimReddedildi: String
    abstract val bildirimYok: String
    abstract val bildirimYokAlt: String
    abstract val bildirimiDene: String
    abstract val bildirimlerim: String
    abstract val bilgilerBayat: String
    abstract val bugun: String
    abstract val cevabiniYaz: String
    abstract val cevapla: String
    abstract val cikis: String
    abstract val cikisAciklama: String
    abstract val cikisSoru: String
    abstract val cikisYap: String
    abstract val dBeklemeBitti: String
    abstract val dBitti: String
    abstract val dGonderilemedi: String
    abstract val dGonderiliyor: String
    abstract val dIsiBitir: String
    abstract val dIsiKabulEt: String
    abstract val dKaydetDevam: String
    abstract val dOnayBekliyor: String
    abstract val dOnayla: String
    abstract val dOnaylandi: String
    abstract val dReddedildi: String
    abstract val dTamamlandi: String
    abstract val dVardim: String
    abstract val dYolaCiktim: String
    abstract val degistir: String
    abstract val demoAta: String
    abstract val demoBastan: String
    abstract val demoBildirim: String
    abstract val demoEtiket: String
    abstract val demoGelecek: String
    abstract val demoIs: String
    abstract val demoIzinYok: String
    abstract val demoOnayNotu: String
    abstract val demoSil: String
    abstract val demoSilindi: String
    abstract val denemeBildirim: String
    abstract val depoFull: String
    abstract val devam: String
    abstract val dil: String
    abstract val dilAdi: String
    abstract val dispatcheraYaz: String
    abstract val dispatcherdanMesaj: String
    abstract val dun: String
    abstract val durumBekliyor: String
    abstract val durumGitti: String
    abstract val durumHata: String
    abstract val durumOkundu: String
    abstract val eklerYukleniyor: String
    abstract val eksikAlan: String
    abstract val fAriza: String
    abstract val fCeza: String
    abstract val fFis: String
    abstract val fHasar: String
    abstract val filoCevrimdisi: String
    abstract val filoKapali: String
    abstract val filoKapaliAlt: String
    abstract val destekKapaliEtiket: String
    abstract val firmaAdresiYok: String
    abstract val firmaAlani: String
    abstract val firmaBulunamadi: String
    abstract val firmaKuruluyor: String
    abstract val firmaOrnek: String
    abstract val fotoBekliyor: String
    abstract val fotoCek: String
    abstract val fotoEtiket: String
    abstract val fotoGerekir: String
    abstract val fotoGitti: String
    abstract val fotoGonder: String
    abstract val fotoGosterilemedi: String
    abstract val fotoHazirlanamadi: String
    abstract val fotoIsleniyor: String
    abstract val fotoReddedildi: String
    abstract val fotoYuklenemedi: String
    abstract val fotograf: String
    abstract val fotosuzAciklama: String
    abstract val fotosuzBaslik: String
    abstract val fotosuzDevam: String
    abstract val galeridenSec: String
    abstract val gecersizSayi: String
    abstract val gecisSesleri: String
    abstract val gecisSesleriAlt: String
    abstract val geri: String
    abstract val girisBasarisiz: String
    abstract val girisBeklenmeyen: String
    abstract val girisKullaniciYok: String
    abstract val girisYap: String
    abstract val gizle: String
    abstract val gonder: String
    /**
     * Besides any direct use, hata returns this when the server message is null.
     */
    abstract val gonderilemedi: String
    abstract val goster: String
    abstract val guncelle: String
    abstract val guncellemeAciklama: String
    abstract val guncellemeGerekli: String
    abstract val guncellemeIndi: String
    abstract val hArayin: String
    abstract val hAriza: String
    abstract val hTrafik: String
    abstract val hVardim: String
    abstract val hYoldayim: String
    abstract val hasarAciklama: String
    abstract val hayirTesekkurler: String
    abstract val herZaman: String
    abstract val herZamanAlt: String
    abstract val ihlalTarihi: String
    abstract val internetYok: String
    abstract val iseDevam: String
    abstract val isiAc: String
    abstract val islerAlinamadi: String
    abstract val islerim: String
    abstract val islerimeDon: String
    abstract val istasyon: String
    abstract val istegeBagli: String
    abstract val istegeBagliEk: String
    abstract val izinAlt: String
    abstract val izinBaslik: String
    abstract val izinVer: String
    abstract val kDiger: String
    abstract val kHgs: String
    abstract val kKopru: String
    abstract val kLastik: String
    abstract val kOtopark: String
    abstract val kYikama: String
    abstract val kabulEdiyorum: String
    abstract val kaldir: String
    abstract val kameraAcilamadi: String
    abstract val kameraIzniAciklama: String
    abstract val kameraIzniBaslik: String
    abstract val kameraIzniReddedildi: String
    abstract val kanalFilo: String
    abstract val kanalFiloAlt: String
    abstract val kanalMesajlar: String
    abstract val kanalMesajlarAlt: String
    abstract val kanalYeniIs: String
    abstract val kanalYeniIsAlt: String
    abstract val kapat: String
    abstract val karsiTaraf: String
    abstract val kategori: String
    abstract val kesinKonum: String
    abstract val kesinKonumAlt: String
    abstract val kimOfis: String
    abstract val kimSen: String
    abstract val km: String
    abstract val kmAciklama: String
    abstract val kmBaslik: String
    abstract val kmEtiket: String
    abstract val kontrolAciklama: String
    abstract val konumKapali: String
    abstract val konumKaydiBasladi: String
    abstract val konumKaydiBasladiMetin: String
    abstract val kullaniciAdi: String
    abstract val listeBayat: String
    abstract val litre: String
    abstract val madde: String
    abstract val mesajBildirimi: String
    abstract val mesajBildirimiAlt: String
    abstract val mesajYaz: String
    abstract val nasilKullanilir: String
    abstract val nasilKullanilirAlt: String
    abstract val normal: String
    abstract val notEtiket: String
    abstract val ofis: String
    abstract val ofisAtladi: String
    abstract val okunduEylem: String
    /**
     * The only list-valued entry, so each bundle supplies a whole List<String> here rather than a
     * single string.
     */
    abstract val olcekAdlari: List<String>
    abstract val onceFirma: String
    abstract val oncekiAdim: String
    abstract val oturumDolduNot: String
    abstract val oturumDustu: String
    abstract val oturumHatasi: String
    abstract val pencereAcilmiyor: String
    abstract val pil: String
    abstract val pilAlt: String
    abstract val pilKisitli: String
    abstract val pinDogrulandi: String
    /**
     * hata returns this for any non-Turkish bundle when the server message begins with PIN hatalı.
     */
    abstract val pinHatali: String
    abstract val pinIstenecek: String
    abstract val pinYaz: String
    abstract val redBaslik: String
    abstract val sesAdim: String
    abstract val sesAsama: String
    abstract val sesAyari: String
    abstract val sesBitti: String
    abstract val sesHata: String
    abstract val sesInternetsiz: String
    abstract val sifre: String
    abstract val sifreGoster: String
    abstract val sil: String
    abstract val siparis: String
    abstract val siraGelince: String
    abstract val siradakineDon: String
    abstract val sohbetAlt: String
    abstract val sohbetBaslik: String
    abstract val sohbetBos: String
    abstract val sohbetBosAlt: String
    abstract val sohbetCevrimdisi: String
    abstract val sohbetKapali: String
    abstract val sohbetKapaliAlt: String
    abstract val sonra: String
    abstract val sonrakiAdim: String
    abstract val surucu: String
    abstract val tAriza: String
    abstract val tArizaAlt: String
    abstract val tAsamaB: String
    abstract val tAsamaM: String
    abstract val tAyarlarB: String
    abstract val tAyarlarM: String
    abstract val tBildirB: String
    abstract val tBildirM: String
    abstract val tBitisB: String
    abstract val tBitisM: String
    abstract val tCeza: String
    abstract val tCezaAlt: String
    abstract val tFotoB: String
    abstract val tFotoM: String
    abstract val tGecmisB: String
    abstract val tGecmisM: String
    abstract val tGider: String
    abstract val tGiderAlt: String
    abstract val tHasar: String
    abstract val tHasarAlt: String
    abstract val tHazirB: String
    abstract val tHazirM: String
    abstract val tKartB: String
    abstract val tKartM: String
    abstract val tListeB: String
    abstract val tListeM: String
    abstract val tPinB: String
    abstract val tPinM: String
    abstract val tSeritB: String
    abstract val tSeritM: String
    abstract val tSesB: String
    abstract val tSesM: String
    abstract val tYakit: String
    abstract val tYakitAlt: String
    abstract val tYazB: String
    abstract val tYazM: String
    abstract val tYolB: String
    abstract val tYolM: String
    abstract val tahminiMaliyet: String
    abstract val takipAcik: String
    abstract val takipBaslatilamadi: String
    abstract val takipBaslik: String
    abstract val takipMetin: String
    abstract val tamam: String
    abstract val tamamlandi: String
    abstract val tarih: String
    abstract val tebligOnce: String
    abstract val tebligTarihi: String
    abstract val telefondaKayitli: String
    abstract val tumAdimlarTamam: String
    abstract val turAtla: String
    abstract val turBasla: String
    abstract val turBastan: String
    abstract val turBitir: String
    abstract val turBitirAlt: String
    abstract val turBitirSoru: String
    abstract val turDevam: String
    abstract val turDevamBaslik: String
    abstract val turDevamEt: String
    abstract val turDinle: String
    abstract val turDokun: String
    abstract val turIleri: String
    abstract val turKalsin: String
    abstract val turSimdilikGec: String
    abstract val turSoruAlt: String
    abstract val turSoruBaslik: String
    abstract val tutar: String
    abstract val vazgec: String
    abstract val verildi: String
    abstract val yaziBoyutu: String
    abstract val yeniBildirim: String
    abstract val yeniIsAtandi: String
    abstract val yeniIsBildirimi: String
    abstract val yeniIsBildirimiAlt: String
    abstract val yeniIsVarsayilan: String
    abstract val yeniSurumAlt: String
    abstract val yeniSurumVar: String
    abstract val yenidenBaslat: String
    abstract val yenile: String
    abstract val yer: String
    abstract val yolTarifi: String
    abstract val zatenIslenmis: String
    abstract val zorunlu: String
    abstract val zorunluAlan: String

    /**
     * Functions that format text from their arguments. Some take no arguments, yet they are still
     * functions that every subclass must implement.
     */
    abstract fun isBaglam(ref: String): String
    abstract fun isIlgili(): String
    abstract fun isTamamlandi(): String
    abstract fun isTamamlandiAlt(): String
    abstract fun is_(): String
    /**
     * Named not, so an implementation or caller refers to an ordinary member function with that
     * name.
     */
    abstract fun not(n: String): String
    abstract fun ofisNotu(n: String): String
    /**
     * hata calls this with the translated step name from a "must be finished first" message, or
     * with the raw captured name when translation gives null.
     */
    abstract fun oncekiBitmeli(x: String): String
    abstract fun pinEnAz(n: Int): String
    abstract fun siradaki(sira: Int, ad: String): String
    /**
     * Inside an implementation, the parameter kod shadows the bundle's own kod property. Reaching
     * the language code there requires this.kod.
     */
    abstract fun sunucuHatasi(kod: Int): String
    abstract fun surum(v: String): String
    abstract fun tekSeferdeEnCok(n: Int): String
    abstract fun telefondakiFotolar(n: Int): String
    abstract fun tumAdimlar(b: Int, t: Int): String
    abstract fun turDevamAlt(n: Int, t: Int): String
    abstract fun turIlerleme(n: Int, t: Int): String
    abstract fun yeniIsSayisi(n: Int): String
}
