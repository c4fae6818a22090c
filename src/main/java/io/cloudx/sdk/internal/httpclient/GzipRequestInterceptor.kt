/*
 * Gzips outgoing request bodies inside an OkHttp interceptor chain, passing through bodiless
 * requests and any that already carry Content-Encoding. The body is compressed once into memory so
 * its exact size can be sent as Content-Length.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * Gzips request bodies that are not already encoded. Sets Content-Encoding: gzip and Content-Length.
 */
internal class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val body = original.body ?: return chain.proceed(original)
        // Skipping encoded bodies prevents compressing twice.
        if (original.header("Content-Encoding") != null) return chain.proceed(original)
        val gzipped = gzip(body)
        val request = original.newBuilder()
            .header("Content-Encoding", "gzip")
            .header("Content-Length", gzipped.contentLength().toString())
            .method(original.method, gzipped)
            .build()
        return chain.proceed(request)
    }

    private fun gzip(body: RequestBody): RequestBody {
        val buffer = Buffer()
        // Closing the gzip sink writes its trailer into buffer before the size is read.
        GzipSink(buffer).buffer().use(body::writeTo)
        val gzippedSize = buffer.size
        return object : RequestBody() {
            override fun contentType() = body.contentType()
            override fun contentLength() = gzippedSize
            override fun writeTo(sink: BufferedSink) {
                // Writing a clone keeps buffer intact, so the body can be written again.
                sink.writeAll(buffer.clone())
            }
        }
    }
}
