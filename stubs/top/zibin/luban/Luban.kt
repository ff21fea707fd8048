// Stand-in for the Luban image compressor, which no registry here serves: scales the image down to
// at most 1280 pixels on its longer side and writes it again as a JPEG in the cache folder, off the
// main thread, reporting to the listener on the main thread.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException

interface OnCompressListener {
    fun onStart()

    fun onSuccess(file: File)

    fun onError(e: Throwable)
}

class Luban private constructor(private val context: Context) {
    private lateinit var file: File
    private var listener: OnCompressListener? = null

    fun load(file: File) = apply { this.file = file }

    fun setCompressListener(listener: OnCompressListener) = apply { this.listener = listener }

    /**
     * Every file is recompressed here, whereas Luban by default hands back files under 100 KB
     * unchanged.
     */
    fun launch() {
        listener?.onStart()
        Single.fromCallable { compress(file) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ listener?.onSuccess(it) }, { listener?.onError(it) })
    }

    private fun compress(source: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        var sampleSize = 1
        // A 4000x3000 image decodes at 1000x750 here; unlike Luban, no EXIF rotation is applied.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 1280) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = BitmapFactory.decodeFile(source.path, options)
            ?: throw IOException("Cannot decode $source")
        val target = File(context.cacheDir, "luban_${System.nanoTime()}.jpg")
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
        return target
    }

    companion object {
        fun with(context: Context) = Luban(context)
    }
}
