package us.zoom.proguard

import com.belrozo.videobox.conference.jni.Avatar3DEngine

/**
 * Keeps the avatar list and edits or applies avatars through the 3D-avatar engine; a successful
 * edit opens the creation UI for the item, a successful apply reports the item changed.
 */
class AvatarUseCase(private val engine: Avatar3DEngine, private val emitter: AvatarEventEmitter) {
    var avatars: List<AvatarItem> = engine.avatars
        private set

    fun onItemDownloaded(type: Int, index: Int) {
        avatars.find { it.type == type && it.index == index }?.isDownloaded = true
    }

    fun canDeleteCustomAvatar(): Boolean = engine.isCustomAvatarDeletable

    fun reloadAvatars() {
        avatars = engine.avatars
    }

    fun editAvatar(item: AvatarItem): Boolean =
        engine.editAvatar(item).also { if (it) emitter.launchCreateAvatarUI(item) }

    fun applyAvatar(item: AvatarItem): Boolean =
        engine.applyAvatar(item).also { if (it) emitter.onAvatarItemChanged(item) }
}
