/*
 * Robolectric tests that drive UsbSerialModule through mocked promises and check the JS events it
 * emits. They run against shadows of the PL2303 adapter's USB connection and of WritableNativeMap.
 * reactContext clears the recorded events, and attachReader resets tags and the command count, so
 * each test starts from empty globals. UsbSerialExample runs the same connect, poll and disconnect
 * path, printing instead of asserting.
 */
package com.fenbenor.reactnativeusbserial

import android.hardware.usb.UsbManager
import com.facebook.react.bridge.Promise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [ShadowWritableNativeMap::class, ShadowReader::class], instrumentedPackages = ["com.facebook.react.bridge"])
class UsbSerialTest {
  private val context = reactContext()
  private val module = UsbSerialPackage().createNativeModules(context).single() as UsbSerialModule

  private fun connect() = mock(Promise::class.java).also { module.connect(it) }

  private fun disconnect() = mock(Promise::class.java).also { module.disconnect(it) }

  private fun assertPollingStops() {
    // The first wait lets a poll under way finish; then 700 ms without a new command shows that
    // polling has stopped.
    Thread.sleep(400)
    val before = commands
    Thread.sleep(700)
    assertEquals(before, commands)
  }

  @Test
  fun connectResolvesWhetherTheAdapterCanBeOpened() {
    // With no adapter attached, connect resolves false; once attachReader plugs one in, it
    // resolves true.
    verify(connect()).resolve(false)
    attachReader(context)
    verify(connect()).resolve(true)
    disconnect()
  }

  @Test
  fun connectRejectsOnAnError() {
    attachReader(context)
    // Interrupting the test thread beforehand is how connect is made to fail; it must reject with
    // the InterruptedException.
    Thread.currentThread().interrupt()
    verify(connect()).reject(any(InterruptedException::class.java))
  }

  @Test
  fun eachTagInTheFieldReachesJsAsAnEpcEvent() {
    val epcs = listOf("E2801160600002054C4A11F1", "300833B2DDD9014000000000")
    attachReader(context, *epcs.toTypedArray())
    connect()
    // Events arrive asynchronously, one tag per reader command, so the test waits up to 5 s for
    // both.
    await { events.size == 2 }
    disconnect()
    assertEquals(epcs.map { "USB_SERIAL:EPC_READ" to mapOf("epc" to it) }, events)
  }

  @Test
  fun disconnectResolvesNullAndStopsPolling() {
    attachReader(context)
    connect()
    verify(disconnect()).resolve(null)
    assertPollingStops()
  }

  @Test
  fun unpluggingTheReaderEndsPolling() {
    val device = attachReader(context)
    connect()
    // Unplugging empties the shadowed device list, so isConnected turns false and polling should
    // end.
    shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
    assertPollingStops()
  }
}

/** The example start (see README): does React Native's part for the module. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = [ShadowWritableNativeMap::class, ShadowReader::class], instrumentedPackages = ["com.facebook.react.bridge"])
class UsbSerialExample {
  private fun printing(call: String) = mock(Promise::class.java) {
    println("$call ${it.method.name}: ${it.arguments.joinToString()}")
    null
  }

  @Test
  fun run() {
    val context = reactContext()
    val module = UsbSerialPackage().createNativeModules(context).single() as UsbSerialModule
    // Comma-separated EPCs come from the epcs system property; without them no reader is attached.
    val epcs = System.getProperty("epcs")?.split(",").orEmpty()
    if (epcs.isNotEmpty()) attachReader(context, *epcs.toTypedArray())
    module.connect(printing("connect"))
    await { events.size >= epcs.size }
    events.forEach { (name, map) -> println("$name $map") }
    module.disconnect(printing("disconnect"))
  }
}
