/*
 * Draws the setup tour overlay in Compose on top of the app. TurKatmani checks Tur's current step
 * first and its pending question second, and shows either the step overlay or the start/resume
 * question card. The step overlay owns the back handling, the animation clocks, the safe-area
 * insets and the finish-confirmation dialog, and passes them all to DelikliKatman. TurKarti
 * renders one step: progress chips, a progress bar, repeat dots and buttons that call Tur.ileri,
 * Tur.geri or the finish callbacks. The question card records the seen flag through Yerel and
 * calls back with the step index to start from, while absorbPointerInput and Parca stop touches
 * from reaching the controls underneath.
 */
package com.obbelor.driver.ui.tur

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbelor.driver.ui.BuyukDugme
import com.obbelor.driver.ui.LocalMetin
import com.obbelor.driver.ui.Ses
import com.obbelor.driver.ui.Turuncu
import com.obbelor.driver.veri.Yerel
import kotlinx.coroutines.delay

/** Tur katmanlarının yarı saydam karartma tonu. */
internal val Karartma = Color(0xFF0B1220)

/**
 * Kurulum turunun katmanı: etkin bir adım varsa vurgu katmanı, yoksa
 * bekleyen soru kartı gösterilir.
 */
@Composable
fun TurKatmani(
    onBasla: (Int) -> Unit,
    onBitir: (kalici: Boolean) -> Unit,
) {
    val adim = Tur.adim
    val soru = Tur.soru
    // A step takes precedence over a question. When both are null, nothing is composed and the app
    // below stays fully interactive.
    when {
        adim != null -> AdimKatmani(adim, onBitir)
        soru != null -> SoruKatmani(soru, onBasla)
    }
}

/** Dokunuşları tüketir; altındaki öğelere geçmelerini engeller. */
internal fun Modifier.absorbPointerInput(): Modifier = pointerInput(Unit) {
    // The loop never returns on its own; it is cancelled only when the modifier leaves
    // composition. The Unit key means it is never restarted by recomposition.
    awaitPointerEventScope {
        while (true) {
            val olay = awaitPointerEvent()
            // Every change is consumed on the default Main pass, so a parent that checks
            // consumption sees the touch as already handled.
            olay.changes.forEach { it.consume() }
        }
    }
}

/** Vurgu dışındaki bir dikdörtgende dokunuşları yutan görünmez parça. */
@Composable
internal fun Parca(x: Int, y: Int, w: Int, h: Int) {
    // Empty strips are skipped entirely. For example, x=0, y=0, w=1080, h=0 emits no Box, so a
    // highlight touching an edge leaves no zero-sized touch blocker.
    if (w <= 0 || h <= 0) return
    val yogunluk = LocalDensity.current
    // x and y are pixels and are used as an absolute offset, so the strip lands at the same screen
    // spot in left-to-right and right-to-left layouts; w and h are converted to dp because size
    // takes dp.
    Box(
        Modifier
            .absoluteOffset { IntOffset(x, y) }
            .size(with(yogunluk) { w.toDp() }, with(yogunluk) { h.toDp() })
            .absorbPointerInput(),
    )
}

/**
 * Hosts the active step for the whole time any step is shown. The remembered state survives step
 * changes unless it is keyed on adimi.kimlik.
 */
@Composable
private fun AdimKatmani(adimi: TurAdimi, bitir: (Boolean) -> Unit) {
    val yogunluk = LocalDensity.current
    val iptalSorulsun = remember { mutableStateOf(false) }
    // Geri: önceki adıma döner, ilk adımda turu bitirmeyi sorar.
    BackHandler {
        // Tur.sira is the position in the tour, so back steps backwards until the first step.
        // There it opens the finish dialog instead of leaving the tour silently.
        if (Tur.sira > 0) Tur.geri() else iptalSorulsun.value = true
    }
    // Yeni adımda ileri düğmeleri kısa bir beklemeden sonra görünür.
    val kaydirimBitti = remember(adimi.kimlik) { mutableStateOf(false) }
    LaunchedEffect(adimi.kimlik) {
        // If the step changes within 900 ms, the effect is cancelled and relaunched for the new
        // kimlik, so the flag is never set for a step that was already left.
        delay(900)
        kaydirimBitti.value = true
    }
    // Not keyed on the step, so this 0→1 fade over 300 ms runs once when the step overlay first
    // appears, not on each step.
    val oynat = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        oynat.animateTo(1f, tween(300))
    }
    // Recreated at 0 for each new step kimlik; it is passed down unstarted and animated by its
    // consumer.
    val kartOynat = remember(adimi.kimlik) { Animatable(0f) }
    val sonsuz = rememberInfiniteTransition("tur")
    // Goes 0→1 in 700 ms and then back, so one full pulse takes 1400 ms.
    val nabiz = sonsuz.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "nabiz",
    )
    // Goes 0→1 linearly over 1200 ms and then jumps back to 0, giving an outward ring that
    // restarts rather than reverses.
    val halka = sonsuz.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "halka",
    )
    // The safe-drawing insets are taken in pixels, so the consumer can keep the card clear of
    // status and navigation bars.
    val ustBosluk = WindowInsets.safeDrawing.getTop(yogunluk)
    val altBosluk = WindowInsets.safeDrawing.getBottom(yogunluk)

    // TopLeft absolute alignment keeps children's pixel offsets measured from the physical
    // top-left corner, which matches the absoluteOffset used by Parca.
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
        // nabiz, halka and kaydirimBitti are passed as State objects rather than read here.
        // AdimKatmani therefore does not recompose on every animation frame; only the code that
        // reads their values does.
        DelikliKatman(
            yogunluk, adimi, oynat, kartOynat, ustBosluk, altBosluk,
            kaydirimBitti, nabiz, halka, bitir, iptalSorulsun,
        )
    }

    // Turu bitirme onayı.
    if (iptalSorulsun.value) {
        val metin = LocalMetin.current
        // Diyalog içeriği turun yoğunluğuyla çizilir.
        val olcekli: @Composable (@Composable () -> Unit) -> Unit = { ic ->
            CompositionLocalProvider(LocalDensity provides yogunluk) { ic() }
        }
        // Dismissing with a tap outside or with back only closes the dialog; the tour keeps
        // running.
        AlertDialog(
            onDismissRequest = { iptalSorulsun.value = false },
            confirmButton = {
                olcekli {
                    // The flag is cleared before Tur.durdur so the dialog does not stay open if
                    // this composable is still composed after stopping.
                    TextButton(
                        onClick = {
                            iptalSorulsun.value = false
                            Tur.durdur()
                        },
                    ) {
                        Text(metin.turBitir, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                olcekli {
                    TextButton(onClick = { iptalSorulsun.value = false }) {
                        Text(metin.turDevam, fontWeight = FontWeight.Bold)
                    }
                }
            },
            title = {
                olcekli { Text(metin.turBitirSoru, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            },
            text = {
                olcekli { Text(metin.turBitirAlt, fontSize = 14.sp, lineHeight = 20.sp) }
            },
        )
    }
}

/**
 * DelikliKatman'ın eşi (çağrılmıyor): hedefin çevresini dört şeritle karartır, kartı
 * hedefin karşı yarısına koyar.
 */
@Composable
private fun BoxWithConstraintsScope.AdimVurgusu(
    yogunluk: Density,
    adimi: TurAdimi,
    oynat: Animatable<Float, AnimationVector1D>,
    kartOynat: Animatable<Float, AnimationVector1D>,
    ustBosluk: Int,
    altBosluk: Int,
    kaydirimBitti: Boolean,
    nabiz: Float,
    halka: Float,
    bitir: (Boolean) -> Unit,
    iptalSor: () -> Unit,
) {
    val enP = constraints.maxWidth
    val boyP = constraints.maxHeight
    // Deliğin hedeften her yana taşma payı; öteki katman da 8 dp kullanır.
    val pay = with(yogunluk) { 8.dp.roundToPx() }
    LaunchedEffect(adimi.kimlik) {
        kartOynat.animateTo(1f, tween(250))
    }
    // Vurgulanan hedefin ekrandaki dikdörtgeni; hedef yoksa tüm ekran karartılır.
    val r = Tur.alan(adimi.hedef)
    val ton = Karartma.copy(alpha = 0.6f * oynat.value)

    if (r == null) {
        Box(Modifier.fillMaxSize().background(ton).absorbPointerInput())
    } else {
        val sol = (r.left.toInt() - pay).coerceAtLeast(0)
        val ust = (r.top.toInt() - pay).coerceAtLeast(0)
        val gen = (r.width.toInt() + 2 * pay).coerceAtMost(enP - sol)
        val yuk = (r.height.toInt() + 2 * pay).coerceAtMost(boyP - ust)
        val birincil = MaterialTheme.colorScheme.primary
        Canvas(Modifier.fillMaxSize()) {
            // Hedefin çevresindeki dört şerit karartılır.
            drawRect(ton, Offset.Zero, Size(enP.toFloat(), ust.toFloat()))
            drawRect(
                ton,
                Offset(0f, (ust + yuk).toFloat()),
                Size(enP.toFloat(), (boyP - ust - yuk).toFloat()),
            )
            drawRect(ton, Offset(0f, ust.toFloat()), Size(sol.toFloat(), yuk.toFloat()))
            drawRect(
                ton,
                Offset((sol + gen).toFloat(), ust.toFloat()),
                Size((enP - sol - gen).toFloat(), yuk.toFloat()),
            )
            // Hedefin etrafında nabız atan çerçeve ve dışa yayılan halka.
            val kenar = 3.dp.toPx()
            drawRect(
                birincil.copy(alpha = 0.5f + 0.5f * nabiz),
                Offset(sol.toFloat(), ust.toFloat()),
                Size(gen.toFloat(), yuk.toFloat()),
                style = Stroke(kenar),
            )
            val yayilma = halka * 16.dp.toPx()
            drawRect(
                birincil.copy(alpha = (1f - halka) * 0.6f),
                Offset(sol - yayilma, ust - yayilma),
                Size(gen + 2 * yayilma, yuk + 2 * yayilma),
                style = Stroke(kenar),
            )
        }
        Parca(0, 0, enP, ust) // üst şerit
        Parca(0, ust + yuk, enP, boyP - ust - yuk) // alt şerit
        Parca(0, ust, sol, yuk) // sol şerit
        Parca(sol + gen, ust, enP - sol - gen, yuk) // sağ şerit
    }

    // Kart, hedef ekranın üst yarısındaysa altta, değilse üstte durur.
    val altta = r == null || r.center.y < boyP / 2f
    val ustDp = with(yogunluk) { ustBosluk.toDp() }
    val altDp = with(yogunluk) { altBosluk.toDp() }
    TurKarti(
        adimi,
        kaydirimBitti,
        iptalSor,
        bitir,
        Modifier
            .align(if (altta) Alignment.BottomCenter else Alignment.TopCenter)
            .padding(top = ustDp + 12.dp, bottom = altDp + 12.dp, start = 12.dp, end = 12.dp)
            .fillMaxWidth()
            .graphicsLayer {
                alpha = kartOynat.value
                translationY = (1f - oynat.value) * 40.dp.toPx()
            },
    )
}

/** Adımın başlığını, metnini ve düğmelerini taşıyan kart. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TurKarti(
    adimi: TurAdimi,
    ileriGoster: Boolean,
    bitirSor: () -> Unit,
    bitir: (kalici: Boolean) -> Unit,
    modifier: Modifier,
) {
    // metin supplies every visible string, and context is needed only by the listen button.
    val metin = LocalMetin.current
    val context = LocalContext.current

    Card(
        modifier,
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
    ) {
        // The column scrolls inside the card, so long step text stays reachable on short screens
        // or with large fonts.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The first chip shows the step number out of Tur.toplam, using the same numbers
                // as the progress bar below.
                Hap(
                    metin.turIlerleme(adimi.numara, Tur.toplam),
                    MaterialTheme.colorScheme.primary,
                )
                if (adimi.sesDinle) Hap("🔊", MaterialTheme.colorScheme.tertiary)
                // The tap chip appears only for DOKUN steps; the sound chip appears only for steps
                // that have sesDinle set.
                if (adimi.tur == TurTuru.DOKUN) {
                    Hap("👆 ${metin.turDokun}", Turuncu)
                }
            }
            // Progress is numara divided by the total. For example, step 3 of 12 fills 0.25 of the
            // bar.
            LinearProgressIndicator(
                progress = { adimi.numara / Tur.toplam.toFloat() },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                adimi.baslik(metin),
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                lineHeight = 27.sp,
            )
            Text(
                adimi.metin(metin),
                fontSize = 18.sp,
                lineHeight = 25.sp,
            )

            // Birden çok tekrar isteyen adımda yapılanlar noktalarla gösterilir.
            if (adimi.kac > 1) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A dot is filled for each repetition already counted in Tur.sayac. For
                    // example, kac=3 and sayac=1 fill the first dot and leave two outlined.
                    repeat(adimi.kac) { i ->
                        val ton = if (i < Tur.sayac) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.outlineVariant
                        }
                        Box(
                            Modifier
                                .size(14.dp)
                                .background(ton, CircleShape),
                        )
                    }
                }
            }
            if (adimi.sesDinle) {
                // Replays the ASAMA sound through Ses with the composition's context; it does not
                // move the tour.
                OutlinedButton(
                    onClick = { Ses.cal(context, Ses.Tur.ASAMA) },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text("🔊 ${metin.turDinle}", fontSize = 16.sp)
                }
            }
            // Son adım: tur kalıcı ya da geçici olarak kapatılır.
            if (adimi.bitis) {
                // The primary button passes kalici = false, while the outlined demoSil button
                // below passes kalici = true.
                BuyukDugme(metin.turKalsin) { bitir(false) }
                OutlinedButton(
                    onClick = { bitir(true) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp),
                ) {
                    Text(metin.demoSil, fontSize = 17.sp)
                }
                // Back on the last step is shown only when it is not also the first step, just as
                // in the non-final layout.
                if (Tur.sira > 0) {
                    TextButton(onClick = { Tur.geri() }) {
                        Text(metin.geri, fontSize = 16.sp)
                    }
                }
            } else {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Finish is always shown. Back appears only after the first step, and Forward
                    // only when ileriGoster is true. All three keep a 48dp minimum height.
                    TextButton(
                        onClick = bitirSor,
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text(metin.turBitir, fontSize = 16.sp) }
                    if (Tur.sira > 0) OutlinedButton(
                        onClick = { Tur.geri() },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text(metin.geri, fontSize = 16.sp) }
                    if (ileriGoster) Button(
                        onClick = { Tur.ileri() },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) {
                        // A step may supply its own forward label built from metin; when
                        // ileriYazisi is null, the generic forward text is used.
                        Text(
                            adimi.ileriYazisi?.invoke(metin) ?: metin.turIleri,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Small tinted label: text in the given color over a background of the same color at 13% alpha.
 */
@Composable
private fun Hap(metin: String, renk: Color) {
    Text(
        metin,
        Modifier
            .background(renk.copy(alpha = 0.13f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = renk,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Turu başlatma ya da kaldığı yerden sürdürme sorusu. */
@Composable
private fun SoruKatmani(soru: Tur.Soru, baslat: (baslangicSirasi: Int) -> Unit) {
    val context = LocalContext.current
    val metin = LocalMetin.current
    // The saved position is read once per question value rather than on every recomposition. A
    // negative value is treated below as no saved position.
    val kayitli = remember(soru) { Tur.kayitliSira(context) }
    // Geri tuşu soruyu kapatır.
    BackHandler { soruKapat(soru, context) }
    // The dim background absorbs all touches, and tapping it does nothing; the card can only be
    // left through its buttons or back.
    Box(
        Modifier
            .fillMaxSize()
            .background(Karartma.copy(alpha = 0.6f))
            .absorbPointerInput(),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            Modifier.padding(20.dp).widthIn(max = 520.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
        ) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The emoji depends only on the question type. A non-ILK question with no saved
                // position still shows the compass alongside the first-time texts.
                Text(if (soru == Tur.Soru.ILK) "👋" else "🧭", fontSize = 46.sp)
                // ilk is true for the first-time question or when nothing was saved. This
                // guarantees ADIMLAR[kayitli] below is indexed only with kayitli >= 0.
                val ilk = soru == Tur.Soru.ILK || kayitli < 0
                Text(
                    if (ilk) metin.turSoruBaslik else metin.turDevamBaslik,
                    fontWeight = FontWeight.Bold,
                    fontSize = 23.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 29.sp,
                )
                // With a saved index of 4, for example, the text shows ADIMLAR[4].numara out of
                // Tur.toplam, and resuming calls baslat(4).
                Text(
                    if (ilk) metin.turSoruAlt
                    else metin.turDevamAlt(ADIMLAR[kayitli].numara, Tur.toplam),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                )
                if (ilk) {
                    BuyukDugme(metin.turBasla) {
                        // The seen flag is written before starting, so the first-time question is
                        // not offered again even if the tour is stopped right away.
                        Yerel(context).turGoruldu = true
                        baslat(0)
                    }
                    TextButton(
                        onClick = { soruKapat(soru, context) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(metin.sonra) }
                } else {
                    // Kaldığı adımdan sürdürme, baştan başlama ya da kapatma.
                    BuyukDugme(metin.turDevamEt) { baslat(kayitli) }
                    // Restart passes 0 just like the first-time start, but this branch does not
                    // write the seen flag.
                    OutlinedButton(
                        onClick = { baslat(0) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                    ) { Text(metin.turBastan, fontSize = 17.sp) }
                    TextButton(
                        onClick = { soruKapat(soru, context) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    ) { Text(metin.vazgec, fontSize = 16.sp) }
                }
            }
        }
    }
}

/** Soruyu kapatır; ilk soru kapatılınca tur görülmüş sayılır. */
private fun soruKapat(soru: Tur.Soru, context: Context) {
    // Only the first-time question marks the tour as seen; closing a resume question leaves the
    // stored flag untouched.
    if (soru == Tur.Soru.ILK) Yerel(context).turGoruldu = true
    // Clearing Tur.soru is what TurKatmani checks to stop showing the question card.
    Tur.soru = null
}
