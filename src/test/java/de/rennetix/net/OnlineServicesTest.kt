/*
 * Tests SondeHubService and WindService against a local HTTP stub that is started once for the
 * whole class. It covers fetching sondes around a point, matching a received frame with
 * matchOnline, wind per point and per level, HTTP errors, and the parse rules on inline JSON. Both
 * services read their base URL from shared settable fields, which the class points at the stub.
 */
package de.rennetix.net

import de.rennetix.model.SondeFrame
import de.rennetix.ui.matchOnline
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import java.net.ServerSocket

/** Both services against the stand-in stubs/OnlineServer.java with stubs/data. */
class OnlineServicesTest {
    companion object {
        private lateinit var server: Process
        private lateinit var base: String

        @BeforeClass @JvmStatic fun startServer() {
            val port = ServerSocket(0).use { it.localPort }
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/OnlineServer.java", "$port").redirectErrorStream(true).start()
            // The stub prints a listening line once it is ready, and reading that line blocks
            // until the server can take requests.
            assertTrue(server.inputStream.bufferedReader().readLine().startsWith("listening"))
            base = "http://127.0.0.1:$port"
            SondeHubService.baseUrl = base
            WindService.baseUrl = base
        }

        @AfterClass @JvmStatic fun stopServer() = server.destroy()
    }

    @Test fun sondesAroundAPointAndTheMatch() {
        val got = SondeHubService.fetch(48.0, 11.0, 300_000)
        // M4023213 at 52.5/13.4 lies about 530 km away.
        assertEquals(listOf("D5148350", "S1234567", "T2345678"), got.map { it.serial }.sorted())
        val s = got.first { it.serial == "S1234567" }
        assertEquals("RS41-SGP", s.type)
        assertEquals(404.0, s.freqMhz, 1e-9)
        assertEquals("DL1ABC", s.uploader)
        val my = SondeFrame("RS41", "S1234567", 1, 0L, 48.3, 10.9, 12000.0)
        assertEquals("S1234567", matchOnline(my, got)?.serial)
        // Without a serial match, the nearest report within 5 km, else none.
        assertEquals("T2345678", matchOnline(my.copy(id = "X", lat = 48.41, lon = 10.81), got)?.serial)
        assertNull(matchOnline(my.copy(id = "X", lat = 47.0), got))
    }

    @Test fun windForEveryPointInOrder() {
        val w = WindService.fetch(listOf(47.1, 48.9, 47.2), listOf(10.1, 11.9, 10.0), 850)
        assertEquals(listOf(9.0, 12.5, 9.0), w.map { it.speedMs })
        assertEquals(listOf(47.1, 48.9, 47.2), w.map { it.lat })
        // A null level asks for ground wind, and the stub answers 260 degrees for this point.
        val ground = WindService.fetch(listOf(48.9), listOf(12.0), null).single()
        assertEquals(260.0, ground.fromDeg, 0.0)
    }

    @Test fun errorReplyIsReported() {
        // The stub serves nothing under this path, so the fetch must throw with the status code.
        // The base URL is restored afterwards because the other tests share it.
        SondeHubService.baseUrl = "$base/nowhere"
        try {
            val e = runCatching { SondeHubService.fetch(48.0, 11.0, 1000) }.exceptionOrNull()
            assertEquals("HTTP 404", e?.message)
        } finally { SondeHubService.baseUrl = base }
    }

    @Test fun parseRules() {
        val sondes = SondeHubService.parse("""{"A":{"lat":1.0,"lon":2.0,"datetime":"yesterday"},"B":{"lat":1.0},""" +
            """"C":{"lat":3.0,"lon":4.0,"manufacturer":"Graw","datetime":"2026-12-25T11:00:00Z"}}""")
        // B lacks a longitude and is dropped. A is kept although its time is unreadable, which
        // gives timeMs 0, and without a manufacturer its type is ?.
        assertEquals(listOf("A", "C"), sondes.map { it.serial })
        assertEquals(0L, sondes[0].timeMs)
        assertEquals("?", sondes[0].type)
        assertEquals("Graw", sondes[1].type)
        // An ISO time in UTC becomes epoch milliseconds.
        assertEquals(1_798_196_400_000L, sondes[1].timeMs)
        // A missing altitude becomes NaN rather than zero.
        assertTrue(sondes[0].alt.isNaN())
        val one = """{"current":{"wind_speed_10m":4.0,"wind_direction_10m":90}}"""
        assertEquals(1, WindService.parse(one, listOf(1.0), listOf(2.0), null).size)
        val missing = """[{"hourly":{"wind_speed_500hPa":[20.0],"wind_direction_500hPa":[]}},""" +
            """{"hourly":{"wind_speed_500hPa":[21.0],"wind_direction_500hPa":[271]}}]"""
        // The first point has no wind direction and is dropped, so only the point at latitude 2.0
        // remains.
        assertEquals(listOf(2.0), WindService.parse(missing, listOf(1.0, 2.0), listOf(1.0, 2.0), 500).map { it.lat })
    }

    @Test fun levelForPicksTheNearestLevel() {
        assertEquals(0, WindService.levelFor(0.0))
        assertEquals(2, WindService.levelFor(2200.0))
        assertEquals(6, WindService.levelFor(30000.0))
    }
}
