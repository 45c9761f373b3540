/*
 * Checks the view binding for activity_main. Inflating it must give a ConstraintLayout root whose
 * first child is fragmentContainer. Binding a layout that lacks fragment_container must throw a
 * NullPointerException naming the missing id.
 */
package com.solmero

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.solmero.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflatesRootAndContainerAndRejectsLayoutWithoutContainer() {
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(context))
        assertEquals(ConstraintLayout::class.java, binding.root.javaClass)
        assertSame(binding.root.getChildAt(0), binding.fragmentContainer)

        // A bare FrameLayout has no child with the container's id, so bind fails at that lookup.
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(FrameLayout(context)) }
        assertEquals("Missing required view with ID: com.mivavik.mivavik:id/fragment_container", error.message)
    }
}
