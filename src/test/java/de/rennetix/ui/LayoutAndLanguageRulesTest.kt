/*
 * Checks AppViewModel's panel move and drop rules, how it reads a saved panel order, and I18n's
 * language fallback, each on a fresh AppViewModel without an activity.
 */
package de.rennetix.ui

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutAndLanguageRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun moveAndDropRules() {
        val vm = AppViewModel(app)
        val start = vm.order.toList()
        vm.move(PanelId.RECEIVER, -1, twoCols = false)
        vm.move(PanelId.ONLINE, 1, twoCols = false)
        // Moving Receiver up and Online down must both leave the order unchanged, as each is
        // already at that end of the list.
        assertEquals(start, vm.order.toList())
        // In two columns only the neighbours of the same column count: ANGLE is first in column 1.
        vm.move(PanelId.ANGLE, -1, twoCols = true)
        assertEquals(start, vm.order.toList())
        vm.dropAt(PanelId.RECEIVER, 1, PanelId.LOG)
        assertEquals(vm.order.indexOf(PanelId.LOG) - 1, vm.order.indexOf(PanelId.RECEIVER))
        assertEquals(1, vm.colOf[PanelId.RECEIVER])
        // With no column and no target, the panel goes to the end.
        vm.dropAt(PanelId.MAP, null, null)
        assertEquals(PanelId.MAP, vm.order.last())
    }

    @Test fun unknownSavedPanelNamesAreDropped() {
        app.getSharedPreferences("rennetix", Context.MODE_PRIVATE).edit().putString("order", "LOG,FOO,LOG,MAP").commit()
        val order = AppViewModel(app).order.toList()
        // FOO and the repeated LOG are dropped, and every missing panel is added after the saved
        // ones, so each panel appears once.
        assertEquals(listOf(PanelId.LOG, PanelId.MAP, PanelId.RECEIVER), order.take(3))
        assertEquals(PanelId.entries.size, order.size)
    }

    @Test fun languageFallback() {
        assertEquals("fr", I18n.initial("fr", "de"))
        assertEquals("de", I18n.initial("xx", "de"))
        assertEquals("en", I18n.initial(null, "es"))
        I18n.setLang("de")
        // An unknown code leaves the previous language set.
        I18n.setLang("xx")
        assertEquals("de", I18n.lang)
        I18n.setLang("en")
        assertEquals("Control", tr("Steuerung"))
        assertEquals("Nicht im Wörterbuch", tr("Nicht im Wörterbuch"))
        // tr passes unknown text through unchanged; trs translates the known part of a text and
        // keeps the rest, here the source name.
        assertEquals("Receiving: Simulator RS41", trs("Empfange: Simulator RS41"))
    }
}
