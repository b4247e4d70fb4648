package com.bbpos.wisepad;

import android.content.Context;

/**
 * Singleton front end; device and listener are static, so every handle returned by getInstance
 * shares one reader and one listener.
 */
public class BarcodeReaderController {

	private static BarcodeReaderController instance;
	private static BarcodeReaderControllerListener listener;
	private static com.bbpos.bbdevice.BarcodeReaderController device;

	/**
	 * Acquire the instance of BarcodeReaderController.
	 * 
	 * @param context Context of the application.
	 * @param controllerListener Interface for the communication with the application.
	 * @return The instance of BarcodeReaderController.
	 */
	public static BarcodeReaderController getInstance(Context context, BarcodeReaderControllerListener controllerListener) {
		// The listener is checked before the context, so a null listener fails even when the
		// context is also null.
		if (controllerListener != null) {
			// The context is only needed on the first call; later calls ignore it, even if null.
			if (instance == null) {
				if (context != null) {
					instance = new BarcodeReaderController(context);
				}
				else {
					throw new IllegalArgumentException("Context cannot be null");
				}
			}
			// Replaced on every call, also when the instance already exists, so the most recent
			// listener gets all events.
			listener = controllerListener;

		}
		else {
			throw new IllegalArgumentException("BarcodeReaderControllerListener cannot be null");
		}
		return instance;
	}

	private BarcodeReaderController(Context context) {
		// Built once, on the first getInstance call; the adapter relays device events to the
		// static listener.
		device = new com.bbpos.bbdevice.BarcodeReaderController(context, new BarcodeListenerAdapter());
	}

	/**
	 * Reads the static listener at event time, so it follows any listener swapped in later by
	 * getInstance.
	 */
	final class BarcodeListenerAdapter implements com.bbpos.bbdevice.BarcodeReaderController.BarcodeControllerListener {
		@Override
		public final void onBarcodeReaderConnected() {
			listener.onBarcodeReaderConnected();
		}
		@Override
		public final void onBarcodeReaderDisconnected() {
			listener.onBarcodeReaderDisconnected();
		}
		@Override
		public final void onReturnBarcode(String barcode) {
			listener.onReturnBarcode(barcode);
		}
	}

	public interface BarcodeReaderControllerListener {
		/**
		 * This method is called when a barcode reader is connected.
		 */
		public void onBarcodeReaderConnected();

		/**
		 * This method is called when a barcode reader is disconnected.
		 */
		public void onBarcodeReaderDisconnected();

		/**
		 * This method is called when barcode reader returns a barcode.
		 * 
		 * @param barcode The data of barcode read.
		 */
		public void onReturnBarcode(String barcode);
	}

	/**
	 * Start the barcode reader.
	 */
	public void startBarcodeReader() {
		device.startBarcodeReader();
	}

	/**
	 * Stop the barcode reader.
	 */
	public void stopBarCodeReader() {
		device.stopBarcodeReader();
	}

	/**
	 * Request a barcode from the barcode reader.
	 *
	 * @return The result reported by the device controller.
	 */
	public boolean getBarcode() {
		return device.getBarcode();
	}
}
