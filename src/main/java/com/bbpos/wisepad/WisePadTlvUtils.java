/*
 * Decodes hex-encoded BER-TLV data into a tree of entries, flattens it into a lookup table, and
 * maps this package's enum values onto the BBDeviceController ones. parseTlvList hex-decodes the
 * input and passes the bytes to decodeTlvList, which uses readTlvLength for each length field and
 * recurses into constructed entries. findTlvEntry searches the resulting tree, and parseTlvToTable
 * combines parsing and searching to name known tags. The enum mappers and the bit-string packet
 * builder stand apart from the TLV path and share no state with it.
 */
package com.bbpos.wisepad;

import com.bbpos.bbdevice.BBDeviceController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * All members are static and the class keeps no fields, so every call works only on its arguments.
 */
public class WisePadTlvUtils {

	/**
	 * Only top-level entries are walked; nested children are reached only through the C5/C6
	 * checks. A failed parse gives an empty table rather than null. Each entry goes in under its
	 * upper-case tag with an upper-case value and its lower-case tag with a lower-case value.
	 * Recognised tags are also stored under a field name, keeping the value's original case and
	 * any trimming applied below.
	 */
	protected static Hashtable<String, String> parseTlvToTable(String tlvString) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		List<TlvEntry> tlvList;
		if ((tlvList = parseTlvList(tlvString)) == null) {
			return table;
		}
		for (int i = 0; i < tlvList.size(); i++) {
			TlvEntry entry = tlvList.get(i);
			// These two puts run before the trimming steps further down, so the tag keys keep the
			// untrimmed value while the field-name key gets the trimmed one.
			table.put(entry.tag.toUpperCase(Locale.ENGLISH), entry.value.toUpperCase(Locale.ENGLISH));
			table.put(entry.tag.toLowerCase(Locale.ENGLISH), entry.value.toLowerCase(Locale.ENGLISH));
			String fieldName = null;
			if (entry.tag.equalsIgnoreCase("C0")) {
				fieldName = "onlineMessageKsn";
			} else if (entry.tag.equalsIgnoreCase("C1")) {
				fieldName = "onlinePinKsn";
			} else if (entry.tag.equalsIgnoreCase("C2")) {
				fieldName = "encOnlineMessage";
			} else if (entry.tag.equalsIgnoreCase("C3")) {
				// The name for C3 depends on whether C5 or C6 appears anywhere in the tree, and C5
				// is checked first. With neither present, C3 is kept only under its tag keys.
				if (findTlvEntry(tlvList, "C5") != null) {
					fieldName = "batchKsn";
				} else if (findTlvEntry(tlvList, "C6") != null) {
					fieldName = "reversalKsn";
				} else {
					continue;
				}
			} else if (entry.tag.equalsIgnoreCase("C4") || entry.tag.equalsIgnoreCase("DF03")) {
				fieldName = "maskedPAN";
				// Trailing F nibbles are removed one at a time, so "411111FFFF" becomes "411111".
				while (entry.value.endsWith("f") || entry.value.endsWith("F")) {
					entry.value = entry.value.substring(0, entry.value.length()-1);
				}
			} else if (entry.tag.equalsIgnoreCase("C5")) {
				fieldName = "encBatchMessage";
			} else if (entry.tag.equalsIgnoreCase("C6")) {
				fieldName = "encReversalMessage";
			} else if (entry.tag.equalsIgnoreCase("C7")) {
				fieldName = "track2EqKsn";
			} else if (entry.tag.equalsIgnoreCase("C8")) {
				fieldName = "encTrack2Eq";
			} else if (entry.tag.equalsIgnoreCase("C9")) {
				fieldName = "encPAN";
			} else if (entry.tag.equalsIgnoreCase("CA")) {
				fieldName = "encTrack2EqRandomNumber";
			} else if (entry.tag.equalsIgnoreCase("CB") || entry.tag.equalsIgnoreCase("DF41")) {
				fieldName = "finalMessage";
			} else if (entry.tag.equalsIgnoreCase("CC")) {
				fieldName = "serviceCode";
				// Only the first three hex characters are kept. A value shorter than three
				// characters throws StringIndexOutOfBoundsException, which is not caught here.
				entry.value = entry.value.substring(0, 3);
			} else if (entry.tag.equalsIgnoreCase("CD") || entry.tag.equalsIgnoreCase("DF0B")) {
				fieldName = "mac";
			} else if (entry.tag.equalsIgnoreCase("CE")) {
				fieldName = "macKsn";
			} else if (entry.tag.equalsIgnoreCase("DF8203")) {
				fieldName = "encWorkingKey";
			} else if (entry.tag.equalsIgnoreCase("DF8204")) {
				fieldName = "accountSelected";
			} else {
				// Tags without a case here are stored only under their two tag keys.
				continue;
			}
			table.put(fieldName, entry.value);
		}
		return table;
	}

	/**
	 * Any exception raised while hex-decoding or building entries is swallowed and null is
	 * returned, so callers must test for null.
	 */
	public static List<TlvEntry> parseTlvList(String tlvString) {
		List<TlvEntry> tlvList = null;
		try {
			tlvList = decodeTlvList(HexCodec.decode(tlvString));
		} catch (Exception e) {
		}
		return tlvList;
	}

	/**
	 * The bytes are read as repeated tag, length and value fields. If an exception is thrown, for
	 * example an index past the end of a truncated buffer, the catch stops the loop and the
	 * entries decoded so far are returned. Nested lists follow the same rule.
	 */
	private static List<TlvEntry> decodeTlvList(byte[] data) {
		List<TlvEntry> tlvList = new ArrayList<TlvEntry>();
		try {
			int index = 0;
			byte[] tag = null, len = null, value = null;
			boolean isConstructed;

			while (index < data.length) {
				// by default, index now points to the T part of TLV; check if
				// we have a constructed T.
				isConstructed = (data[index] & 0x20) == 0x20 ? true : false;
				// If the low five bits are all set, the tag spans more bytes: each following byte
				// with bit 8 set continues it, and the first byte with bit 8 clear ends it. For DF
				// 82 03, 0x82 continues the tag and 0x03 ends it, giving the three-byte tag
				// DF8203.
				if ((data[index] & 0x1F) == 0x1F) {
					// the tag is at least 2 bytes long; check every byte after
					// this one while MSB==1
					int end = index + 1;
					while ((data[end] & 0x80) == 0x80)
						end++;
					tag = new byte[end - index + 1];
					System.arraycopy(data, index, tag, 0, tag.length);
					index += tag.length;
				} else {
					// the tag is just one byte long as b5..b1!=11111
					tag = new byte[1];
					tag[0] = data[index];
					index++;
					// A lone zero tag byte is taken as the end of the data, so any bytes after it
					// are ignored.
					if (tag[0] == (byte) 0x00) {
						return tlvList;
					}
				}

				if ((data[index] & 0x80) == 0x80) {
					// the length is at least two bytes long, which means that
					// b8=1 and b7..b1=NumberOfLengthBytes; that many bytes
					// follow this one
					int numOfLenBytes = (data[index] & 0x7f);
					// The whole length field, first byte included, is kept so that readTlvLength
					// can read the byte count again. For 81 C8 this copies the two bytes {0x81,
					// 0xC8}.
					len = new byte[numOfLenBytes + 1];
					System.arraycopy(data, index, len, 0, len.length);
					index += len.length;
				} else {
					// the length is just one byte long, and should have this
					// value
					len = new byte[1];
					len[0] = data[index];
					index++;
				}

				// If the declared length runs past the end of the data, arraycopy throws and the
				// catch returns only the earlier entries.
				value = new byte[readTlvLength(len)];
				System.arraycopy(data, index, value, 0, value.length);

				index += value.length;

				TlvEntry tlvEntry = new TlvEntry();
				tlvEntry.tag = HexCodec.encode(tag);
				// Here length holds the hex of the raw length field, such as "81C8", not a numeric
				// length.
				tlvEntry.length = HexCodec.encode(len);
				tlvEntry.value = HexCodec.encode(value);
				tlvEntry.constructed = isConstructed;

				// Bit 6 of the first tag byte marks a constructed entry; for example, 0x70 & 0x20
				// == 0x20. Its value is parsed again into children, and value still holds the raw
				// hex.
				if (isConstructed) {
					tlvEntry.children = decodeTlvList(value);
				}

				tlvList.add(tlvEntry);
			}
		} catch (Exception e) {
		}
		return tlvList;
	}

	/**
	 * In short form the single byte is the length (0 to 127). In long form the low seven bits give
	 * the number of following bytes, read big-endian: 82 01 2C gives 0x012C, which is 300.
	 */
	private static int readTlvLength(byte[] lenBytes) {
		if ((lenBytes[0] & 0x80) == 0x80) {
			// length begins with mask 10000000
			int numOfLenBytes = lenBytes[0] & 0x7f;
			int length = 0;

			for (int i = 1; i < numOfLenBytes + 1; i++) {
				length <<= 8;
				length |= (lenBytes[i] & 0xff);
			}

			return length;
		} else {
			return lenBytes[0] & 0xff;
		}
	}

	/**
	 * The search is depth-first, and each entry is tested before its children, so the first match
	 * in encoding order wins. Tags are compared without regard to case. Null is returned when
	 * nothing matches.
	 */
	public static TlvEntry findTlvEntry(List<TlvEntry> tlvList, String tag) {
		for (int i=0; i<tlvList.size(); i++) {
			TlvEntry entry = tlvList.get(i);
			if (entry.tag.equalsIgnoreCase(tag)) {
				return entry;
			}
			if (entry.constructed) {
				TlvEntry innerEntry = findTlvEntry(entry.children, tag);
				if (innerEntry != null) {
					return innerEntry;
				}
			}
		}
		return null;
	}

	/**
	 * Elements are converted by name, keeping their order. A null array gives null. Any element
	 * that falls to the default branch makes the whole result null rather than a partly filled
	 * array. A null element throws NullPointerException at the switch.
	 */
	protected static BBDeviceController.CurrencyCharacter[] toSdkCurrencyCharacters(
			WisePadController.CurrencyCharacter[] supportedCurrencyCharacters) {
		if (supportedCurrencyCharacters == null) {
			return null;
		}

		BBDeviceController.CurrencyCharacter[] returnValue = new BBDeviceController.CurrencyCharacter[supportedCurrencyCharacters.length];
		for (int i=0; i<supportedCurrencyCharacters.length; i++) {
			switch (supportedCurrencyCharacters[i]) {
			case A:
				returnValue[i] = BBDeviceController.CurrencyCharacter.A;
				break;
			case B:
				returnValue[i] = BBDeviceController.CurrencyCharacter.B;
				break;
			case C:
				returnValue[i] = BBDeviceController.CurrencyCharacter.C;
				break;
			case D:
				returnValue[i] = BBDeviceController.CurrencyCharacter.D;
				break;
			case E:
				returnValue[i] = BBDeviceController.CurrencyCharacter.E;
				break;
			case F:
				returnValue[i] = BBDeviceController.CurrencyCharacter.F;
				break;
			case G:
				returnValue[i] = BBDeviceController.CurrencyCharacter.G;
				break;
			case H:
				returnValue[i] = BBDeviceController.CurrencyCharacter.H;
				break;
			case I:
				returnValue[i] = BBDeviceController.CurrencyCharacter.I;
				break;
			case J:
				returnValue[i] = BBDeviceController.CurrencyCharacter.J;
				break;
			case K:
				returnValue[i] = BBDeviceController.CurrencyCharacter.K;
				break;
			case L:
				returnValue[i] = BBDeviceController.CurrencyCharacter.L;
				break;
			case M:
				returnValue[i] = BBDeviceController.CurrencyCharacter.M;
				break;
			case N:
				returnValue[i] = BBDeviceController.CurrencyCharacter.N;
				break;
			case O:
				returnValue[i] = BBDeviceController.CurrencyCharacter.O;
				break;
			case P:
				returnValue[i] = BBDeviceController.CurrencyCharacter.P;
				break;
			case Q:
				returnValue[i] = BBDeviceController.CurrencyCharacter.Q;
				break;
			case R:
				returnValue[i] = BBDeviceController.CurrencyCharacter.R;
				break;
			case S:
				returnValue[i] = BBDeviceController.CurrencyCharacter.S;
				break;
			case T:
				returnValue[i] = BBDeviceController.CurrencyCharacter.T;
				break;
			case U:
				returnValue[i] = BBDeviceController.CurrencyCharacter.U;
				break;
			case V:
				returnValue[i] = BBDeviceController.CurrencyCharacter.V;
				break;
			case W:
				returnValue[i] = BBDeviceController.CurrencyCharacter.W;
				break;
			case X:
				returnValue[i] = BBDeviceController.CurrencyCharacter.X;
				break;
			case Y:
				returnValue[i] = BBDeviceController.CurrencyCharacter.Y;
				break;
			case Z:
				returnValue[i] = BBDeviceController.CurrencyCharacter.Z;
				break;
			case RUPEE:
				returnValue[i] = BBDeviceController.CurrencyCharacter.RUPEE;
				break;
			case YEN:
				returnValue[i] = BBDeviceController.CurrencyCharacter.YEN;
				break;
			case POUND:
				returnValue[i] = BBDeviceController.CurrencyCharacter.POUND;
				break;
			case EURO:
				returnValue[i] = BBDeviceController.CurrencyCharacter.EURO;
				break;
			case WON:
				returnValue[i] = BBDeviceController.CurrencyCharacter.WON;
				break;
			case DIRHAM:
				returnValue[i] = BBDeviceController.CurrencyCharacter.DIRHAM;
				break;
			case RIYAL:
				returnValue[i] = BBDeviceController.CurrencyCharacter.RIYAL;
				break;
			case RIYAL_2:
				returnValue[i] = BBDeviceController.CurrencyCharacter.RIYAL_2;
				break;
			case DOLLAR:
				returnValue[i] = BBDeviceController.CurrencyCharacter.DOLLAR;
				break;
			case SPACE:
				returnValue[i] = BBDeviceController.CurrencyCharacter.SPACE;
				break;
			case SLASH_AND_DOT:
				returnValue[i] = BBDeviceController.CurrencyCharacter.SLASH_AND_DOT;
				break;
			case DOT:
				returnValue[i] = BBDeviceController.CurrencyCharacter.DOT;
				break;
			case YUAN:
				returnValue[i] = BBDeviceController.CurrencyCharacter.YUAN;
				break;
			default:
				return null;
			}
		}
		return returnValue;
	}

	/**
	 * Null input, or any constant without a case here, gives null, because returnValue stays null
	 * on the default branch.
	 */
	protected static BBDeviceController.TransactionType toSdkTransactionType(
			WisePadController.TransactionType transactionType) {
		if (transactionType == null) {
			return null;
		}
		BBDeviceController.TransactionType returnValue = null;
		switch (transactionType) {
		case GOODS:
			returnValue = BBDeviceController.TransactionType.GOODS;
			break;
		case SERVICES:
			returnValue = BBDeviceController.TransactionType.SERVICES;
			break;
		case CASHBACK:
			returnValue = BBDeviceController.TransactionType.CASHBACK;
			break;
		case INQUIRY:
			returnValue = BBDeviceController.TransactionType.INQUIRY;
			break;
		case TRANSFER:
			returnValue = BBDeviceController.TransactionType.TRANSFER;
			break;
		case PAYMENT:
			returnValue = BBDeviceController.TransactionType.PAYMENT;
			break;
		case REFUND:
			returnValue = BBDeviceController.TransactionType.REFUND;
			break;
		default:
			break;
		}
		return returnValue;
	}

	/**
	 * Only the four listed modes are converted; null input and any other constant give null.
	 */
	protected static BBDeviceController.CheckCardMode toSdkCheckCardMode(
			WisePadController.CheckCardMode checkCardMode) {
        if (checkCardMode == null) {
            return null;
        }
		BBDeviceController.CheckCardMode returnValue = null;
		switch (checkCardMode) {
		case SWIPE_OR_INSERT:
			returnValue = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
			break;
		case SWIPE:
			returnValue = BBDeviceController.CheckCardMode.SWIPE;
			break;
		case INSERT:
			returnValue = BBDeviceController.CheckCardMode.INSERT;
			break;
		case TAP:
			returnValue = BBDeviceController.CheckCardMode.TAP;
			break;
		default:
			break;
		}
		return returnValue;
	}

	/**
	 * The message is read as a string of '0' and '1' characters. Each character is repeated 384 /
	 * length times, and the result is padded with '0' to a multiple of 8. For example, 100
	 * characters gives a ratio of 3 and 300 bits, which pads to 304 bits and 38 payload bytes. An
	 * empty message throws ArithmeticException, and one longer than 384 characters gives a ratio
	 * of 0 and no payload.
	 */
	protected static byte[] buildBinaryPacket(String message, int barcodeSize) {
		String binBinaryMessage = "";
		int ratio = 384 / message.length();
		for (int i=0; i<message.length(); i++) {
			for (int j=0; j<ratio; j++) {
				binBinaryMessage += message.charAt(i);
			}
		}
		while (binBinaryMessage.length() % 8 != 0) {
			binBinaryMessage += "0";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The layout is the three fixed header bytes, then the low byte of barcodeSize, then the
		// bit count as two little-endian bytes, then the packed bits.
		bos.write(HexCodec.decode("1D6B21"), 0, 3);
		bos.write(barcodeSize);
		// write(int) keeps only the low eight bits, so a count of 304 (0x130) is written as 0x30
		// here and 0x01 on the next line.
		bos.write((byte)binBinaryMessage.length());
		bos.write((byte)(binBinaryMessage.length() >> 8));
		for (int i=0; i<binBinaryMessage.length(); i+=8) {
			// Each eight-character chunk is parsed in base 2, so "10100000" becomes 160. Any
			// character other than 0 or 1 throws NumberFormatException.
			bos.write(Integer.parseInt(binBinaryMessage.substring(i, i+8), 2));
		}
		return bos.toByteArray();
	}

}
