// Stand-in for the UHF RFID reader behind the PL2303 adapter, a device: a Robolectric shadow of
// UsbDeviceConnection that answers the UR command with the EPCs of the tags in its field.
package com.fenbenor.reactnativeusbserial

import android.content.Context
import android.hardware.usb.UsbConstants.USB_DIR_OUT
import android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

val tags = ArrayDeque<String>()

@Volatile
var commands = 0

/** Plugs the adapter, with the reader and these tags in its field, into the USB host. */
fun attachReader(context: Context, vararg epcs: String): UsbDevice {
  tags.clear()
  tags.addAll(epcs)
  commands = 0
  val usbInterface = UsbInterface(0, 0, null, 0, 0, 0)
  usbInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, USB_ENDPOINT_XFER_BULK, 64, 0), UsbEndpoint(0x02, USB_ENDPOINT_XFER_BULK, 64, 0)))
  val device = mock(UsbDevice::class.java)
  `when`(device.deviceName).thenReturn("/dev/bus/usb/001/002")
  `when`(device.vendorId).thenReturn(0x067B)
  `when`(device.getInterface(0)).thenReturn(usbInterface)
  shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
  return device
}

/** Waits until [condition] holds, 5 s at most. */
fun await(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 5000
  while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
}

@Implements(UsbDeviceConnection::class)
class ShadowReader {
  private var answer = ""

  /**
   * Always claims the interface, unlike Android, where the claim fails when the interface can't be
   * taken.
   */
  @Implementation
  fun claimInterface(usbInterface: UsbInterface, force: Boolean) = true

  /**
   * Ignores timeout and never returns -1 as Android does on failure; a read with no pending answer
   * returns 0.
   */
  @Implementation
  fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
    if (endpoint.direction == USB_DIR_OUT) {
      commands++
      answer = tags.takeIf { String(buffer, 0, length) == "\nU,R1,0000,04\r" }?.removeFirstOrNull()?.let { "U$it,\r\n" } ?: ""
      return length
    }
    answer.toByteArray().copyInto(buffer)
    return answer.length.also { answer = "" }
  }
}
