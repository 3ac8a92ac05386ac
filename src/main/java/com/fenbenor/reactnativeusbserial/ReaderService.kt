/*
 * Builds byte commands for a serial reader by collecting hex text in one builder and decoding it
 * to raw bytes at the end. getURCommand chains private steps that each append the hex form of
 * ASCII characters. commit then frames the text with a leading 0x0A byte and a trailing 0x0D byte,
 * empties the builder and returns the decoded bytes. The builder is object-level state shared by
 * every call, and only commit resets it. The Format helpers convert between bytes, hex strings and
 * text.
 */
package com.fenbenor.reactnativeusbserial

import java.util.Locale

object ReaderService {
  object Format {
    private val hexArray = "0123456789ABCDEF".toCharArray()

    /**
     * Prefixes lenSize zeros, then keeps the last lenSize characters, so "A" with 2 gives "0A",
     * and a longer input is cut to its rightmost lenSize characters.
     */
    fun makesUpZero(str: String, lenSize: Int): String {
      var returnValue = ""

      for (index in 0 until lenSize) {
        returnValue += "0"
      }

      returnValue += str
      return returnValue.substring(returnValue.length - lenSize)
    }

    fun byteToHexString(byte: Int): String {
      val value = byte and 0xff
      return String(charArrayOf(hexArray[value ushr 4], hexArray[value and 0x0F]))
    }

    fun stringToHexString(s: String): String {
      return bytesToHexString(s.toByteArray())
    }

    fun bytesToHexString(bytes: ByteArray): String {
      val hexChars = CharArray(bytes.size * 2)
      bytes.forEachIndexed { index, byte ->
        val value = byte.toInt() and 0xff
        hexChars[index * 2] = hexArray[value ushr 4]
        hexChars[index * 2 + 1] = hexArray[value and 0x0f]
      }

      return String(hexChars)
    }

    /**
     * Expects an even-length hex string and reads each pair as high and low nibble, so "0A2C"
     * gives bytes 10 and 44.
     */
    fun hexStringToBytes(hex: String): ByteArray {
      val length = hex.length
      val data = ByteArray(length / 2)
      var index = 0

      while (index < length) {
        data[index / 2] = ((Character.digit(hex[index], 16) shl 4) + Character.digit(hex[index + 1], 16)).toByte()
        index += 2
      }

      return data
    }

    fun epcHexBytesToString(bytes: ByteArray): String {
      return String(bytes).trim()
    }
  }

  private val builder: StringBuilder = StringBuilder()

  // UR command
  fun getURCommand(bank: String, address: String, length: String): ByteArray {
    // With bank "1", address "0000" and length "04", the text before framing is "U,R1,0000,04".
    return command(0x55) // "U"    = 0x55
      .comma()            // ","
      .command(0x52)      // "R"    = 0x52
      .bank(bank)
      .comma()            // ","
      .address(address)
      .comma()            // ","
      .length(length)
      .commit()
  }

  private fun command(value: Int): ReaderService {
    val bval = Format.makesUpZero(Format.byteToHexString(value), 2)
    builder.append(bval)
    return this
  }

  private fun bank(value: String): ReaderService {
    builder.append(Format.stringToHexString(value.uppercase(Locale.ROOT)))
    return this
  }

  private fun address(value: String): ReaderService {
    builder.append(Format.stringToHexString(value.uppercase(Locale.ROOT)))
    return this
  }

  private fun length(value: String): ReaderService {
    builder.append(Format.stringToHexString(value.uppercase(Locale.ROOT)))
    return this
  }

  private fun comma(): ReaderService {
    builder.append(Format.stringToHexString(","))
    return this
  }

  private fun commit(): ByteArray {
    // Hex "0A" goes at the front and "0D" at the end, so the bytes come out as LF, command, CR.
    builder.insert(0, Format.makesUpZero(Format.byteToHexString(10), 2))
      .append(Format.makesUpZero(Format.byteToHexString(13), 2))

    val buffer = builder.toString()
    // Clearing here keeps the next command from starting with this one's text.
    builder.setLength(0)
    return Format.hexStringToBytes(buffer)
  }
}
