/*
 * Registers the UsbSerial native module with React Native and supplies no view managers.
 */
package com.fenbenor.reactnativeusbserial

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class UsbSerialPackage : ReactPackage {
  /**
   * Each call builds a new UsbSerialModule, and with it a new UsbSerial session holder.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf<NativeModule>(UsbSerialModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) = listOf<ViewManager<*, *>>()
}
