/*
 * Turns native download callbacks and avatar listener events into a stream of AvatarUiEvent values
 * for the UI. The init block subscribes this object to both the conference callback and the event
 * emitter, and onCleared removes both, so the subscriptions last as long as the ViewModel does.
 * When a download succeeds, the item is passed to avatarUseCase.onItemDownloaded and then a
 * refresh is emitted. User actions (edit, delete, apply) call the use cases and then emit hide or
 * refresh events. Every emission runs in viewModelScope, so no new event is launched once the
 * scope is cancelled on clear.
 */
package us.zoom.feature.videoeffects.ui.avatar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.belrozo.videobox.conference.jni.IZmConfCallback
import com.belrozo.videobox.conference.jni.ZmConfCallback
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.AvatarAction
import us.zoom.proguard.AvatarEventEmitter
import us.zoom.proguard.AvatarEventListener
import us.zoom.proguard.AvatarItem
import us.zoom.proguard.AvatarUiEvent
import us.zoom.proguard.AvatarUseCase
import us.zoom.proguard.CustomAvatarUseCase

class Zm3DAvatarViewModel(
    val avatarUseCase: AvatarUseCase,
    val cusAvatarUseCase: CustomAvatarUseCase,
    val callback: ZmConfCallback,
    val emitter: AvatarEventEmitter,
) : ViewModel(), IZmConfCallback, AvatarEventListener {
    
    companion object {
        private const val TAG = "Zm3DAvatarViewModel"
    }
    
    /**
     * This flow has no replay and no buffer, so an event emitted while nothing collects is
     * dropped, and emit suspends until the active collectors take it.
     */
    private val _events = MutableSharedFlow<AvatarUiEvent>()
    val events: SharedFlow<AvatarUiEvent> = _events
    
    class ViewModelFactory(
        val avatarUseCase: AvatarUseCase,
        val cusAvatarUseCase: CustomAvatarUseCase,
        val callback: ZmConfCallback,
        val emitter: AvatarEventEmitter,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is not consulted; each call builds a new Zm3DAvatarViewModel from the same
         * four dependencies and casts it to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return Zm3DAvatarViewModel(
                avatarUseCase,
                cusAvatarUseCase,
                callback,
                emitter
            ) as T
        }
    }
    
    /**
     * Registering here means callbacks can arrive as soon as the object is built, before any
     * collector is attached to events.
     */
    init {
        callback.registerOuterListener(this)
        emitter.addListener(this)
    }
    
    override fun onCustom3DAvatarAllElementsInAvatarDownloaded(
        result: Boolean,
        type: Int,
        index: Int,
    ) {
        ZMLog.d(
            TAG, "onCustom3DAvatarAllElementsInAvatarDownloaded() called, " +
                "result=$result, " +
                "type=$type, " +
                "index=$index"
        )
        // Only a successful download is recorded, but a refresh is emitted either way so the UI
        // can reflect a failure too.
        if (result) {
            avatarUseCase.onItemDownloaded(type, index)
        }
        refreshUI()
    }
    
    override fun onCustom3DAvatarAllElementsInDefaultComponentDownloaded(result: Boolean) {
        ZMLog.d(
            TAG,
            "onCustom3DAvatarAllElementsInDefaultComponentDownloaded() called, result=$result"
        )
        if (result) {
            // This call passes no item, so the plain show event goes out without a type or index.
            launchCreateAvatarUI()
        }
        refreshUI()
    }
    
    override fun onFaceMakeupDataDownloaded(
        result: Boolean,
        type: Int,
        index: Int,
        category: Int,
    ) {
        // Only category 5 is handled; any other category returns before logging or refreshing.
        if (category != 5) {
            return
        }
        ZMLog.d(
            TAG, "onFaceMakeupDataDownloaded() called " +
                "with: result = [" + result + "], type = [" + type + "], index = [" + index + "], category = [" + category + "]"
        )
        if (result) {
            avatarUseCase.onItemDownloaded(type, index)
        }
        refreshUI()
    }
    
    override fun onAvatarItemChanged(item: AvatarItem) {
        refreshUI()
    }
    
    override fun launchCreateAvatarUI(item: AvatarItem?) {
        ZMLog.d(
            TAG,
            "launchCreateAvatarUI(), item=$item"
        )
        // Emitting from a coroutine keeps the caller from suspending on collectors.
        viewModelScope.launch {
            if (item == null) {
                _events.emit(AvatarUiEvent(show = true))
            } else {
                _events.emit(
                    AvatarUiEvent(
                        show = true,
                        type = item.getType(),
                        index = item.getIndex()
                    )
                )
            }
        }
    }
    
    /**
     * Returns false without emitting anything for a non-custom item. Edit and Apply are always
     * offered, and Delete only when the use case allows it. Each action runs its use-case call and
     * then dismisses the sheet.
     */
    fun showAvatarActions(item: AvatarItem) : Boolean {
        if (!item.isCustomAvatar()) {
            return false
        }
        val actions = mutableListOf<AvatarAction>()
        actions.add(AvatarAction.Edit {
            editAvatar(it)
            dismissAvatarActions()
        })
        if (avatarUseCase.canDeleteCustomAvatar()) {
            actions.add(AvatarAction.Delete {
                deleteCustomAvatar(it)
                dismissAvatarActions()
            })
        }
        actions.add(AvatarAction.Apply {
            applyAvatar(it)
            dismissAvatarActions()
        })
        if (actions.size > 0) {
            viewModelScope.launch {
                _events.emit(AvatarUiEvent(
                    showAction = true,
                    action = Zm3DAvaterActionState(item, actions) {
                    viewModelScope.launch {
                        _events.emit(AvatarUiEvent(showAction = false))
                    }
                })
                )
            }
        }
        return true
    }
    
    override fun onAvatarItemUpdated(item: AvatarItem) {
        refreshUI()
    }
    
    /**
     * Listeners are removed before super.onCleared so no callback reaches this object after it is
     * cleared.
     */
    override fun onCleared() {
        callback.unregisterOuterListener(this)
        emitter.removeListener(this)
        super.onCleared()
    }
    
    /**
     * The list reloads and the UI refreshes even when the delete fails; the caller gets the raw
     * delete result.
     */
    fun deleteCustomAvatar(item: AvatarItem) : Boolean {
        val deleted = cusAvatarUseCase.deleteAvatar(item)
        avatarUseCase.reloadAvatars()
        refreshUI()
        return deleted
    }
    
    fun editAvatar(item: AvatarItem) : Boolean {
        return avatarUseCase.editAvatar(item)
    }
    
    fun applyAvatar(item: AvatarItem) : Boolean {
        return avatarUseCase.applyAvatar(item)
    }
    
    /**
     * Hides the action sheet and then requests a refresh through a separate launch.
     */
    fun dismissAvatarActions() {
        viewModelScope.launch {
            _events.emit(AvatarUiEvent(showAction = false))
        }
        refreshUI()
    }
    
    private fun refreshUI() {
        viewModelScope.launch {
            _events.emit(AvatarUiEvent(refresh = true))
        }
    }
}
