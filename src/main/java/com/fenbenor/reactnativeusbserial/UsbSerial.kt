/*
 * Connects to a PL2303 USB serial adapter and polls it on a background thread, writing a read
 * command each cycle and emitting any non-empty reply as an event. connect first tears down any
 * earlier session. It then enumerates the device, waits and configures 38400 baud, 8 data bits, 1
 * stop bit, no parity and no flow control. Only then does it set runningThread and start
 * TagThread. The caller and the thread share the volatile driver and runningThread fields, and
 * disconnect clears both so the loop ends.
 */
package com.fenbenor.reactnativeusbserial

import android.content.Context
import android.hardware.usb.UsbManager
import com.facebook.react.bridge.ReactApplicationContext
import java.io.IOException
import tw.com.prolific.driver.pl2303.PL2303Driver

class UsbSerial(private val reactContext: ReactApplicationContext): UsbSerialEventEmitter(reactContext) {
  @Volatile private var driver: PL2303Driver<Any>? = null

  @Volatile private var runningThread: Boolean = false

  @Throws(IOException::class, InterruptedException::class)
  fun connect(): Boolean {
    disconnect()

    PL2303Driver<Any>((reactContext.getSystemService(Context.USB_SERVICE) as UsbManager), reactContext, ACTION_USB_PERMISSION).also {
      driver = it
      // driver stays set on this early return, so the next disconnect still calls end on it.
      if (!it.enumerate()) return false

      // Waits CONNECTION_DELAY (500 ms) before checking isConnected.
      Thread.sleep(CONNECTION_DELAY)
      if (!it.isConnected) return false
    }

    driver!!.let {
      val baudRate = PL2303Driver.BaudRate.B38400
      if (!it.InitByBaudRate(baudRate, 700)) return false

      it.setup(
        baudRate,
        PL2303Driver.DataBits.D8,
        PL2303Driver.StopBits.S1,
        PL2303Driver.Parity.NONE,
        PL2303Driver.FlowControl.OFF
      )
    }

    runningThread = true

    TagThread().start()

    return true
  }

  fun disconnect() {
    driver?.let {
      runningThread = false

      // Once driver is null, the thread's driver?.let skips the read and the loop exits on the
      // cleared flag.
      driver = null

      it.end()
    }
  }

  inner class TagThread : Thread() {
    override fun run() {
      while (runningThread) {
        driver?.let { usbDriver ->
          if (usbDriver.isConnected) {
            // Each cycle writes the command, waits 150 ms, then reads up to 256 bytes.
            ReaderService.getURCommand("1", "0000", "04").let { command ->
              usbDriver.write(command, command.size)
              sleep(DELAY_BETWEEN_READ_AND_WRITE_MILLIS)

              val buffer = ByteArray(256)
              val readCount = usbDriver.read(buffer)
              if (readCount > 0) {
                val tag = buffer.normalizeEpc()

                if (tag.isNotEmpty()) {
                  emitUsbSerialEpcEvent(tag)
                }
              }
            }
          } else {
            // A lost connection tears the session down and ends this thread.
            disconnect()
            return
          }
        }

        // Together with the wait after writing, one cycle lasts at least 300 ms.
        sleep(DELAY_BETWEEN_READ_AND_WRITE_MILLIS)
      }
    }
  }

  companion object {
    private const val ACTION_USB_PERMISSION = "com.fenbenor.reactnativeusbserial.USB_PERMISSION"
    private const val CONNECTION_DELAY = 500L
    private const val DELAY_BETWEEN_READ_AND_WRITE_MILLIS = 150L
  }
}
