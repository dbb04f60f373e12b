/*
 * Exercises Pinger.ping over the Robolectric app's active network: a loopback listener on port 80
 * must give true, an unanswered https port or an unresolvable host must give false, and a
 * malformed url must throw at construction.
 */
package io.github.weldalin.internetavailability

import android.net.ConnectivityManager
import android.net.Network

import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PingerTest {

    private val network: Network = RuntimeEnvironment.getApplication()
        .getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!

    /**
     * Loopback only; each test closes it through use so port 80 is free again.
     */
    private fun listenOnPort80() = ServerSocket(80, 50, InetAddress.getLoopbackAddress())

    /**
     * Robolectric's captured entries under the tag Logger writes with.
     */
    private fun logs() = ShadowLog.getLogsForTag("InternetAvailability")

    @Test
    fun reachableHostPingsTrue() {
        listenOnPort80().use {
            assertTrue(runBlocking { Pinger("http://127.0.0.1", 1000, 0, 0).ping(network, false) })
        }
        assertTrue(logs().any { it.msg == "Pinged successfully" })
    }

    @Test
    fun unreachableHostPingsFalse() {
        assertEquals(false, runBlocking { Pinger("https://127.0.0.1", 1000, 0, 0).ping(network, false) })
    }

    @Test
    fun invalidUrlIsRejected() {
        assertThrows(IllegalArgumentException::class.java) { Pinger("not-a-url", 1000, 0, 0) }
    }

    @Test
    fun unknownHostPingsFalse() {
        // .invalid is a reserved top-level domain, so resolution always fails.
        assertEquals(false, runBlocking { Pinger("http://nohost.invalid", 1000, 0, 0).ping(network, false) })
    }

    @Test
    fun retryReachesHostThatStartsListeningAfterFirstAttempt() = runBlocking {
        val result = async(Dispatchers.IO) { Pinger("http://127.0.0.1", 1000, 2, 2000).ping(network, false) }
        // Waits until a ConnectException is logged, showing an attempt found no listener, before
        // opening the port for a later attempt; stops waiting if ping already finished.
        while (!result.isCompleted && logs().none { it.throwable is ConnectException }) Thread.sleep(10)
        listenOnPort80().use { assertTrue(result.await()) }
    }
}
