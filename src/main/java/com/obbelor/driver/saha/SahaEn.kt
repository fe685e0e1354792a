/*
 * Supplies the English texts for the field flow: handover and return documents, the four-step
 * signing with photos, identity checks by ID chip over NFC or by ID photos, pre-trip checks,
 * training quizzes and vehicle selection. Every member overrides an abstract member of SahaMetin,
 * so code holding a SahaMetin uses the same names whatever the language. Plain texts are vals
 * fixed when the object is created. The counter and score texts are functions that insert their
 * Int arguments without any range check. As an object, it is one shared instance with no mutable
 * state.
 */
package com.obbelor.driver.saha

/** Arayüz dili İngilizce olan sürücüler için saha akışı metinleri. */
object SahaEn : SahaMetin() {
    /**
     * Headings and subtitles for the field screen's sections. Callers pick texts by member name,
     * not by language, so each value must keep the meaning of the SahaMetin member it overrides.
     */
    override val baslik = "Handover, checks & training"
    override val imzaBekleyen = "Documents awaiting your signature"
    override val imzaBekleyenYok = "Nothing to sign."
    override val imzaladiklarim = "Documents I signed"
    override val kontrolAlt = "Walk-around check before you leave"
    override val kontrolBaslik = "Pre-trip check"
    override val egitimAlt = "Short lessons and a quiz"
    override val egitimBaslik = "Training"

    override val iade = "Return"
    override val imzalandi = "Signed"
    override val teslim = "Handover"

    override val cekici = "Tractor"
    override val km = "Odometer"
    override val treyler = "Trailer"
    override val yakit = "Fuel / AdBlue"
    override val eksik = "missing"
    override val not = "Note"
    override val techizat = "Equipment"

    /**
     * The step number is written into each label, so reordering the steps also means editing these
     * four texts.
     */
    override val adim1 = "1 · Review"
    override val adim2 = "2 · Photos"
    override val adim3 = "3 · ID"
    override val adim4 = "4 · Sign"

    /**
     * Both counts are inserted as given: fotoSayac(3, 8) gives "3 / at least 8 photos". Nothing
     * compares n with en, so fotoSayac(9, 8) still prints "9 / at least 8 photos".
     */
    override fun fotoSayac(n: Int, en: Int) = "$n / at least $en photos"
    override val fotoAciklama = "Photograph all four sides, the cab, the dashboard and the equipment."
    override val fotoYuklenemedi = "Some photos could not be uploaded."
    override val tekrarDene = "Retry"
    override val yukleniyor = "Uploading…"
    override val devam = "Continue"

    /**
     * The photo or typed details come first because opening the chip needs the document number and
     * dates asked for by belgeNo, dogumTarihi and gecerlilikTarihi; bilgiYanlis is the text shown
     * when they don't match.
     */
    override val kimlikAciklama = "Before signing, your identity is verified by reading the chip of your Turkish ID card. First photograph the back of the card or type the details."
    override val arkaYuzuCek = "Photograph the back of the ID"
    override val mrzOkunamadi = "Could not read the photo. Retake it in better light or type the details."
    override val belgeNo = "Document number"
    override val dogumTarihi = "Date of birth"
    override val gecerlilikTarihi = "Expiry date"
    override val tarihOrnek = "DD.MM.YYYY"
    override val kartiDokundur = "Hold the ID card against the back of the phone"
    override val kartiDokundurAlt = "Keep the card on the middle of the back of the phone and don't move it until reading finishes."
    override val okunuyor = "Reading card…"
    override val kartiOynatma = "Don't move the card"
    /**
     * nfcYok sends the driver to the photo route (fotoYoluBaslik, fotoIleDevam), while nfcKapali
     * and bilgiYanlis keep them on the chip route.
     */
    override val nfcYok = "This phone can't read the ID chip (no NFC). Continue with photos of your ID."
    override val nfcKapali = "NFC is off. Turn it on in settings."
    override val nfcAyarlari = "NFC settings"
    override val bilgiYanlis = "Could not open the card: document number or dates are wrong. Check the details."
    override val koptu = "Reading was interrupted. Hold the card again and don't move it."
    override val kimlikDogrulandi = "Identity verified"
    override val kimlikReddedildi = "Identity could not be verified"

    override val taahhut = "Declaration"
    override val okudumOnayliyorum = "I have read and accept"
    override val imzaAt = "Sign in the box below"
    override val temizle = "Clear"
    override val imzaBos = "Please sign first"
    override val imzalaGonder = "Sign and send"
    override val imzalandiAlt = "Sent to the office. You can view it again here."
    override val imzalandiBaslik = "Document signed"
    override val icerikMuhru = "Content seal"
    override val kapat = "Close"
    override val sorun = "Problem"
    override val sorunNotu = "Describe the problem briefly"
    override val tamam = "OK"

    override val kontrolEksik = "Mark every item"
    override val kontrolGonder = "Send check"
    override val kontrolTamam = "Check sent. Have a safe trip."
    override val kontrolSorunlu = "Check sent; problems reported to the office."
    override val kontrolKritik = "You reported a critical problem. Call the office before leaving."
    override val sonKontroller = "Recent checks"
    override val sorunsuz = "No problems"
    /**
     * n is printed unchanged next to the fixed "problem(s)", so sorunSayisi(1) gives "1
     * problem(s)" and sorunSayisi(0) gives "0 problem(s)". The separate sorunsuz text covers the
     * no-problem wording.
     */
    override fun sorunSayisi(n: Int) = "$n problem(s)"

    override val fotoEkle = "Add photo"

    override val dakika = "min"
    override val testeBasla = "Start quiz"
    override val testiGonder = "Submit quiz"
    /**
     * Shows the score as correct over total: puan(7, 10) gives "7 / 10 correct". Whether that
     * passes is not decided here; gectin and kaldin only word the outcome.
     */
    override fun puan(p: Int, t: Int) = "$p / $t correct"
    override val gectin = "Well done, training completed."
    override val kaldin = "Below the pass mark. Review the lessons and try again."
    override val sonSonuc = "Last result"
    override val tekrarCoz = "Try again"
    override val tumunuYanitla = "Answer all questions"
    /**
     * soruSayac(3, 10) gives "Question 3 / 10". i is printed as passed, so a caller counting from
     * zero must add one first.
     */
    override fun soruSayac(i: Int, t: Int) = "Question $i / $t"
    override val dogruCevap = "Correct answer"

    override val yuklenemedi = "Could not load. Check your connection."
    override val aracYok = "No vehicle is assigned to you; the check will still be saved."
    override val duzeltmeIpucu = "If your count differs, tap the row to correct it. Corrections go to the office for approval."
    override val duzeltildi = "corrected"
    override val ofis = "office"
    override val ofisNotu = "Office note"
    override val onayBekleniyor = "Signed — your corrections await office approval"
    override val onayBekleniyorAlt = "The document is final once the office approves; you'll be notified if it is sent back."
    /**
     * Maps status codes to display names. Keys must match the codes exactly, including uppercase,
     * and a lookup with any other code returns null from the map.
     */
    override val durumAdi = mapOf("YENI" to "New", "IYI" to "Good", "YIPRANMIS" to "Worn", "YOK" to "Missing")

    override val nasilOkutulur = "How to read your ID?"
    /**
     * Three steps, kept in the order the list holds them. The trailing comma lets a step be added
     * without touching the current last line.
     */
    override val nasilAdimlari = listOf(
        "Photograph the back of the ID so the 3 lines at the bottom are sharp. (Or type the details.)",
        "Hold the card flat against the middle of the back of the phone. Remove a thick case.",
        "When the phone vibrates and shows \"Reading card\", keep still for a few seconds.",
    )
    override val fotoYoluBaslik = "Continue with ID photos"
    override val fotoYoluAciklama = "Take clear photos of the front and back of your ID. Documents signed this way go to the office for approval."
    override val onYuz = "Photograph front"
    override val arkaYuz = "Photograph back"
    override val fotoIleDevam = "Card won't read? Continue with ID photos"
    override val kimlikFotoAlindi = "ID photos taken — the document will go to the office for approval"
    override val kartlaDene = "Try reading the card again"

    override val uzerimdekiArac = "My vehicle"
    override val cekiciSecilmedi = "No tractor selected"
    override val treylerYok = "No trailer"
    override val degistir = "Change"
    override val aracSec = "Select the vehicle you are using now"
    override val plakaAra = "Search plate"
    override val kaydet = "Save"
    override val aracGuncellendi = "Vehicle updated, the office has been notified."
    /**
     * aracUyari, suAn and sizde belong to the vehicle picker headed by aracSec; suAn and sizde
     * label who holds a listed vehicle.
     */
    override val aracUyari = "Fuel, damage and fine reports are sent with these plates. Change them if wrong. Vehicles held by another driver can't be selected."
    override val suAn = "Now with"
    override val sizde = "With you"
}
