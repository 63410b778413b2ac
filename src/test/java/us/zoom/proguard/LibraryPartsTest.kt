/*
 * Checks GotItBinding's inflate and bind paths and how StringConcat joins its parts.
 */
package us.zoom.proguard

import android.view.LayoutInflater
import android.widget.FrameLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    @Test fun gotItBindingInflatesAttachesAndBinds() {
        val context = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(context)
        val binding = GotItBinding.inflate(LayoutInflater.from(context), parent, true)
        assertSame(binding.root, parent.getChildAt(0))
        assertSame(binding.root, binding.btnGot.parent)
        assertEquals("Got it", binding.btnGot.text.toString())
        // When inflated without a parent, the root stays unattached.
        assertNull(GotItBinding.inflate(LayoutInflater.from(context)).root.parent)
        // bind on a view that lacks btnGot throws, and the message names the missing ID.
        val e = assertThrows(NullPointerException::class.java) { GotItBinding.bind(FrameLayout(context)) }
        assertEquals("Missing required view with ID: us.zoom.videomeetings:id/btnGot", e.message)
    }

    @Test fun stringConcatAppendsInOrder() {
        // A null part is appended as the text null.
        assertEquals("abnullcd", StringConcat.concat("a", "b", null, "c", "d").toString())
    }
}
