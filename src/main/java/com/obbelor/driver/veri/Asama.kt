package com.obbelor.driver.veri

/**
 * Adımların ait olduğu aşama. Sunucu her adıma bir tür verir
 * (step_type); aşama o türden türetilir.
 */
enum class Asama(val ad: String) {
    KABUL("Kabul"),
    YUKLEMEYE_GIT("Yüklemeye git"),
    YUKLEME("Yükleme"),
    TESLIMATA_GIT("Teslimata git"),
    TESLIMAT("Teslimat");

    companion object {
        /**
         * Null or unlisted types give null, which dagit reads as carrying over the previous stage.
         */
        fun turdan(tur: String?): Asama? = when (tur) {
            "ACTION_ASSIGNED", "ACTION_ACCEPTED" -> KABUL
            "TASK_PICKUP" -> YUKLEMEYE_GIT
            "ACTION_VERIFY_PIN", "ACTION_LOADING_DOCS", "TASK_LOADING" -> YUKLEME
            "TASK_DELIVERY" -> TESLIMATA_GIT
            "TASK_UNLOADING", "ACTION_DELIVERY_DOCS", "ACTION_COMPLETED" -> TESLIMAT
            else -> null
        }

        /**
         * Her adıma bir aşama verir. Türü bir aşamaya denk gelmeyen adım,
         * kendinden önceki adımın aşamasını alır; öncesinde hiç yoksa KABUL.
         */
        fun dagit(adimlar: List<Adim>): List<Asama> {
            var son = KABUL
            // The result has the same length and order as adimlar. For example, types TASK_PICKUP,
            // null, TASK_DELIVERY give YUKLEMEYE_GIT, YUKLEMEYE_GIT, TESLIMATA_GIT.
            return adimlar.map { adim ->
                val ne = turdan(adim.tur)
                if (ne != null) son = ne
                son
            }
        }
    }
}
