/*
 * Decides whether this build must or should be updated by querying the server's version endpoint
 * and publishing the outcome as a Durum on a StateFlow for observers. kontrol takes the API base
 * from the session or from Yerel, fetches the version info, caches it in a private preferences
 * file and compares it with this build's code. When the request throws or returns a non-2xx code
 * other than 404, cevrimdisi falls back to the cached values, but only if they were stored for the
 * same API base. A 404 wipes the cache and clears the state.
 */
package com.obbelor.driver.veri

import android.content.Context
import android.content.SharedPreferences

import com.obbelor.driver.BuildConfig
import com.obbelor.konum.Konum

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Guncelleme {

            /**
             * Zorunlu means this build is below the minimum version and Oneri that a newer version
             * exists; both carry the server's message and store link.
             */
            sealed class Durum {
                data class Zorunlu(val mesaj: String?, val magaza: String?) : Durum()
                data class Oneri(val mesaj: String?, val magaza: String?) : Durum()
                object Yok : Durum()
            }

            /**
             * Starts as Yok, so no prompt is shown until kontrol has produced a result.
             */
            private val _durum = MutableStateFlow<Durum>(Durum.Yok)
            val durum: StateFlow<Durum> = _durum
                    private fun getVersionPrefs(context: Context): SharedPreferences =
                                context.applicationContext.getSharedPreferences("kolaysurucu_surum", Context.MODE_PRIVATE)
                        suspend fun kontrol(context: Context) {
                            val oturum = Konum.oturumOku(context)
                                            // The trailing slash is trimmed so the path appended
                                            // below does not produce a double slash.
                                            val api = (oturum.apiUrl
                                            ?: Yerel(context).firmaApi)
                                            ?.trimEnd('/')
                                            if (api.isNullOrBlank()) {
                        _durum.value = Durum.Yok
                                            return
                            }
                            // version code of this build
                            val vc = BuildConfig.VERSION_CODE
                                            try {
                            val (kod, json) = Api(context).oturumsuzGet("$api/api/app/version?platform=android")
                                            when {
                                // On 404 the cache is cleared, so cevrimdisi cannot later bring
                                // back an old prompt from it.
                                kod == 404 -> {
                                getVersionPrefs(context).edit().clear().apply()
                                            _durum.value = Durum.Yok
                                            }
                                kod !in 200..299 -> cevrimdisi(context, api, vc)
                                            else -> {
                                val min = json.optInt("min_version_code", 0)
                                            val son = json.optInt("latest_version_code", 0)
                                            val mesaj = str(json, "message")
                                            val magaza = str(json, "store_url")
                                            getVersionPrefs(context).edit()
                                            .putString("api", api)
                                            .putInt("min", min)
                                            .putInt("son", son)
                                            .putString("mesaj", mesaj)
                                            .putString("magaza", magaza)
                                            .apply()
                                            // The minimum is checked first and wins over the
                                            // latest code: with vc 104, min 105 and son 110 give
                                            // Zorunlu, min 100 and son 110 give Oneri, and a zero
                                            // value disables that check.
                                            _durum.value = when {
                                min > 0 && vc < min -> Durum.Zorunlu(mesaj, magaza)
                                            son > 0 && vc < son -> Durum.Oneri(mesaj, magaza)
                                            else -> Durum.Yok
                                            }
                                            }
                                            }
                                } catch (_: Exception) {
                                cevrimdisi(context, api, vc)
                                            }
                                            }
                                            private fun cevrimdisi(context: Context, api: String, vc: Int) {
                                val p = getVersionPrefs(context)
                                            // Cached values saved for another API base are
                                            // ignored, so switching servers never shows the
                                            // previous server's prompt.
                                            if (p.getString("api", null) != api) {
                                _durum.value = Durum.Yok
                                            return
                                            }
                                            // Offline, the larger stored code is the threshold and
                                            // the result is at most Oneri, never Zorunlu: a cached
                                            // min of 105 with son 0 still gives only a suggestion
                                            // for vc 104.
                                            val referans = maxOf(p.getInt("min", 0), p.getInt("son", 0))
                                            _durum.value = if (referans > 0 && vc < referans) {
                                Durum.Oneri(p.getString("mesaj", null), p.getString("magaza", null))
                                            } else Durum.Yok
                                            }
                                            val seritKapatildi = MutableStateFlow(false)
}
