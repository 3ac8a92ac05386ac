/*
 * Plain JVM tests of the byte helpers: normalizeEpc, and ReaderService.Format's zero padding, hex
 * conversion and EPC decoding.
 */
package com.fenbenor.reactnativeusbserial

import com.fenbenor.reactnativeusbserial.ReaderService.Format
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ReaderServiceTest {
  @Test
  fun normalizeEpcKeepsTheBytesAfterTheFirstStartByteAndBeforeTheFirstEndByte() {
    assertEquals("E2U8", String("\nUE2U8,1,\r\n".toByteArray().normalizeEpc()))
    // With no END_BYTE the result is empty, although a START_BYTE is present.
    assertEquals("", String("UE280\r\n".toByteArray().normalizeEpc()))
  }

  @Test
  fun formatConvertsBetweenHexStringsAndBytes() {
    assertEquals("0A BC", Format.makesUpZero("A", 2) + " " + Format.makesUpZero("ABC", 2))
    // Only the low byte counts: 256 gives 00 and -1 gives FF.
    assertEquals("00 FF", Format.byteToHexString(256) + " " + Format.byteToHexString(-1))
    assertArrayEquals(byteArrayOf(0x0A, 0x55, -1), Format.hexStringToBytes("0A55ff"))
    assertEquals("E280", Format.epcHexBytesToString(" E280\r\n".toByteArray()))
  }
}
