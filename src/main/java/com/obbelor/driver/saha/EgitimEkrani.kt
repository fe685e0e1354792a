/*
 * Training: the courses from /saha/driver/training, one course's lesson and its quiz, and the
 * quiz result from the server (score, pass or fail, the correct answers).
 */
package com.obbelor.driver.saha

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.ui.Gorunum
import com.obbelor.driver.ui.Kirmizi
import com.obbelor.driver.ui.Yesil
import com.obbelor.driver.veri.Api
import com.obbelor.driver.veri.OturumHatasi
import com.obbelor.driver.veri.str
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Kursları okur; oturum hatası [oturumDustu]'ya, diğerleri [hata]'ya gider. */
private suspend fun egitimYukle(
    api: Api, oturumDustu: () -> Unit, kurslar: MutableState<List<JSONObject>>, hata: MutableState<String?>,
) {
    // The list is replaced only after the whole "items" array has been turned into objects, so any
    // failure part-way leaves the previous list on screen; a reply without "items" makes
    // getJSONArray throw and ends in the general handler below.
    try {
        val a = api.istek("GET", "/saha/driver/training").getJSONArray("items")
        // Each index of the array becomes one course object in order; for example, an array of
        // length 3 maps indices 0, 1 and 2 to three objects, and an empty array gives an empty
        // list.
        kurslar.value = (0 until a.length()).map { a.getJSONObject(it) }
        hata.value = null
    } catch (e: OturumHatasi) {
        // A session failure is handled here and not turned into error text, so the caller can
        // leave the screen.
        oturumDustu()
    } catch (e: Exception) {
        // Only the error text changes here; kurslar keeps whatever it held before, so an earlier
        // list stays visible under the red message.
        hata.value = hataMetni(e)
    }
}

/**
 * The screen has three views chosen by state: the course list while secili is null, the lesson
 * while a course is open and testte is false, and the quiz while testte is true; a non-null sonuc
 * turns the quiz into its graded form.
 */
@Composable
fun EgitimEkrani(onGeri: () -> Unit, onHata: () -> Unit) {
    val c = LocalContext.current
    val m = sahaM
    // The client is created once and kept across recompositions, so the load and the submit share
    // it.
    val api = remember { Api(c) }
    val scope = rememberCoroutineScope()
    val kurslar = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val hata = remember { mutableStateOf<String?>(null) }
    var yuklendi by remember { mutableStateOf(false) }
    // Bir kurs bitince liste yeniden okunur (son sonuç güncellenir).
    var tazele by remember { mutableIntStateOf(0) }
    // The open course object; it also carries the "questions" array and "content" used by the
    // lesson and quiz views.
    var secili by remember { mutableStateOf<JSONObject?>(null) }
    var testte by remember { mutableStateOf(false) }
    // Maps a question's index to the index of the option chosen for it; a missing key means the
    // question is unanswered.
    val cevaplar = remember { mutableStateMapOf<Int, Int>() }
    // The server's grading reply, read for "score", "total", "passed" and the per-question
    // "correct" array.
    val sonuc = remember { mutableStateOf<JSONObject?>(null) }
    val gonderimHatasi = remember { mutableStateOf<String?>(null) }
    // Kept true while a submit is running so the send button stays disabled.
    val gonderiliyor = remember { mutableStateOf(false) }
    var eksikUyari by remember { mutableStateOf(false) }

    // The effect is keyed on tazele, so it runs once on entry and again each time tazele is
    // incremented; the result of egitimYuklemeIsi is invoked with this effect's coroutine scope.
    LaunchedEffect(tazele) {
        egitimYuklemeIsi(api, onHata, kurslar, hata, ::egitimYukle)(this)
        // Set only after the first load returns and never set back to false, so later reloads show
        // no progress bar.
        yuklendi = true
    }

    // Kurstan listeye dönüş; sonuç alındıysa liste tazelenir.
    val kurstanCik = {
        if (sonuc.value != null) tazele++
        secili = null; testte = false; eksikUyari = false
        cevaplar.clear(); sonuc.value = null; gonderimHatasi.value = null
    }
    // Back is intercepted only while a course is open; on the list it falls through to the
    // surrounding navigation.
    BackHandler(enabled = secili != null) { kurstanCik() }

    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The toolbar arrow follows the same rule as system back: first close the course, then
            // leave the screen.
            IconButton(onClick = { if (secili != null) kurstanCik() else onGeri() }) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = Gorunum.m.geri)
            }
            Column {
                Text(secili?.optString("title") ?: m.egitimBaslik, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (secili == null) Text(m.egitimAlt, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (!yuklendi) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Copying the state into a local val lets the code below use it as non-null after the
            // check.
            val k = secili
            if (k == null) {
                hata.value?.let { Text(it, color = Kirmizi) }
                // Tapping a card only sets secili; quiz state from an earlier course has already
                // been cleared by kurstanCik.
                kurslar.value.forEach { kurs -> KursKarti(kurs, m) { secili = kurs } }
                return@Column
            }
            val qs = k.optJSONArray("questions")
            // With no "questions" array the range is 0 until 0 and stays empty, so qs!! is never
            // reached; an array of 4 gives indices 0 to 3.
            val sorular = (0 until (qs?.length() ?: 0)).map { qs!!.getJSONObject(it) }
            k.str("content")?.let { Text(it) }
            if (!testte) {
                // A course without questions shows only its lesson text, with no way into the
                // quiz.
                if (sorular.isNotEmpty()) Button(onClick = { testte = true }, modifier = Modifier.fillMaxWidth()) { Text(m.testeBasla) }
                return@Column
            }
            val s = sonuc.value
            sorular.forEachIndexed { i, q ->
                HorizontalDivider()
                SoruSecenekleri(m, i, sorular, q, cevaplar)
                // Sonuçtan sonra yanlış yanıtlanan sorunun doğru cevabı gösterilir.
                val dogru = s?.optJSONArray("correct")?.optInt(i, -1) ?: -1
                // Example: correct = [2, 0] and answers {0: 2, 1: 1} give a hint only under
                // question 1, showing option 0; before grading dogru is -1 and nothing is shown.
                if (dogru >= 0 && cevaplar[i] != dogru) {
                    Text("${m.dogruCevap}: ${q.optJSONArray("options")?.optString(dogru) ?: ""}", color = Yesil, fontSize = 13.sp)
                }
            }
            HorizontalDivider()
            if (s != null) {
                // When the reply has no "total", the number of questions on screen is used; for
                // example, a score of 3 with 5 questions reads as 3 out of 5.
                Text(m.puan(s.optInt("score"), s.optInt("total", sorular.size)), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(if (s.optBoolean("passed")) m.gectin else m.kaldin, color = if (s.optBoolean("passed")) Yesil else Kirmizi)
                // Retrying clears the answers and the grade but keeps testte, so the same
                // questions appear again unanswered.
                OutlinedButton(onClick = { cevaplar.clear(); sonuc.value = null }, modifier = Modifier.fillMaxWidth()) { Text(m.tekrarCoz) }
            } else {
                if (eksikUyari) Text(m.tumunuYanitla, color = Kirmizi)
                gonderimHatasi.value?.let { Text(it, color = Kirmizi) }
                // The unanswered check runs on the click, so the warning appears only after an
                // attempt to send and is recomputed on each try.
                Button(
                    onClick = {
                        eksikUyari = sorular.indices.any { cevaplar[it] == null }
                        if (eksikUyari) return@Button
                        gonderimHatasi.value = null
                        gonderiliyor.value = true
                        scope.launch { egitimGonder(api, k, sorular, onHata, cevaplar, sonuc, gonderimHatasi, gonderiliyor) }
                    },
                    enabled = !gonderiliyor.value,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) { Text(m.testiGonder) }
            }
        }
    }
}

/** Kurs kartı: başlık, süre ve son sonuç. */
@Composable
private fun KursKarti(kurs: JSONObject, m: SahaMetin, ac: () -> Unit) {
    // The whole card is the tap target that opens the course.
    Card(Modifier.fillMaxWidth().clickable(onClick = ac)) {
        Column(Modifier.padding(14.dp)) {
            Text(kurs.optString("title"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // A missing or zero "minutes" value hides the duration line.
            if (kurs.optInt("minutes") > 0) {
                Text("${kurs.optInt("minutes")} ${m.dakika}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Courses without "last_result" show no result line; the line is green for a pass and
            // red otherwise.
            kurs.optJSONObject("last_result")?.let { r ->
                Text(
                    "${m.sonSonuc}: ${m.puan(r.optInt("score"), r.optInt("total"))}",
                    fontSize = 13.sp, color = if (r.optBoolean("passed")) Yesil else Kirmizi,
                )
            }
        }
    }
}
