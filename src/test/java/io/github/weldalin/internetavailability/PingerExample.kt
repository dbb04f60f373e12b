package io.github.weldalin.internetavailability

import android.net.ConnectivityManager

import kotlinx.coroutines.runBlocking

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Starts the library in its host: pings each url of the system property `urls` and prints the outcome.
@RunWith(RobolectricTestRunner::class)
class PingerExample {

    @Test
    fun pingUrls() {
        val network = RuntimeEnvironment.getApplication()
            .getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!
        for (url in System.getProperty("urls", "").split(" ").filter { it.isNotEmpty() }) {
            val result = try {
                runBlocking { Pinger(url, 1000, 2, 200).ping(network, false) }.toString()
            } catch (e: IllegalArgumentException) {
                e.message
            }
            println("$url: $result")
        }
    }
}
