/*
 * Declares the set of field-flow texts that every language must supply, and chooses the active
 * language. sahaM compares Gorunum.m.kod with "en". An exact match returns SahaEn; any other
 * value, including an empty string or "EN", falls back to SahaTr. The check runs on every call
 * rather than being cached, so a change to that code shows on the next call. Screens should
 * therefore read sahaM when they need texts instead of keeping a SahaMetin.
 */
package com.obbelor.driver.saha

import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.veri.Sohbet
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Saha akışı metinleri: arayüz dili "en" ise İngilizce, değilse Türkçe metinler döner.
 */
val sahaM: SahaMetin get() = if (Gorunum.m.kod == "en") SahaEn else SahaTr

/** Hatanın etkin dildeki metni (sunucu mesajı uyarlanır). */
internal fun hataMetni(e: Exception): String = Gorunum.m.hata(e.message)

/** Sunucunun ISO zamanını yerel gün ve saat olarak yazar; okunamazsa metni olduğu gibi döner. */
internal fun tarihSaat(iso: String?): String {
    val ms = Sohbet.isoMs(iso)
    return if (ms == 0L) iso ?: "" else SimpleDateFormat("dd.MM.yyyy HH:mm", Gorunum.m.yerel).format(Date(ms))
}

/**
 * Every member is abstract, so adding a member here fails compilation until both SahaEn and SahaTr
 * supply it.
 */
abstract class SahaMetin {
    // SAHA — teslim / iade evrakı
    abstract val baslik: String
    abstract val imzaBekleyen: String
    abstract val imzaBekleyenYok: String
    abstract val imzaladiklarim: String
    abstract val kontrolAlt: String
    abstract val kontrolBaslik: String
    abstract val egitimAlt: String
    abstract val egitimBaslik: String
    abstract val iade: String
    abstract val imzalandi: String
    abstract val teslim: String

    // Evrak alan etiketleri
    abstract val cekici: String
    abstract val km: String
    abstract val treyler: String
    abstract val yakit: String
    abstract val eksik: String
    abstract val not: String
    abstract val techizat: String

    // İmza akışı
    abstract val adim1: String
    abstract val adim2: String
    abstract val adim3: String
    abstract val adim4: String
    /**
     * Takes the number of photos taken so far and the minimum required, and returns the counter
     * text. It only formats and does not check either value.
     */
    abstract fun fotoSayac(n: Int, en: Int): String
    abstract val fotoAciklama: String
    abstract val fotoYuklenemedi: String
    abstract val tekrarDene: String
    abstract val yukleniyor: String
    abstract val devam: String
    abstract val kimlikAciklama: String
    abstract val arkaYuzuCek: String
    abstract val mrzOkunamadi: String
    abstract val belgeNo: String
    abstract val dogumTarihi: String
    abstract val gecerlilikTarihi: String
    abstract val tarihOrnek: String
    abstract val kartiDokundur: String
    abstract val kartiDokundurAlt: String
    abstract val okunuyor: String
    abstract val kartiOynatma: String
    abstract val nfcYok: String
    abstract val nfcKapali: String
    abstract val nfcAyarlari: String
    abstract val bilgiYanlis: String
    abstract val koptu: String
    abstract val kimlikDogrulandi: String
    abstract val kimlikReddedildi: String
    abstract val taahhut: String
    abstract val okudumOnayliyorum: String
    abstract val imzaAt: String
    abstract val temizle: String
    abstract val imzaBos: String
    abstract val imzalaGonder: String
    abstract val imzalandiAlt: String
    abstract val imzalandiBaslik: String
    abstract val icerikMuhru: String
    abstract val kapat: String
    abstract val sorun: String
    abstract val sorunNotu: String
    abstract val tamam: String

    // Ön kontrol
    abstract val kontrolEksik: String
    abstract val kontrolGonder: String
    abstract val kontrolTamam: String
    abstract val kontrolSorunlu: String
    abstract val kontrolKritik: String
    abstract val sonKontroller: String
    abstract val sorunsuz: String
    /**
     * Returns the problem-count text for n problems. Zero is a valid input, separate from the
     * sorunsuz text.
     */
    abstract fun sorunSayisi(n: Int): String
    abstract val fotoEkle: String

    // Eğitim
    abstract val dakika: String
    abstract val testeBasla: String
    abstract val testiGonder: String
    /**
     * p is the number of correct answers and t the total number of questions, in that order.
     */
    abstract fun puan(p: Int, t: Int): String
    abstract val gectin: String
    abstract val kaldin: String
    abstract val sonSonuc: String
    abstract val tekrarCoz: String
    abstract val tumunuYanitla: String
    /**
     * i is the current question's number and t the total; both are printed as given.
     */
    abstract fun soruSayac(i: Int, t: Int): String
    abstract val dogruCevap: String

    // Teslim ekranı (araç + düzeltme onayı)
    abstract val yuklenemedi: String
    abstract val aracYok: String
    abstract val duzeltmeIpucu: String
    abstract val duzeltildi: String
    abstract val ofis: String
    abstract val ofisNotu: String
    abstract val onayBekleniyor: String
    abstract val onayBekleniyorAlt: String
    /**
     * Keyed by status codes such as YENI or YOK. Every implementation should carry the same keys
     * so that a lookup works in either language.
     */
    abstract val durumAdi: Map<String, String>

    // Kimlik okutma rehberi
    abstract val nasilOkutulur: String
    /**
     * Ordered steps of the ID-reading guide. The list length is up to each language, so callers
     * should iterate over it rather than index fixed positions.
     */
    abstract val nasilAdimlari: List<String>
    abstract val fotoYoluBaslik: String
    abstract val fotoYoluAciklama: String
    abstract val onYuz: String
    abstract val arkaYuz: String
    abstract val fotoIleDevam: String
    abstract val kimlikFotoAlindi: String
    abstract val kartlaDene: String

    // Araç seçimi
    abstract val uzerimdekiArac: String
    abstract val cekiciSecilmedi: String
    abstract val treylerYok: String
    abstract val degistir: String
    abstract val aracSec: String
    abstract val plakaAra: String
    abstract val kaydet: String
    abstract val aracGuncellendi: String
    abstract val aracUyari: String
    abstract val suAn: String
    abstract val sizde: String
}
