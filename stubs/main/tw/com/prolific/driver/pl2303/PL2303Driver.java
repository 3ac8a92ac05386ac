/*
 * Stand-in for Prolific's PL2303 driver library, which no registry serves: own code, written from
 * the members UsbSerial.kt calls, doing their work on Android's USB host API.
 */
package tw.com.prolific.driver.pl2303;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;

public class PL2303Driver<T> {
  // BaudRate's and DataBits' names end in their value; StopBits' and Parity's ordinal is CDC's code.
  public enum BaudRate { B38400 }

  public enum DataBits { D8 }

  public enum StopBits { S1 }

  public enum Parity { NONE }

  public enum FlowControl { OFF }

  private static final int TIMEOUT = 1000;
  private final UsbManager manager;
  private final Context context;
  private final String action;
  private UsbDevice device;
  private UsbDeviceConnection connection;
  private UsbEndpoint in;
  private UsbEndpoint out;

  public PL2303Driver(UsbManager manager, Context context, String action) {
    this.manager = manager;
    this.context = context;
    this.action = action;
  }

  /** Opens the first attached adapter; asks for permission and returns false when it has none. */
  public boolean enumerate() {
    for (UsbDevice found : manager.getDeviceList().values()) {
      if (found.getVendorId() != 0x067B) continue;
      if (!manager.hasPermission(found)) {
        manager.requestPermission(found, PendingIntent.getBroadcast(context, 0, new Intent(action), PendingIntent.FLAG_MUTABLE));
        return false;
      }
      UsbInterface usbInterface = found.getInterface(0);
      connection = manager.openDevice(found);
      if (connection == null || !connection.claimInterface(usbInterface, true)) return false;
      for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
        UsbEndpoint endpoint = usbInterface.getEndpoint(index);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
      }
      device = found;
      return true;
    }
    return false;
  }

  public boolean isConnected() {
    return device != null && manager.getDeviceList().containsValue(device);
  }

  public boolean InitByBaudRate(BaudRate baudRate, int timeout) {
    return setup(baudRate, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF) >= 0;
  }

  /** Sends CDC's SET_LINE_CODING: baud rate (4 bytes, little-endian), stop bits, parity, data bits. */
  public int setup(BaudRate baudRate, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) {
    int baud = Integer.parseInt(baudRate.name().substring(1));
    byte[] coding = {(byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
        (byte) stopBits.ordinal(), (byte) parity.ordinal(), Byte.parseByte(dataBits.name().substring(1))};
    return connection.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, TIMEOUT);
  }

  public int write(byte[] buffer, int length) {
    return connection.bulkTransfer(out, buffer, length, TIMEOUT);
  }

  public int read(byte[] buffer) {
    return connection.bulkTransfer(in, buffer, buffer.length, TIMEOUT);
  }

  public void end() {
    if (connection != null) connection.close();
    device = null;
  }
}
