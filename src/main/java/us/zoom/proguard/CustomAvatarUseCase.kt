package us.zoom.proguard

import com.belrozo.videobox.conference.jni.Avatar3DEngine

/** Operations only custom avatars have. */
class CustomAvatarUseCase(private val engine: Avatar3DEngine) {
    fun deleteAvatar(item: AvatarItem): Boolean = engine.deleteAvatar(item)
}
