/*
 * Shows the app's single Compose screen in a dark Material theme and starts GPS only once
 * fine-location permission is held. When the content first composes, it checks the permission. If
 * the permission is already granted, it calls startGps directly. Otherwise it asks the user and
 * starts GPS from the result callback. A denial leaves GPS off, and nothing here asks again.
 */
package de.rennetix

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat
import de.rennetix.ui.AppScreen
import de.rennetix.ui.AppViewModel
import de.rennetix.ui.Palette

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Palette.accent, background = Palette.bg, surface = Palette.card)) {
                // The launcher must be registered during composition so that the effect below can
                // launch it; its callback is the only path to startGps after a prompt.
                val permissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { granted -> if (granted) vm.startGps() }

                // Keyed on Unit, so the check runs when the content enters composition and not on
                // every recomposition.
                LaunchedEffect(Unit) {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) vm.startGps()
                    else permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                AppScreen(vm)
            }
        }
    }
}
