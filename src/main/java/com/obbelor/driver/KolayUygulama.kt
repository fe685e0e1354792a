package com.obbelor.driver

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Metin
import com.obbelor.driver.ui.Ses
import com.obbelor.driver.veri.EskiUygulama
import com.obbelor.driver.veri.FiloBildirimi
import com.obbelor.driver.veri.Foto
import com.obbelor.driver.veri.MesajBildirimi
import com.obbelor.driver.veri.Push
import com.obbelor.driver.veri.YeniIs
import com.obbelor.driver.veri.Yerel
import com.obbelor.konum.Konum

/**
 * Uygulamanın açılış işleri TEK yerde toplanır, hangi etkinlik ayağa kalkarsa kalksın
 * gerekli altyapı hazır olsun diye.
 */
class KolayUygulama : Application(), Configuration.Provider {
    // Manifestte başlatıcı sağlayıcılar yok: WorkManager istenince buradan kurulur.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val yerel = Yerel(this)
        // Kayıtlı uygulama dili ana iş parçacığında, çizimden önce kurulur.
        Gorunum.metin.value = Metin.bul(yerel.dil)
        // Kullanıcının yazı ölçeği seçimini çizimden önce uygula.
        Gorunum.olcek.value = yerel.yaziOlcegi
        Ses.hazirla(this)
        // FCM (Push) için; manifestte FirebaseInitProvider yok.
        runCatching { FirebaseApp.initializeApp(this) }
        // Bildirim kanallarını açılışta kur.
        // Notification channels are created before any job is scheduled, so posts from YeniIs find
        // their channel.
        YeniIs.kanalKur(this)
        MesajBildirimi.kanalKur(this)
        FiloBildirimi.kanalKur(this)
        // Oturum varsa yeni iş denetimini planla.
        if (Konum.oturumOku(this).token != null) YeniIs.zamanla(this)

        // Açılış işleri ana iş parçacığını tutmasın diye ayrı bir iş parçacığında çalışır.
        Thread({
                // This call is not wrapped in runCatching. If it throws, the thread ends and the
                // three steps below never run.
                Konum.acilisIsleri(this)
                // Bir aksilik açılışı kilitlemesin; hatalar yutulur.
                runCatching { EskiUygulama.devral(this) }
                runCatching { Push.kaydet(this) }
                runCatching { Foto.al(this).tetikle(this) }
            }, "kolay-acilis").start()
    }
}
