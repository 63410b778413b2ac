package us.zoom.proguard

interface AvatarEventListener {
    fun onAvatarItemChanged(item: AvatarItem)

    fun onAvatarItemUpdated(item: AvatarItem)

    /** A null item opens creation of a new avatar; an item opens it for editing. */
    fun launchCreateAvatarUI(item: AvatarItem? = null)
}
