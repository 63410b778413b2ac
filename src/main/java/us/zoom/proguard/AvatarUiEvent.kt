package us.zoom.proguard

import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvaterActionState

/** One-shot UI event of the 3D-avatar screen; defaults ask for nothing. */
data class AvatarUiEvent(
    val show: Boolean = false,
    val type: Int = 0,
    val index: Int = 0,
    val showAction: Boolean = false,
    val action: Zm3DAvaterActionState? = null,
    val refresh: Boolean = false,
)
