/*
 * Binds to an external handwriting recognition service and exposes its AIDL interface as a
 * StateFlow. Construction both binds and starts the service. The connection callbacks set the flow
 * to the proxy on connect and back to null on disconnect, so collectors must handle null.
 */
package com.norletor.bindings.magicmarker.internal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.norletor.bindings.magicmarker.utils.SingletonHolder
import com.norletor.commonframework.handwritingrecognition.service.IHWRService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

private const val TAG = "HWRData"

internal class HWRServiceClient(context: Context) {

    companion object : SingletonHolder<HWRServiceClient, Context>(::HWRServiceClient)

    private val _hwrService: MutableStateFlow<IHWRService?> = MutableStateFlow(null)
    /**
     * Read-only view of the backing flow. Only the connection callbacks write to it.
     */
    val hwrService: StateFlow<IHWRService?> get() = _hwrService

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "HWRService connected")
            _hwrService.value = IHWRService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "HWRService disconnected")
            _hwrService.value = null
        }
    }

    init {
        val serviceIntent = Intent().setClassName(
            "com.norletor.hwrservice",
            "com.norletor.hwrservice.HWRService",
        )
        // BIND_AUTO_CREATE creates the service if it is not running. The proxy arrives later
        // through onServiceConnected, not from this call.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        context.startService(serviceIntent)
    }
}
