/*
 * Every request made after pointAt goes through its client. ServiceTest calls it from its
 * constructor, and StartApp calls it at the start of its run.
 */
package com.taldavia.camera

import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import java.io.InputStream
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import rxhttp.RxHttpPlugins

/**
 * The setting that points the app at a local server: RxHttp and Glide get one OkHttp client that
 * sends every request for the two outside hosts to [address], path and query kept.
 */
object LocalServices {
    /**
     * Requests to any other host pass through unchanged.
     */
    private val HOSTS = setOf("aip.baidubce.com", "source.unsplash.com")

    fun pointAt(address: String) {
        val target = address.toHttpUrl()
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url
            val moved = if (url.host in HOSTS) {
                // Only the scheme, host and port change: an https request on either host becomes a
                // plain-http request for the same path and query on the local port.
                url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
            } else url
            chain.proceed(chain.request().newBuilder().url(moved).build())
        }.build()
        RxHttpPlugins.init(client)
        // Glide fetches pictures through the same client by swapping its GlideUrl-to-InputStream
        // loader.
        Glide.get(RuntimeEnvironment.getApplication()).registry
            .replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
    }
}
