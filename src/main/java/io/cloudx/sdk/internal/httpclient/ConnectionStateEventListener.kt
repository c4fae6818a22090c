/*
 * Wraps a per-call delegate EventListener and forwards some call events to it. It also records in
 * the request's CXConnectionState tag whether the call's connection was newly opened (true) or
 * taken from the pool (false).
 */
package io.cloudx.sdk.internal.httpclient

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Response

/**
 * Records new-vs-reused connection events into the request's [CXConnectionState] tag and forwards
 * everything to a delegate listener.
 */
internal class ConnectionStateEventListener(private val delegate: EventListener) : EventListener() {

    private fun state(call: Call): CXConnectionState? = call.request().tag(CXConnectionState::class.java)

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        // connectStart fires only when a new socket is being opened, which is why this sets true.
        state(call)?.newConnection = true
        delegate.connectStart(call, inetSocketAddress, proxy)
    }

    /**
     * connectionAcquired fires for both fresh and pooled connections; the null check keeps the
     * true set by connectStart, so false means reused.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {
        // Only mark as reused if connectStart hasn't already marked the connection as new.
        state(call)?.takeIf { it.newConnection == null }?.newConnection = false
        delegate.connectionAcquired(call, connection)
    }

    /**
     * Only the events overridden in this class reach the delegate; the base EventListener methods
     * for the rest do nothing.
     */
    override fun callStart(call: Call) = delegate.callStart(call)

    override fun requestBodyEnd(call: Call, byteCount: Long) = delegate.requestBodyEnd(call, byteCount)

    override fun responseHeadersEnd(call: Call, response: Response) = delegate.responseHeadersEnd(call, response)

    override fun responseBodyEnd(call: Call, byteCount: Long) = delegate.responseBodyEnd(call, byteCount)

    override fun callEnd(call: Call) = delegate.callEnd(call)

    override fun callFailed(call: Call, ioe: IOException) = delegate.callFailed(call, ioe)

    companion object {

        fun factory(inner: Factory): Factory = Factory { call -> ConnectionStateEventListener(inner.create(call)) }
    }
}
