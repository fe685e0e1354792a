/*
 * Lists every screen the app can show; plain screens are singletons, while Sohbet, Zimmet and Is
 * carry identifiers, and Sohbet also keeps the screen to return to.
 */
package com.obbelor.driver

/** Ekranlar; gezinti tek bir `MutableState<Ekran>` ile yapılır. */
sealed class Ekran {
    object Giris : Ekran()
    object Izin : Ekran()
    object Kontrol : Ekran()
    object Egitim : Ekran()
    object Liste : Ekran()
    object Bildir : Ekran()
    object Saha : Ekran()
    object Ayarlar : Ekran()
    object Aciklama : Ekran()
    object Bildirimlerim : Ekran()
    /** Sohbet. `donus`: geri dönülecek ekran. [kayitId] ve [referans] boş olabilir. */
    data class Sohbet(
        val kayitId: String?,
        val referans: String?,
        val donus: Ekran,
    ) : Ekran()
    /**
     * As data classes, Zimmet and Is screens with the same id are equal.
     */
    data class Zimmet(val id: String) : Ekran()
    data class Is(val kayitId: String) : Ekran()
}
