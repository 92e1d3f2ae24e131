package de.rennetix.ui

import org.junit.Assert.assertFalse
import org.junit.Test

class LicenseTest {
    @Test fun everyCodeIsRefused() {
        assertFalse(License.verify(""))
        assertFalse(License.verify("  RTX-1234-ABCD  "))
    }
}
