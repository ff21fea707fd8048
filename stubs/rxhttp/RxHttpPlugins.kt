// Stand-in for the RxHttp library, which no registry here serves: the OkHttp client its requests use.
package rxhttp

import okhttp3.OkHttpClient

object RxHttpPlugins {
    var client = OkHttpClient()
        private set

    /**
     * Returns nothing here, while RxHttp's init returns RxHttpPlugins for chaining further
     * settings.
     */
    fun init(client: OkHttpClient) {
        this.client = client
    }
}
