/*
 * Sends native events to JavaScript through the device event emitter. Each event is named
 * "USB_SERIAL:" plus the enum constant, so an EPC read arrives as "USB_SERIAL:EPC_READ".
 */
package com.fenbenor.reactnativeusbserial

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

open class UsbSerialEventEmitter(private val reactContext: ReactApplicationContext) {
  private fun emitUsbSerialEvent(event: UsbSerialEvent, value: Any? = null) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("$EVENT_PREFIX:$event", value)
  }

  protected fun emitUsbSerialEpcEvent(epc: ByteArray) {
    // The payload is a map with one "epc" key holding the bytes decoded as text and trimmed.
    emitUsbSerialEvent(UsbSerialEvent.EPC_READ, WritableNativeMap().apply { putString("epc", ReaderService.Format.epcHexBytesToString(epc)) })
  }

  enum class UsbSerialEvent {
    EPC_READ
  }

  companion object {
    private const val EVENT_PREFIX = "USB_SERIAL"
  }
}
