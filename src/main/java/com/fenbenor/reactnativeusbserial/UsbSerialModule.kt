/*
 * Exposes connect and disconnect to JavaScript under the module name "UsbSerial", each settling a
 * promise. connect resolves with whether setup succeeded and disconnect resolves with null. Any
 * thrown error, such as an IOException or InterruptedException, rejects the promise. invalidate
 * stops polling when the module is torn down.
 */
package com.fenbenor.reactnativeusbserial

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class UsbSerialModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  private val usbSerial: UsbSerial = UsbSerial(reactContext)

  override fun getName() = "UsbSerial"

  override fun invalidate() = usbSerial.disconnect()

  @ReactMethod
  fun connect(promise: Promise) {
    try {
      // connect runs on the calling thread and blocks for at least its 500 ms wait.
      promise.resolve(usbSerial.connect())
    } catch (error: Throwable) {
      promise.reject(error)
    }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    try {
      usbSerial.disconnect()

      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject(error)
    }
  }
}
