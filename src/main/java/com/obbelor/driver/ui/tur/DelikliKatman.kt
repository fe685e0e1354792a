/*
 * Draws one tour step over the screen: a dimmed layer with an animated rounded hole around the
 * target, touch blockers that leave only the target reachable, the tour card and a bobbing finger
 * glyph. DelikliKatman resolves the target and finger rects once, may move the hole to the finger
 * rect, and then draws, blocks and lays out from that single result. KartYerlesimi gets the same
 * hole and insets and picks the side for the card. While a given target is still missing and
 * sureDoldu is false, only the dimming and a full-screen blocker appear.
 */
package com.obbelor.driver.ui.tur

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateRectAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// AdimKatmani içindeki BoxWithConstraints içeriği: karartma, delik, dokunma
// engelleri, kart ve parmak işareti.
@Composable
internal fun BoxWithConstraintsScope.DelikliKatman(
    density: Density,
    adimi: TurAdimi,
    katman: Animatable<Float, AnimationVector1D>,
    kart: Animatable<Float, AnimationVector1D>,
    ust: Int,
    alt: Int,
    sureDoldu: MutableState<Boolean>,
    nabiz: State<Float>,
    halka: State<Float>,
    bitir: (Boolean) -> Unit,
    bitirSor: MutableState<Boolean>,
) {
    // Pixel limits of the enclosing BoxWithConstraints; pad widens the drawn hole, and minBos is
    // the least free height wanted for the card.
    val areaW = constraints.maxWidth.toFloat()
    val areaH = constraints.maxHeight.toFloat()
    val pad = with(density) { 8.dp.toPx() }
    val minBos = with(density) { 220.dp.toPx() }

    var hedefAlan = Tur.alan(adimi.hedef)
    // The finger rect falls back to the target rect when the step gives none.
    val parmakAlan = Tur.alan(adimi.parmak) ?: hedefAlan
    // Hedef verilmiş ama ekranda bulunamadı; süre dolana kadar delik ve kart
    // gösterilmeden beklenir.
    val bekleniyor = adimi.hedef != null && hedefAlan == null
    val geciciBekleme = bekleniyor && !sureDoldu.value

    // Deliğin üstünde ya da altında kalan en geniş boşluk
    fun bosluk(r: Rect): Float = maxOf(r.top - ust, areaH - alt - r.bottom)

    // Delik çevresinde kart için yeterli yer yoksa parmak alanına geçilir.
    var delik = hedefAlan?.inflate(pad)
    // Example: areaH 2000, ust 100, alt 150 and a hole from 300 to 1700 give max(200, 150) = 200.
    // Below minBos, the hole, the open area and the card all follow a differing finger rect.
    if (delik != null && bosluk(delik) < minBos && parmakAlan != null && parmakAlan != hedefAlan) {
        delik = parmakAlan.inflate(pad)
        hedefAlan = parmakAlan
    }
    // Bilgi adımında ya da beklerken tüm ekran yutulur; diğer adımlarda
    // yalnızca hedefin çevresi.
    var acikAlan = if (adimi.tur == TurTuru.BILGI) null else hedefAlan
    // This plain array survives recomposition and is written without triggering it. When delik
    // becomes null, the animation target stays at the last hole instead of jumping.
    val sonDelik = remember { arrayOf(Rect.Zero) }
    if (delik != null) sonDelik[0] = delik
    val animeDelik by animateRectAsState(
        targetValue = delik ?: sonDelik[0],
        animationSpec = tween(320),
        label = "delik",
    )
    val parmakTekGosteriliyor = adimi.tur != TurTuru.BILGI && parmakAlan != null

    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Offscreen compositing makes the BlendMode.Clear draw erase only this layer's
                // dimming, which opens the hole; katman fades the whole overlay.
                compositingStrategy = CompositingStrategy.Offscreen
                alpha = katman.value
            },
    ) {
        drawRect(Karartma.copy(alpha = 0.74f))
        if (delik != null && !geciciBekleme) {
            val dikdortgen = animeDelik
            val koseYaricap = CornerRadius(14.dp.toPx())
            drawRoundRect(
                color = Color.Black,
                topLeft = dikdortgen.topLeft,
                size = dikdortgen.size,
                cornerRadius = koseYaricap,
                blendMode = BlendMode.Clear,
            )
            // Pulsing outline: as nabiz goes from 0 to 1, alpha goes from 0.55 to 1.0 and stroke
            // width from 2dp to 4dp.
            drawRoundRect(
                color = Color.White.copy(alpha = nabiz.value * 0.45f + 0.55f),
                topLeft = dikdortgen.topLeft,
                size = dikdortgen.size,
                cornerRadius = koseYaricap,
                style = Stroke(width = (2.dp + 2.dp * nabiz.value).toPx()),
            )
            if (parmakTekGosteriliyor) {
                // The ring grows from 10dp to 38dp and fades from 0.7 alpha to 0 as halka goes
                // from 0 to 1. parmakAlan is non-null here, since parmakTekGosteriliyor requires
                // it.
                val p = parmakAlan!!.center
                drawCircle(
                    color = Color.White.copy(alpha = (1f - halka.value) * 0.7f),
                    radius = (10.dp + 28.dp * halka.value).toPx(),
                    center = p,
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        }
    }

    // While waiting, the whole screen is blocked, even on steps that are not BILGI.
    if (geciciBekleme) acikAlan = null
    if (acikAlan == null) {
        Box(Modifier.fillMaxSize().absorbPointerInput())
    } else {
        val genislik = areaW.toInt()
        // Edges become whole pixels clamped to the area, so a target reaching off-screen still
        // yields strips inside the area.
        val sol = acikAlan.left.toInt().coerceIn(0, genislik)
        val sag = acikAlan.right.roundToInt().coerceIn(0, genislik)
        val yukseklik = areaH.toInt()
        val tepe = acikAlan.top.toInt().coerceIn(0, yukseklik)
        val dip = acikAlan.bottom.roundToInt().coerceIn(0, yukseklik)
        // The strips cover the bands above, below, left and right of hedefAlan. Touches pass only
        // inside that rect, which does not include the pad added to the drawn hole.
        Parca(0, 0, genislik, tepe)
        Parca(0, dip, genislik, yukseklik - dip)
        Parca(0, tepe, sol, dip - tepe)
        Parca(sag, tepe, genislik - sag, dip - tepe)
    }

    // Kart; yerleşimini ölçü politikası belirler
    if (!geciciBekleme) {
        // Keyed on the step identity, so the card's entry animation runs once per step, not on
        // every recomposition.
        LaunchedEffect(adimi.kimlik) { kart.animateTo(1f) }

        Layout(
            content = {
                TurKarti(
                    adimi,
                    adimi.tur != TurTuru.DOKUN || bekleniyor,
                    { bitirSor.value = true },
                    bitir,
                    modifier = Modifier.graphicsLayer {
                        // The card fades in while scaling from 0.94 to 1.0.
                        alpha = kart.value
                        scaleX = kart.value * 0.06f + 0.94f
                        scaleY = scaleX
                    },
                )
            },
            modifier = Modifier.fillMaxSize(),
            measurePolicy = remember(parmakTekGosteriliyor, delik, ust, alt) {
                // Rebuilt only when these inputs change. Placement uses the final delik, not
                // animeDelik, so the card does not follow the hole animation.
                KartYerlesimi(parmakTekGosteriliyor, delik, ust, alt)
            },
        )

        // Parmak işareti; altta yer yoksa hedefin üstüne konur
        if (parmakTekGosteriliyor && delik != null) {
            val p = parmakAlan!!.center
            val parmakBoyu = with(density) { 50.dp.toPx() }
            // This local bosluk is a pixel gap that shadows the function above; it bobs between 0
            // and 9dp with nabiz.
            val bosluk = with(density) { 9.dp.toPx() } * nabiz.value
            // Example at density 3: parmakBoyu is 150px. With p.y 1800, areaH 2000, alt 150 and
            // gap 0, 1950 > 1850, so the glyph sits above with its top at 1650.
            val ellAsagi = p.y + parmakBoyu + bosluk > areaH - alt
            val ipUcuX = p.x - 0.42f * parmakBoyu
            val ipUcuY = if (ellAsagi) p.y - parmakBoyu - bosluk else p.y + bosluk
            Box(
                Modifier
                    .absoluteOffset { IntOffset(ipUcuX.roundToInt(), ipUcuY.roundToInt()) }
                    .size(with(density) { parmakBoyu.toDp() }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (ellAsagi) "👇" else "👆",
                    fontSize = with(density) { 40.dp.toSp() },
                )
            }
        }
    }
}

/**
 * Kartı deliğin altındaki ya da üstündeki geniş boşluğa yerleştirir; delik yoksa en alta.
 * Parmak işareti gösterilirken delikle kart arasında ona yer bırakılır.
 */
internal fun KartYerlesimi(parmakVar: Boolean, delik: Rect?, ust: Int, alt: Int) =
    MeasurePolicy { olculer, c ->
        val kenar = 12.dp.roundToPx()
        // Leaves 56dp between the hole and the card for the finger glyph, otherwise only the 12dp
        // margin.
        val ara = if (parmakVar) 56.dp.roundToPx() else kenar
        val tepe = ust + kenar
        val dip = c.maxHeight - alt - kenar
        // The card goes below when there is no hole or when the space below is at least the space
        // above, ties included.
        val altta = delik == null || dip - delik.bottom >= delik.top - tepe
        val basla = if (delik != null && altta) delik.bottom.roundToInt() + ara else tepe
        val bit = if (delik != null && !altta) delik.top.toInt() - ara else dip
        // The card width is fixed to the screen minus both margins, and the band from basla to bit
        // caps its height.
        val en = (c.maxWidth - 2 * kenar).coerceAtLeast(0)
        val kartlar = olculer.map {
            it.measure(Constraints(minWidth = en, maxWidth = en, maxHeight = (bit - basla).coerceAtLeast(0)))
        }
        layout(c.maxWidth, c.maxHeight) {
            // Example at density 3: maxHeight 2000, ust 100, alt 150, hole from 400 to 700, no
            // finger. This gives tepe 136, dip 1814, the card below, and a band from 736 to 1814.
            // A 500px card lands at y 1314, pinned to the band's edge away from the hole.
            kartlar.forEach { it.place(kenar, if (altta) bit - it.height else basla) }
        }
    }
