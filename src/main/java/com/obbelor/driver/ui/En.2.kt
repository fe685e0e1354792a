package com.obbelor.driver.ui

import java.util.Locale

/** İngilizce metinler. */
object En : Metin("en", Locale.forLanguageTag("en")) {
    /**
     * Every member here overrides one declared in Metin, so adding a text means declaring it in
     * Metin first, and every other language object must then supply it too.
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
    override val firmaOrnek = "e.g. ornekfirma"
    override val surucu = "Driver"

    override val kullaniciAdi = "Phone or username"
    override val sifre = "Password"
    override val girisYap = "Sign in"
    override val onceFirma = "Select a company first"
    override val sifreGoster = "Show password"
    override val baskaFirma = "Other company"
    override val girisBasarisiz = "Sign-in failed"
    override val oturumDolduNot =
        "Your session has expired. Location records and pending steps are kept on the phone — they will be sent after you sign in."

    override val firmaBulunamadi = "Company not found — check the domain"
    /**
     * ad is inserted after "The". An ad of "Acme" gives "The Acme account is suspended — contact
     * your manager".
     */
    override fun firmaAskida(ad: String) = "The $ad account is suspended — contact your manager"
    override val firmaAdresiYok = "Could not get the company address"
    override val firmaKuruluyor = "Company setup in progress — try again shortly"
    override val girisBeklenmeyen = "Sign-in failed — unexpected server response"
    override val girisKullaniciYok = "Sign-in failed — no user information"
    override val oturumHatasi = "Session expired — please sign in again"
    /**
     * The HTTP-style code is shown in parentheses, e.g. 503 gives "Server error (503)".
     */
    override fun sunucuHatasi(kod: Int) = "Server error ($kod)"

    override val aciklamaBaslik = "How your location data is used"
    /**
     * The pieces are joined into a single string, so the displayed text is the same as one
     * literal. The 'ü' and 'ç' are kept even in the English text.
     */
    override val aciklama1 =
        "KolayS" + "ü" +
            "re" + "ç" +
            " S" + "ü" + "r" + "ücü collects location data to enable live tracking of the jobs assigned to you, route deviation alerts and delivery records, even when the app is closed or not in use."
    override val aciklama2 =
        "Location is collected only while you have an active job and is shared only with the operations team of the company you are connected to. It is not used for advertising and is not sold to third parties."
    override val hayirTesekkurler = "No, thanks"
    override val kabulEdiyorum = "I accept"

    override val izinBaslik = "4 permissions for tracking"
    override val izinAlt =
        "All are needed so location is not interrupted during a job. Tap each one and allow it in the window that opens."
    override val kesinKonum = "Precise location"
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
    override val konumKapali = "Phone location is off"
    override val pilKisitli = "Battery setting is \"Restricted\""
    override val takipBaslatilamadi = "Tracking could not start"

    override val bagli = "Connected"
    override val internetYok = "No internet"
    override val takipAcik = "Tracking on"
    /**
     * Takes a Long and prints it unchanged, so 0 gives "0 records waiting on the phone". Whether
     * to show the line at zero is left to the caller.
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
        "Location tracking will stop. Records waiting on the phone are not deleted; they are sent when you sign in with the same account."
    override val cikisYap = "Sign out"
    override val siparis = "Order"
    /**
     * The number is followed by a dot, e.g. sira = 2, ad = "Depot" gives "Next: 2. Depot".
     */
    override fun siradaki(sira: Int, ad: String) = "Next: $sira. $ad"

    override val redBaslik = "Actions the server did not accept"
    override val tumAdimlarTamam = "All steps done"
    override val bilgilerBayat = "No internet — last saved information"
    override val oncekiAdim = "Previous step"
    override val is_ = "Job"
    override val adimKuyrukta =
        "No internet — the step was saved on the phone and will be sent when connected."
    override val sonrakiAdim = "Next step"
    override val gonderilemedi = "Could not send"
    override val isTamamlandi = "Job completed"
    /**
     * i and n are shown as given. With i = 2, n = 5 and ad = "Loading" this gives "Stage 2 / 5 ·
     * Loading".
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
    override val dBeklemeBitti = "Waiting over"
    override val dBitti = "Done"
    override val dTamamlandi = "Completed"
    override val dVardim = "I've arrived"
    override val dYolaCiktim = "I'm on my way"
    /**
     * n = 4 gives "PIN must be at least 4 digits".
     */
    override fun pinEnAz(n: Int) = "PIN must be at least $n digits"
    /**
     * adimGecmis, adimSiradaki and adimGelecek share the "Step s / t" form and differ only in the
     * suffix. For example, s = 3, t = 8 gives "Step 3 / 8 · past".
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
     * Adds the "Note: " prefix to the text as passed, with no trimming.
     */
    override fun not(n: String) = "Note: $n"
    override fun ekler(n: Int) = "Attachments ($n)"
    override val eklerYukleniyor = "Loading attachments…"
    override val siradakineDon = "Back to the next step"
    override val islerimeDon = "Back to my jobs"
    override val isTamamlandiAlt = "Well done. Location tracking stops automatically."
    override val fotograf = "Photo"
    /**
     * b is the count done and t the total, e.g. b = 3, t = 7 gives "All steps · 3 / 7 done".
     */
    override fun tumAdimlar(b: Int, t: Int) = "All steps · $b / $t done"

    override val yeniIsBildirimi = "New job notification"
    override val yeniIsBildirimiAlt = "Sound and vibration alert when a new job is assigned"
    override val bildirimIzniKapali =
        "Notification permission is off — turn it on in phone settings"
    override val bildirimiDene = "Test notification"
    override val sesAyari = "Sound settings"
    override val kontrolAciklama =
        "Checked at least every 15 minutes while the app is closed; every minute while it is open."

    override val gecisSesleri = "Transition sounds and vibration"
    override val gecisSesleriAlt = "A short sound when a step, stage or job is done"
    override val sesAdim = "Step"
    override val sesAsama = "Stage"
    override val sesBitti = "Job done"
    override val sesInternetsiz = "Offline"
    override val sesHata = "Error"

    override val demoIs = "Demo job"
    /**
     * The PIN comes in as text and is appended at the end unchanged. With pin = "5678" the
     * sentence ends "PIN step code: 5678".
     */
    override fun demoAciklama(pin: String) =
        "Try the app without touching a real job. Nothing is sent to the server and location tracking does not start. PIN step code: $pin"
    override val demoAta = "Assign demo job"
    override val demoBastan = "Reassign the demo job"
    override val demoGelecek = "The demo job will arrive as a notification within 3 seconds"
    override val demoIzinYok =
        "Notification permission is off — the demo job is still in the list"
    override val demoSil = "Delete demo job"
    override val demoSilindi = "Demo job deleted"

    override val yaziBoyutu = "Text size"
    /**
     * v is inserted after "Version " as given.
     */
    override fun surum(v: String) = "Version $v"
    override val dil = "Language"
    /**
     * Four size names, ordered from the normal size to the largest.
     */
    override val olcekAdlari = listOf("Normal", "Large", "Larger", "Largest")

    override val kanalYeniIs = "New job assigned"
    override val kanalYeniIsAlt = "Sound and vibration alert when you are assigned a new job"
    override val yeniIsAtandi = "New job assigned"
    override val yeniIsVarsayilan = "New job"
    /**
     * The count leads, e.g. n = 3 gives "3 new jobs assigned".
     */
    override fun yeniIsSayisi(n: Int) = "$n new jobs assigned"
    override val denemeBildirim = "This is a test notification"
    /**
     * The pieces join into one string, as in aciklama1, so the notification title carries the same
     * name with its Turkish letters.
     */
    override val takipBaslik = "KolayS" + "ü" + "re" + "ç" + " — location tracking on"
    override val takipMetin = "Your location is shared with the operations team during the job."

    override val pinHatali = "Wrong PIN — enter the code from the customer"
    override val zatenIslenmis = "This step has already been processed"
    /**
     * x is wrapped in double quotes, e.g. "Loading" gives "\"Loading\" must be completed first".
     */
    override fun oncekiBitmeli(x: String) = "\"$x\" must be completed first"
    /**
     * x is placed after the colon, and the one-job-at-a-time rule follows it as a second sentence.
     */
    override fun acikIsVar(x: String) =
        "Finish your open job first: $x. Only one job can run at a time."
    override val atanmamis = "This job is not assigned to you"

    override val demoEtiket = "demo"
    override val dispatcheraYaz = "Message dispatcher"

    override val sohbetAlt = "Messages with the office"
    override val sohbetBaslik = "Dispatcher"
    override val gonder = "Send"
    override val mesajYaz = "Write a message…"
    override val sohbetKapali = "Messaging is not enabled for this company yet"
    override val sohbetKapaliAlt =
        "For now, call the office. Once enabled, you can write from here."
    override val sohbetBos = "No messages yet"
    override val sohbetBosAlt =
        "Tap a quick reply or type — the office sees it in the panel."
    override val sohbetCevrimdisi =
        "No internet — messages are waiting on the phone and will be sent when connected."
    override val baglamiKaldir = "Remove job link"
    /**
     * ref is shown after "Job: " as passed.
     */
    override fun isBaglam(ref: String) = "Job: $ref"
    override val isIlgili = "About the job"
    override val hTrafik = "Stuck in traffic, I'll be late"
    override val hVardim =
        "I've arrived"
    override val hYoldayim =
        "I'm on my way"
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
    override val kanalMesajlar = "Messages"
    override val kanalMesajlarAlt = "Messages from the dispatcher (sound and vibration)"
    override val cevabiniYaz = "Write your reply"
    override val cevapla = "Reply"
    override val dispatcherdanMesaj = "Message from dispatcher"
    override val okunduEylem = "Mark as read"
    override val mesajBildirimi = "Message notification"
    override val mesajBildirimiAlt = "Sound and vibration when the dispatcher writes"

    override val guncellemeGerekli = "Update required"
    override val guncellemeAciklama =
        "This version is no longer supported. Location tracking and sending of records waiting on the phone continue in the background — after updating you pick up where you left off."
    override val guncelle = "Update"
    override val yeniSurumAlt = "Updating the app is recommended."
    override val yeniSurumVar = "New version available"
    override val guncellemeIndi = "Update downloaded"
    override val yenidenBaslat = "Restart"

    override val fotoCek = "Take photo"
    override val fotoIsleniyor = "Preparing photo…"
    override val galeridenSec = "Choose from gallery"
    override val fotoHazirlanamadi = "Could not read the photo — try again"
    override val kameraAcilamadi = "Could not open the camera — you can choose from the gallery"
    override val kameraIzniBaslik = "Camera permission"
    override val kameraIzniAciklama =
        "Allow the camera to photograph documents or receipts. Photos go only to your company's office."
    override val kameraIzniReddedildi =
        "Camera permission was not granted. You can turn it on in phone settings or choose the photo from the gallery."
    override val ayarlariAc = "Open settings"
    override val fotoBekliyor = "Waiting to send"
    override val fotoGitti = "Sent"
    override val kapat = "Close"
    /**
     * When bekleyen is 0 or negative, the waiting part is dropped. n = 5, bekleyen = 2 gives "5
     * photos · 2 waiting to send"; n = 5, bekleyen = 0 gives "5 photos".
     */
    override fun fotoSayisi(n: Int, bekleyen: Int) =
        if (bekleyen > 0) "$n photos · $bekleyen waiting to send" else "$n photos"
    override val adimFotoBaslik = "Photograph the document"
    override val fotoReddedildi = "Photo could not be sent"
    override val fotosuzAciklama =
        "This step asks for a document photo. Continue without a photo?"
    override val fotosuzBaslik = "Continuing without a photo"
    override val fotosuzDevam = "Continue without photo"
    /**
     * n = 4 gives "Photos on the phone (4)".
     */
    override fun telefondakiFotolar(n: Int) = "Photos on the phone ($n)"

    override val bildir = "Report"
    override val bildirAlt = "What do you want to report to the office?"
    override val bildirimlerim = "My reports"

    override val tHasar = "Damage / accident"
    override val tHasarAlt = "The vehicle was damaged or had an accident"
    override val tYakit = "I got fuel"
    override val tYakitAlt = "Fuel receipt"
    override val tCeza = "Traffic fine"
    override val tCezaAlt = "A fine notice arrived"
    override val tGider = "Expense (toll, parking…)"
    override val tAriza = "Fault / maintenance need"
    override val tArizaAlt = "The vehicle has a fault or needs maintenance"
    override val tGiderAlt = "Motorway, bridge, parking, washing, tyres"

    override val filoKapali = "Reporting is not enabled for this company yet"
    override val filoKapaliAlt =
        "For now, hand receipts and documents to the office or send them by message. Once enabled, you can send them from here."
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
     * The currency sign is fixed to ₺ in this language as well.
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

    override val arizaAciklama = "What is the fault or need?"
    override val normal = "Normal"
    override val fAriza = "Photo (optional)"
    override val fCeza = "Photo of the fine notice"
    override val fFis = "Photo of the receipt"
    override val fHasar = "Photos of the damage (you can take several)"
    override val eksikAlan = "Fill in the red fields"
    override val gecersizSayi = "Enter a valid number"
    override val zorunluAlan = "This field is required"
    override val dGonderiliyor = "📤 On the phone — will be sent when online"
    override val dOnayBekliyor = "⏳ Awaiting approval"
    override val dOnaylandi = "✓ Approved"
    override val dGonderilemedi = "⚠ Could not send"
    override val dReddedildi = "✕ Rejected"
    /**
     * n is the note text, shown after "Office note: ".
     */
    override fun ofisNotu(n: String) = "Office note: $n"
    override val bildirimYok = "No reports yet"
    override val bildirimYokAlt =
        "For fuel, damage, a fine or an expense, tap \"Report\" — it is recorded once the office approves."
    /**
     * Same wording as listeBayat, kept as a separate member.
     */
    override val filoCevrimdisi = "No internet — showing the last saved list"
    override val yeniBildirim = "New report"
    override val bildirimOnaylandi = "Your report was approved"
    override val bildirimReddedildi = "Your report was rejected"
    override val kanalFilo = "Report results"
    override val kanalFiloAlt = "When the office approves or rejects your report"
    override val demoOnayNotu = "Approved (demo)"
    override val tebligOnce = "The notice date cannot be before the offence date"

    override val nasilKullanilir = "How to use"
    override val nasilKullanilirAlt =
        "A 1-minute step-by-step tour on a demo job. Your real jobs are not touched."
    override val turSoruBaslik = "Learn the app in 1 minute?"
    /**
     * Uses a getter rather than an initializer, so the text is built when read from the current
     * ayarlar and nasilKullanilir values. It then does not depend on where those are declared in
     * this object. Result: "...from Settings → \"How to use\"."
     */
    override val turSoruAlt
        get() = "We'll show you step by step on a demo job. Your real jobs are not touched and nothing is sent to the server. You can also open it later from $ayarlar → \"$nasilKullanilir\"."
    override val turBasla = "Start"
    override val turDevamBaslik = "Continue where you left off?"
    /**
     * n appears twice. With n = 3 and t = 12 this gives "You stopped at step 3 of the tour (3 /
     * 12)."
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
     * Built on each read like turSoruAlt, so the path it names always matches the Settings and How
     * to use labels.
     */
    override val turBitirAlt
        get() = "You can continue any time from $ayarlar → \"$nasilKullanilir\"."
    override val turDevam = "Continue tour"
    override val turDokun = "TAP"
    /**
     * Bare counter with no words, e.g. n = 4, t = 13 gives "4 / 13".
     */
    override fun turIlerleme(n: Int, t: Int) = "$n / $t"
    override val turDinle = "Play sound"
    override val turKalsin = "Keep it"
    override val tListeB = "Your jobs are here"
    /**
     * Quotes isiAc, so the tour names the button with the same label the list shows ("Open job").
     */
    override val tListeM
        get() = "Each card is a job. The big \"$isiAc\" button opens your next job. Tap the glowing spot to open the demo job."
    override val tAsamaB = "Stage bar"
    /**
     * Lists the five stage labels in the order the stages run, joined by arrows. This keeps the
     * tour text in step with the stage bar labels.
     */
    override val tAsamaM
        get() = "Shows where you are in the job: $asamaKabul → $asamaYuklemeyeGit → $asamaYukleme → $asamaTeslimataGit → $asamaTeslimat. Green is done, blue is now."
    override val tKartB = "Step card"
    /**
     * Refers to dIsiKabulEt, so the instruction names the exact button text ("Accept job").
     */
    override val tKartM
        get() = "Each step is a single card: it says what to do, with one big button below. Now tap \"$dIsiKabulEt\"."
    override val tSesB = "Sound and vibration"
    override val tSesM
        get() = "You just heard a short sound and the phone vibrated. You get this confirmation at every step; the sound is different when a stage changes and when the job ends. You can turn sounds off in $ayarlar."
    override val tYolB
        get() = "$dYolaCiktim → $dVardim"
    override val tYolM
        get() = "When you set off, tap \"$dYolaCiktim\"; when you reach the address, tap \"$dVardim\". Try both now: tap the button twice."
    override val tPinB = "PIN step"
    override val tPinM
        get() = "Type the PIN from the customer into the boxes — 1234 in the demo. Then tap \"$dOnayla\"."
    override val tFotoB = "Document photo"
    override val tFotoM
        get() = "Photograph the waybill or CMR with \"$fotoCek\"; it is sent automatically when online. In the demo you can tap \"$turSimdilikGec\" without opening the camera."
    override val tGecmisB = "Past steps"
    override val tGecmisM
        get() = "Tap \"$oncekiAdim\" or the stage bar at the top to look at finished steps: when, who, photos. Try it if you like."
    override val tSeritB = "Status strip"
    /**
     * Plain initializer: unlike the getters above, it does not interpolate any other member.
     */
    override val tSeritM =
        "This shows whether tracking is on, whether there is internet and how many records are waiting on the phone. If the internet drops, don't worry: everything is stored on the phone and sent automatically when you are back online."
    /**
     * Reuses dispatcheraYaz, so the tour step title matches the button it points at.
     */
    override val tYazB
        get() = dispatcheraYaz
    override val tYazM =
        "Got a problem? Use this button to write to the office about this job. Tap it to open the chat."
    override val tHazirB = "Quick replies"
    override val tHazirM
        get() = "No need to type: a single tap on quick replies like \"$hYoldayim\" or \"$hVardim\" is enough. In the demo the office replies too. Tap \"$turIleri\" to go back to your jobs."
    /**
     * Gives "Report (+)", built from bildir so it follows that label.
     */
    override val tBildirB
        get() = "$bildir (+)"
    override val tBildirM =
        "Got fuel, had damage, received a fine or paid an expense? Choose the type here and photograph the receipt; it is recorded once the office approves."
    /**
     * Reuses ayarlar, so the final tour step's title matches the settings label.
     */
    override val tAyarlarB
        get() = ayarlar
    override val tAyarlarM
        get() = "Change the language, text size and sounds here. You can reopen this tour any time with \"$nasilKullanilir\" here."
    override val tBitisB = "You're ready! 🎉"
    override val tBitisM =
        "Now you know how to do a job from start to finish. Keep the demo job in your list or delete it?"
}
