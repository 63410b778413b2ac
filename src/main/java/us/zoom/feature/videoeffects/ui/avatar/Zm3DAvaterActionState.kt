/*
 * Bundles the target item, its actions and a cancel callback; every field defaults to empty.
 */
package us.zoom.feature.videoeffects.ui.avatar

import us.zoom.proguard.AvatarAction
import us.zoom.proguard.AvatarItem

data class Zm3DAvaterActionState(
    val targetItem: AvatarItem? = null,
    val actions: List<AvatarAction> = emptyList(),
    val onCancel: () -> Unit = {}
)
