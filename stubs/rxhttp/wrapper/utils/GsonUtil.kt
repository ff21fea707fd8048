// Stand-in for the RxHttp library, which no registry here serves: its JSON helper, over Gson.
package rxhttp.wrapper.utils

import com.google.gson.Gson

object GsonUtil {
    fun toJson(value: Any?): String = Gson().toJson(value)
}
