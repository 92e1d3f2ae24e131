/*
 * Disposable effect result whose dispose does nothing.
 */
package de.rennetix.ui

import androidx.compose.runtime.DisposableEffectResult

private class AppScreenOnDispose : DisposableEffectResult {
    override fun dispose() {
    }
}
