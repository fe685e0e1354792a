/*
 * Models a job summary parsed from a server JSON object and decides whether the job counts as
 * started. json maps the snake_case fields into IsOzeti and the next step into SiradakiAdim.
 * basladi uses the server's started flag when present and the finished count otherwise. basladiMi
 * makes a similar decision from a full step list plus a set of pending step ids.
 */
package com.obbelor.driver.veri

import org.json.JSONObject

data class IsOzeti(
        val kayitId: String,
        val referans: String?,
        val guzergah: String?,
        val yuklemeAdresi: String?,
        val bitti: Int,
        val toplam: Int,
        val siradaki: SiradakiAdim?,
        val baslamisSunucu: Boolean? = null,
) {
            /**
             * False whenever there is no next step. Otherwise a server started value wins, and
             * without it two finished steps are needed, so bitti 1 gives false and bitti 2 gives
             * true.
             */
            val basladi: Boolean get() =
                        siradaki != null && (baslamisSunucu ?: (bitti >= 2))

                        companion object {
            fun json(o: JSONObject): IsOzeti {
                     // record_id and the next task's id use getString and throw JSONException when
                     // absent, while the counts default to 0 through optInt.
                     val kayitId = o.getString("record_id")
                     val referans = str(o, "reference_no")
                     val guzergah = str(o, "route")
                     val yuklemeAdresi = str(o, "pickup_address")
                     val bitti = o.optInt("done")
                     val toplam = o.optInt("total")
                     val siradaki = o.optJSONObject("next_task")?.let { t ->
                         SiradakiAdim(
                                 t.getString("id"),
                                 t.optInt("sequence"),
                                 t.optString("name"),
                                 str(t, "icon"),
                                 t.optBoolean("requires_pin"),
                                 t.optBoolean("requires_photo"),
                                 str(t, "step_type"),
                         )
                     }
                             // started stays null when missing or JSON null, so basladi falls back
                             // to the finished count instead of reading false.
                             return IsOzeti(
                                     kayitId = kayitId,
                                     referans = referans,
                                     guzergah = guzergah,
                                     yuklemeAdresi = yuklemeAdresi,
                                     bitti = bitti,
                                     toplam = toplam,
                                     siradaki = siradaki,
                                     baslamisSunucu = if (o.has("started") && !o.isNull("started"))
                                         o.optBoolean("started") else null,
                             )
            }


            fun basladiMi(adimlar: List<Adim>, bekleyen: Set<String>): Boolean {
                     // A step counts as done if it is flagged finished or if its id is in
                     // bekleyen.
                     fun tamam(a: Adim) = a.bitti || bekleyen.contains(a.id)
                                val gorevler = adimlar.filter { it.tur?.startsWith("TASK_") == true }
                                // If there is any TASK_ step, one done task is enough; otherwise
                                // two done steps of any type are needed. For example, three
                                // untyped steps with one finished and one in bekleyen give true.
                                return if (gorevler.isEmpty()) adimlar.count(::tamam) >= 2 else gorevler.any(::tamam)
                                        }
            }
            }
