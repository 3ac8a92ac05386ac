/*
 * Checks, under Robolectric with a lazily loaded application, that the app's React Native host
 * registers UsbSerialPackage.
 */
package com.ralberia

import com.facebook.react.ReactApplication
import com.facebook.soloader.SoLoader
import com.fenbenor.reactnativeusbserial.UsbSerialPackage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class MainApplicationTest {
  @Test
  fun hostHandsReactNativeTheUsbSerialPackage() {
    SoLoader.setInTestMode()
    // Reading reactInstanceManager makes the host build it from getPackages, so the check sees
    // MainApplication's package list.
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
    assertTrue(host.reactInstanceManager.packages.any { it is UsbSerialPackage })
  }
}
