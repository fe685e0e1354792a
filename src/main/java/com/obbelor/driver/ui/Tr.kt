/*
 * Supplies the Turkish text for the app's interface by overriding every member of Metin with a
 * fixed string, a string template or a computed getter, and passes Metin the code "tr" and a
 * Locale built from the same tag. Plain vals hold fixed labels and messages. Functions insert
 * counts, names, codes and step numbers into a template when they are called. Properties declared
 * with get() build tour and help texts from other members of this object, so a button name quoted
 * inside such a text stays identical to that button's own label. The object keeps no mutable
 * state.
 */
package com.obbelor.driver.ui

import java.util.Locale

/** Türkçe metinler. */
object Tr : Metin(
    kod = "tr",
    yerel = Locale.forLanguageTag("tr"),
) {
    /**
     * The language name is written in Turkish itself, while the tag "tr" passed to Metin is the
     * code that also builds the Locale.
     */
    override val dilAdi = "Türkçe"

    // Genel
    override val ayarlar = "Ayarlar"
    override val devam = "Devam"
    override val geri = "Geri"
    override val sonra = "Sonra"
    override val cikis = "Çıkış"
    override val tamam = "Tamam"
    override val vazgec = "Vazgeç"
    override val yenile = "Yenile"
    override val gizle = "Gizle"
    override val goster = "Göster"

    // Giriş
    override val firmaAlani = "Firmanızın etki alanı"
    override val firmaOrnek = "örn: ornekfirma"
    override val surucu = "Sürücü"
    override val baglanilamadi = "Bağlanılamadı"
    override val kullaniciAdi = "Telefon veya kullanıcı adı"
    override val sifre = "Şifre"
    override val girisYap = "Giriş yap"
    override val onceFirma = "Önce firma seçin"
    override val sifreGoster = "Şifreyi göster"
    override val baskaFirma = "Başka firma"
    override val girisBasarisiz = "Giriş başarısız"
    override val oturumDolduNot =
        "Oturum süresi doldu. Konum kaydı ve bekleyen adımlar telefonda duruyor — giriş yapınca gönderilecek."

    // Giriş hata mesajları
    override val firmaBulunamadi = "Firma bulunamadı — etki alanını kontrol edin"
    /**
     * The company name is inserted exactly as given, with no Turkish suffix handling;
     * firmaAskida("Örnek") gives "Örnek hesabı askıda — yöneticinize başvurun".
     */
    override fun firmaAskida(ad: String) = "$ad hesabı askıda — yöneticinize başvurun"
    override val firmaAdresiYok = "Firma adresi alınamadı"
    override val firmaKuruluyor = "Firma kurulumu sürüyor — birazdan tekrar deneyin"
    override val girisBeklenmeyen = "Giriş başarısız — sunucudan beklenmeyen yanıt"
    override val girisKullaniciYok = "Giriş başarısız — kullanıcı bilgisi yok"
    override val oturumHatasi = "Oturum süresi doldu — yeniden giriş yapın"
    /**
     * The code is inserted as a plain decimal number with no range check; sunucuHatasi(503) gives
     * "Sunucu hatası (503)", and 0 or a negative value would appear as is.
     */
    override fun sunucuHatasi(kod: Int) = "Sunucu hatası ($kod)"

    // İzin kapısı
    override val aciklamaBaslik = "Konum verilerinizin kullanımı"
    override val aciklama1 =
        "KolaySüreç Sürücü, size atanan işlerin canlı takibi, rota sapma uyarıları ve teslimat kayıtları için uygulama kapalıyken veya kullanılmıyorken bile konum verilerinizi toplar."
    override val aciklama2 =
        "Konum yalnız aktif bir işiniz varken toplanır ve yalnız bağlı olduğunuz firmanın operasyon ekibiyle paylaşılır. Reklam için kullanılmaz, üçüncü taraflara satılmaz."
    override val hayirTesekkurler = "Hayır, teşekkürler"
    override val kabulEdiyorum = "Kabul ediyorum"
    /**
     * The count 4 is part of the literal and is not derived from the four title and subtitle pairs
     * below (kesinKonum, herZaman, bildirim, pil), so adding or removing a pair means editing this
     * text by hand.
     */
    override val izinBaslik = "Takip için 4 izin"
    override val izinAlt =
        "İş sırasında konumun kesilmemesi için hepsi gerekli. Her birine dokun, açılan pencerede izin ver."
    override val kesinKonum = "Kesin konum"
    /**
     * The escaped quotes produce literal double quotes around the option names in the displayed
     * text.
     */
    override val kesinKonumAlt = "Konum → \"Kesin\" ve \"Uygulamayı kullanırken\""
    override val herZaman = "Her zaman izin ver"
    override val herZamanAlt = "Ekran kapalıyken de konum alınabilsin"
    override val bildirim = "Bildirim"
    override val bildirimAlt = "\"Takip açık\" bildirimi görünsün"
    override val pil = "Pil kısıtlaması yok"
    override val pilAlt = "Telefon takibi uyutmasın"
    override val izinVer = "İzin ver"
    override val pencereAcilmiyor = "Pencere açılmıyorsa: uygulama ayarlarını aç"
    override val verildi = "Verildi"

    // Takip durumu
    override val konumKapali = "Telefonun konumu kapalı"
    override val pilKisitli = "Pil ayarı \"Kısıtlı\""
    override val takipBaslatilamadi = "Takip başlatılamadı"
    override val bagli = "Bağlı"
    override val internetYok = "İnternet yok"
    override val takipAcik = "Takip açık"
    /**
     * This takes a Long, unlike the Int counts elsewhere. Turkish keeps a noun singular after a
     * number, so one template serves any count: bekliyor(12) gives "12 kayıt telefonda bekliyor".
     */
    override fun bekliyor(n: Long) = "$n kayıt telefonda bekliyor"
    override val oturumDustu = "Oturum düştü — konum kaydı sürüyor"

    // İşler listesi
    override val islerAlinamadi = "İşler alınamadı"
    override val islerim = "İşlerim"
    override val listeBayat = "İnternet yok — son kaydedilen liste gösteriliyor"
    override val atanmisIsYok = "Atanmış işin yok"
    override val atanmisIsYokAlt = "Ofis sana iş atadığında burada görünecek."
    override val cikisSoru = "Çıkış yapılsın mı?"
    override val iseDevam = "İşe devam et"
    override val isiAc = "İşi aç"
    override val cikisAciklama =
        "Konum takibi kapanır. Telefonda bekleyen kayıtlar silinmez; aynı hesapla girince gönderilir."
    override val cikisYap = "Çıkış yap"
    override val siparis = "Sipariş"
    /**
     * The dot after the number is the Turkish ordinal mark; siradaki(2, "Depo") gives "Sıradaki:
     * 2. Depo".
     */
    override fun siradaki(sira: Int, ad: String) = "Sıradaki: $sira. $ad"
    override val redBaslik = "Sunucunun kabul etmediği işlemler"
    override val tumAdimlarTamam = "Tüm adımlar tamam"
    override val bilgilerBayat = "İnternet yok — son kaydedilen bilgiler"

    // İş detayı
    override val oncekiAdim = "Önceki adım"
    /**
     * The trailing underscore is needed because is is a hard keyword in Kotlin and cannot be a
     * name without backticks.
     */
    override fun is_() = "İş"
    override val adimKuyrukta =
        "İnternet yok — adım telefona kaydedildi, bağlantı gelince gönderilecek."
    override val sonrakiAdim = "Sonraki adım"
    override val gonderilemedi = "Gönderilemedi"
    /**
     * This is a function with no parameters, so every call returns the same literal; it is
     * separate from the tamamlandi and dTamamlandi vals, which hold the shorter "Tamamlandı".
     */
    override fun isTamamlandi() = "İş tamamlandı"
    /**
     * The values are inserted unchecked, so an i larger than n is shown as given; asama(2, 5,
     * asamaYukleme) gives "Aşama 2 / 5 · Yükleme".
     */
    override fun asama(i: Int, n: Int, ad: String) = "Aşama $i / $n · $ad"
    /**
     * These five stage labels are quoted in this order by the tAsamaM getter, so renaming one also
     * changes the tour text.
     */
    override val asamaKabul = "Kabul"
    override val asamaYukleme = "Yükleme"
    override val asamaYuklemeyeGit = "Yüklemeye git"
    override val asamaTeslimat = "Teslimat"
    override val asamaTeslimataGit = "Teslimata git"
    /**
     * dIsiKabulEt, dOnayla, dVardim and dYolaCiktim below are quoted by the tour getters tKartM,
     * tPinM, tYolB and tYolM, so any wording change here also appears in those texts.
     */
    override val dIsiBitir = "İşi bitir"
    override val dIsiKabulEt = "İşi kabul et"
    override val dKaydetDevam = "Kaydet ve devam et"
    override val dOnayla = "Onayla"
    /**
     * The six-digit limit appears only in this sentence, and nothing in this object enforces it.
     */
    override val kmAciklama = "Araçtaki kilometre göstergesindeki sayıyı yaz (en çok 6 hane)."
    override val kmBaslik = "Kilometre sayacı"
    override val kmEtiket = "Km"
    override val dBeklemeBitti = "Bekleme bitti"
    override val dBitti = "Bitti"
    override val dTamamlandi = "Tamamlandı"
    override val dVardim = "Vardım"
    override val dYolaCiktim = "Yola çıktım"
    /**
     * pinEnAz(4) gives "PIN en az 4 haneli olmalı"; the minimum is supplied by the caller.
     */
    override fun pinEnAz(n: Int) = "PIN en az $n haneli olmalı"
    /**
     * The three adim functions share the "Adım s / t ·" prefix and differ only in the suffix
     * (past, next, not yet reached); adimGecmis(2, 7) gives "Adım 2 / 7 · geçmiş".
     */
    override fun adimGecmis(s: Int, t: Int) = "Adım $s / $t · geçmiş"
    override fun adimSiradaki(s: Int, t: Int) = "Adım $s / $t · sıradaki"
    override fun adimGelecek(s: Int, t: Int) = "Adım $s / $t · sırası gelmedi"
    override val pinYaz = "Müşteriden aldığın PIN kodunu yaz"
    override val yolTarifi = "Yol tarifini aç"
    override val siraGelince = "Sırası gelince yapılacak"
    override val telefondaKayitli = "Telefonda kayıtlı — internet gelince gönderilecek"
    /**
     * kimOfis and kimSen are lowercase, unlike the capitalised ofis and ben further down, which
     * are separate members with their own casing.
     */
    override val kimOfis = "ofis"
    override val kimSen = "sen"
    override val ofisAtladi = "Ofis bu adımı atladı"
    override val tamamlandi = "Tamamlandı"
    override val istegeBagli = "İsteğe bağlı adım"
    override val pinIstenecek = "Müşteriden PIN istenecek"
    override val zorunlu = "Zorunlu adım"
    override val fotoGerekir = "Fotoğraf / evrak gerekir"
    override val pinDogrulandi = "Müşteri PIN'i ile doğrulandı"
    /**
     * not is an operator function name rather than a keyword, so unlike is_ it needs no trailing
     * underscore; not("Kırılacak") gives "Not: Kırılacak".
     */
    override fun not(n: String) = "Not: $n"
    override fun ekler(n: Int) = "Ekler ($n)"
    override val eklerYukleniyor = "Ekler yükleniyor…"
    override val siradakineDon = "Sıradaki adıma dön"
    override val islerimeDon = "İşlerime dön"
    override fun isTamamlandiAlt() = "Eline sağlık. Konum takibi kendiliğinden kapanır."
    override val fotograf = "Fotoğraf"
    /**
     * b counts finished steps and t the total; tumAdimlar(3, 8) gives "Tüm adımlar · 3 / 8 bitti".
     */
    override fun tumAdimlar(b: Int, t: Int) = "Tüm adımlar · $b / $t bitti"

    // Yeni iş bildirimi
    override val yeniIsBildirimi = "Yeni iş bildirimi"
    override val yeniIsBildirimiAlt = "Yeni iş atandığında sesli ve titreşimli uyarı"
    override val bildirimIzniKapali = "Bildirim izni kapalı — telefon ayarlarından açın"
    override val bildirimiDene = "Bildirimi dene"
    override val sesAyari = "Ses ayarı"
    /**
     * The 15-minute and one-minute intervals are written into the literal and are not read from
     * any setting here.
     */
    override val kontrolAciklama =
        "Uygulama kapalıyken en geç 15 dakikada bir kontrol edilir; açıkken dakikada bir."

    // Geçiş sesleri
    override val gecisSesleri = "Geçiş sesleri ve titreşim"
    override val gecisSesleriAlt = "Adım, aşama ve iş bitince kısa ses"
    override val sesAdim = "Adım"
    override val sesAsama = "Aşama"
    override val sesBitti = "İş bitti"
    override val sesInternetsiz = "İnternetsiz"
    override val sesHata = "Hata"

    // Demo
    override val demoIs = "Demo iş"
    /**
     * The pin is appended verbatim at the end of the sentence, so whatever the caller passes is
     * what the user is told to type.
     */
    override fun demoAciklama(pin: String) =
        "Uygulamayı gerçek işe dokunmadan dene. Sunucuya hiçbir şey gitmez, konum takibi açılmaz. PIN adımında kod: $pin"
    override val demoAta = "Demo iş ata"
    override val demoBastan = "Demo işi baştan ata"
    /**
     * The three-second wait is part of the literal only.
     */
    override val demoGelecek = "Demo iş 3 saniye içinde bildirim olarak gelecek"
    override val demoIzinYok = "Bildirim izni kapalı — demo iş yine de listede"
    override val demoSil = "Demo işi sil"
    override val demoSilindi = "Demo iş silindi"
    override val yaziBoyutu = "Yazı boyutu"
    /**
     * The version string is inserted unchanged; surum("x") gives "Sürüm x".
     */
    override fun surum(v: String) = "Sürüm $v"

    override val dil = "Dil"
    /**
     * The four size labels are listed from smallest to largest, so their order in the list carries
     * meaning and must be kept.
     */
    override val olcekAdlari = listOf("Normal", "Büyük", "Daha büyük", "En büyük")

    // Bildirim kanal metinleri + servis bildirimi
    override val kanalYeniIs = "Yeni iş atandı"
    override val kanalYeniIsAlt = "Size yeni bir iş atandığında sesli ve titreşimli uyarı"
    override val yeniIsAtandi = "Yeni iş atandı"
    override val yeniIsVarsayilan = "Yeni iş"
    /**
     * This is the count form, used alongside the fixed yeniIsAtandi; yeniIsSayisi(3) gives "3 yeni
     * iş atandı".
     */
    override fun yeniIsSayisi(n: Int) = "$n yeni iş atandı"
    override val denemeBildirim = "Bu bir deneme bildirimidir"
    override val takipBaslik = "KolaySüreç — konum takibi açık"
    override val takipMetin = "Konumunuz iş süresince operasyon ekibiyle paylaşılıyor."

    override val konumKaydiBasladi = "Konum kaydı başladı"
    override val konumKaydiBasladiMetin =
        "Konumunuz iş bitene kadar operasyon ekibiyle paylaşılacak. İş bitince kayıt kendiliğinden durur."

    // Adım ret mesajları
    override val pinHatali = "PIN hatalı — müşteriden alınan kodu girin"
    override val zatenIslenmis = "Bu adım zaten işlenmiş"
    /**
     * The step name is wrapped in literal quotes; oncekiBitmeli("Vardım") gives Önce "Vardım"
     * tamamlanmalı.
     */
    override fun oncekiBitmeli(x: String) = "Önce \"$x\" tamamlanmalı"
    /**
     * x is placed after the colon, followed by a second sentence stating that only one job can run
     * at a time.
     */
    override fun acikIsVar(x: String) =
        "Önce açık işinizi bitirin: $x. Aynı anda tek iş yürütülebilir."
    override val atanmamis = "Bu görev size atanmamış"
    override val demoEtiket = "deneme"

    override val dispatcheraYaz = "Dispatcher'a yaz"
    override val sohbetAlt = "Ofisle mesajlaşma"
    /**
     * sohbetBaslik shares its text with the name inside dispatcheraYaz, but the two are separate
     * members, so each can change without affecting the other.
     */
    override val sohbetBaslik = "Dispatcher"
    override val gonder = "Gönder"
    override val mesajYaz = "Mesaj yaz…"
    override val sohbetKapali = "Bu firmada mesajlaşma henüz açık değil"
    override val sohbetKapaliAlt = "Şimdilik ofisi telefonla ara. Açılınca buradan yazabileceksin."
    override val sohbetBos = "Henüz mesaj yok"
    override val sohbetBosAlt = "Hazır cevaplardan birine dokun ya da yaz — ofis panelde görür."
    override val sohbetCevrimdisi = "İnternet yok — mesajlar telefonda bekliyor, bağlantı gelince gidecek."
    override val baglamiKaldir = "İş bağlantısını kaldır"
    /**
     * The reference is inserted unchanged; isBaglam("SP-12") gives "İş: SP-12".
     */
    override fun isBaglam(ref: String) = "İş: $ref"

    // Hazır cevaplar ve mesaj durumları
    override fun isIlgili() = "İşle ilgili"
    /**
     * hVardim has the same wording as the dVardim step label but is a separate member; tHazirM
     * quotes hYoldayim and hVardim by reference.
     */
    override val hTrafik = "Trafikteyim, gecikeceğim"
    override val hVardim = "Vardım"
    override val hYoldayim = "Yoldayım"
    override val hArayin = "Beni arayın"
    override val hAriza = "Araçta arıza var"
    override val durumBekliyor = "Gönderilmeyi bekliyor"
    override val durumGitti = "Gönderildi"
    override val durumHata = "Gönderilemedi"
    override val durumOkundu = "Okundu"

    override val ben = "Ben"
    override val bugun = "Bugün"
    override val dun = "Dün"
    override val ofis = "Ofis"
    override val sil = "Sil"
    override val fotoEtiket = "Fotoğraf"
    override val fotoGonder = "Fotoğraf gönder"
    override val fotoYuklenemedi = "Fotoğraf yüklenemedi"
    override val fotoGosterilemedi = "Fotoğraf açılamadı — yeniden denemek için dokun"
    /**
     * n is used twice, once for the limit and once for how many were kept; tekSeferdeEnCok(5)
     * gives "Tek seferde en çok 5 fotoğraf gönderebilirsin — ilk 5 tanesi eklendi."
     */
    override fun tekSeferdeEnCok(n: Int) = "Tek seferde en çok $n fotoğraf gönderebilirsin — ilk $n tanesi eklendi."
    override val kanalMesajlar = "Mesajlar"
    override val kanalMesajlarAlt = "Dispatcher'dan gelen mesajlar (sesli ve titreşimli)"
    override val cevabiniYaz = "Cevabını yaz"
    override val cevapla = "Cevapla"
    override val dispatcherdanMesaj = "Dispatcher'dan mesaj"
    override val okunduEylem = "Okundu"
    override val mesajBildirimi = "Mesaj bildirimi"
    override val mesajBildirimiAlt = "Dispatcher yazınca sesli ve titreşimli bildirim"

    override val guncellemeGerekli = "Güncelleme gerekli"
    override val guncellemeAciklama =
        "Bu sürüm artık kullanılmıyor. Konum takibi ve telefonda bekleyen kayıtların gönderimi arka planda sürüyor — güncelleyince kaldığın yerden devam edersin."
    override val guncelle = "Güncelle"
    override val yeniSurumAlt = "Uygulamayı güncellemen önerilir."
    override val yeniSurumVar = "Yeni sürüm var"
    override val guncellemeIndi = "Güncelleme indirildi"
    override val yenidenBaslat = "Yeniden başlat"
    override val fotoCek = "Fotoğraf çek"
    override val fotoIsleniyor = "Fotoğraf hazırlanıyor…"
    override val galeridenSec = "Galeriden seç"
    override val fotoHazirlanamadi = "Fotoğraf okunamadı — yeniden dene"
    override val kameraAcilamadi = "Kamera açılamadı — galeriden seçebilirsin"
    override val kameraIzniBaslik = "Kamera izni"
    override val kameraIzniAciklama = "Evrakın ya da fişin fotoğrafını çekmek için kameraya izin ver. Fotoğraflar yalnız firmanın ofisine gider."
    override val kameraIzniReddedildi = "Kamera izni verilmedi. Telefon ayarlarından açabilir ya da fotoğrafı galeriden seçebilirsin."
    override val ayarlariAc = "Ayarları aç"
    override val fotoBekliyor = "Gönderilmeyi bekliyor"
    override val fotoGitti = "Gönderildi"
    override val kapat = "Kapat"
    /**
     * The pending clause appears only when bekleyen is above zero. fotoSayisi(3, 1) gives "3
     * fotoğraf · 1 tanesi gönderilmeyi bekliyor", while fotoSayisi(3, 0), or any negative
     * bekleyen, gives just "3 fotoğraf".
     */
    override fun fotoSayisi(n: Int, bekleyen: Int) =
        if (bekleyen > 0) "$n fotoğraf · $bekleyen tanesi gönderilmeyi bekliyor" else "$n fotoğraf"
    override fun fotoSiniriDoldu(n: Int) =
        "Bu adıma en çok $n fotoğraf ekleyebilirsin. Yenisini eklemek için önce bir fotoğrafı sil."
    /**
     * fotoKalan(2, 5) gives "2 fotoğraf daha ekleyebilirsin (en çok 5)"; the caller is expected to
     * compute the remaining count.
     */
    override fun fotoKalan(kalan: Int, n: Int) = "$kalan fotoğraf daha ekleyebilirsin (en çok $n)"
    /**
     * eklenen is how many of the selection were kept and n is the per-step limit;
     * fotoFazlaSecildi(5, 5) gives a text ending "ilk 5 tanesi eklendi."
     */
    override fun fotoFazlaSecildi(eklenen: Int, n: Int) =
        "Bu adıma en çok $n fotoğraf ekleyebilirsin — seçtiklerinin ilk $eklenen tanesi eklendi."
    override val adimFotoBaslik = "Evrakın fotoğrafını çek"
    override val fotoReddedildi = "Fotoğraf gönderilemedi"
    override val fotosuzBaslik = "Fotoğraf çekmeden devam ediyorsun"
    override val fotosuzAciklama = "Bu adım evrak fotoğrafı istiyor. Fotoğraf olmadan devam edilsin mi?"
    override val fotosuzDevam = "Fotoğrafsız devam et"
    /**
     * n is shown in parentheses after the heading; telefondakiFotolar(2) gives "Telefondaki
     * fotoğraflar (2)".
     */
    override fun telefondakiFotolar(n: Int) = "Telefondaki fotoğraflar ($n)"

    // Bildirim merkezi
    override val bildir = "Bildir"
    override val bildirAlt = "Ofise ne bildirmek istiyorsun?"
    override val bildirimlerim = "Bildirimlerim"
    override val tHasar = "Hasar / kaza"
    override val tHasarAlt = "Araçta hasar ya da kaza oldu"
    override val tYakit = "Yakıt aldım"
    override val tYakitAlt = "Yakıt fişi"
    override val tCeza = "Trafik cezası"
    override val tCezaAlt = "Ceza tutanağı geldi"
    override val tGider = "Gider (HGS, otopark…)"
    override val tAriza = "Arıza / bakım ihtiyacı"
    override val tArizaAlt = "Araçta arıza var ya da bakım gerekiyor"
    /**
     * tGiderAlt is declared after the tAriza pair, but declaration order among overrides does not
     * change which text belongs to which member.
     */
    override val tGiderAlt = "Otoyol, köprü, otopark, yıkama, lastik"
    override val filoKapali = "Bu firmada bildirim henüz açık değil"
    override val destekKapaliEtiket = "Kapalı"
    override val filoKapaliAlt = "Şimdilik fişi ve evrakı ofise elden ya da mesajla ilet. Açılınca buradan gönderebileceksin."
    override val arac = "Araç"
    override val aracYok = "Üzerine zimmetli araç görünmüyor — ofis aracı seçecek"
    override val demoBildirim = "Deneme bildirimi (sunucuya gitmez)"

    override val degistir = "Değiştir"
    override val ihlalTarihi = "Ceza tarihi ve saati"
    override val kaldir = "Kaldır"
    override val tarih = "Tarih"
    override val tebligTarihi = "Tebliğ tarihi"

    // Alan etiketleri
    override val depoFull = "Depo full doldu"
    override val istasyon = "İstasyon"
    override val km = "Kilometre (km)"
    override val litre = "Litre"
    override val tutar = "Tutar (₺)"
    override val hasarAciklama = "Ne oldu? (kısaca anlat)"
    override val istegeBagliEk = "(isteğe bağlı)"
    override val notEtiket = "Not"
    override val yer = "Yer"
    override val karsiTaraf = "Karşı taraf (plaka / isim)"
    override val kategori = "Gider türü"
    override val madde = "Ceza maddesi"
    override val tahminiMaliyet = "Tahmini maliyet (₺)"

    // Gider kategorileri
    override val kDiger = "Diğer"
    override val kHgs = "HGS / otoyol"
    override val kKopru = "Köprü"
    override val kLastik = "Lastik"
    override val kOtopark = "Otopark"
    override val kYikama = "Yıkama"

    override val acil = "Acil"
    override val aciliyet = "Aciliyet"

    // Arıza alanları
    override val arizaAciklama = "Arıza ya da ihtiyaç ne?"
    override val normal = "Normal"
    override val fAriza = "Fotoğraf (isteğe bağlı)"
    override val fCeza = "Ceza tutanağının fotoğrafı"
    override val fFis = "Fişin fotoğrafı"
    override val fHasar = "Hasarın fotoğrafları (birden çok çekebilirsin)"
    override val eksikAlan = "Kırmızı alanları doldur"
    override val zorunluAlan = "Bu alan gerekli"
    override val gecersizSayi = "Geçerli bir sayı yaz"

    // Bildirim durumları
    override val dGonderiliyor = "📤 Telefonda — internet gelince gidecek"
    override val dOnayBekliyor = "⏳ Onay bekliyor"
    override val dOnaylandi = "✓ Onaylandı"
    override val dReddedildi = "✕ Reddedildi"
    override val dGonderilemedi = "⚠ Gönderilemedi"
    /**
     * The office's note is inserted unchanged after the prefix; ofisNotu("Eksik fiş") gives
     * "Ofisin notu: Eksik fiş".
     */
    override fun ofisNotu(n: String) = "Ofisin notu: $n"
    override val bildirimYok = "Henüz bildirimin yok"
    override val bildirimYokAlt =
        "Yakıt, hasar, ceza ya da gider olunca \"Bildir\"e dokun — ofis onaylayınca kayda geçer."
    override val filoCevrimdisi = "İnternet yok — son kaydedilen liste gösteriliyor"
    override val yeniBildirim = "Yeni bildirim"
    override val bildirimOnaylandi = "Bildiriminiz onaylandı"
    override val bildirimReddedildi = "Bildiriminiz reddedildi"
    override val kanalFilo = "Bildirim sonuçları"
    override val kanalFiloAlt = "Ofis bildiriminizi onaylayınca ya da reddedince"
    override val demoOnayNotu = "Onaylandı (demo)"
    /**
     * This message states the rule that the notification date must not come before the violation
     * date; the check itself is not in this object.
     */
    override val tebligOnce = "Tebliğ tarihi ceza tarihinden önce olamaz"

    // Uygulama turu
    override val nasilKullanilir = "Nasıl kullanılır?"
    override val nasilKullanilirAlt = "Deneme işi üzerinde adım adım, 1 dakikalık tur. Gerçek işlerine dokunulmaz."
    override val turSoruBaslik = "Uygulamayı 1 dakikada öğrenelim mi?"
    /**
     * A getter rebuilds this text on every read from the current ayarlar and nasilKullanilir. It
     * has no backing field and does not depend on the order in which this object's fields are
     * initialised, and the settings path it describes always matches those two labels.
     */
    override val turSoruAlt get() = "Deneme işi üzerinde adım adım gösterelim. Gerçek işlerine dokunulmaz, sunucuya bir şey gitmez. İstersen sonra $ayarlar → \"$nasilKullanilir\" ile de açabilirsin."
    override val turBasla = "Başla"
    override val turDevamBaslik = "Kaldığın yerden devam edelim mi?"
    /**
     * n appears twice, once as an ordinal and once as progress; turDevamAlt(3, 12) gives "Turda 3.
     * adımda kalmıştın (3 / 12)."
     */
    override fun turDevamAlt(n: Int, t: Int) = "Turda $n. adımda kalmıştın ($n / $t)."
    override val turBastan = "Baştan başla"
    override val turDevamEt = "Kaldığım yerden devam"
    override val turAtla = "Atla"
    override val turBitir = "Turu bitir"
    override val turIleri = "İleri"
    override val turSimdilikGec = "Şimdilik geç"
    override val turBitirSoru = "Turu bitirelim mi?"
    /**
     * Like turSoruAlt, this getter quotes ayarlar and nasilKullanilir, so both texts point to the
     * same settings entry.
     */
    override val turBitirAlt get() = "İstediğin zaman $ayarlar → \"$nasilKullanilir\" ile kaldığın yerden devam edebilirsin."
    override val turDevam = "Tura devam"
    override val turDokun = "DOKUN"
    /**
     * turIlerleme(3, 12) gives "3 / 12" with no surrounding words, so the caller places it next to
     * other text.
     */
    override fun turIlerleme(n: Int, t: Int) = "$n / $t"

    override val turDinle = "Sesi dinle"
    override val turKalsin = "Kalsın"

    override val tListeB = "İşlerin burada"
    /**
     * The quoted button name is read from isiAc on each access, so this tour text matches the list
     * button's label.
     */
    override val tListeM get() = "Her kart bir iş. Büyük \"$isiAc\" düğmesi sıradaki işini açar. Deneme işini açmak için parlayan yere dokun."
    override val tAsamaB = "Aşama çubuğu"
    /**
     * The stage labels are joined with arrows in stage order, giving "Kabul → Yüklemeye git →
     * Yükleme → Teslimata git → Teslimat" followed by the colour legend.
     */
    override val tAsamaM get() = "İşin neresinde olduğunu gösterir: $asamaKabul → $asamaYuklemeyeGit → $asamaYukleme → $asamaTeslimataGit → $asamaTeslimat. Yeşil bitti, mavi şu an."
    override val tKartB = "Adım kartı"
    override val tKartM get() = "Her adım tek bir kart: ne yapacağın yazar, altında tek büyük düğme var. Şimdi \"$dIsiKabulEt\" düğmesine dokun."
    override val tSesB = "Ses ve titreşim"
    override val tSesM get() = "Az önce kısa bir ses duydun, telefon titredi. Her adımda böyle onay alırsın; aşama değişince ve iş bitince ses farklıdır. Sesleri $ayarlar'dan kapatabilirsin."
    /**
     * The title is built entirely from two step labels: "Yola çıktım → Vardım".
     */
    override val tYolB get() = "$dYolaCiktim → $dVardim"
    override val tYolM get() = "Yola çıkınca \"$dYolaCiktim\", adrese varınca \"$dVardim\" dersin. Şimdi ikisini de dene: düğmeye iki kez dokun."
    override val tPinB = "PIN adımı"
    /**
     * The button name is taken from dOnayla, so the tour names the same label that the PIN step
     * shows.
     */
    override val tPinM get() = "Müşteriden aldığın PIN'i kutulara yaz — denemede 1234. Sonra \"$dOnayla\" düğmesine dokun."
    override val tFotoB = "Evrak fotoğrafı"
    /**
     * This text quotes both fotoCek and turSimdilikGec, so it follows changes to either label.
     */
    override val tFotoM get() = "İrsaliye ya da CMR'nin fotoğrafını \"$fotoCek\" ile çekersin; internet gelince kendiliğinden gider. Denemede kamerayı açmadan \"$turSimdilikGec\" diyebilirsin."
    override val tGecmisB = "Geçmiş adımlar"
    override val tGecmisM get() = "\"$oncekiAdim\" düğmesine ya da üstteki aşama çubuğuna dokunarak biten adımlara bakarsın: ne zaman, kim yaptı, fotoğraflar. İstersen dene."
    override val tSeritB = "Durum şeridi"
    /**
     * This is a plain val, not a getter, because the text quotes no other member.
     */
    override val tSeritM = "Burada takibin açık mı, internet var mı, telefonda kaç kayıt beklediği yazar. İnternet giderse merak etme: her şey telefonda birikir, internet gelince kendiliğinden gider."
    /**
     * The tour title for the chat step reads dispatcheraYaz directly, so it is always the same
     * text as that button.
     */
    override val tYazB get() = dispatcheraYaz
    override val tYazM = "Bir sorun mu var? Bu düğmeyle ofise bu iş hakkında yazarsın. Dokun, sohbet açılsın."
    override val tHazirB = "Hazır cevaplar"
    override val tHazirM get() = "Yazmakla uğraşma: \"$hYoldayim\", \"$hVardim\" gibi hazır cevaplara tek dokunuş yeter. Denemede ofis de cevap verir. \"$turIleri\" deyince işlerine döneriz."
    /**
     * The title appends " (+)" to the current bildir label, giving "Bildir (+)".
     */
    override val tBildirB get() = "$bildir (+)"
    override val tBildirM = "Yakıt aldın, hasar oldu, ceza geldi ya da masraf yaptın mı? Buradan türünü seç, fişin fotoğrafını çek; ofis onaylayınca kayda geçer."
    /**
     * The settings step uses the ayarlar label itself as its title, while tAyarlarM below quotes
     * nasilKullanilir for the way back into the tour.
     */
    override val tAyarlarB get() = ayarlar
    override val tAyarlarM get() = "Dili, yazı boyutunu ve sesleri buradan değiştirirsin. Bu turu da buradaki \"$nasilKullanilir\" ile istediğin zaman yeniden açarsın."
    override val tBitisB = "Hazırsın! 🎉"
    /**
     * This closing text ends with a keep-or-delete question and holds no interpolation, so it is a
     * plain val.
     */
    override val tBitisM = "Bir işi baştan sona nasıl yapacağını artık biliyorsun. Deneme işi listende kalsın mı, silelim mi?"
}
