/*
 * Acts as an AvatarEventListener itself and repeats each call on every registered listener, in the
 * order they were added.
 */
package us.zoom.proguard

import java.util.concurrent.CopyOnWriteArrayList

/** Keeps avatar listeners and passes each event on to all of them. */
class AvatarEventEmitter : AvatarEventListener {
    /**
     * Copy-on-write lets listeners be added or removed during delivery without breaking the loop.
     * The event in progress still reaches the earlier set.
     */
    private val listeners = CopyOnWriteArrayList<AvatarEventListener>()

    fun addListener(listener: AvatarEventListener) {
        // Adding the same listener twice keeps one entry.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: AvatarEventListener) {
        listeners.remove(listener)
    }

    override fun onAvatarItemChanged(item: AvatarItem) = listeners.forEach { it.onAvatarItemChanged(item) }

    override fun onAvatarItemUpdated(item: AvatarItem) = listeners.forEach { it.onAvatarItemUpdated(item) }

    override fun launchCreateAvatarUI(item: AvatarItem?) = listeners.forEach { it.launchCreateAvatarUI(item) }
}
