// Stand-in for the RxPermissions library, which no registry here serves: checks a permission, and
// asks for it through the activity's result registry, emitting whether it was granted.
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.core.Observable

class RxPermissions(private val fragment: Fragment) {
    fun isGranted(permission: String) = ContextCompat.checkSelfPermission(
        fragment.requireContext(), permission
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Takes one permission, whereas the library's request takes several and emits true only when
     * all of them are granted.
     */
    fun request(permission: String): Observable<Boolean> = Observable.create { emitter ->
        lateinit var launcher: ActivityResultLauncher<String>
        launcher = fragment.requireActivity().activityResultRegistry.register(
            "RxPermissions#${System.nanoTime()}", ActivityResultContracts.RequestPermission()
        ) { granted ->
            launcher.unregister()
            emitter.onNext(granted)
            emitter.onComplete()
        }
        launcher.launch(permission)
    }
}
