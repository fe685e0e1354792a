/*
 * Supplies the driver app's English text by overriding every member of Metin with a fixed string
 * or a small formatting function, under the language code "en" and a matching Locale. Plain vals
 * are stored once, when the object is first used. Functions build their text from their arguments
 * on each call. The tour texts with custom getters assemble themselves from other members every
 * time they are read, so a button label and the tour sentence that names it always use the same
 * words. The object holds no state beyond these texts, and no call order has to be kept.
 */
package com.obbelor.driver.ui

import java.util.Locale

// English texts.
object En : Metin("en", Locale.forLanguageTag("en")) {
    /**
     * The language's own name, in English like every other value here; the tag "en" and the Locale
     * passed to Metin above must name the same language as this label.
     */
    override val dilAdi = "English"

    override val ayarlar = "Settings"
    override val devam = "Continue"
    override val geri = "Back"
    override val sonra = "Later"
    override val cikis = "Sign out"
    override val tamam = "OK"
    override val vazgec = "Cancel"
    override val yenile = "Refresh"
    override val gizle = "Hide"
    override val goster = "Show"

    override val firmaAlani = "Your company's domain"
    override val firmaOrnek = "e.g. examplefirm"
    override val surucu = "Driver"
    override val baglanilamadi =
        "Could not connect"

    override val kullaniciAdi = "Phone or username"
    override val sifre = "Password"
    override val girisYap = "Sign in"
    override val onceFirma = "Select a company first"
    override val sifreGoster = "Show password"
    override val baskaFirma = "Other company"

    override val girisBasarisiz = "Sign-in failed"
    /**
     * This message is a single string literal split across a line break for width. The em dash and
     * the full stop are part of the text, so the whole sentence moves as one unit if the wording
     * changes.
     */
    override val oturumDolduNot =
        "Your session has expired. Location records and pending steps are kept on the phone — they will be sent after you sign in."
    override val firmaBulunamadi = "Company not found — check the domain"

    /**
     * The ad argument is inserted verbatim between "The" and "account". For example, ad = "Test"
     * gives "The Test account is suspended — contact your manager". No quoting or casing is
     * applied.
     */
    override fun firmaAskida(ad: String) =
        "The $ad account is suspended — contact your manager"
    override val firmaAdresiYok = "Could not get the company address"
    override val firmaKuruluyor = "Company setup in progress — try again shortly"
    override val girisBeklenmeyen = "Sign-in failed — unexpected server response"
    override val girisKullaniciYok = "Sign-in failed — no user information"
    override val oturumHatasi = "Session expired — please sign in again"

    /**
     * Any Int is printed in decimal inside the parentheses, as received. For example, kod = 503
     * gives "Server error (503)".
     */
    override fun sunucuHatasi(kod: Int) = "Server error ($kod)"

    override val aciklamaBaslik = "How your location data is used"
    override val aciklama1 =
        "KolaySüreç Sürücü collects location data to enable live tracking " +
        "of the jobs assigned to you, route deviation alerts and delivery " +
        "records, even when the app is closed or not in use."
    override val aciklama2 =
        "Location is collected only while you have an active job and is " +
        "shared only with the operations team of the company you are " +
        "connected to. It is not used for advertising and is not sold to " +
        "third parties."
    override val hayirTesekkurler = "No, thanks"
    override val kabulEdiyorum = "I accept"

    /**
     * The number in this heading is fixed text. It matches the four label-and-subtitle pairs that
     * follow (precise location, all the time, notifications, battery), so adding or removing a
     * permission pair means changing this string by hand.
     */
    override val izinBaslik = "4 permissions for tracking"
    override val izinAlt =
        "All are needed so location is not interrupted during a job. Tap " +
        "each one and allow it in the window that opens."

    override val kesinKonum = "Precise location"
    /**
     * The inner quotes are escaped, so they appear in the label as literal double quotes around
     * Precise and While using the app.
     */
    override val kesinKonumAlt = "Location → \"Precise\" and \"While using the app\""
    override val herZaman = "Allow all the time"
    override val herZamanAlt = "So location works with the screen off"
    override val bildirim = "Notifications"
    override val bildirimAlt = "Show the \"Tracking on\" notification"
    override val pil = "No battery restriction"
    override val pilAlt = "So the phone does not put tracking to sleep"
    override val izinVer = "Allow"
    override val pencereAcilmiyor = "If the window does not open: open app settings"
    override val verildi = "Granted"

    override val konumKapali =
        "Phone location is off"
    override val pilKisitli =
        "Battery setting is \"Restricted\""
    override val takipBaslatilamadi = "Tracking could not start"

    override val bagli = "Connected"
    override val internetYok = "No internet"
    override val takipAcik = "Tracking on"
    /**
     * This takes a Long, so large counts print without narrowing. For example, n = 12 gives "12
     * records waiting on the phone".
     */
    override fun bekliyor(n: Long) = "$n records waiting on the phone"
    override val oturumDustu = "Signed out — location recording continues"
    override val islerAlinamadi = "Could not load jobs"
    override val islerim = "My jobs"
    override val listeBayat = "No internet — showing the last saved list"
    override val atanmisIsYok = "No jobs assigned"
    override val atanmisIsYokAlt = "When the office assigns you a job, it will appear here."
    override val cikisSoru = "Sign out?"
    override val iseDevam = "Continue job"
    override val isiAc = "Open job"
    override val cikisAciklama =
        "Location tracking will stop. Records waiting on the phone are not " +
        "deleted; they are sent when you sign in with the same account."
    override val cikisYap = "Sign out"

    override val siparis = "Order"
    /**
     * The position is followed by a full stop and a space before the name. For example, sira = 3
     * and ad = "Depot" give "Next: 3. Depot".
     */
    override fun siradaki(sira: Int, ad: String) = "Next: $sira. $ad"
    override val redBaslik = "Actions the server did not accept"
    override val tumAdimlarTamam = "All steps done"
    override val bilgilerBayat =
        "No internet — last saved information"
    override val oncekiAdim = "Previous step"
    /**
     * A parameterless function rather than a val, so each call returns the same "Job" text. The
     * trailing underscore is part of the member name declared by Metin.
     */
    override fun is_() = "Job"
    override val adimKuyrukta =
        "No internet — the step was saved on the phone and will be sent " +
        "when connected."
    override val sonrakiAdim = "Next step"
    override val gonderilemedi = "Could not send"
    /**
     * Like is_(), a parameterless function returning constant text on every call.
     */
    override fun isTamamlandi() = "Job completed"
    /**
     * The stage index, the total and the stage name are joined with a slash and a middle dot. For
     * example, i = 2, n = 5 and ad = "Loading" give "Stage 2 / 5 · Loading".
     */
    override fun asama(i: Int, n: Int, ad: String) = "Stage $i / $n · $ad"
    override val asamaKabul = "Accept"
    override val asamaYukleme = "Loading"
    override val asamaYuklemeyeGit = "Go to loading"
    override val asamaTeslimat = "Delivery"
    override val asamaTeslimataGit = "Go to delivery"
    override val dIsiBitir = "Finish job"
    override val dIsiKabulEt = "Accept job"
    override val dKaydetDevam = "Save and continue"
    override val dOnayla = "Confirm"
    /**
     * The six-digit limit exists only in this sentence; nothing in this object checks or limits
     * what the driver types.
     */
    override val kmAciklama = "Enter the number shown on the vehicle's odometer (up to 6 digits)."
    override val kmBaslik = "Odometer"
    override val kmEtiket = "Km"
    override val dBeklemeBitti = "Waiting over"
    override val dBitti = "Done"
    override val dTamamlandi = "Completed"
    override val dVardim = "I've arrived"
    override val dYolaCiktim = "I'm on my way"
    /**
     * For example, n = 4 gives "PIN must be at least 4 digits". The minimum itself comes from the
     * caller.
     */
    override fun pinEnAz(n: Int) = "PIN must be at least $n digits"
    /**
     * These three share the prefix "Step s / t · " and differ only in the last word. For example,
     * s = 2 and t = 7 give "Step 2 / 7 · past", "· next" or "· not yet".
     */
    override fun adimGecmis(s: Int, t: Int) = "Step $s / $t · past"
    override fun adimSiradaki(s: Int, t: Int) = "Step $s / $t · next"
    override fun adimGelecek(s: Int, t: Int) = "Step $s / $t · not yet"
    override val pinYaz = "Enter the PIN you got from the customer"
    override val yolTarifi = "Open directions"
    override val siraGelince = "Will be done when its turn comes"
    override val telefondaKayitli = "Saved on the phone — will be sent when online"
    override val kimOfis = "office"
    override val kimSen = "you"
    override val ofisAtladi = "The office skipped this step"
    override val tamamlandi = "Completed"
    override val istegeBagli = "Optional step"
    override val pinIstenecek = "PIN will be requested from the customer"
    override val zorunlu = "Required step"
    override val fotoGerekir = "Photo / document required"
    override val pinDogrulandi = "Verified with customer PIN"
    /**
     * The note text follows "Note: " unchanged, so any line breaks inside n are kept.
     */
    override fun not(n: String) = "Note: $n"
    override fun ekler(n: Int) = "Attachments ($n)"
    override val eklerYukleniyor = "Loading attachments…"
    override val siradakineDon = "Back to the next step"
    override val islerimeDon = "Back to my jobs"
    override fun isTamamlandiAlt() =
        "Well done. Location tracking stops automatically."
    override val fotograf = "Photo"
    /**
     * b is the count done and t the total. For example, b = 3 and t = 8 give "All steps · 3 / 8
     * done".
     */
    override fun tumAdimlar(b: Int, t: Int) = "All steps · $b / $t done"
    override val yeniIsBildirimi = "New job notification"
    override val yeniIsBildirimiAlt =
        "Sound and vibration alert when a new job is assigned"
    override val bildirimIzniKapali =
        "Notification permission is off — turn it on in phone settings"
    override val bildirimiDene = "Test notification"
    override val sesAyari = "Sound settings"
    /**
     * The 15-minute and one-minute intervals are only stated here; no schedule is set by this
     * object.
     */
    override val kontrolAciklama =
        "Checked at least every 15 minutes while the app is closed; " +
        "every minute while it is open."
    override val gecisSesleri = "Transition sounds and vibration"
    override val gecisSesleriAlt = "A short sound when a step, stage or job is done"
    override val sesAdim = "Step"
    override val sesAsama = "Stage"
    override val sesBitti = "Job done"
    override val sesHata = "Error"
    override val sesInternetsiz = "Offline"
    override val demoIs = "Demo job"
    /**
     * The pin argument is appended after the final colon. For example, pin = "1234" ends the text
     * with "PIN step code: 1234".
     */
    override fun demoAciklama(pin: String) =
        "Try the app without touching a real job. Nothing is sent to the " +
        "server and location tracking does not start. PIN step code: $pin"
    override val demoAta = "Assign demo job"
    override val demoBastan = "Reassign the demo job"
    /**
     * The three-second delay is wording only; this object does not time anything.
     */
    override val demoGelecek = "The demo job will arrive as a notification within 3 seconds"
    override val demoIzinYok =
        "Notification permission is off — the demo job is still in the list"
    override val demoSil = "Delete demo job"
    override val demoSilindi = "Demo job deleted"
    override val yaziBoyutu = "Text size"
    override fun surum(v: String) = "Version $v"
    override val dil = "Language"
    /**
     * Four scale names, indexed from 0 ("Normal") to 3 ("Largest"). The list is read by position,
     * so its length and order must match the scale steps it labels.
     */
    override val olcekAdlari = listOf("Normal", "Large", "Larger", "Largest")
    override val kanalYeniIs = "New job assigned"
    override val kanalYeniIsAlt = "Sound and vibration alert when you are assigned a new job"
    override val yeniIsAtandi = "New job assigned"
    override val yeniIsVarsayilan = "New job"
    /**
     * For example, n = 3 gives "3 new jobs assigned".
     */
    override fun yeniIsSayisi(n: Int) = "$n new jobs assigned"
    override val denemeBildirim = "This is a test notification"
    override val takipBaslik = "KolaySüreç — location tracking on"
    override val takipMetin =
        "Your location is shared with the operations team during the job."

    // ── Notifications and step errors ──
    override val konumKaydiBasladi = "Location recording started"
    override val konumKaydiBasladiMetin =
        "Your location will be shared with the operations team until the " +
        "job is finished. Recording stops automatically when the job ends."
    override val pinHatali = "Wrong PIN — enter the code from the customer"
    override val zatenIslenmis = "This step has already been processed"
    /**
     * The argument is wrapped in escaped double quotes. For example, x = "Loading" gives
     * "\"Loading\" must be completed first", shown with the quotes.
     */
    override fun oncekiBitmeli(x: String) = "\"$x\" must be completed first"
    /**
     * The job reference is placed after the colon and before the one-job rule. For example, x =
     * "A-17" gives "Finish your open job first: A-17. Only one job can run at a time."
     */
    override fun acikIsVar(x: String) =
        "Finish your open job first: $x. Only one job can run at a time."
    override val atanmamis = "This job is not assigned to you"

    // ── Chat (messaging with dispatcher) ──
    override val demoEtiket = "demo"
    override val dispatcheraYaz = "Message dispatcher"
    override val sohbetAlt = "Messages with the office"
    override val sohbetBaslik = "Dispatcher"
    override val gonder = "Send"
    override val mesajYaz = "Write a message…"
    override val sohbetKapali = "Messaging is not enabled for this company yet"
    override val sohbetKapaliAlt = "For now, call the office. Once enabled, you can write from here."
    override val sohbetBos = "No messages yet"
    override val sohbetBosAlt = "Tap a quick reply or type — the office sees it in the panel."
    override val sohbetCevrimdisi =
        "No internet — messages are waiting on the phone and will be sent when connected."
    override val baglamiKaldir = "Remove job link"
    /**
     * For example, ref = "A-17" gives "Job: A-17".
     */
    override fun isBaglam(ref: String) = "Job: $ref"
    override fun isIlgili() = "About the job"
    override val hTrafik = "Stuck in traffic, I'll be late"
    override val hVardim = "I've arrived"
    override val hYoldayim = "I'm on my way"
    override val hArayin = "Please call me"
    override val hAriza = "The vehicle has a fault"
    override val durumBekliyor = "Waiting to send"
    override val durumGitti = "Sent"
    override val durumHata = "Could not send"
    override val durumOkundu = "Read"
    override val ben = "Me"
    override val bugun = "Today"
    override val dun = "Yesterday"
    override val ofis = "Office"
    override val sil = "Delete"
    override val fotoEtiket = "Photo"
    override val fotoGonder = "Send photo"
    override val fotoYuklenemedi = "Photo could not be uploaded"
    override val fotoGosterilemedi = "Could not open the photo — tap to try again"
    /**
     * The same n fills both the cap and the number added, so the two always match. For example, n
     * = 10 gives "at most 10 photos at once — the first 10 were added."
     */
    override fun tekSeferdeEnCok(n: Int) = "You can send at most $n photos at once — the first $n were added."
    override val kanalMesajlar = "Messages"
    override val kanalMesajlarAlt = "Messages from the dispatcher (sound and vibration)"
    override val cevabiniYaz = "Write your reply"
    override val cevapla = "Reply"
    override val dispatcherdanMesaj = "Message from dispatcher"
    override val okunduEylem = "Mark as read"
    override val mesajBildirimi = "Message notification"
    override val mesajBildirimiAlt = "Sound and vibration when the dispatcher writes"

    // ── Update ──
    override val guncellemeGerekli = "Update required"
    override val guncellemeAciklama =
        "This version is no longer supported. Location tracking and sending of " +
        "records waiting on the phone continue in the background — after updating " +
        "you pick up where you left off."
    override val guncelle = "Update"
    override val yeniSurumAlt = "Updating the app is recommended."
    override val yeniSurumVar = "New version available"
    override val guncellemeIndi = "Update downloaded"
    override val yenidenBaslat = "Restart"

    // ── Photos ──
    override val fotoCek = "Take photo"
    override val fotoIsleniyor = "Preparing photo…"
    override val galeridenSec = "Choose from gallery"
    override val fotoHazirlanamadi = "Could not read the photo — try again"
    override val kameraAcilamadi = "Could not open the camera — you can choose from the gallery"
    override val kameraIzniBaslik = "Camera permission"
    override val kameraIzniAciklama =
        "Allow the camera to photograph documents or receipts. Photos go only to " +
        "your company's office."
    override val kameraIzniReddedildi =
        "Camera permission was not granted. You can turn it on in phone settings " +
        "or choose the photo from the gallery."
    override val ayarlariAc = "Open settings"
    override val fotoBekliyor = "Waiting to send"
    override val fotoGitti = "Sent"
    override val kapat = "Close"
    /**
     * The waiting part is added only when bekleyen is above zero. For example, n = 3 and bekleyen
     * = 2 give "3 photos · 2 waiting to send". With bekleyen = 0, or a negative value, the else
     * branch gives just "3 photos".
     */
    override fun fotoSayisi(n: Int, bekleyen: Int) =
        if (bekleyen > 0) "$n photos · $bekleyen waiting to send" else "$n photos"
    /**
     * For example, n = 6 gives "You can add at most 6 photos to this step. Delete a photo first to
     * add a new one."
     */
    override fun fotoSiniriDoldu(n: Int) =
        "You can add at most $n photos to this step. Delete a photo first to add a new one."
    /**
     * The count still free comes first and the cap is in parentheses. For example, kalan = 2 and n
     * = 5 give "You can add 2 more photos (max 5)".
     */
    override fun fotoKalan(kalan: Int, n: Int) = "You can add $kalan more photos (max $n)"
    /**
     * The number added is passed separately from the cap, so the text can report fewer than the
     * cap. For example, eklenen = 2 and n = 5 give "at most 5 photos to this step — the first 2 of
     * your selection were added."
     */
    override fun fotoFazlaSecildi(eklenen: Int, n: Int) =
        "You can add at most $n photos to this step — the first $eklenen of your selection were added."
    override val adimFotoBaslik = "Photograph the document"
    override val fotosuzBaslik = "Continuing without a photo"
    override val fotosuzAciklama = "This step asks for a document photo. Continue without a photo?"
    override val fotosuzDevam = "Continue without photo"
    override val fotoReddedildi = "Photo could not be sent"
    override fun telefondakiFotolar(n: Int) = "Photos on the phone ($n)"

    // ── Vehicle reports ──
    override val bildir = "Report"
    override val bildirimlerim = "My reports"
    override val bildirAlt = "What do you want to report to the office?"
    override val tYakit = "I got fuel"
    override val tYakitAlt = "Fuel receipt"
    override val tHasar = "Damage / accident"
    override val tHasarAlt = "The vehicle was damaged or had an accident"
    override val tCeza = "Traffic fine"
    override val tCezaAlt = "A fine notice arrived"
    override val tGider = "Expense (toll, parking\u2026)"
    override val tAriza = "Fault / maintenance need"
    override val tArizaAlt = "The vehicle has a fault or needs maintenance"
    /**
     * Declared after tArizaAlt rather than next to tGider. This changes nothing, because these are
     * plain literals that reference no other member, so their order does not affect
     * initialization.
     */
    override val tGiderAlt = "Motorway, bridge, parking, washing, tyres"
    override val filoKapali = "Reporting is not enabled for this company yet"
    override val destekKapaliEtiket = "Off"
    override val filoKapaliAlt =
        "For now, hand receipts and documents to the office or send them by " +
        "message. Once enabled, you can send them from here."
    override val arac = "Vehicle"
    override val aracYok = "No vehicle assigned to you — the office will choose one"
    override val demoBildirim = "Test report (not sent to the server)"
    override val degistir = "Change"
    override val ihlalTarihi = "Date and time of the offence"
    override val kaldir = "Remove"
    override val tarih = "Date"
    override val tebligTarihi = "Notice date"
    override val depoFull = "Filled the tank"
    override val istasyon = "Station"
    override val km = "Odometer (km)"
    override val litre = "Litres"
    /**
     * The lira sign is part of the label text; it is not taken from the Locale passed to Metin.
     */
    override val tutar = "Amount (₺)"
    override val hasarAciklama = "What happened? (briefly)"
    override val istegeBagliEk = "(optional)"
    override val notEtiket = "Note"
    override val yer = "Location"
    override val karsiTaraf = "Other party (plate / name)"
    override val kategori = "Expense type"
    override val madde = "Offence article"
    override val tahminiMaliyet = "Estimated cost (₺)"
    override val kDiger = "Other"
    override val kHgs = "Toll / motorway"
    override val kKopru = "Bridge"
    override val kLastik = "Tyres"
    override val kOtopark = "Parking"
    override val kYikama = "Washing"
    override val acil = "Urgent"
    override val aciliyet = "Urgency"
    override val arizaAciklama = "What is the fault or need?"
    override val normal = "Normal"
    override val fAriza = "Photo (optional)"
    override val fCeza = "Photo of the fine notice"
    override val fFis = "Photo of the receipt"
    override val fHasar = "Photos of the damage (you can take several)"
    override val eksikAlan = "Fill in the red fields"
    override val gecersizSayi = "Enter a valid number"
    override val zorunluAlan = "This field is required"
    /**
     * The status glyphs at the start of these five texts are characters in the strings. Anything
     * that measures or compares these values sees them.
     */
    override val dGonderiliyor = "📤 On the phone — will be sent when online"
    override val dOnayBekliyor = "⏳ Awaiting approval"
    override val dOnaylandi = "✓ Approved"
    override val dReddedildi = "✕ Rejected"
    override val dGonderilemedi = "⚠ Could not send"
    override fun ofisNotu(n: String) = "Office note: $n"
    override val bildirimYok = "No reports yet"
    override val bildirimYokAlt =
        "For fuel, damage, a fine or an expense, tap \"Report\" — it is " +
        "recorded once the office approves."
    override val filoCevrimdisi =
        "No internet — showing the last saved list"
    override val yeniBildirim = "New report"
    override val bildirimOnaylandi = "Your report was approved"
    override val bildirimReddedildi = "Your report was rejected"
    override val demoOnayNotu = "Approved (demo)"
    override val kanalFilo = "Report results"
    override val kanalFiloAlt = "When the office approves or rejects your report"
    override val tebligOnce = "The notice date cannot be before the offence date"

    // ──── Guided app tour ────
    override val nasilKullanilir = "How to use"
    override val nasilKullanilirAlt =
        "A 1-minute step-by-step tour on a demo job. Your real jobs are not touched."
    override val turSoruBaslik = "Learn the app in 1 minute?"
    /**
     * A getter rather than a stored value, so the settings path is built from ayarlar and
     * nasilKullanilir on each read. It ends in Settings → "How to use" and changes if either label
     * changes.
     */
    override val turSoruAlt: String
        get() = "We'll show you step by step on a demo job. Your real jobs are " +
            "not touched and nothing is sent to the server. You can also open it " +
            "later from $ayarlar → \"$nasilKullanilir\"."
    override val turBasla = "Start"
    override val turDevamBaslik = "Continue where you left off?"
    /**
     * n appears twice, once in the sentence and once in the ratio. For example, n = 4 and t = 12
     * give "You stopped at step 4 of the tour (4 / 12)."
     */
    override fun turDevamAlt(n: Int, t: Int) =
        "You stopped at step $n of the tour ($n / $t)."
    override val turBastan = "Start over"
    override val turDevamEt = "Continue where I left off"
    override val turAtla = "Skip"
    override val turBitir = "End tour"
    override val turIleri = "Next"
    override val turSimdilikGec = "Skip for now"
    override val turBitirSoru = "End the tour?"
    /**
     * Built on each read from the same two labels as turSoruAlt, so both tour dialogs name the
     * settings path identically.
     */
    override val turBitirAlt: String
        get() = "You can continue any time from $ayarlar → \"$nasilKullanilir\"."
    override val turDevam = "Continue tour"
    override val turDokun = "TAP"
    /**
     * Only the bare ratio. For example, n = 3 and t = 14 give "3 / 14".
     */
    override fun turIlerleme(n: Int, t: Int) = "$n / $t"
    override val turDinle = "Play sound"
    override val turKalsin = "Keep it"
    override val tListeB = "Your jobs are here"
    /**
     * The quoted button name is read from isiAc, so it reads "Open job" and follows that label.
     */
    override val tListeM: String
        get() = "Each card is a job. The big \"$isiAc\" button opens your next " +
            "job. Tap the glowing spot to open the demo job."
    override val tAsamaB = "Stage bar"
    /**
     * Chains five stage labels in order with arrows: "Accept → Go to loading → Loading → Go to
     * delivery → Delivery". Renaming any of those vals changes this sentence on the next read.
     */
    override val tAsamaM: String
        get() = "Shows where you are in the job: $asamaKabul → $asamaYuklemeyeGit " +
            "→ $asamaYukleme → $asamaTeslimataGit → $asamaTeslimat. Green is done, " +
            "blue is now."
    override val tKartB = "Step card"
    /**
     * The button to tap is taken from dIsiKabulEt, so the instruction ends with "Now tap \"Accept
     * job\"."
     */
    override val tKartM: String
        get() = "Each step is a single card: it says what to do, with one big button " +
            "below. Now tap \"$dIsiKabulEt\"."
    override val tSesB = "Sound and vibration"
    /**
     * The only interpolation is ayarlar at the end, so the closing words follow the settings
     * label.
     */
    override val tSesM: String
        get() = "You just heard a short sound and the phone vibrated. You get this " +
            "confirmation at every step; the sound is different when a stage changes " +
            "and when the job ends. You can turn sounds off in $ayarlar."
    override val tYolB: String
        get() = "$dYolaCiktim → $dVardim"
    override val tYolM: String
        get() = "When you set off, tap \"$dYolaCiktim\"; when you reach the address, " +
            "tap \"$dVardim\". Try both now: tap the button twice."
    override val tPinB = "PIN step"
    /**
     * The demo digits are written directly into this text. Only the confirm button name comes from
     * dOnayla.
     */
    override val tPinM: String
        get() = "Type the PIN from the customer into the boxes — 1234 in the demo. " +
            "Then tap \"$dOnayla\"."
    override val tFotoB = "Document photo"
    /**
     * Interpolates two labels: fotoCek for the camera button and turSimdilikGec for the skip
     * option. The sentence names exactly the buttons shown.
     */
    override val tFotoM: String
        get() = "Photograph the waybill or CMR with \"$fotoCek\"; it is sent " +
            "automatically when online. In the demo you can tap \"$turSimdilikGec\" " +
            "without opening the camera."
    override val tGecmisB = "Past steps"
    /**
     * Names the back button through oncekiAdim, giving "Previous step", on each read.
     */
    override val tGecmisM: String
        get() = "Tap \"$oncekiAdim\" or the stage bar at the top to look at finished " +
            "steps: when, who, photos. Try it if you like."
    override val tSeritB = "Status strip"
    /**
     * A stored value, unlike its neighbours, because it names no other member and so needs no
     * getter.
     */
    override val tSeritM =
        "This shows whether tracking is on, whether there is internet and how " +
        "many records are waiting on the phone. If the internet drops, don't " +
        "worry: everything is stored on the phone and sent automatically when " +
        "you are back online."
    /**
     * Returns the dispatcheraYaz text itself, so this tour title and the chat button always read
     * the same words.
     */
    override val tYazB: String
        get() = dispatcheraYaz
    override val tYazM =
        "Got a problem? Use this button to write to the office about this job. " +
        "Tap it to open the chat."
    override val tHazirB = "Quick replies"
    override val tHazirM: String
        get() = "No need to type: a single tap on quick replies like \"$hYoldayim\" " +
            "or \"$hVardim\" is enough. In the demo the office replies too. Tap " +
            "\"$turIleri\" to go back to your jobs."
    /**
     * The report label is followed by " (+)". For example, it reads "Report (+)" while bildir is
     * "Report".
     */
    override val tBildirB: String
        get() = "$bildir (+)"
    override val tBildirM =
        "Got fuel, had damage, received a fine or paid an expense? Choose the " +
        "type here and photograph the receipt; it is recorded once the office " +
        "approves."
    override val tAyarlarB: String
        get() = ayarlar
    override val tAyarlarM: String
        get() = "Change the language, text size and sounds here. You can reopen " +
            "this tour any time with \"$nasilKullanilir\" here."
    override val tBitisB = "You're ready! 🎉"
    /**
     * The closing question offers the two choices that turKalsin ("Keep it") and demoSil ("Delete
     * demo job") label.
     */
    override val tBitisM =
        "Now you know how to do a job from start to finish. Keep the demo job " +
        "in your list or delete it?"
}
