package de.evnotix.rezeptapp

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Releases the keep-screen-on flag when the effect leaves the composition.
class KeepScreenOnDisposer(private val view: View) : DisposableEffectResult {
    /**
     * Clears unconditionally, even if something else set the flag on this view.
     */
    override fun dispose() { view.keepScreenOn = false }
}
