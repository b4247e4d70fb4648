package com.bbpos.bbdevice;
import com.bbpos.controller.CapkRecord;
import com.bbpos.controller.ReaderEvents;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>
 * Builds the reader commands and sends them over the communication link.
 */
final class DeviceCommands {

	private static BBDeviceController controller;
	private static CommLink link;

	protected static String pendingData = "";

	private static Packet pendingPacket;
	private static int retryCount;

	protected static boolean sessionFlag = false;
	protected static boolean modeFlag = false;
	private static boolean waitFlag = false;
	private static boolean autoConfigInProgress = false;

	/**
	 * Parallel arrays filled by loadTagTable; index i refers to the same table entry in each of
	 * them.
	 */
	private static int[] tagIds;
	private static String[] keyIds;
	private static String[] keyValues;
	private static String[] expectedTags;
	private static String[] commands;

	/**
	 * Both are set back to zero at the start of every table load.
	 */
	private static int keyIndex = 0, extraCount = 0;

	private static Hashtable<Integer, String> errorMessages;

	private static List<String> logEntries;

	/**
	 * <b>Description: </b><br>
	 * Sends the query command to the reader.<br>
	 */
	protected final void queryInfo() {
		// Runs on a new thread each time, so the call returns at once and every outcome is
		// reported through the controller.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.reportNoDevice();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.linkReady
						&& BBDeviceController.readerEvents == null) {
					link.connectAudio();
					if (!link.linkReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* this command is not available when another reader handles the commands */
				if (BBDeviceController.readerEvents != null) {
					controller.reportError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				// Every new command sets retryCount back to zero and keeps the packet in
				// pendingPacket before sending it.
				retryCount = 0;
				// Query carries no payload.
				pendingPacket = new Packet(CommandCode.QUERY_INFO, (byte) 0, (byte) 0, null);
				link.send(pendingPacket);
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Instructing the reader to set pin entry parameters.<br>
	 * 
	 */
	protected final void setPinParams(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.reportNoDevice();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.linkReady
						&& BBDeviceController.readerEvents == null) {
					link.connectAudio();
					if (!link.linkReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* this command is not available when another reader handles the commands */
				if (BBDeviceController.readerEvents != null) {
					controller.reportError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				String data = "";

				// params.get is inside the try, so a null params map is reported as INPUT_INVALID
				// rather than thrown.
				try {

					Object field;
					// Both keys are optional; with neither present an empty payload is sent. When
					// both are present, DF61 always comes before CA.
					if ((field = params.get("pinEntryTimeout")) != null) { // optional
						String s;
						if ((s = HexUtil.toTlv(field, "DF61")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((field = params.get("randomNumber")) != null) { // optional
						String s;
						if ((s = HexUtil.toTlv(field, "CA")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

				} catch (Exception e) {
					controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				retryCount = 0;
				pendingPacket = new Packet(CommandCode.SET_PIN_PARAMS, (byte) 0, (byte) 0, HexUtil.toBytes(data));
				link.send(pendingPacket);
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Instructing the reader to set parameters for printing a receipt.<br>
	 * 
	 */
	protected final void setPrintParams(final Hashtable<String, Object> params) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.reportNoDevice();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.linkReady
						&& BBDeviceController.readerEvents == null) {
					link.connectAudio();
					if (!link.linkReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* this command is not available when another reader handles the commands */
				if (BBDeviceController.readerEvents != null) {
					controller.reportError(BBDeviceController.Error.CMD_NOT_SUPPORT, "");
					return;
				}

				String data = "";

				try {

					Object field;
					// Both keys are optional; with neither present an empty payload is sent. When
					// both are present, DF19 always comes before DF62.
					if ((field = params.get("numOfReceipt")) != null) { // optional
						String s;
						if ((s = HexUtil.toTlv(field, "DF19")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((field = params.get("reprintTimeout")) != null) { // optional
						String s;
						if ((s = HexUtil.toTlv(field, "DF62")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

				} catch (Exception e) {
					controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				retryCount = 0;
				pendingPacket = new Packet(CommandCode.SET_PRINT_PARAMS, (byte) 0, (byte) 0, HexUtil.toBytes(data));
				link.send(pendingPacket);
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Loads a CAPK into the reader.<br>
	 * 
	 */
	protected final void loadCapk(final CAPK capk) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.reportNoDevice();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.linkReady
						&& BBDeviceController.readerEvents == null) {
					link.connectAudio();
					if (!link.linkReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* hand the CAPK over to the other reader when one is set */
				if (BBDeviceController.readerEvents != null) {
					ReaderEvents readerEvents = BBDeviceController.readerEvents;
					CapkRecord record;
					// A null capk is passed to the other reader as a null record.
					if (capk == null) {
						record = null;
					} else {
						// Every field is copied as is, with no validation on this path.
						record = new CapkRecord();
						record.checksum = capk.checksum;
						record.exponent = capk.exponent;
						record.index = capk.index;
						record.location = capk.location;
						record.modulus = capk.modulus;
						record.rid = capk.rid;
						record.size = capk.size;
					}
					readerEvents.setCapk(record);
					return;
				}

				String data = "";

				try {

					String value;
					// Without another reader, a null capk throws here and is reported as
					// INPUT_INVALID by the catch below.
					if ((value = capk.checksum) != null) {
						String s;
						// Null fields are left out; the fields present are always written in the
						// order checksum, exponent, index, location, modulus, rid, size.
						if ((s = HexUtil.toTlv(value, "DF824F")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.exponent) != null) {
						String s;
						if ((s = HexUtil.toTlv(value, "DF824D")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.index) != null) {
						String s;
						if ((s = HexUtil.toTlv(value, "9F22")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.location) != null) {
						String s;
						if ((s = HexUtil.toTlv(value, "DF824A")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.modulus) != null) {
						String s;
						if ((s = HexUtil.toTlv(value, "DF824E")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.rid) != null) {
						String s;
						if ((s = HexUtil.toTlv(value, "DF824B")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

					if ((value = capk.size) != null) {
						String s;
						if ((s = HexUtil.toTlv(value, "DF8250")) == null) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}
						data = data + s;
					}

				} catch (Exception e) {
					controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				retryCount = 0;
				pendingPacket = new Packet(CommandCode.LOAD_CAPK, (byte) 0, (byte) 0, HexUtil.toBytes(data));
				link.send(pendingPacket);
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Sends hex encoded TLV data to the reader.
	 * <br>
	 */
	protected final void sendTlvData(final String data) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.reportNoDevice();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.linkReady
						&& BBDeviceController.readerEvents == null) {
					link.connectAudio();
					if (!link.linkReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* hand the data over to the other reader when one is set */
				if (BBDeviceController.readerEvents != null) {
					// The data is forwarded without the hex check applied on the local path.
					BBDeviceController.readerEvents.sendTlvData(data);
					return;
				}

				// Only hex input is sent, because HexUtil.toBytes below turns the string into the
				// payload bytes.
				if (!HexUtil.isHex(data)) {
					controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				retryCount = 0;
				pendingPacket = new Packet(CommandCode.SEND_TLV_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(data));
				link.send(pendingPacket);
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Validates and stores a table of entries, then starts loading them. <br>
	 * 
	 */
	protected final void loadTagTable(final Hashtable<Integer, String[]> tagTable) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.reportNoDevice();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.linkReady
						&& BBDeviceController.readerEvents == null) {
					link.connectAudio();
					if (!link.linkReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* hand the table over to the other reader when one is set */
				if (BBDeviceController.readerEvents != null) {
					// The table is forwarded without the checks below, and no local state is
					// changed.
					BBDeviceController.readerEvents.loadTagTable(tagTable);
					return;
				}

				// A null or empty table is rejected before any stored state is changed.
				if (tagTable == null || tagTable.size() == 0) {
					controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				List<String> tempKeyIds = new ArrayList<String>();
				List<String> tempKeyValues = new ArrayList<String>();
				List<String> tempExpectedTags = new ArrayList<String>();

				// Keys are sorted so entries are handled in ascending key order, which keeps
				// tagIds, keyIds, keyValues and expectedTags aligned by index with their key.
				Object[] keys = tagTable.keySet().toArray();
				Arrays.sort(keys);

				for (int i = 0; i < keys.length; i++) {
					String[] param = tagTable.get(keys[i]);
					// An entry that is null or has fewer than three elements rejects the whole
					// table, so nothing is stored from it.
					if (param != null && param.length >= 3) {
						// More than three elements are accepted only when the first element is
						// "15"; every element, extra ones included, must be non-null and
						// non-empty.
						if (param[0].equalsIgnoreCase("15") || param.length == 3) { // only "15" entries may carry extra commands
							for (int j = 0; j < param.length; j++) {
								if (param[j] == null || param[j].length() == 0) {
									controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
									return;
								}
							}
						} else {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}

						// The first element must be exactly 2 characters, the second exactly 14,
						// and the third must be hex.
						if (param[0].length() != 2) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						} else if (param[1].length() != 14) {
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						} else if (!HexUtil.isHex(param[2])) { // expected tag data must be hex
							controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
							return;
						}

						tempKeyIds.add(param[0]);
						tempKeyValues.add(param[1]);
						tempExpectedTags.add(param[2]);

						if (param[0].equalsIgnoreCase("15")) {
							// Elements from index 3 on become the extra commands, so a "15" entry
							// of exactly three elements leaves an empty array, and a later "15"
							// entry replaces the commands of an earlier one.
							commands = new String[param.length - 3];

							for (int j = 0; j < commands.length; j++) {
								if (!HexUtil.isHex(param[j + 3])) { // commands must be hex
									controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
									return;
								}
								commands[j] = param[j + 3];
							}
						}
					} else {
						controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
						return;
					}
				}

				// Counters start at zero so loadKeys begins with the first entry of the new table.
				keyIndex = 0;
				extraCount = 0;

				// Each entry either adds one item to every temp list or ends the method, so this
				// size equals keys.length.
				tagIds = new int[tempExpectedTags.size()];
				for (int i = 0; i < keys.length; i++) {
					tagIds[i] = ((Integer) keys[i]).intValue();
				}

				keyIds = new String[tempKeyIds.size()];
				for (int i = 0; i < tempKeyIds.size(); i++) {
					keyIds[i] = tempKeyIds.get(i).toString();
				}

				keyValues = new String[tempKeyValues.size()];
				for (int i = 0; i < tempKeyValues.size(); i++) {
					keyValues[i] = tempKeyValues.get(i).toString();
				}

				expectedTags = new String[tempExpectedTags.size()];
				for (int i = 0; i < tempExpectedTags.size(); i++) {
					expectedTags[i] = tempExpectedTags.get(i).toString();
				}

				// A fresh table is made for each table load, so messages from an earlier load are
				// not carried over.
				errorMessages = new Hashtable<Integer, String>();

				loadKeys();
				autoConfigInProgress = true;
			}
		}).start();
	}

	/**
	 * <b>Description: </b><br>
	 * Sends hex encoded raw data to the reader as a DF2B tag. <br>
	 * 
	 */
	protected final void loadRawData(final String data) {
		new Thread(new Runnable() {
			@Override
			public final void run() {
				/* if the controller is not initialized, return error */
				if (link == null) {
					controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
					return;
				}

				if (!controller.isDevicePresent()) {
					/* if the device is not connected, return error */
					controller.reportNoDevice();
					return;
				}

				/* in audio mode, try to bring up the link first */
				if (link.getConnectionMode() == BBDeviceController.ConnectionMode.AUDIO && !link.linkReady
						&& BBDeviceController.readerEvents == null) {
					link.connectAudio();
					if (!link.linkReady && BBDeviceController.readerEvents == null) {
						return;
					}
				}

				/* hand the data over to the other reader when one is set */
				if (BBDeviceController.readerEvents != null) {
					// The data is forwarded as is, without the DF2B wrapping or the hex check.
					BBDeviceController.readerEvents.loadRawData(data);
					return;
				}

				// Non-hex input is rejected before commands is cleared, so a failed call keeps the
				// earlier commands.
				if (!HexUtil.isHex(data)) {
					controller.reportError(BBDeviceController.Error.INPUT_INVALID, "");
					return;
				}

				// Clearing commands drops any extra commands kept from an earlier table load
				// before raw data is sent.
				commands = null;

				String cmd = data;
				String tlvTags = "";
				tlvTags += "DF2B";
				// The length is the byte count, half the hex length; for "A1B2C3" it is
				// encodeLength(3), followed by the data.
				tlvTags += HexUtil.encodeLength(cmd.length() / 2);
				tlvTags += cmd;

				retryCount = 0;
				pendingPacket = new Packet(CommandCode.LOAD_RAW_DATA, (byte) 0, (byte) 0, HexUtil.toBytes(tlvTags));
				link.send(pendingPacket);
				// The flag is cleared only after the packet has been handed to send.
				autoConfigInProgress = false;
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread, unlike the instance methods, which start their own thread.
	 * value must be non-null, and its length is halved with integer division, so an odd-length
	 * value reports one byte less than its characters imply.
	 */
	protected static void runProductionTestWithValue(final BBDeviceController.ProductionTestItem item, final String value) {
		/* if the controller is not initialized, return error */
		if (link == null) {
			controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!controller.isDevicePresent()) {
			/* if the device is not connected, return error */
			controller.reportNoDevice();
			return;
		}

		String dataToSend = "";
		String tag;
		// An item not matched below, null included, is sent with code "00".
		String hexValue = "00";

		if (item == BBDeviceController.ProductionTestItem.TEST_BUZZER) {
			hexValue = "01";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_KEYPAD) {
			hexValue = "02";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_LCD) {
			hexValue = "03";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_ICC) {
			hexValue = "04";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_MAGHEAD) {
			hexValue = "05";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_LED) {
			hexValue = "06";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_EXTFLASH) {
			hexValue = "07";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_NFC) {
			hexValue = "08";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_BLUETOOTH) {
			hexValue = "09";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_TAMPER) {
			hexValue = "0A";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_SAMCARD) {
			hexValue = "0B";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_GPIO) {
			hexValue = "0C";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_NFC_CARRIER) {
			hexValue = "0D";
		}

		// DF8231 carries the one-byte item code, so the encoded length is always 1.
		tag = "DF8231";
		dataToSend += tag;
		dataToSend += HexUtil.encodeLength(hexValue.length() / 2);
		dataToSend += hexValue;

		// The caller's value is sent under DF8232 without a hex check.
		tag = "DF8232";
		hexValue = value;
		dataToSend += tag;
		dataToSend += HexUtil.encodeLength(hexValue.length() / 2);
		dataToSend += hexValue;

		retryCount = 0;
		pendingPacket = new Packet(CommandCode.PRODUCTION_TEST, (byte) 0, (byte) 0, HexUtil.toBytes(dataToSend));
		link.send(pendingPacket);
	}

	/**
	 * Same as runProductionTestWithValue, except that a fixed one-byte "00" is sent under DF8234
	 * in place of the DF8232 value.
	 */
	protected static void runProductionTest(final BBDeviceController.ProductionTestItem item) {
		/* if the controller is not initialized, return error */
		if (link == null) {
			controller.reportError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
			return;
		}

		if (!controller.isDevicePresent()) {
			/* if the device is not connected, return error */
			controller.reportNoDevice();
			return;
		}

		String dataToSend = "";
		String tag;
		String hexValue = "00";

		if (item == BBDeviceController.ProductionTestItem.TEST_BUZZER) {
			hexValue = "01";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_KEYPAD) {
			hexValue = "02";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_LCD) {
			hexValue = "03";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_ICC) {
			hexValue = "04";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_MAGHEAD) {
			hexValue = "05";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_LED) {
			hexValue = "06";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_EXTFLASH) {
			hexValue = "07";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_NFC) {
			hexValue = "08";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_BLUETOOTH) {
			hexValue = "09";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_TAMPER) {
			hexValue = "0A";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_SAMCARD) {
			hexValue = "0B";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_GPIO) {
			hexValue = "0C";
		} else if (item == BBDeviceController.ProductionTestItem.TEST_NFC_CARRIER) {
			hexValue = "0D";
		}

		tag = "DF8231";
		dataToSend += tag;
		dataToSend += HexUtil.encodeLength(hexValue.length() / 2);
		dataToSend += hexValue;

		// Reset to "00" so DF8234 does not repeat the item code.
		hexValue = "00";
		tag = "DF8234";
		dataToSend += tag;
		dataToSend += HexUtil.encodeLength(hexValue.length() / 2);
		dataToSend += hexValue;

		retryCount = 0;
		pendingPacket = new Packet(CommandCode.PRODUCTION_TEST, (byte) 0, (byte) 0, HexUtil.toBytes(dataToSend));
		link.send(pendingPacket);
	}
}
