// Stand-in for React Native's bridge, which can't run on a JVM: WritableNativeMap keeps its pairs
// in a Robolectric shadow, and the JS event emitter records each event's name and map.
package com.fenbenor.reactnativeusbserial

import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.soloader.SoLoader
import java.util.concurrent.CopyOnWriteArrayList
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(WritableNativeMap::class)
class ShadowWritableNativeMap {
  val values = mutableMapOf<String, String?>()

  /**
   * Only putString is kept in this shadow; React Native's WritableNativeMap also stores numbers,
   * booleans, maps and arrays, which are not recorded here.
   */
  @Implementation
  fun putString(key: String, value: String?) {
    values[key] = value
  }
}

/** The events sent to JS, as (name, map). */
val events = CopyOnWriteArrayList<Pair<String, Any?>>()

fun reactContext(): ReactApplicationContext {
  SoLoader.setInTestMode()
  events.clear()
  val catalystInstance = mock(CatalystInstance::class.java, RETURNS_DEEP_STUBS)
  `when`(catalystInstance.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(RCTDeviceEventEmitter { name, map ->
    events += name to Shadow.extract<ShadowWritableNativeMap>(map).values
  })
  return ReactApplicationContext(RuntimeEnvironment.getApplication()).apply { initializeWithInstance(catalystInstance) }
}
