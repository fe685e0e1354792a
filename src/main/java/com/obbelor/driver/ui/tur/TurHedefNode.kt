/*
 * Reports its bounds in root coordinates to Tur.kaydet on each global positioning and withdraws
 * them on detach, always passing itself as owner so records written by other nodes are kept.
 */
package com.obbelor.driver.ui.tur

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.node.GlobalPositionAwareModifierNode

/**
 * Hedefin kökteki sınırlarını [Tur]'a kaydeder, ayrılınca kaydı siler.
 */
internal class TurHedefNode(var id: String) : Modifier.Node(), GlobalPositionAwareModifierNode {

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        // Skips callbacks that arrive after the layout is no longer attached, so no bounds are
        // recorded for it then.
        if (!coordinates.isAttached) return
        Tur.kaydet(id, this, coordinates.boundsInRoot())
    }

    override fun onDetach() {
        Tur.sil(id, this)
    }
}
