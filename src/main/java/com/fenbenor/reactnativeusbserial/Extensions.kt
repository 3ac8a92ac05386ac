/*
 * Cuts a tag's EPC out of a reader reply, using two marker bytes.
 */
package com.fenbenor.reactnativeusbserial

const val START_BYTE = 85.toByte()
const val END_BYTE = 44.toByte()

/**
 * Returns the bytes after the first START_BYTE and before the first END_BYTE; empty when no
 * END_BYTE is found.
 */
fun ByteArray.normalizeEpc(): ByteArray {
  var startByte = 0
  var endByte = 0

  for (index in indices) {
    val byte = this[index]
    if (byte == END_BYTE) {
      endByte = index
      break
    } else if (byte == START_BYTE && startByte == 0) {
      startByte = index + 1
    }
  }

  return this.slice(startByte until endByte).toByteArray()
}
