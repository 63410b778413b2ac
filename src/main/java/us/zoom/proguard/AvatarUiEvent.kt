package us.zoom.proguard

import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvaterActionState

/** One-shot UI event of the 3D-avatar screen; defaults ask for nothing. */
data class AvatarUiEvent(
    val show: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val showAction: Boolean = false,
    val action: Zm3DAvaterActionState? = null,
    val refresh: Boolean = false,
)
