package com.obbelor.konum

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Sürekli konum takibini tutan ön plan servisi.
 */
class KonumServisi : Service() {

    companion object {
        private const val TAG = "ks3-konum"

        const val KANAL = "ks3_konum"
        const val BILDIRIM_ID = 48157

        // Periyodik aksiyonlar
        private const val DAKIKALIK_MS = 60_000L
        private const val TEMIZLIK_MS = 3_600_000L        // saatlik depo temizliği
        private const val TIK_MS = 30_000L                // tik aralığı

        // Konum isteği aralığı
        const val ISTEK_MS = 5_000L

        // Ağ gelince gönderim öncesi bekleme
        private const val AG_BEKLE_MS = 5_000L

        // Servis sağlık denetimi
        private const val BEKCI_OLAY_MS = 1_800_000L      // 30 dk — aynı olayı günlüğe tekrar tekrar yazmayalım
        private const val BEKCI_MS = 180_000L             // 3 dk ham fix yoksa yeniden iste
        private const val BOSALTMA_AZAMI_MS = 60_000L     // kapanışta boşaltma için azami süre

        /**
         * Set in onCreate and cleared in onDestroy; it is null while no instance exists.
         */
        @Volatile var ornek: KonumServisi? = null
    }

    // --- kapanış durumu ---
    @Volatile var kapaniyor = false
        private set
    /**
     * -1 until the first start command.
     */
    @Volatile private var sonStartId = -1
    @Volatile private var kapanisBaslangiciEr = 0L
    @Volatile private var kapanisYuklemesiBitti = false

    private lateinit var el: Handler
    private lateinit var isParcacigi: HandlerThread
    private val gonderici = Executors.newSingleThreadExecutor()
    @Volatile var onPlanda = false
        private set
    private var uyanik: PowerManager.WakeLock? = null

    private lateinit var depo: Depo

    // --- dinleyiciler ---
    private var agCb: ConnectivityManager.NetworkCallback? = null
    @Volatile private var agDogrulandi = false
    @Volatile private var agNedeni = "ağ geldi"

    private var flp: FusedLocationProviderClient? = null
    private var flpCb: LocationCallback? = null
    private var gpsDinleyici: LocationListener? = null
    @Volatile private var hareketDinleyici: TriggerEventListener? = null

    private var son: Son? = null
    private var sonGercek: Gercek? = null
    private var sonDakikalikEr = 0L
    private var sonTemizlikEr = 0L
    private var sonIzinOlayEr = 0L
    private var sonBekciOlayEr = 0L
    private var sonKayitEr = 0L
    @Volatile private var sonHamFixEr = 0L
    @Volatile private var sonHareketEr = 0L
    @Volatile private var sonGonderimDenemesiEr = 0L

    private val saat = SimpleDateFormat("HH:mm:ss", Locale.US)

    private val tik = object : Runnable {
        override fun run() {
            val simdi = System.currentTimeMillis()
            val erSimdi = SystemClock.elapsedRealtime()
            try {
                // Ticks are 30 s apart, so a 55 s threshold lets every second tick (about 60 s)
                // count as the minutely one. A 60 s threshold would skip it whenever the gap
                // measures slightly short.
                val dakikalik = erSimdi - sonDakikalikEr >= 55_000L
                if (dakikalik) {
                    sonDakikalikEr = erSimdi
                    if (kendiBekleyen() > 0L) gonder("tik")
                    Zamanlayici.periyodik(this@KonumServisi)
                }
                if (kapaniyor) {
                    bosaltmaKontrol()
                } else if ((flpCb == null && gpsDinleyici == null) || erSimdi - sonHamFixEr <= BEKCI_MS) {
                    if (flpCb == null && gpsDinleyici == null && Ayar.aktif(this@KonumServisi)) {
                        konumBaslat()
                    } else if (flpCb == null && Ayar.aktif(this@KonumServisi)) {
                        // Yalnızca gps kurulu: fused isteğini yeniden dene
                        konumDurdur()
                        konumBaslat()
                    }
                } else {
                    // Bekçi: uzun süredir ham fix gelmedi, istekleri yenile
                    val kapali = konumServisiKapaliMi()
                    // Zero means this is the first event of the outage. The log line is then
                    // limited to once per BEKCI_OLAY_MS, while renewal itself repeats.
                    if (sonBekciOlayEr == 0L || erSimdi - sonBekciOlayEr >= BEKCI_OLAY_MS) {
                        sonBekciOlayEr = erSimdi
                        depo.olayYaz("bekci",
                            "${(erSimdi - sonHamFixEr) / 1000} sn ham fix yok — istek yenileniyor" +
                                (if (kapali) " (telefonun konum servisi KAPALI)" else ""))
                    }
                    if (kapali) Ayar.hataYaz(this@KonumServisi, "telefonun Konum ayarı kapalı — açın")
                    Log.w(TAG, "bekci: fix yok, istek yenileniyor")
                    konumDurdur()
                    konumBaslat()
                }
                if (!kapaniyor) nabizKontrol(simdi, erSimdi)
                if (sonTemizlikEr == 0L || erSimdi - sonTemizlikEr > TEMIZLIK_MS) {
                    sonTemizlikEr = erSimdi
                    Ayar.uzunYaz(this@KonumServisi, "sonTemizlikAn", simdi)
                    depo.temizle()
                }
                if (dakikalik) bildirimGuncelle()
            } catch (e: Exception) {
                Log.e(TAG, "tik hatasi: ${e.message}")
            }
            // The next tick is posted outside the try, so an exception does not end the tick loop.
            el.postDelayed(this, TIK_MS)
        }
    }

    private val kapanisSonu = Runnable { kapat("süre doldu") }

    override fun onCreate() {
        super.onCreate()
        ornek = this
        depo = Depo.al(this)
        isParcacigi = HandlerThread("ks3-konum").apply { start() }
        el = Handler(isParcacigi.looper)
        son = Ayar.sonOku(this)
        kanalOlustur()
        try { Ayar.kurulumId(this) } catch (_: Exception) { }
        Log.i(TAG, "servis olusturuldu")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Kept so kapat can call stopSelf(startId), which the platform ignores if a newer start
        // command has been delivered since.
        sonStartId = startId
        // On foreground failure the service returns not-sticky, so the system does not recreate it
        // in a loop.
        if (!onPlandaBaslat()) return Service.START_NOT_STICKY
        if (!Ayar.aktif(this)) { Log.i(TAG, "aktif degil, kapaniyor"); durdurIc(); return Service.START_NOT_STICKY }
        // A start during draining cancels the shutdown. kapaniyor must be cleared before the
        // posted konumBaslat runs, or it would return early.
        if (kapaniyor) {
            Log.i(TAG, "bosaltma iptal — takip yeniden aciliyor")
            depo.olayYaz("servis", "boşaltma iptal edildi, takip yeniden açıldı")
            el.removeCallbacks(kapanisSonu)
            kapaniyor = false
            kapanisBaslangiciEr = 0L
        }
        // Setup runs on the el thread, the same thread as tik and the location callbacks, so the
        // listener fields are touched from one thread.
        el.post {
            konumBaslat()
            hareketDinle()
            bildirimGuncelle()
        }
        return Service.START_STICKY
    }

    // ---- Kanal + bildirim ----

    private fun kanalOlustur() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(KANAL) == null) {
                NotificationChannel(KANAL, "Konum takibi", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "İş süresince konum takibi açıkken görünür"
                    setShowBadge(false)
                }.also { nm.createNotificationChannel(it) }
            }
        }
    }

    /** Bildirim küçük simgesi: uygulamanın notification_icon'u, yoksa sistem konum simgesi. */
    private fun kucukSimge(): Int {
        // getIdentifier returns 0 when the resource is missing.
        val yukluId = resources.getIdentifier("notification_icon", "drawable", packageName)
        if (yukluId != 0) return yukluId
        return android.R.drawable.ic_menu_mylocation
    }

    /** Bu oturumun telefonda bekleyen kayıt sayısı; okunamazsa -1. */
    private fun kendiBekleyen(): Long = try {
        val kmlk = Oturum.kimlik(this)
        depo.bekleyenSayisi(kmlk?.kullanici, kmlk?.apiUrl)
    } catch (_: Exception) { -1L }

    private fun bildirim(): Notification {
        val piLaunch = packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) }
        val kendiBekleyen = kendiBekleyen()
        val kayit = Ayar.uzun(this, "toplamKayit")
        val sonKayitAn = Ayar.uzun(this, "sonKayitAn")
        val sonGon = Ayar.uzun(this, "sonGonderimAn")
        val sonHata = Ayar.metinOku(this, "sonHata")
        val oturumDustu = Ayar.oturumDustu(this)
        val baslik = if (kapaniyor) "KolaySüreç — kayıtlar gönderiliyor" else Ayar.baslik(this)
        val ozet = StringBuilder().apply {
            if (oturumDustu)
                append("Oturum süresi doldu — giriş yapın · ${if (kendiBekleyen < 0) 0 else kendiBekleyen} kayıt bekliyor")
            else if (kapaniyor)
                append("$kendiBekleyen kayıt gönderiliyor")
            else {
                append("Kayıt $kayit")
                if (kendiBekleyen > 0) append(" · bekleyen $kendiBekleyen")
                if (sonKayitAn > 0) append(" · son ${saat.format(Date(sonKayitAn))}")
                if (sonGon > 0) append(" · gönderim ${saat.format(Date(sonGon))}")
            }
        }.toString()
        return NotificationCompat.Builder(this, KANAL)
            .setSmallIcon(kucukSimge())
            .setContentTitle(baslik)
            .setContentText(ozet)
            .setStyle(NotificationCompat.BigTextStyle().bigText(buildString {
                append(if (kapaniyor) "İş bitti; telefondaki kayıtlar gönderiliyor. Kalan olursa bağlantı gelince kendiliğinden gider." else Ayar.metin(this@KonumServisi))
                append("\n").append(ozet)
                if (oturumDustu && !kapaniyor) append("\nKonum kaydı sürüyor; giriş yapınca gönderilecek.")
                if (sonHata.isNotBlank()) append("\n⚠ ").append(sonHata)
            }))
            .apply { piLaunch?.let { setContentIntent(it) } }
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /** Bildirimi yalnızca servis önplandayken günceller. */
    private fun bildirimGuncelle() {
        // After kapat removes the foreground, late updates do nothing, so the removed notification
        // is not posted again.
        if (!onPlanda) return
        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(BILDIRIM_ID, bildirim())
        } catch (_: Exception) { }
    }

    /** Servisi önplana alır; başarısızsa kapanış yolunu işletir. */
    private fun onPlandaBaslat(): Boolean {
        // This is idempotent. Repeated start commands do not re-register listeners or start a
        // second tick chain.
        if (onPlanda) return true
        try {
            val tip = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            ServiceCompat.startForeground(this, BILDIRIM_ID, bildirim(), tip)
            onPlanda = true
            uyanikKal()
            agDinle()
            sonDakikalikEr = SystemClock.elapsedRealtime()
            // Removing first keeps exactly one pending tick.
            el.removeCallbacks(tik)
            el.postDelayed(tik, TIK_MS)
            // Only the first start is recorded.
            if (Ayar.uzun(this, "baslamaAn") == 0L)
                Ayar.uzunYaz(this, "baslamaAn", System.currentTimeMillis())
            depo.olayYaz("servis", "ön plana alındı")
            // Durma bildirimi varsa artık görev ayakta — temizle
            Uyari.iptal(this, "takip")
            Zamanlayici.periyodik(this)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "startForeground basarisiz: ${e.message}")
            depo.olayYaz("hata", "ön plana alınamadı: ${e.javaClass.simpleName} ${e.message}")
            Ayar.hataYaz(this, "servis ön plana alınamadı: ${e.message}")
            // Marking kapaniyor makes onDestroy treat this as a requested stop and not schedule a
            // restart.
            kapaniyor = true
            stopSelf()
            Zamanlayici.periyodik(this)
            if (Ayar.aktif(this)) Uyari.takipDurdu(this)
            return false
        }
    }

    /** Servis boyunca tutulan kısmi uyanıklık kilidi. */
    private fun uyanikKal() {
        if (uyanik != null) return
        try {
            uyanik = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ks3:konum")
                .apply { setReferenceCounted(false); acquire() }
        } catch (e: Exception) { depo.olayYaz("hata", "wake lock alınamadı: ${e.message}") }
    }

    // ---- Ağ değişiminde hızlı teslim ----

    private fun agDinle() {
        if (agCb != null) return
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    agGeldi("ağ geldi")
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    // This callback fires repeatedly. Only a change from unvalidated to validated
                    // triggers a send.
                    val dogrulandi = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    val onceki = agDogrulandi
                    agDogrulandi = dogrulandi
                    if (dogrulandi && !onceki) agGeldi("ağ doğrulandı")
                }

                override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
                    if (!blocked) agGeldi("ağ engeli kalktı")
                }

                override fun onLost(network: Network) {
                    agDogrulandi = false
                }
            }
            cm.registerDefaultNetworkCallback(cb)
            agCb = cb
        } catch (e: Exception) { depo.olayYaz("hata", "ağ dinleyicisi kurulamadı: ${e.message}") }
    }

    private fun agGeldi(neden: String) {
        try {
            agNedeni = neden
            // Debounce. Network events within 5 s collapse into one send that carries the latest
            // reason.
            el.removeCallbacks(agIsi)
            el.postDelayed(agIsi, AG_BEKLE_MS)
        } catch (_: Exception) { }
    }

    private val agIsi = Runnable {
        val n = agNedeni
        gonder(n)
        Konum.olayGonder("ag", mapOf("neden" to n))
    }

    // ---- Konum istekleri ----

    private fun izinVar(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun tazeMi(l: Location): Boolean {
        // Both values use the elapsed-realtime clock. For example, a fix taken 119 s ago is fresh,
        // one taken 121 s ago is not.
        val yas = SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos
        return yas < 120L * 1_000_000_000L
    }

    private fun konumBaslat() {
        if (kapaniyor || flpCb != null || gpsDinleyici != null) return
        if (!izinVar()) {
            val erSimdi = SystemClock.elapsedRealtime()
            if (sonIzinOlayEr == 0L || erSimdi - sonIzinOlayEr >= BEKCI_OLAY_MS) {
                sonIzinOlayEr = erSimdi
                depo.olayYaz("hata", "konum izni yok — istek kurulmadı")
            }
            Ayar.hataYaz(this, "konum izni yok")
            return
        }
        // Reset so that a later loss of permission is logged immediately.
        sonIzinOlayEr = 0L
        try {
            val istemci = LocationServices.getFusedLocationProviderClient(this)
            // Updates every 5 s, at fastest every 2 s. The max delay equal to the interval means
            // no batching.
            val istek = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, ISTEK_MS)
                .setMinUpdateIntervalMillis(2_000L)
                .setMaxUpdateDelayMillis(ISTEK_MS)
                .setWaitForAccurateLocation(false)
                .build()
            val cb = object : LocationCallback() {
                override fun onLocationResult(r: LocationResult) {
                    for (l in r.locations) isle(l, "fused")
                }
            }
            istemci.requestLocationUpdates(istek, cb, isParcacigi.looper)
            // The success listener runs on the main thread, so processing is posted to el. Fixes
            // older than 120 s are ignored.
            istemci.lastLocation.addOnSuccessListener { l ->
                if (l != null && tazeMi(l)) el.post { isle(l, "son") }
            }
            flp = istemci
            flpCb = cb
        } catch (e: Exception) {
            depo.olayYaz("hata", "fused istek kurulamadı: ${e.message}")
            Ayar.hataYaz(this, "fused: ${e.message}")
        }
        // GPS runs alongside fused. Every fix from either source goes through isle.
        try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            if (lm.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                val dinleyici = object : LocationListener {
                    override fun onLocationChanged(l: Location) {
                        isle(l, "gps")
                    }

                    override fun onProviderDisabled(provider: String) {
                        depo.olayYaz("uyari", "GPS sağlayıcısı kapatıldı")
                    }

                    override fun onProviderEnabled(provider: String) { }

                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) { }
                }
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, ISTEK_MS, 0f, dinleyici, isParcacigi.looper)
                gpsDinleyici = dinleyici
            }
        } catch (e: Exception) {
            depo.olayYaz("hata", "gps istek kurulamadı: ${e.message}")
        }
        // durdurIc can set kapaniyor on another thread while requests are being installed.
        // Anything just installed is then torn down again.
        if (kapaniyor) {
            konumDurdur()
            return
        }
        // The watchdog window starts now, so a fresh request gets a full BEKCI_MS.
        sonHamFixEr = SystemClock.elapsedRealtime()
        depo.olayYaz("konum", "istekler kuruldu (fused ${flpCb != null}, gps ${gpsDinleyici != null})")
        Log.i(TAG, "konum istekleri kuruldu")
    }

    private fun konumServisiKapaliMi(): Boolean = try {
        // If the check throws, it reports enabled, so the watchdog does not blame the setting.
        !LocationManagerCompat.isLocationEnabled(getSystemService(LOCATION_SERVICE) as LocationManager)
    } catch (_: Exception) { false }

    private fun konumDurdur() {
        try {
            flpCb?.let { cb -> flp?.removeLocationUpdates(cb) }
        } catch (_: Exception) { }
        // The fields are cleared even if removal threw, so konumBaslat can install again.
        flpCb = null
        flp = null
        try {
            gpsDinleyici?.let { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        } catch (_: Exception) { }
        gpsDinleyici = null
    }

    private fun sonlu(v: Float): Float? = if (v.isFinite()) v else null

    private fun isle(l: Location, kaynak: String) {
        if (kapaniyor) return
        val lat = l.latitude
        val lng = l.longitude
        // NaN or infinite coordinates are dropped before any timestamps are touched.
        if (!lat.isFinite() || !lng.isFinite()) return
        val simdi = System.currentTimeMillis()
        val erSimdi = SystemClock.elapsedRealtime()
        // Any finite fix counts as alive for the watchdog, even if Suzgec rejects saving it.
        // Clearing sonBekciOlayEr lets the next outage be logged immediately.
        sonHamFixEr = erSimdi
        sonBekciOlayEr = 0L
        Ayar.uzunYaz(this, "sonFixAn", simdi)
        val acc = if (l.hasAccuracy()) sonlu(l.accuracy) else null
        // Nabız için son gerçek konum: isabetli fix, ya da öncekinden kötü olmayan
        val onceki = sonGercek
        val oncekiAcc = onceki?.acc
        val iyi = acc == null || acc <= Suzgec.KOTU_DOGRULUK_M
        val oncekiKotu = oncekiAcc != null && oncekiAcc > Suzgec.KOTU_DOGRULUK_M
        // A fix with accuracy up to 200 m, or with no accuracy, always replaces the stored real
        // fix. A worse fix replaces it only if none is stored or the stored one is also over 200
        // m. For example, a stored 50 m fix is kept when a 500 m fix arrives, but a stored 350 m
        // fix is replaced.
        if (iyi || onceki == null || oncekiKotu) {
            sonGercek = Gercek(lat, lng, acc, erSimdi)
        }
        val sonKayit = son
        if (!Suzgec.kaydedilsinMi(sonKayit, lat, lng, acc, simdi,
                Ayar.kayitMs(this), Ayar.minMetre(this), Ayar.nabizMs(this))) return
        var t = l.time
        var fixEr = l.elapsedRealtimeNanos / 1_000_000L
        // A fix time of zero, or one not later than the last record's, is replaced by the current
        // wall time. The current elapsed time goes with it, so both clocks stay consistent.
        if ((sonKayit != null && t <= sonKayit.t) || t <= 0L) {
            t = simdi
            fixEr = erSimdi
        }
        // A fix elapsed time of zero, or one in the future, falls back to now.
        val er = if (fixEr > 0L && fixEr <= erSimdi) fixEr else erSimdi
        if (!yaz(t, lat, lng, acc,
                if (l.hasSpeed()) sonlu(l.speed) else null,
                if (l.hasBearing()) sonlu(l.bearing) else null,
                kaynak, er, simdi)) return
        Log.i(TAG, "kayit $kaynak $lat,$lng acc=${acc ?: -1.0f}")
        bildirimGuncelle()
        // Sending is throttled. If the last attempt was under 60 s ago and fewer than 10 records
        // are pending, no send happens; for example, 4 pending 20 s after a send waits, while 10
        // pending sends at once. An unreadable count (-1) also waits.
        if (erSimdi - sonGonderimDenemesiEr < 60_000L && kendiBekleyen() < 10L) return
        gonder("kayıt")
    }

    // ---- Kayıt ----

    private fun yaz(t: Long, lat: Double, lng: Double, acc: Float?, spd: Float?, hdg: Float?, kaynak: String,
            er: Long, simdi: Long): Boolean {
        try {
            val kmlk = Oturum.kimlik(this)
            depo.ekle(t, lat, lng, acc, spd, hdg, kaynak,
                kmlk?.kullanici ?: Ayar.kullanici(this), kmlk?.apiUrl ?: Ayar.apiUrl(this), er,
                Ayar.bootSayaci(this))
        } catch (e: Exception) {
            Log.e(TAG, "depoya yazilamadi: ${e.message}")
            depo.olayYaz("hata", "depoya yazılamadı: ${e.message}")
            Ayar.hataYaz(this, "telefona kaydedilemedi: ${e.message}")
            return false
        }
        // Last-record state changes only after the store write has succeeded.
        val s = Son(t, simdi, lat, lng)
        son = s
        sonKayitEr = SystemClock.elapsedRealtime()
        Ayar.sonYaz(this, s)
        Ayar.sayacArtir(this, "toplamKayit")
        Zamanlayici.periyodik(this)
        return true
    }

    // ---- Hareket sensörü (sabit nabız için) ----

    private fun hareketDinle() {
        if (hareketDinleyici != null || kapaniyor) return
        try {
            val sm = getSystemService(SENSOR_SERVICE) as SensorManager
            val sensor = sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)
            if (sensor == null) {
                depo.olayYaz("nabiz", "hareket sensörü yok — sabit nabız kapalı")
                return
            }
            val dinleyici = object : TriggerEventListener() {
                override fun onTrigger(event: TriggerEvent?) {
                    sonHareketEr = SystemClock.elapsedRealtime()
                    Ayar.uzunYaz(this@KonumServisi, "sonHareketAn", System.currentTimeMillis())
                    try {
                        // Tetik sensörü tek seferliktir; dinlemeyi yeniden kur
                        if (hareketDinleyici === this && !kapaniyor) sm.requestTriggerSensor(this, sensor)
                    } catch (_: Exception) { }
                }
            }
            // If arming fails, the listener is not stored, which keeps the heartbeat off.
            if (sm.requestTriggerSensor(dinleyici, sensor)) {
                hareketDinleyici = dinleyici
                return
            }
            depo.olayYaz("nabiz", "hareket sensörü dinlenemedi — sabit nabız kapalı")
        } catch (e: Exception) {
            depo.olayYaz("hata", "hareket sensörü: ${e.message}")
        }
    }

    private fun hareketBirak() {
        val dinleyici = hareketDinleyici ?: return
        hareketDinleyici = null
        try {
            val sm = getSystemService(SENSOR_SERVICE) as SensorManager
            sm.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)?.let { sm.cancelTriggerSensor(dinleyici, it) }
        } catch (_: Exception) { }
    }

    /** Son gerçek fix'ten beri hareket yoksa ve nabız süresi dolduysa aynı konumu yeniden yazar. */
    private fun nabizKontrol(simdi: Long, erSimdi: Long) {
        if (kapaniyor || !Ayar.aktif(this)) return
        val gercek = sonGercek ?: return
        // Without an armed motion sensor, stillness cannot be confirmed, so no heartbeat is
        // written.
        if (hareketDinleyici == null) return
        val nabizMs = Ayar.nabizMs(this)
        // Elapsed time is preferred. After a restart it falls back to wall time from the persisted
        // record. A negative difference (clock set back), or no record at all, counts as overdue.
        val gecen = if (sonKayitEr > 0L) {
            erSimdi - sonKayitEr
        } else {
            val s = son
            if (s != null) {
                val fark = simdi - s.kayitAn
                if (fark < 0L) Long.MAX_VALUE else fark
            } else {
                Long.MAX_VALUE
            }
        }
        // A heartbeat is written only when no significant motion has fired since the last real
        // fix. For example, a fix at er=1000 and motion at er=900 allows it, but motion at er=1200
        // does not.
        if (gecen >= nabizMs && sonHareketEr <= gercek.er &&
            yaz(simdi, gercek.lat, gercek.lng, gercek.acc, null, null, "nabiz", erSimdi, simdi)) {
            Ayar.uzunYaz(this, "sonNabizAn", simdi)
            Log.i(TAG, "nabiz ${gercek.lat},${gercek.lng}")
        }
    }

    fun gonder(neden: String) {
        sonGonderimDenemesiEr = SystemClock.elapsedRealtime()
        try {
            // The single-thread executor runs uploads one at a time. After shutdown in onDestroy,
            // execute throws and the send is dropped.
            gonderici.execute {
                Yukleyici.gonder(this, neden)
                el.post {
                    bildirimGuncelle()
                    if (kapaniyor) bosaltmaKontrol()
                }
            }
        } catch (_: Exception) {}
    }

    fun ayarDegisti() {
        gonder("ayar")
    }

    // ---- Durdurma: konum bırak, kalanları gönder, sonra kapan ----

    fun durdurIc() {
        if (kapaniyor) return
        kapaniyor = true
        kapanisBaslangiciEr = SystemClock.elapsedRealtime()
        kapanisYuklemesiBitti = false
        el.post {
            konumDurdur()
            hareketBirak()
            bildirimGuncelle()
        }
        sonGonderimDenemesiEr = kapanisBaslangiciEr
        try {
            gonderici.execute {
                Yukleyici.gonder(this, "durdur")
                // Written on the executor thread and read on el, hence volatile.
                kapanisYuklemesiBitti = true
                el.post { bildirimGuncelle(); bosaltmaKontrol() }
            }
        } catch (_: Exception) {
            // If the upload could not be queued, it is marked done so draining can still finish.
            kapanisYuklemesiBitti = true
        }
        el.removeCallbacks(kapanisSonu)
        // Hard deadline: kapat runs after 60 s even if an upload is still running.
        el.postDelayed(kapanisSonu, BOSALTMA_AZAMI_MS)
    }

    private fun bosaltmaKontrol() {
        if (!kapaniyor || !onPlanda) return
        // Keeps waiting while under 60 s and either the shutdown upload has not finished or the
        // uploader is still busy.
        if (SystemClock.elapsedRealtime() - kapanisBaslangiciEr < BOSALTMA_AZAMI_MS &&
            (!kapanisYuklemesiBitti || Yukleyici.calisiyorMu())) {
            bildirimGuncelle()
            return
        }
        kapat("yükleme denendi")
    }

    private fun kapat(neden: String) {
        // This guard makes a second call (deadline plus drain check) a no-op, since onPlanda is
        // cleared below.
        if (!kapaniyor || !onPlanda) return
        el.removeCallbacks(kapanisSonu)
        val bekleyen = kendiBekleyen()
        // An unreadable count (-1) schedules nothing and is logged as finished.
        if (bekleyen > 0L) {
            // Kalan kayıtlar bağlantı gelince gönderilsin
            Zamanlayici.agGelince(this)
            Zamanlayici.periyodik(this, true)
        }
        depo.olayYaz("servis",
            if (bekleyen <= 0L) "boşaltma bitti, kapanıyor"
            else "kapanıyor ($neden) — $bekleyen kayıt bağlantı gelince gönderilecek")
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) { }
        onPlanda = false
        if (sonStartId >= 0) stopSelf(sonStartId) else stopSelf()
    }

    private fun yenidenBaslatPlanla(neden: String) {
        try {
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            val intent = Intent(this, AcilisAlicisi::class.java)
                .setAction("com.obbelor.driver.konum.YENIDEN_BASLAT")
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new
            // schedule replaces an earlier pending alarm.
            val pi = PendingIntent.getBroadcast(this, 7011, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Fires about 3 s later and is allowed while the device is idle.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3_000L, pi)
            depo.olayYaz("servis", "yeniden başlatma planlandı ($neden)")
        } catch (e: Exception) {
            Log.w(TAG, "yeniden baslatma planlanamadi: ${e.message}")
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!kapaniyor && Ayar.aktif(this)) yenidenBaslatPlanla("görev kapatıldı")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        Log.i(TAG, "servis yok ediliyor (kapaniyor=$kapaniyor)")
        ornek = null
        onPlanda = false
        // Computed before teardown: destroyed while active without durdurIc.
        val beklenmedik = !kapaniyor && Ayar.aktif(this)
        try {
            agCb?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        } catch (_: Exception) { }
        agCb = null
        konumDurdur()
        hareketBirak()
        try {
            uyanik?.let { if (it.isHeld) it.release() }
        } catch (_: Exception) { }
        uyanik = null
        // Drops pending tik, agIsi and kapanisSonu before the thread quits.
        el.removeCallbacksAndMessages(null)
        // A konumBaslat still running on el may install requests after the teardown above; this
        // runs after it, before the thread quits.
        el.post { konumDurdur(); hareketBirak() }
        gonderici.shutdown()
        isParcacigi.quitSafely()
        if (beklenmedik) {
            depo.olayYaz("servis", "beklenmedik kapanış — yeniden başlatma planlandı")
            yenidenBaslatPlanla("beklenmedik kapanış")
            Zamanlayici.periyodik(this, true)
        } else {
            depo.olayYaz("servis", "durduruldu")
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Nabız kayıtları için tutulan son gerçek konum. */
    private class Gercek(val lat: Double, val lng: Double, val acc: Float?, val er: Long)
}
