/*
 * Builds and updates the TurHedefNode behind turHedefi; as a data class compared by id, an
 * unchanged id leaves the node as it is when recomposed.
 */
package com.obbelor.driver.ui.tur

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * [TurHedefNode] üreten eleman; kimlik değişirse eski kaydı silip düğümü günceller.
 */
internal data class TurHedefElement(val id: String) : ModifierNodeElement<TurHedefNode>() {
    override fun create() = TurHedefNode(id)
    override fun update(node: TurHedefNode) {
        // On an id change the old record goes first, since sil only removes records this node
        // owns; the new id is recorded on the node's next onGloballyPositioned.
        if (node.id != id) {
            Tur.sil(node.id, node)
            node.id = id
        }
    }
    override fun InspectorInfo.inspectableProperties() {
        name = "turHedefi"; value = id
    }
}
