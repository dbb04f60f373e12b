/*
 * Checks whether a URL's host is reachable over a given Android Network by opening a TCP socket to
 * it, retrying at a fixed interval. ping moves to the IO dispatcher and hands retry an action that
 * creates a socket and calls connect, until one attempt connects or the attempts run out. The host
 * address is resolved once per instance, then cached and reused by every later ping.
 */
package io.github.weldalin.internetavailability

import android.net.Network
import android.util.Patterns

import io.github.weldalin.internetavailability.logging.Logger

import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class Pinger(
    url: String,
    private val timeoutMillis: Int,
    private val retryTimes: Int,
    private val retryIntervalMillis: Long,
) {

    private val url: URL
    /**
     * Empty means not yet resolved; getHostAddress fills it on first use and nothing resets it.
     */
    private var hostAddress: String = ""

    /**
     * Strings that fail Android's web-URL pattern are rejected first; a MalformedURLException is
     * rewrapped, so callers only see IllegalArgumentException.
     */
    init {
        if (!Patterns.WEB_URL.matcher(url).matches())
            throw IllegalArgumentException("Invalid url: $url")

        this.url = try {
            URL(url)
        } catch (e: MalformedURLException) {
            throw IllegalArgumentException(e.message)
        }
    }

    /**
     * Resolves the host through the given network, so the lookup uses that network's DNS.
     */
    private fun getHostAddress(network: Network): String {
        if (hostAddress.isEmpty()) {
            hostAddress = network.getByName(url.host).hostAddress
                ?: throw IllegalArgumentException("Unknown host: ${url.host}")
        }
        return hostAddress
    }

    internal suspend fun ping(network: Network, cancellationValue: Boolean): Boolean {
        // DNS lookup and socket connect block the thread, hence the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                retry(retryTimes, retryIntervalMillis, cancellationValue) { attempt ->
                    val socket = createSocket(network)
                    connect(network, socket, attempt)
                }
            } catch (e: Exception) {
                Logger.e(e)
                // connect rethrows UnknownHostException, which ends retrying; like any other
                // failure, it yields false.
                false
            }.also { connected ->
                Logger.d("Pinged ${if (connected) "successfully" else "unsuccessfully"}")
            }
        }
    }

    private suspend fun retry(
        times: Int,
        delayTimeMillis: Long,
        cancellationValue: Boolean,
        action: suspend (Int) -> Boolean
    ): Boolean {
        var currentTry = -1
        var lastAttemptResult = false
        // Runs at most times + 1 attempts, numbered from 0: times = 2 gives attempts 0, 1 and 2.
        // The delay also follows a successful attempt.
        while (coroutineContext.isActive && ++currentTry <= times && !lastAttemptResult) {
            lastAttemptResult = action(currentTry)
            delay(delayTimeMillis)
        }
        // Once cancelled, the result is cancellationValue or'd with the last attempt's result.
        return if (!coroutineContext.isActive) cancellationValue || lastAttemptResult else lastAttemptResult
    }

    // Routes the socket through a local SOCKS proxy when host and port point to it.
    private fun createSocket(network: Network, host: String? = null, port: String? = null): Socket =
        if (host != null && port != null && "$host:$port" == "127.0.0.1:8080") {
            // The proxied socket is bound to the network so its traffic goes over it.
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress(host, port.toInt()))).also {
                network.bindSocket(it)
                Logger.d("Using proxy $host:$port to ping.")
            }
        } else network.socketFactory.createSocket()

    /**
     * Connects to url.defaultPort, ignoring any port written in the URL: 443 for https and 80 for
     * http.
     */
    private fun connect(network: Network, socket: Socket, attempt: Int): Boolean {
        return try {
            Logger.d("attempt: $attempt - About to connect to: " + getHostAddress(network) + ":" + url.defaultPort)
            socket.connect(InetSocketAddress(getHostAddress(network), url.defaultPort), timeoutMillis)
            socket.close()
            true
        } catch (e: Exception) {
            Logger.e(e)
            when (e) {
                is UnknownHostException -> throw e
                else -> false
            }
        }
    }
}
