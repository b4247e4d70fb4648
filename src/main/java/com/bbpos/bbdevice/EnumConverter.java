/*
 * Translates enum values between the WisePadController and BBDeviceController types, constant by
 * constant. Currency characters go from the BBDeviceController enum to the WisePadController enum,
 * while card-check results and terminal-setting statuses go the other way. Each method returns
 * null for a null input. A constant with no matching case also yields null instead of throwing.
 */
package com.bbpos.bbdevice;

import com.bbpos.wisepad.WisePadController;

/**
 * Holds only static helpers and is package-private and final, so only code in this package calls
 * these converters and no instances or subclasses are made.
 */
final class EnumConverter {

	/**
	 * Builds a new array with the same length and order, mapping element i to the
	 * WisePadController constant of the same name. Every element must be non-null, because a
	 * switch on a null enum reference throws NullPointerException.
	 */
	protected static WisePadController.CurrencyCharacter[] convertCurrencyCharacters(BBDeviceController.CurrencyCharacter[] currencyCharacters) {
		if (currencyCharacters == null) return null;
		// An empty input gives an empty array of length zero, not null, since the loop body never
		// runs.
		WisePadController.CurrencyCharacter[] newCurrencyCharacters = new WisePadController.CurrencyCharacter[currencyCharacters.length];
		for (int i = 0; i < currencyCharacters.length; i++) {
			// Each case copies the constant with the identical name, so the two enums must keep
			// matching names for this table to stay correct.
			switch (currencyCharacters[i]) {
				case A:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.A;
					break;
				case B:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.B;
					break;
				case C:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.C;
					break;
				case D:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.D;
					break;
				case E:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.E;
					break;
				case F:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.F;
					break;
				case G:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.G;
					break;
				case H:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.H;
					break;
				case I:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.I;
					break;
				case J:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.J;
					break;
				case K:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.K;
					break;
				case L:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.L;
					break;
				case M:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.M;
					break;
				case N:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.N;
					break;
				case O:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.O;
					break;
				case P:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.P;
					break;
				case Q:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.Q;
					break;
				case R:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.R;
					break;
				case S:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.S;
					break;
				case T:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.T;
					break;
				case U:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.U;
					break;
				case V:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.V;
					break;
				case W:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.W;
					break;
				case X:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.X;
					break;
				case Y:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.Y;
					break;
				case Z:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.Z;
					break;
				case RUPEE:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.RUPEE;
					break;
				case YEN:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.YEN;
					break;
				case POUND:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.POUND;
					break;
				case EURO:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.EURO;
					break;
				case WON:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.WON;
					break;
				case DIRHAM:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.DIRHAM;
					break;
				case RIYAL:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.RIYAL;
					break;
				case RIYAL_2:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.RIYAL_2;
					break;
				case DOLLAR:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.DOLLAR;
					break;
				case SPACE:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.SPACE;
					break;
				case SLASH_AND_DOT:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.SLASH_AND_DOT;
					break;
				case DOT:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.DOT;
					break;
				case YUAN:
					newCurrencyCharacters[i] = WisePadController.CurrencyCharacter.YUAN;
					break;
				// A constant without a case makes the whole method return null, and any elements
				// already converted are dropped. For example, an input of {A, X} returns null when
				// X has no case, rather than a one-element array.
				default:
					return null;
			}
		}
		// Reached only when every element matched a case, so the returned array contains no null
		// slots.
		return newCurrencyCharacters;
	}

	/**
	 * Converts a WisePadController card-check result to the BBDeviceController value, mostly by
	 * identical name.
	 */
	protected static BBDeviceController.CheckCardResult convertCheckCardResult(WisePadController.CheckCardResult wisepadResult) {
		if (wisepadResult == null) return null;

		// Starts as null so that a WisePadController constant without a case falls through the
		// switch and returns null rather than throwing.
		BBDeviceController.CheckCardResult bbResult = null;
		switch (wisepadResult) {
			// This is the only renamed mapping: WisePadController NONE becomes BBDeviceController
			// NO_CARD. Every other case keeps its name, for example ICC becomes ICC.
			case NONE:
				bbResult = BBDeviceController.CheckCardResult.NO_CARD;
				break;
			case ICC:
				bbResult = BBDeviceController.CheckCardResult.ICC;
				break;
			case NOT_ICC:
				bbResult = BBDeviceController.CheckCardResult.NOT_ICC;
				break;
			case BAD_SWIPE:
				bbResult = BBDeviceController.CheckCardResult.BAD_SWIPE;
				break;
			case MCR:
				bbResult = BBDeviceController.CheckCardResult.MCR;
				break;
			case MAG_HEAD_FAIL:
				bbResult = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
				break;
			case USE_ICC_CARD:
				bbResult = BBDeviceController.CheckCardResult.USE_ICC_CARD;
				break;
			case TAP_CARD_DETECTED:
				bbResult = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
				break;
		}

		return bbResult;
	}

	/**
	 * Converts a WisePadController terminal-setting status to the BBDeviceController status with
	 * the same name, and returns null for a null input.
	 */
	protected static BBDeviceController.TerminalSettingStatus convertTerminalSettingStatus(WisePadController.TerminalSettingStatus wisepadStatus) {
		if (wisepadStatus == null) return null;

		// Defaults to null, so any status without a case below, including one added to the
		// WisePadController enum, comes back as null.
		BBDeviceController.TerminalSettingStatus bbStatus = null;
		switch (wisepadStatus) {
			case SUCCESS:
				bbStatus = BBDeviceController.TerminalSettingStatus.SUCCESS;
				break;
			case TAG_NOT_FOUND:
				bbStatus = BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
				break;
			case LENGTH_INCORRECT:
				bbStatus = BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
				break;
			case TLV_INCORRECT:
				bbStatus = BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
				break;
			case TAG_INCORRECT:
				bbStatus = BBDeviceController.TerminalSettingStatus.TAG_INCORRECT;
				break;
			case BOOTLOADER_NOT_SUPPORT:
				bbStatus = BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
				break;
		}
		// A null result can therefore mean either that the input was null or that the status had
		// no case, and callers cannot tell these two apart.
		return bbStatus;
	}
}
