/*
 * Turns GATT events into BtV4Connection state. A connect accepted in state 4 leads to service
 * discovery and the notification descriptor write. That write's completion starts the connection's
 * threads, opens the session and sends the start command. Notifications are either passed straight
 * through or buffered and split into frames, in the format picked by the reader's first reply.
 * Write completions release the send thread through the static writeLock, and a disconnect closes
 * the GATT and wakes both locks.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.bbpos.bbdevice.Checksums;

import java.io.ByteArrayOutputStream;

/**
 * GATT callback: reassembles notification bytes into frames and drives connect, setup and
 * disconnect.
 */
final class BtV4GattCallback extends BluetoothGattCallback {
  /**
   * Holds bytes across notifications until they form a whole frame; each time a frame is taken
   * out, the buffer is replaced or reset.
   */
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /** Set when the start command goes out; the reader's first frame after it chooses the format. */
  private boolean formatPending;
  final BtV4Connection connection;

  BtV4GattCallback(BtV4Connection connection) {
    this.connection = connection;
  }
    
  /**
   * Any exception while parsing or writing, including a session that no longer takes bytes, ends
   * in the catch below.
   */
  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	  try {
		  byte[] value = characteristic.getValue();
	      byte[] buffArray4;
		  // In passthrough mode bytes go straight to rawDataStream and the framing buffer is left
		  // alone.
		  if (WisePadController.btv4Passthrough) {
		        connection.rawDataStream.write(value, 0, value.length);
		  } else {
		        // New bytes are appended to what was left from earlier notifications, and parsing
		        // restarts from the start of the buffer.
		        buffer.write(value, 0, value.length);
		        value = buffer.toByteArray();
		        // The start command is a 55-LEN frame; a reader that answers in that format keeps it.
		        if (formatPending && value.length > 0) {
		        	// Only the first reply after the start command sets the format; until then
		        	// newFrameFormat keeps its earlier value, false at first.
		        	connection.newFrameFormat = value[0] == (byte) 0x55;
		        	formatPending = false;
		        }
		        byte[] buffArray1;
		        int i, len;
		        if (connection.newFrameFormat) {
		        	// Each frame carries its payload length in the second byte
    		        if (value.length > 1) {
		        		// Frame length is the second byte plus 3; e.g. 0x05 gives an 8-byte frame.
		        		// A partial frame stays buffered for the next notification.
		        		i=value[1]&0xFF;
		        		i += 3;
		        		// Takes frames while a whole one is buffered. For example, with LEN 05 and
		        		// 10 bytes buffered, 8 bytes go to handleFrame and 2 stay.
		        		while (i <= value.length) {
		        			buffArray1 = new byte[i];
		        			System.arraycopy(value, 0, buffArray1, 0, buffArray1.length);
		        			connection.handleFrame(buffArray1);
		        			buffer = new ByteArrayOutputStream();
		        			// An exact fit leaves the fresh buffer empty.
		        			if (value.length == buffArray1.length) {
		        				break;
		        			}
		        			buffer.write(value, buffArray1.length, value.length-buffArray1.length);
		        			value = buffer.toByteArray();
		        			// A single leftover byte has no length byte yet, so it waits for the
		        			// next notification.
		        			if (value.length <= 1) {
		        				break;
		        			}
		        			i=value[1]&0xFF;
		        			i += 3;
		        		}
		        	}
		        	
		        } else {
		        	// Either a 00 00 length-prefixed packet with checksum, or an AA ... BB frame with CC escapes
			        while (value != null) {
		        		// Nothing is parsed in either format until at least 7 bytes are buffered.
		        		if (value.length < 7) {
		        			break;
		        		}
		        		
		        		// Two leading zero bytes mark the length-prefixed packet; anything else is
		        		// scanned for AA … BB.
		        		if (value[0] == 0 && value[1] == 0) {
		        			// Big-endian length; the packet is 00 00, two length bytes, len
		        			// payload bytes and one checksum byte, so len 3 needs 8 bytes.
		        			len = ((value[2]&0xFF)<<8) | (value[3]&0xFF);
		        			if (value.length < len + 5) {
		        				break;
		        			}
		        			// Holds everything but the checksum byte: len+4 bytes.
		        			buffArray1 = new byte[len+4];
		        			System.arraycopy(value, 0, buffArray1, 0, buffArray1.length);
		        			// The packet leaves the buffer whether or not its checksum holds, so a bad
		        			// one does not block the ones behind it.
		        			buffer.reset();
		        			if (buffArray1.length+1 < value.length) {
		        				buffer.write(value, buffArray1.length+1, value.length-buffArray1.length-1);
		        			}
		        			// The checksum covers every byte before it.
		        			if (Checksums.computeLrc(buffArray1) == value[buffArray1.length]) {
		        				// The whole packet, checksum included, is wrapped as AA ... BB
		        				// with CC put before any AA, BB or CC byte, e.g. payload BB
		        				// becomes CC BB.
		        				buffArray4 = new byte[len+5];
		        				System.arraycopy(value, 0, buffArray4, 0, buffArray4.length);
		        				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        				baos.write(0xaa);
		        				for (i=0; i<buffArray4.length; i++) {
		        					if (buffArray4[i] == (byte)0xaa || buffArray4[i] == (byte)0xbb || buffArray4[i] == (byte)0xcc) {
		        						baos.write(0xcc);
		        					}
		        					baos.write(buffArray4[i]);
		        				}
		        				baos.write(0xbb);
		            		    connection.dispatchPacket(baos.toByteArray());
		        			}
		        			// Loops on whatever followed the packet.
		        			value = buffer.toByteArray();
		        		} else {
		        			boolean found = false;
		        			i=0;
		        			for (; i<value.length; i++) {
		        				if (value[i] == (byte)0xaa) {
		        					break;
		        				}
		        			}
		        			// Bytes before the first AA are dropped; with no AA at all the buffer
		        			// ends up empty.
		        			if (i > 0) {
		        				buffer.reset();
		        				buffer.write(value, i, value.length-i);
		        				value = buffer.toByteArray();
		        			}
		        			// The search for BB starts just after the AA at index 0.
		        			i = 1;
		        			for (; i<value.length; i++) {
		        				if (value[i] == (byte)0xbb) {
		        					int escapeCount = 0;
		        					// A BB after an odd run of CC is escaped data; after an even
		        					// run it ends the frame, e.g. CC CC BB ends it.
		        					for (int j=i-1; j>=0 && value[j] == (byte)0xcc; j--) {
		        						escapeCount++;
		        					}
		        					if (escapeCount % 2 == 0) {
		        						found = true;
		        						buffArray1 = new byte[i + 1];
		        						System.arraycopy(value, 0, buffArray1, 0, buffArray1.length);
		        						// handleFrame receives the frame with its AA and BB
		        						// markers still on, and unescapes it there.
		        						connection.handleFrame(buffArray1);
		        						buffer = new ByteArrayOutputStream();
		        						if (value.length == buffArray1.length) {
		        							value = null;
		        						} else {
		        							buffer.write(value, buffArray1.length, value.length-buffArray1.length);
		        							value = buffer.toByteArray();
		        						}
		        						break;
		        					}
		        				}
		        			}
		        			// With no closing BB yet, the bytes from the AA onward stay buffered
		        			// for the next notification.
		        			if (!found) {
		        				break;
		        			}
		        		}
		        	}
		        }
		  }
	  } catch (Exception e) {
		  // The flag makes only the first failure start BtV4Disconnector, which runs on its own
		  // thread, off this callback.
		  if (connection.connected) {
		        connection.connected = false;
		        new Thread(new BtV4Disconnector(this)).start();
		  }
	  }
  }
  
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
  }
  
  public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
  {
	  // Wakes every thread waiting on writeLock when a write completes, whatever its status.
	  synchronized(BtV4Connection.writeLock) {
		  BtV4Connection.writeLock.notifyAll();
	  }
  }
  
  public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    if (newState == BluetoothProfile.STATE_CONNECTED) {
      // A connection is only accepted in state 4; one arriving in any other state is closed.
      if (connection.state == 4)
      {
        // The link is marked connected before discovery, so session writes and the threads treat
        // it as up.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
          connection.connected = true;
          connection.setState(5);
          // Setup continues in onServicesDiscovered.
          gatt.discoverServices();
        }
        else
        {
          if (connection.bluetoothGatt != null)
          {
            connection.bluetoothGatt.disconnect();
            connection.bluetoothGatt.close();
            connection.bluetoothGatt = null;
          }
          connection.controller.setConnectionMode(WisePadController.ConnectionMode.NONE);
          connection.setState(0);
          connection.controller.reportError(WisePadController.Error.FAIL_TO_START_BTV4, "");
        }
      }
      else if (connection.bluetoothGatt != null)
      {
        // A connection that nothing is waiting for, for example after fail has set state 0, is
        // closed with no report.
        connection.bluetoothGatt.disconnect();
        connection.bluetoothGatt.close();
        connection.bluetoothGatt = null;
      }
    }
    else if (newState == BluetoothProfile.STATE_DISCONNECTED)
    {
      // In passthrough, only a drop while the state is not 0 is passed to btv4Controller;
      // disconnect sets state 0 first, so its own teardown is not passed on.
      if ((WisePadController.btv4Passthrough) && (connection.state != 0)) {
        WisePadController.btv4Controller.disconnectBTv4();
      }
      if (connection.bluetoothGatt != null)
      {
        connection.bluetoothGatt.disconnect();
        connection.bluetoothGatt.close();
        connection.bluetoothGatt = null;
      }
      // Cleared before the notifies below so woken threads see the link as down.
      connection.connected = false;
      synchronized (BtV4Connection.writeLock)
      {
        // Wakes SendThread whether it is waiting on a chunk's write or on the queue, so it sees
        // connected false and returns.
        BtV4Connection.writeLock.notify();
      }
      synchronized (connection.stateLock)
      {
        connection.stateLock.notify();
      }
      // The receive thread is only unreferenced, not stopped; it ends once incoming is drained.
      connection.receiveThread = null;
      connection.controller.handleBTv4Disconnected();
    }
  }
  
  public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
  {
  }
  
  /**
   * Runs once the notification descriptor write completes and finishes setup.
   */
  public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
  {
    // Counters are reset before the send and receive threads start, so the first exchange begins
    // fresh.
    connection.setSequenceNumber(0);
    connection.setLastCommandId(-1);
    connection.sendThread = connection.new SendThread();
    connection.sendThread.start();
    connection.receiveThread = connection.new ReceiveThread();
    connection.receiveThread.start();
    // Opening the session may queue bytes for SendThread. The start command below is written
    // directly, outside SendThread and writeLock.
    connection.setReady(true);
    // Set before the start command is written, so that the reply to it is what picks the frame
    // format.
    formatPending = true;
    connection.txCharacteristic.setValue(HexCodec.decode("5507003F0000000101B8"));
    gatt.writeCharacteristic(connection.txCharacteristic);
  }
  
  public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
  {
  }
  
  public final void onReliableWriteCompleted(BluetoothGatt gatt, int status)
  {
  }
  
  public final void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    BluetoothGattService localBluetoothGattService = gatt.getService(BtV4Connection.SERVICE_UUID);
    BluetoothGattCharacteristic localBluetoothGattCharacteristic; 
    BluetoothGattDescriptor localBluetoothGattDescriptor;
    // Each missing piece (service, notify characteristic, config descriptor) or a refused
    // descriptor write ends with mode NONE, FAIL_TO_START_BTV4 and the GATT closed.
    if (localBluetoothGattService == null)
    {
      connection.controller.setConnectionMode(WisePadController.ConnectionMode.NONE);
      connection.controller.reportError(WisePadController.Error.FAIL_TO_START_BTV4, "");
      if (connection.bluetoothGatt != null)
      {
        connection.bluetoothGatt.disconnect();
        connection.bluetoothGatt.close();
        connection.bluetoothGatt = null;
      }
    } else {
	    localBluetoothGattCharacteristic = localBluetoothGattService.getCharacteristic(BtV4Connection.NOTIFY_CHARACTERISTIC_UUID);
	    if (localBluetoothGattCharacteristic == null)
	    {
	      connection.controller.setConnectionMode(WisePadController.ConnectionMode.NONE);
	      connection.controller.reportError(WisePadController.Error.FAIL_TO_START_BTV4, "");
	      if (connection.bluetoothGatt != null)
	      {
	        connection.bluetoothGatt.disconnect();
	        connection.bluetoothGatt.close();
	        connection.bluetoothGatt = null;
	      }
	    } else {
    	  // A reader without a separate TX characteristic takes writes on its notify characteristic.
    	  connection.txCharacteristic = localBluetoothGattService.getCharacteristic(BtV4Connection.TX_CHARACTERISTIC_UUID) == null ? localBluetoothGattCharacteristic : null;
    	  
	      if (connection.txCharacteristic != null)
	      {
	        connection.separateTxCharacteristic = false;
	      } else {
	    	  connection.separateTxCharacteristic = true;
	    	  connection.txCharacteristic = localBluetoothGattService.getCharacteristic(BtV4Connection.TX_CHARACTERISTIC_UUID);
	      }
	      
	      // The descriptor is always taken from the notify characteristic, whichever
	      // characteristic takes writes.
	      localBluetoothGattDescriptor = localBluetoothGattCharacteristic.getDescriptor(BtV4Connection.CLIENT_CONFIG_DESCRIPTOR_UUID);
	      if (localBluetoothGattDescriptor == null)
	      {
	        connection.controller.setConnectionMode(WisePadController.ConnectionMode.NONE);
	        connection.controller.reportError(WisePadController.Error.FAIL_TO_START_BTV4, "");
	        if (connection.bluetoothGatt != null)
	        {
	          connection.bluetoothGatt.disconnect();
	          connection.bluetoothGatt.close();
	          connection.bluetoothGatt = null;
	        }
	      }
	      else
	      {
	        // Notifications need both the local flag and the descriptor write to the device; that
	        // write's completion arrives in onDescriptorWrite.
	        gatt.setCharacteristicNotification(localBluetoothGattCharacteristic, true);
	        localBluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	        // A false return means the write was not started, so no onDescriptorWrite will follow.
	        if (!gatt.writeDescriptor(localBluetoothGattDescriptor))
	        {
	          connection.controller.setConnectionMode(WisePadController.ConnectionMode.NONE);
	          connection.controller.reportError(WisePadController.Error.FAIL_TO_START_BTV4, "");
	          if (connection.bluetoothGatt != null)
	          {
	            connection.bluetoothGatt.disconnect();
	            connection.bluetoothGatt.close();
	            connection.bluetoothGatt = null;
	          }
	        }
	      }
	    }
    }
  }
}
