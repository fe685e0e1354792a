/*
 * Supplies the fixed Turkish wording for the driver's field screens by overriding every text
 * member of SahaMetin. It covers the handover and return reports, the pre-trip check, training
 * tests, identity checks by chip reading or by photo, the signature step and choosing the current
 * vehicle. Plain texts are read-only vals, and texts that carry numbers are small functions that
 * build the sentence from their arguments. Because SahaTr is a Kotlin object, one shared instance
 * serves every screen that uses it.
 */
package com.obbelor.driver.saha

/** Türkçe saha metinleri. */
object SahaTr : SahaMetin() {

    override val baslik = "Zimmet, kontrol ve eğitim"
    override val imzaBekleyen = "İmzanızı bekleyen tutanaklar"
    override val imzaBekleyenYok = "İmza bekleyen tutanak yok."
    override val imzaladiklarim = "İmzaladığım tutanaklar"

    override val kontrolBaslik = "Sefer öncesi kontrol"
    override val kontrolAlt = "Yola çıkmadan aracın çevresinde kontrol turu"
    override val egitimBaslik = "Eğitim"
    override val egitimAlt = "Kısa dersler ve test"

    override val teslim = "Zimmet (teslim)"
    override val iade = "İade"
    override val imzalandi = "İmzalandı"

    override val cekici = "Çekici"
    override val treyler = "Treyler"
    override val km = "Kilometre"
    override val yakit = "Yakıt / AdBlue"
    override val techizat = "Teçhizat"
    override val eksik = "eksik"
    override val not = "Not"

    /**
     * The step number is written into each label, so reordering or adding steps in the flow means
     * renumbering these strings by hand.
     */
    override val adim1 = "1 · Kontrol"
    override val adim2 = "2 · Fotoğraf"
    override val adim3 = "3 · Kimlik"
    override val adim4 = "4 · İmza"

    override val fotoAciklama = "Aracın dört yanını, kabini, göstergeyi ve teçhizatı fotoğraflayın."
    override val yukleniyor = "Yükleniyor…"
    override val fotoYuklenemedi = "Bazı fotoğraflar yüklenemedi."

    /**
     * Here n is the number of photos taken and en is the required minimum, so fotoSayac(3, 8)
     * gives "3 / en az 8 fotoğraf". The noun stays singular after a number in Turkish, so no
     * plural branch is needed.
     */
    override fun fotoSayac(n: Int, en: Int) = "$n / en az $en fotoğraf"

    override val tekrarDene = "Tekrar dene"
    override val devam = "Devam"

    /**
     * The first part ends with a space so that the two sentences do not run together when joined.
     * The same applies to aracUyari below.
     */
    override val kimlikAciklama =
        "İmzadan önce kimliğiniz, TC kimlik kartınızın çipi okunarak doğrulanır. " +
            "Önce kartın arka yüzünün fotoğrafını çekin ya da bilgileri yazın."
    override val arkaYuzuCek = "Kimliğin arka yüzünü çek"
    override val mrzOkunamadi = "Fotoğraftan okunamadı. Daha aydınlık bir yerde tekrar çekin ya da bilgileri elle yazın."
    override val belgeNo = "Seri no (belge no)"
    override val dogumTarihi = "Doğum tarihi"
    override val gecerlilikTarihi = "Son geçerlilik tarihi"
    override val tarihOrnek = "GG.AA.YYYY"
    override val kartiDokundur = "Kimlik kartını telefonun arkasına dokundurun"
    override val kartiDokundurAlt =
        "Kartı telefonun arka orta kısmına yaslayın ve okuma bitene kadar oynatmayın."
    override val okunuyor = "Kart okunuyor…"
    override val kartiOynatma = "Kartı oynatmayın, birkaç saniye sürer"
    override val nfcYok =
        "Bu telefonda kimlik kartı çipi okunamıyor (NFC yok). Kimliğinizin fotoğrafıyla devam edin."
    override val nfcKapali = "NFC kapalı. Ayarlardan açın."
    override val nfcAyarlari = "NFC ayarları"
    override val bilgiYanlis = "Kart açılamadı: seri no ya da tarihler hatalı. Bilgileri kontrol edin."
    override val koptu = "Okuma yarıda kaldı. Kartı yeniden dokundurun ve oynatmayın."
    override val kimlikDogrulandi = "Kimliğiniz doğrulandı"
    override val kimlikReddedildi = "Kimlik doğrulanamadı"

    override val taahhut = "Taahhüt"
    override val okudumOnayliyorum = "Okudum, onaylıyorum"
    override val imzaAt = "Aşağıdaki alana imzanızı atın"
    override val temizle = "Temizle"
    override val imzalaGonder = "İmzala ve gönder"
    override val imzaBos = "Önce imzanızı atın"
    override val imzalandiBaslik = "Tutanak imzalandı"
    override val imzalandiAlt = "Ofise iletildi. Tutanağı ekrandan tekrar görebilirsiniz."
    override val icerikMuhru = "İçerik mührü"
    override val kapat = "Kapat"
    override val tamam = "Tamam"

    override val sorun = "Sorun var"
    override val sorunNotu = "Sorunu kısaca yazın"
    override val kontrolGonder = "Kontrolü gönder"
    override val kontrolEksik = "Tüm maddeleri işaretleyin"
    override val kontrolTamam = "Kontrol gönderildi. İyi yolculuklar."
    override val kontrolSorunlu = "Kontrol gönderildi; sorunlar ofise bildirildi."
    override val kontrolKritik =
        "Kritik bir sorun bildirdiniz. Yola çıkmadan önce ofisi arayın."
    override val sonKontroller = "Son kontroller"

    override val sorunsuz = "Sorunsuz"
    override val fotoEkle = "Fotoğraf ekle"
    override val dakika = "dk"

    /**
     * sorunSayisi(2) gives "2 sorun". Turkish needs no plural form here, so 0, 1 and larger counts
     * all use this one template.
     */
    override fun sorunSayisi(n: Int) = "$n sorun"

    override val testeBasla = "Teste başla"
    override val testiGonder = "Testi gönder"
    override val gectin = "Tebrikler, eğitimi tamamladınız."
    override val kaldin = "Geçme puanına ulaşamadınız. Dersleri tekrar okuyup yeniden deneyin."
    override val tekrarCoz = "Tekrar çöz"
    override val sonSonuc = "Son sonuç"

    /**
     * p is the number of correct answers and t is the total, so puan(7, 10) gives "7 / 10 doğru".
     * Neither value is checked, so a p above t is printed as given.
     */
    override fun puan(p: Int, t: Int) = "$p / $t doğru"

    /**
     * i is printed as passed with no +1 added, so callers must pass the position the user sees,
     * for example soruSayac(1, 5) for "Soru 1 / 5".
     */
    override fun soruSayac(i: Int, t: Int) = "Soru $i / $t"

    override val tumunuYanitla = "Tüm soruları yanıtlayın"
    override val dogruCevap = "Doğru cevap"
    override val yuklenemedi = "Yüklenemedi. İnternet bağlantınızı kontrol edin."
    override val aracYok = "Üzerinize zimmetli araç görünmüyor; kontrol yine de kaydedilir."
    override val duzeltmeIpucu =
        "Saydığınız farklıysa satıra dokunup düzeltin. Düzeltme yaparsanız tutanak ofis onayına gider."
    override val duzeltildi = "düzeltildi"
    override val ofis = "ofis"
    override val ofisNotu = "Ofis notu"
    override val onayBekleniyor = "İmzaladınız — düzeltmeleriniz ofis onayında"
    override val onayBekleniyorAlt =
        "Ofis onaylayınca tutanak kesinleşir; geri gönderirse size bildirim gelir."
    /**
     * Keys are matched exactly and case-sensitively by Map lookup, so they must keep their
     * uppercase ASCII spelling (IYI, not İYİ). A code that is not listed returns null from get,
     * and the caller has to handle that case.
     */
    override val durumAdi = mapOf(
        "YENI" to "Yeni",
        "IYI" to "İyi",
        "YIPRANMIS" to "Yıpranmış",
        "YOK" to "Yok",
    )
    override val nasilOkutulur = "Kimlik nasıl okutulur?"
    /**
     * The list order is the order of the how-to steps. The quoted "Kart okunuyor" in the third
     * step repeats the okunuyor label without its ellipsis, so edit both together to keep the
     * instruction consistent with the screen.
     */
    override val nasilAdimlari = listOf(
        "Kimliğin arka yüzünün fotoğrafını çekin; alttaki 3 satır yazı net görünsün. (Ya da bilgileri elle yazın.)",
        "Kartı telefonun arkasına, ortasına düz yaslayın. Kılıf kalınsa çıkarın.",
        "Telefon titreyip \"Kart okunuyor\" yazınca kartı oynatmayın; birkaç saniye sürer.",
    )

    override val fotoYoluBaslik = "Kimlik fotoğrafı ile devam"
    override val fotoYoluAciklama =
        "Kimliğinizin ön ve arka yüzünü net çekin. Bu yolla imzalanan tutanak ofis onayına gider."
    override val onYuz = "Ön yüzü çek"
    override val arkaYuz = "Arka yüzü çek"
    override val fotoIleDevam = "Kart okunmuyor mu? Kimlik fotoğrafı ile devam et"
    override val kimlikFotoAlindi = "Kimlik fotoğrafları alındı — tutanak ofis onayına gidecek"
    override val kartlaDene = "Kartı okutmayı tekrar dene"

    override val uzerimdekiArac = "Üzerimdeki araç"
    override val cekiciSecilmedi = "Çekici seçilmedi"
    override val treylerYok = "Treyler yok"
    override val degistir = "Değiştir"
    override val aracSec = "Şu an kullandığınız aracı seçin"
    override val plakaAra = "Plaka ara"
    override val kaydet = "Kaydet"
    override val aracGuncellendi = "Araç güncellendi, ofise bilgi verildi."
    /**
     * The second sentence is joined after the trailing space of the first, so the warning and the
     * rule about vehicles held by other drivers read as one paragraph.
     */
    override val aracUyari =
        "Yakıt fişi, hasar ve ceza bildirimleri bu plakalarla gönderilir. Yanlışsa değiştirin. " +
            "Başka sürücüdeki araç seçilemez."

    override val suAn = "Şu an"
    override val sizde = "Sizde"
}
