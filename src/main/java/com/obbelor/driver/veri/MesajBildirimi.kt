/*
 * Shows one conversation notification for messages coming from the office, with separate
 * notification IDs for the real and demo chats. A push reaches pushGeldi, which refreshes the chat
 * and calls kontrol. kontrol compares the office messages with a last-notified timestamp stored
 * per session key and calls goster only when unread ones are newer than that timestamp. goster
 * anchors a message window at a stored start time and renders that window. guncelle silently
 * re-renders the notification while it is still on screen, and kapat clears the start time and
 * cancels the notification. The reply, read and delete actions are broadcasts to MesajAlicisi that
 * carry a "demo" flag.
 */
package com.obbelor.driver.veri

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import com.obbelor.driver.MainActivity
import com.obbelor.driver.R
import com.obbelor.driver.ui.Gorunum

// Dispeçerden gelen mesajlar için tek sohbet bildirimi: MessagingStyle, satır içi cevap ve okundu eylemi.
object MesajBildirimi {

    /**
     * Android fixes a channel's sound and vibration once the channel is created, so kanalKur only
     * creates this channel when it is missing.
     */
    const val KANAL = "mesajlar_v1"
    const val ANAHTAR_CEVAP = "cevap" // RemoteInput anahtarı
    const val EYLEM_CEVAP = "com.obbelor.driver.MESAJ_CEVAP"
    const val EYLEM_OKUNDU = "com.obbelor.driver.MESAJ_OKUNDU"
    const val EYLEM_SIL = "com.obbelor.driver.MESAJ_SIL"
    // MainActivity'ye giden intent'te açılacak sohbeti ("demo" / "gercek") taşıyan ek anahtarı
    const val EK_SOHBET = "kolaysurucu.sohbet"

    // Mesaj bildirimi için özel ses (res/raw/ses_mesaj).
    private fun sesUri(c: Context): Uri =
        Uri.parse("android.resource://${c.packageName}/${R.raw.ses_mesaj}")

    /**
     * The first value is the delay, then vibration and pause times alternate: wait 0 ms, vibrate
     * 180, pause 110, vibrate 180.
     */
    private val TITRESIM = longArrayOf(0, 180, 110, 180)

    // Gerçek ve demo sohbet için ayrı bildirim kimlikleri
    private const val ID_GERCEK = 4301
    /**
     * notify, cancel and acikMi must all choose the same ID for a given chat.
     */
    private const val ID_DEMO = 4302

    /**
     * Does nothing below API 26. goster calls it before every post, so the channel exists even if
     * no earlier call set it up.
     */
    fun kanalKur(c: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val y = c.getSystemService(NotificationManager::class.java) ?: return
        if (y.getNotificationChannel(KANAL) == null) {
            NotificationChannel(KANAL, Gorunum.m.kanalMesajlar, NotificationManager.IMPORTANCE_HIGH).apply {
                description = Gorunum.m.kanalMesajlarAlt
                setSound(sesUri(c), AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                enableVibration(true); vibrationPattern = TITRESIM
            }.also { y.createNotificationChannel(it) }
        }
    }

    // Dispeçerden push geldiğinde çağrılır: geçmişi yeniler, başarılıysa bildirmeye karar verir.
    suspend fun pushGeldi(c: Context) {
        val s = Sohbet.al(c)
        if (s.yenile(true).basarili) kontrol(c, s)
    }

    /**
     * Example: the stored value is 1000 and the unread office messages are at 900 and 1500. Only
     * 1500 is pending, so 1500 is stored and the notification is shown. A second call with the
     * same history then finds nothing newer than 1500.
     */
    fun kontrol(c: Context, s: Sohbet) {
        val y = Yerel(c)
        val anahtar = s.oturumAnahtari() ?: return
        val ofismesajlari = s.mesajlar.value.filter { it.ofisten }
        val son = ofismesajlari.maxByOrNull { it.anMs }
        var son0Ms = y.sonBildirilenMesaj(anahtar)
        // İlk kez: o ana kadarki mesajlar bildirilmiş sayılır, eski geçmiş bildirim olarak gelmez (demo hariç).
        if (son0Ms == null) {
            // The demo chat starts from 0, so every unread office message counts as new.
            if (s.demo) son0Ms = 0L
            else {
                // On the first run for a real session, the newest office time is recorded (0 if
                // there is none) and nothing is shown.
                y.sonBildirilenMesajYaz(anahtar, son?.anMs ?: 0L, son?.id); return
            }
        }
        val t0 = son0Ms
        // Messages the driver has already read never trigger an alert, even when they are newer
        // than the marker.
        val bekleyen = ofismesajlari.filter { !it.surucuOkudu && it.anMs > t0 }
        // The marker moves forward before showing, so a repeated push with the same history does
        // not alert again.
        if (son != null && son.anMs > t0) y.sonBildirilenMesajYaz(anahtar, son.anMs, son.id)
        if (bekleyen.isNotEmpty()) goster(c, s, sessiz = false)
    }

    // Okunmamış mesajlar için tek sohbet bildirimini (MessagingStyle, son 12 mesaj) oluşturur ve bildirir
    // (sessiz = sesiz güncelleme). Yalnızca uygulama görünmüyorsa ve (API 33+'da) izin verilmişse.
    fun goster(c: Context, s: Sohbet, sessiz: Boolean) {
        val y = Yerel(c)
        if (!y.mesajBildirimi) return
        if (s.gorunen) return // sohbet ekranı açıkken bildirim gösterilmez
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val anahtar = s.oturumAnahtari() ?: return
        val tum = s.mesajlar.value
        // Başlangıç yoksa en eski okunmamış dispeçer mesajından kurulur; sessiz güncelleme başlangıç kurmaz.
        val bas = y.mesajBildirimBaslangic(anahtar) ?: run {
            if (sessiz) return
            val ilk = tum.filter { it.ofisten && !it.surucuOkudu }.minOfOrNull { it.anMs } ?: return
            y.mesajBildirimBaslangicYaz(anahtar, ilk)
            ilk
        }
        // The window also includes the driver's own messages after the start. Only the last 12 in
        // list order are kept.
        val penc = tum.filter { it.anMs >= bas }.takeLast(12)
        // This guarantees that penc.last { it.ofisten } for the content text cannot throw.
        if (penc.none { it.ofisten }) return
        kanalKur(c)
        val ben = Person.Builder().setName(Gorunum.m.ben).setKey("ben").build()
        val konusma = Gorunum.m.sohbetBaslik
        // Birden fazla dispeçer yazdıysa grup sohbeti olarak gösterilir.
        val taraf = penc.filter { it.ofisten }.map { it.yazar ?: Gorunum.m.ofis }.distinct()
        val stil = NotificationCompat.MessagingStyle(ben)
            .setConversationTitle(konusma).setGroupConversation(taraf.size > 1)
        for (m in penc) {
            // Office senders are keyed by name, so messages from the same author group together. A
            // null sender marks the driver's own messages as coming from the user.
            val gon = if (m.ofisten) (m.yazar ?: Gorunum.m.ofis)
                                          .let { y -> Person.Builder().setName(y).setKey("ofis:$y").build() } else null
            // Henüz gitmemiş kendi mesajına bekliyor işareti eklenir.
            stil.addMessage(if (!m.ofisten && m.durum == MesajDurumu.BEKLIYOR) "${m.govde}  ⏳" else m.govde, m.anMs, gon)
        }
        // Counts only the unread office messages inside the window, for the badge number.
        val okunmamis = penc.count { it.ofisten && !it.surucuOkudu }

        // The offset gives the real and demo chats distinct request codes (40/41, 50/51, 60/61,
        // 70/71). Without it, the extras would be overwritten by FLAG_UPDATE_CURRENT, because
        // extras do not make PendingIntents differ.
        val demo = if (s.demo) 1 else 0
        val ic = Intent(c, MainActivity::class.java)
            .putExtra(EK_SOHBET, if (s.demo) "demo" else "gercek")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val basilinca = PendingIntent.getActivity(c, 40 + demo, ic,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The "demo" extra tells the receiver which chat the action belongs to.
        fun aliciNiyeti(eylem: String) = Intent(c, MesajAlicisi::class.java).setAction(eylem).putExtra("demo", s.demo)
        val silIc = PendingIntent.getBroadcast(c, 70 + demo, aliciNiyeti(EYLEM_SIL), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val okunduIc = PendingIntent.getBroadcast(c, 60 + demo, aliciNiyeti(EYLEM_OKUNDU), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val aksiyonlar = mutableListOf<NotificationCompat.Action>()
        val remote = RemoteInput.Builder(ANAHTAR_CEVAP).setLabel(Gorunum.m.cevabiniYaz).build()
        // RemoteInput sonucunun eklenebilmesi için değiştirilebilir olmalı (API 31+).
        val cevapIc = PendingIntent.getBroadcast(c, 50 + demo,
            aliciNiyeti(EYLEM_CEVAP), (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT)
        aksiyonlar.add(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, Gorunum.m.cevapla, cevapIc)
            .addRemoteInput(remote).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false).setAllowGeneratedReplies(true).build())
        aksiyonlar.add(NotificationCompat.Action.Builder(android.R.drawable.ic_menu_view, Gorunum.m.okunduEylem, okunduIc)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).setShowsUserInterface(false).build())
        // getIdentifier returns 0 when the drawable does not exist, and the system email icon is
        // used instead.
        val ikon = c.resources.getIdentifier("notification_icon", "drawable", c.packageName).let { if (it != 0) it else android.R.drawable.ic_dialog_email }
        val n = NotificationCompat.Builder(c, KANAL).setSmallIcon(ikon)
            .setStyle(stil)
            .setContentTitle(Gorunum.m.dispatcherdanMesaj)
            .setContentText(penc.last { it.ofisten }.govde) // son dispeçer mesajı
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setColor(0xFF1E40AF.toInt())
            .setNumber(okunmamis)
            .setWhen(penc.last().anMs).setShowWhen(true).setAutoCancel(true)
            .setOnlyAlertOnce(sessiz)
            .setContentIntent(basilinca)
            .setDeleteIntent(silIc)
        aksiyonlar.forEach { n.addAction(it) }
        // A silent update also sets setOnlyAlertOnce, so refreshing an existing notification makes
        // no sound.
        if (!sessiz) n.setSound(sesUri(c)).setVibrate(TITRESIM) else n.setSilent(true)
        // If posting is refused, the exception is swallowed and nothing is shown.
        try { NotificationManagerCompat.from(c).notify(if (s.demo) ID_DEMO else ID_GERCEK, n.build()) } catch (_: SecurityException) {}
    }

    // Bildirim hâlâ duruyor mu; sorgu başarısız olursa açık varsayılır.
    private fun acikMi(c: Context, s: Sohbet): Boolean = try {
        val y = c.getSystemService(NotificationManager::class.java)!!
        // The match is by ID only. Any error from the query counts the notification as still open.
        y.activeNotifications.any { it.id == if (s.demo) ID_DEMO else ID_GERCEK }
    } catch (_: Exception) { true }

    // Gösterilen bildirimi sessizce günceller; kullanıcı bildirimi kaldırmışsa başlangıcı sıfırlar.
    fun guncelle(c: Context, s: Sohbet) {
        val anahtar = s.oturumAnahtari() ?: return
        // Without a start time no notification is in progress, and a silent update never creates
        // one.
        if (Yerel(c).mesajBildirimBaslangic(anahtar) == null) return
        // The user dismissed the notification. Clearing the start lets the next alert open a new
        // window from the oldest unread message.
        if (!acikMi(c, s)) { Yerel(c).mesajBildirimBaslangicYaz(anahtar, null); return }
        goster(c, s, sessiz = true)
    }

    // Başlangıcı sıfırlar ve bildirimi kaldırır.
    fun kapat(c: Context, s: Sohbet) {
        // The start is cleared even when cancel fails. Without a session key only the cancel runs.
        s.oturumAnahtari()?.let { Yerel(c).mesajBildirimBaslangicYaz(it, null) }
        try { NotificationManagerCompat.from(c).cancel(if (s.demo) ID_DEMO else ID_GERCEK) } catch (_: Exception) {}
    }
}
