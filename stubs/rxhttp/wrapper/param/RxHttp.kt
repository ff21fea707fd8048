// Stand-in for the RxHttp library, which no registry here serves: a GET or form POST sent through
// OkHttp on an io thread, its JSON answer parsed by Gson into an Observable.
package rxhttp.wrapper.param

import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Request
import rxhttp.RxHttpPlugins

class RxHttp private constructor(private val url: String, private val form: FormBody.Builder?) {
    private val request = Request.Builder()

    fun addHeader(name: String, value: String) = apply { request.addHeader(name, value) }

    /**
     * On a GET this stub drops the pair, whereas RxHttp appends it to the query string.
     */
    fun add(name: String, value: Any?) = apply { form?.add(name, value.toString()) }

    fun <T> asClass(clazz: Class<T>): Observable<T & Any> = Observable.fromCallable {
        request.url(url)
        if (form != null) request.post(form.build())
        RxHttpPlugins.client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
            Gson().fromJson(response.body!!.charStream(), clazz)
        }
    }.subscribeOn(Schedulers.io())

    inline fun <reified T : Any> asClass(): Observable<T> = asClass(T::class.java)

    companion object {
        fun get(url: String) = RxHttp(url, null)

        fun postForm(url: String) = RxHttp(url, FormBody.Builder())
    }
}
