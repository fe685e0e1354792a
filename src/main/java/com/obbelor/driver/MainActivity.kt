/*
 * Hosts the Compose root, turns intent extras into Gezinti requests, and tells Konum whether the
 * UI is visible.
 */
package com.obbelor.driver

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.obbelor.driver.saha.EgitimEkrani
import com.obbelor.driver.saha.KontrolEkrani
import com.obbelor.driver.saha.SahaEkrani
import com.obbelor.driver.saha.ZimmetEkrani
import com.obbelor.driver.ui.AyarlarEkrani
import com.obbelor.driver.ui.BildirEkrani
import com.obbelor.driver.ui.BildirimlerimEkrani
import com.obbelor.driver.ui.GirisEkrani
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.GuncellemeEkrani
import com.obbelor.driver.ui.IsEkrani
import com.obbelor.driver.ui.IsListesiEkrani
import com.obbelor.driver.ui.Izinler
import com.obbelor.driver.ui.IzinlerEkrani
import com.obbelor.driver.ui.KolayTema
import com.obbelor.driver.ui.KonumAciklamaEkrani
import com.obbelor.driver.ui.LocalMetin
import com.obbelor.driver.ui.SohbetEkrani
import com.obbelor.driver.ui.tur.Tur
import com.obbelor.driver.ui.tur.TurEkrani
import com.obbelor.driver.ui.tur.TurKatmani
import com.obbelor.driver.veri.Demo
import com.obbelor.driver.veri.Depo
import com.obbelor.driver.veri.Guncelleme
import com.obbelor.driver.veri.Push
import com.obbelor.driver.veri.Takip
import com.obbelor.driver.veri.YaklasanIsUyarisi
import com.obbelor.driver.veri.YeniIs
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.Konum
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Skipped when state is restored, so a recreated activity does not repeat a request from
        // its launch intent.
        if (savedInstanceState == null) bildirimIstegi(intent)
        setContent { KolayTema { Kok() } }
    }

    // Uygulama açıkken gelen intent de aynı şekilde iletilir.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then return this intent instead of the launch intent.
        setIntent(intent)
        bildirimIstegi(intent)
    }

    private fun bildirimIstegi(i: Intent?) {
        // Example: type=fleet_submission sets bildirimlerIstegi and removes type, so the handover
        // check below sees null; likewise handover is skipped when bildirimlerim is also true.
        if (i?.getBooleanExtra("kolaysurucu.bildirimlerim", false) == true ||
            i?.getStringExtra("type") == "fleet_submission") {
            // İstek bir kez işlensin diye ekstralar kaldırılır.
            i?.removeExtra("kolaysurucu.bildirimlerim")
            i?.removeExtra("type")
            Gezinti.bildirimlerIstegi.value = true
        }
        // El değişikliği bildirimi (type=handover): sahaya git.
        if (i?.getStringExtra("type") == "handover") {
            i.removeExtra("type")
            Gezinti.sahaIstegi.value = true
        }
        // Sohbet bildirimi: gelen anahtar sohbet isteği olarak iletilir.
        i?.getStringExtra("kolaysurucu.sohbet")?.let { anahtar ->
            i.removeExtra("kolaysurucu.sohbet")
            Gezinti.sohbetIstegi.value = anahtar
        }
    }

    // Arayüzün görünür olup olmadığı Konum'a bildirilir.
    override fun onStart() {
        super.onStart()
        Konum.arayuzCanli = true
    }

    override fun onStop() {
        // The flag is cleared before super.onStop runs.
        Konum.arayuzCanli = false
        super.onStop()
    }
}

/*
 * Root composable that keeps the current screen in one Ekran state value and shows the matching
 * screen in a when-block. Screens navigate only through callbacks that write that value. Effects
 * around it react to outside signals: location "ag" events send pending data and bump the tazele
 * counter, and Gezinti requests open chat, notifications or field screens once a session exists.
 * The guided tour moves the screen to its current step. A mandatory update replaces everything
 * with the update screen; otherwise the tour overlay and the tracking dialog are drawn over the
 * active screen in one Box.
 */
/**
 * Uygulamanın kök ekranı: Compose içinde basit bir gezinme.
 */
@Composable
fun Kok() {
    val context = LocalContext.current
    // Kept with remember, so one Yerel and one Depo instance serve every effect and callback of
    // this composition.
    val yerel = remember { Yerel(context) }
    val depo = remember { Depo.al(context) }
    val scope = rememberCoroutineScope()
    // The start screen is computed once: no session token means Giris, otherwise girisSonrasi
    // picks it from consent and permissions. Plain remember is used, unlike hata, so a recreated
    // composition computes it again.
    val ekranDurumu = remember {
        mutableStateOf<Ekran>(
            when {
                // Oturum yoksa giriş; aksi halde rıza durumuna göre sonraki ekran.
                Konum.oturumOku(context).token == null -> Ekran.Giris
                else -> girisSonrasi(yerel, context)
            },
        )
    }
    var ekran by ekranDurumu
    // GirisEkrani shows this message. oturumDoldu sets it and a successful login clears it.
    var hata by rememberSaveable { mutableStateOf<String?>(null) }
    // Artan sayaç: ekranlara aktarılır, değişince veriyi yeniden çektirir.
    var tazele by remember { mutableIntStateOf(0) }

    // Konum servisinden gelen "ag" olayında arka planda iş yapılır ve liste tazelenir.
    DisposableEffect(Unit) {
        // Konum.dinle returns a removal function, which onDispose calls so the listener does not
        // outlive the composition; the event's second argument is ignored.
        val kaldir = Konum.dinle { ad, _ ->
            if (ad == "ag") {
                // Sending runs first and tazele++ comes after it, so the screens reload only once
                // the pending items have gone out.
                scope.launch {
                    depo.bekleyenleriGonder(context)
                    tazele++
                }
            }
        }
        // Runs once, when the effect first enters the composition.
        depo.sayaclariYenile()
        // Dispose only runs the supplied callback; nothing else is released here.
        onDispose { kaldir() }
    }

    // Every resume starts an update check; the result arrives through Guncelleme.durum, collected
    // further down. The empty onPauseOrDispose block is required by this effect's API.
    LifecycleResumeEffect(Unit) {
        // Any failure in the update check is swallowed, and nothing is returned.
        scope.launch { runCatching { Guncelleme.kontrol(context) } }
        // Duraklamada yapılacak iş yok.
        onPauseOrDispose { }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Uygulama öndeyken (RESUMED) çalışır, arka plana geçince durur.
    LaunchedEffect(Unit) {
        // The block runs each time the lifecycle reaches RESUMED and is cancelled when it drops
        // below, so the upcoming-job check repeats on every return to the foreground.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            launch { sohbetYenilemeDongusu(context) }
            YaklasanIsUyarisi.kontrolEt(context)
        }
    }

    // Dışarıdan gelen sohbet isteği: yalnız giriş yapılmışken ve açılış/rıza ekranları dışında açılır.
    val sohbetIstegi by Gezinti.sohbetIstegi.collectAsState()
    LaunchedEffect(sohbetIstegi) {
        // Null means there is no pending request.
        val tetikleyici = sohbetIstegi ?: return@LaunchedEffect
        // The request is cleared below either way, so a request that arrives on login or consent
        // screens is dropped, not deferred.
        if (Konum.oturumOku(context).token != null &&
            ekran !in listOf(Ekran.Giris, Ekran.Aciklama, Ekran.Izin)
        ) {
            // Zaten bir sohbet açıksa onun dönüş ekranı korunur.
            val acikSohbet = ekran as? Ekran.Sohbet
            // If a chat is already open with donus = Liste, the new chat also returns to Liste,
            // not to the old chat.
            val donus = acikSohbet?.donus ?: ekran
            // Only the "demo" trigger opens the demo record; any other value opens the general
            // chat with no record.
            ekran = if (tetikleyici == "demo") {
                Ekran.Sohbet(kayitId = "demo", referans = "DEMO", donus = donus)
            } else {
                Ekran.Sohbet(kayitId = null, referans = null, donus = donus)
            }
        }
        // Clearing the flow value lets the same request fire again later, since the effect is
        // keyed on that value.
        Gezinti.sohbetIstegi.value = null
    }

    // Dışarıdan gelen bildirimler isteği: sohbet isteğiyle aynı koşullar.
    val bildirimlerIstegi by Gezinti.bildirimlerIstegi.collectAsState()
    LaunchedEffect(bildirimlerIstegi) {
        if (!bildirimlerIstegi) return@LaunchedEffect
        if (Konum.oturumOku(context).token != null &&
            ekran !in listOf(Ekran.Giris, Ekran.Aciklama, Ekran.Izin)
        ) {
            ekran = Ekran.Bildirimlerim
        }
        // Reset so a later true value restarts the effect.
        Gezinti.bildirimlerIstegi.value = false
    }

    // Dışarıdan gelen saha isteği: sohbet isteğiyle aynı koşullar.
    val sahaIstegi by Gezinti.sahaIstegi.collectAsState()
    LaunchedEffect(sahaIstegi) {
        if (!sahaIstegi) return@LaunchedEffect
        if (Konum.oturumOku(context).token != null &&
            ekran !in listOf(Ekran.Giris, Ekran.Aciklama, Ekran.Izin)
        ) {
            ekran = Ekran.Saha
        }
        // Reset so a later true value restarts the effect.
        Gezinti.sahaIstegi.value = false
    }

    // Tur.bagla runs once per composition; the true only gives remember a value to hold.
    remember { Tur.bagla(context); true }
    // turAcik covers both a running tour and a pending tour question. It disables every
    // BackHandler below and hides the tracking dialog.
    val turAcik = Tur.aktif || Tur.soru != null
    val turAktif = Tur.aktif
    val turSira = Tur.sira

    // Turun adımı değişince demo verisini hazırlar ve ekranı adımın ekranına getirir.
    LaunchedEffect(turAktif, turSira) {
        // Keyed on aktif and sira, so this reruns on each step change; it does nothing when there
        // is no current step.
        val adim = Tur.adim ?: return@LaunchedEffect
        // On the login and consent screens the effect below stops the tour instead.
        if (ekran in listOf(Ekran.Giris, Ekran.Aciklama, Ekran.Izin)) return@LaunchedEffect
        // demoBitti is the finished count the step expects. For example, if it is 2 and the demo
        // shows 1, konumaGetir moves the demo to 2 and tazele reloads the lists.
        adim.demoBitti?.let { s ->
            if (!Demo.aktif(context) || Demo.bittiSayisi(context) != s) {
                Demo.konumaGetir(context, s)
                tazele++
            }
        }
        val izlenen = ekran
        // ekran is replaced only when it differs from the step's screen, so steps that stay on one
        // screen leave it untouched.
        val ayniMi = when (adim.ekran) {
            TurEkrani.LISTE -> izlenen == Ekran.Liste
            TurEkrani.IS -> izlenen is Ekran.Is && izlenen.kayitId == "demo"
            TurEkrani.SOHBET -> izlenen is Ekran.Sohbet && izlenen.kayitId == "demo"
        }
        if (!ayniMi) {
            ekran = when (adim.ekran) {
                TurEkrani.LISTE -> Ekran.Liste
                TurEkrani.IS -> Ekran.Is("demo")
                // A chat opened by the tour returns to the demo job screen.
                TurEkrani.SOHBET -> Ekran.Sohbet("demo", "DEMO", donus = Ekran.Is("demo"))
            }
        }
    }

    // Açılış/rıza ekranlarında tur kapatılır; iş listesinde tur henüz görülmediyse ilk soru sorulur.
    LaunchedEffect(ekran) {
        // Entering login or consent screens stops any tour and drops its question.
        if (ekran in listOf(Ekran.Giris, Ekran.Aciklama, Ekran.Izin)) {
            if (Tur.aktif) Tur.durdur()
            Tur.soru = null
            return@LaunchedEffect
        }
        if (ekran != Ekran.Liste || yerel.turGoruldu || turAcik) return@LaunchedEffect
        // The effect is keyed on ekran, so leaving the list within these 900 ms cancels it. The
        // check below repeats the conditions because tour or yerel state may change during the
        // wait.
        delay(900)

        if (ekran == Ekran.Liste && !Tur.aktif && Tur.soru == null && !yerel.turGoruldu) {
            Tur.soru = Tur.Soru.ILK
        }
    }

    val durum by Guncelleme.durum.collectAsState()
    // Returning here skips the Box, so no screen, tour overlay or dialog is composed; the effects
    // above stay registered.
    if (durum is Guncelleme.Durum.Zorunlu) {
        // Zorunlu güncellemede geri tuşu uygulamayı arka plana alır.
        BackHandler {
            (context as? Activity)?.moveTaskToBack(true)
        }
        // durum is a delegated property, so it cannot be smart-cast and needs an explicit cast.
        GuncellemeEkrani(durum as Guncelleme.Durum.Zorunlu)
        return
    }

    // Oturum süresi dolduğunda: notu yazıp girişe dön.
    val oturumDoldu = {
        hata = Gorunum.m.oturumDolduNot
        ekran = Ekran.Giris
    }

    // The Box stacks the active screen, the tour overlay and the tracking dialog in that order.
    Box(Modifier.fillMaxSize()) {
    // The screen is bound to acikEkran so the data-carrying screen types smart-cast inside their
    // branches.
    when (val acikEkran = ekran) {
        // On success the error is cleared, the YeniIs schedule and push registration are started,
        // and the next screen is chosen by consent state.
        Ekran.Giris -> GirisEkrani(
            hata = hata,
            onGirisBasarili = {
                hata = null
                YeniIs.zamanla(context)
                Push.kaydet(context)
                ekran = girisSonrasi(yerel, context)
            },
        )
        Ekran.Ayarlar -> {
            // While the tour is open the handler is disabled and back presses fall through to
            // default handling.
            BackHandler(enabled = !turAcik) { ekran = Ekran.Liste }
            AyarlarEkrani(
                onGeri = { ekran = Ekran.Liste },
                onCikis = { ekran = Ekran.Liste; tazele++ },
                onTuraBasla = {
                    if (Tur.kayitliSira(context) > 0) Tur.soru = Tur.Soru.DEVAM
                    else kokTuruBaslat(context, 0)
                },
            )
        }
        Ekran.Aciklama -> KonumAciklamaEkrani(
            onKarar = { verdi ->
                yerel.konumRizasi = if (verdi) "evet" else "hayir"
                ekran = if (verdi && !Izinler.oku(context).tamam) Ekran.Izin else Ekran.Liste
            },
        )
        Ekran.Izin -> IzinlerEkrani(onBitti = { ekran = Ekran.Liste })
        Ekran.Liste -> IsListesiEkrani(
            yenile = tazele,
            onIsSec = { kayitId -> ekran = Ekran.Is(kayitId) },
            onAyarlar = { ekran = Ekran.Ayarlar },
            onSohbet = { ekran = Ekran.Sohbet(kayitId = null, referans = null, donus = Ekran.Liste) },
            onBildir = { ekran = Ekran.Bildir },
            onCikis = {
                scope.launch {
                    // In one coroutine, sign-out finishes before the store is cleared and only
                    // then does the login screen show.
                    oturumKapat(context, depo, ekranDurumu)
                }
            },
            onHata = oturumDoldu,
            onSaha = { ekran = Ekran.Saha },
        )
        is Ekran.Is -> {
            BackHandler(enabled = !turAcik) {
                ekran = Ekran.Liste
            }
            IsEkrani(
                kayitId = acikEkran.kayitId,
                yenile = tazele,
                onGeri = { ekran = Ekran.Liste },
                onHata = oturumDoldu,
                onSohbet = { s -> ekran = Ekran.Sohbet(acikEkran.kayitId, s, donus = acikEkran) },
            )
        }
        Ekran.Bildir -> {
            BackHandler(enabled = !turAcik) { ekran = Ekran.Liste }
            BildirEkrani(
                onGeri = { ekran = Ekran.Liste },
                onBildirimler = { ekran = Ekran.Bildirimlerim },
                onHata = oturumDoldu,
            )
        }
        Ekran.Bildirimlerim -> {
            BackHandler(enabled = !turAcik) { ekran = Ekran.Liste }
            BildirimlerimEkrani(
                onGeri = { ekran = Ekran.Liste },
                onYeni = { ekran = Ekran.Bildir },
                onHata = oturumDoldu,
            )
        }
        Ekran.Saha -> {
            BackHandler(enabled = !turAcik) { ekran = Ekran.Liste }
            SahaEkrani(
                onGeri = { ekran = Ekran.Liste },
                onZimmet = { id -> ekran = Ekran.Zimmet(id) },
                onKontrol = { ekran = Ekran.Kontrol },
                onEgitim = { ekran = Ekran.Egitim },
                onHata = oturumDoldu,
            )
        }
        is Ekran.Zimmet -> {
            // Equipment screens return to the field screen, not to the list.
            BackHandler(enabled = !turAcik) { ekran = Ekran.Saha }
            ZimmetEkrani(
                ekipmanId = acikEkran.id,
                onGeri = { ekran = Ekran.Saha },
                onHata = oturumDoldu,
            )
        }
        Ekran.Kontrol -> {
            BackHandler(enabled = !turAcik) { ekran = Ekran.Saha }
            KontrolEkrani(
                onGeri = { ekran = Ekran.Saha },
                onHata = oturumDoldu,
            )
        }
        Ekran.Egitim -> {
            BackHandler(enabled = !turAcik) { ekran = Ekran.Saha }
            EgitimEkrani(
                onGeri = { ekran = Ekran.Saha },
                onHata = oturumDoldu,
            )
        }
        is Ekran.Sohbet -> {
            // Back goes to the screen stored when the chat was opened.
            BackHandler(enabled = !turAcik) { ekran = acikEkran.donus }
            SohbetEkrani(
                kayitId = acikEkran.kayitId,
                referans = acikEkran.referans,
                onGeri = { ekran = acikEkran.donus },
                onHata = oturumDoldu,
            )
        }
    }

    // Takip bilgisi: yalnız giriş yapılmışken, tur açık değilken ve açılış/rıza ekranları dışında gösterilir.
    val takipBilgi by Takip.bilgi.collectAsState()
    // Drawn after the screen so it lies on top. onBitir completes the tour, deletes demo data only
    // when yayindan is true, and bumps tazele so the lists reload.
    TurKatmani(
        // tazele reloads the list, so the demo that kokTuruBaslat sets up is shown for step 1.
        onBasla = { sira -> kokTuruBaslat(context, sira); tazele++ },
        onBitir = { yayindan ->
            Tur.tamamla()
            if (yayindan) Demo.sil(context)
            tazele++
        },
    )

    // Dismissing the dialog and pressing its button both call Takip.bilgiGoruldu.
    if (takipBilgi != null && !turAcik
        && ekran != Ekran.Giris && ekran != Ekran.Aciklama && ekran != Ekran.Izin
    ) {
        val m = LocalMetin.current
        AlertDialog(
            onDismissRequest = { Takip.bilgiGoruldu(context) },
            confirmButton = {
                // Onay butonunun içeriği: "tamam" metni.
                TextButton(onClick = { Takip.bilgiGoruldu(context) }) { Text(m.tamam) }
            },
            icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
            title = { Text(m.konumKaydiBasladi) },
            text = { Text(m.konumKaydiBasladiMetin) },
        )
    }
    }
}

/** Giriş sonrasında rıza durumuna göre açılacak ekran. */
private fun girisSonrasi(yerel: Yerel, context: Context): Ekran = when {
    // Karar yoksa önce açıklama + rıza.
    yerel.konumRizasi == null -> Ekran.Aciklama
    // Consent given but permissions incomplete leads to Izin. A refusal, or complete permissions,
    // leads to the list.
    yerel.rizaVar && !Izinler.oku(context).tamam -> Ekran.Izin
    else -> Ekran.Liste
}

/** Gerekiyorsa demo kaydını kurup turu verilen sıradan başlatır. */
private fun kokTuruBaslat(context: Context, sira: Int) {
    // Demo data is set up before Tur.baslat so the first step finds its demo record.
    if (Demo.turIcinGerekli(context)) Demo.ata(context)
    Tur.baslat(sira)
}
