/*
 * Builds Zm3DAvatarViewModel through its factory on an Avatar3DEngine that holds two custom
 * avatars, and records every UI event the view model emits. The engine reports downloads through
 * the same ZmConfCallback given to the factory. Applying, editing and deleting all go through the
 * engine. Each test drives the engine or the action sheet, runs the main looper, then checks both
 * engine state and the event list.
 */
package us.zoom.feature.videoeffects.ui.avatar

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import com.belrozo.videobox.conference.jni.*
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.zoom.proguard.*

@RunWith(RobolectricTestRunner::class)
class Zm3DAvatarViewModelTest {
    private val conf = ZmConfCallback()
    private val engine = Avatar3DEngine(conf)
    private val emitter = AvatarEventEmitter()
    // custom and other share the first value 1 and differ in the second. downloadAvatar(1, 2) and
    // downloadAvatar(1, 3) choose between them by exactly that.
    private val custom = AvatarItem(1, 2, true).also { engine.addAvatar(it) }
    private val other = AvatarItem(1, 3, true).also { engine.addAvatar(it) }
    private val useCase = AvatarUseCase(engine, emitter)
    private val store = ViewModelStore()
    private val events = mutableListOf<AvatarUiEvent>()
    private val refresh = AvatarUiEvent(refresh = true)
    // The view model and its collector are created on first use. Tests touch vm before causing
    // events so none are missed.
    private val vm by lazy {
        val factory = Zm3DAvatarViewModel.ViewModelFactory(useCase, CustomAvatarUseCase(engine), conf, emitter)
        ViewModelProvider(store, factory)[Zm3DAvatarViewModel::class.java]
            .also { vm -> vm.viewModelScope.launch { vm.events.collect { events += it } } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Opens the action sheet for custom and returns the state carried by the last emitted event.
    private fun sheet(): Zm3DAvaterActionState {
        assertTrue(vm.showAvatarActions(custom))
        idle()
        return events.last().action!!
    }

    @After fun clear() = store.clear()

    @Test fun downloadsMarkItemAndRefreshUntilCleared() {
        vm
        engine.downloadAvatar(1, 2)
        conf.onCustom3DAvatarAllElementsInDefaultComponentDownloaded(true)
        idle()
        assertTrue(custom.isDownloaded)
        assertEquals(listOf(refresh, AvatarUiEvent(show = true), refresh), events)
        // Once the store is cleared, the test expects a later download to leave other not
        // downloaded.
        store.clear()
        engine.downloadAvatar(1, 3)
        assertFalse(other.isDownloaded)
    }

    @Test fun actionSheetEditsDeletesAppliesAndCloses() {
        val actions = sheet().actions
        assertEquals(listOf(AvatarAction.Edit::class, AvatarAction.Delete::class, AvatarAction.Apply::class), actions.map { it::class })
        events.clear()
        // The actions come in the order Edit, Delete, Apply. Apply sets the engine's applied
        // avatar and closes the sheet between two refreshes.
        actions[2].onClick(custom)
        idle()
        assertSame(custom, engine.appliedAvatar)
        assertEquals(listOf(refresh, AvatarUiEvent(showAction = false), refresh), events)
        actions[0].onClick(custom)
        idle()
        assertSame(custom, engine.editingAvatar)
        assertTrue(AvatarUiEvent(show = true, type = 1, index = 2) in events)
        // Delete removes custom from the engine without a looper run, leaving only other.
        actions[1].onClick(custom)
        assertEquals(listOf(other), useCase.avatars)
        // An item that the engine does not hold and that is not custom gets no sheet.
        assertFalse(vm.showAvatarActions(AvatarItem(0, 0, false)))
    }

    @Test fun deleteOnlyWhenAllowed() {
        engine.isCustomAvatarDeletable = false
        assertEquals(listOf(AvatarAction.Edit::class, AvatarAction.Apply::class), sheet().actions.map { it::class })
    }

    // Only category 5 marks the item downloaded and emits one refresh; category 4 changes nothing
    // and emits nothing.
    @Test fun faceMakeupOnlyForCategory5() {
        vm
        engine.downloadFaceMakeup(1, 2, 4)
        idle()
        assertFalse(custom.isDownloaded)
        assertTrue(events.isEmpty())
        engine.downloadFaceMakeup(1, 2, 5)
        idle()
        assertTrue(custom.isDownloaded)
        assertEquals(listOf(refresh), events)
    }
}
