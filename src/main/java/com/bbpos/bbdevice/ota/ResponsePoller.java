/*
 * Resends one pending message through the controller's communicator, rescheduling itself on the
 * controller's handler until the retry limit triggers an error report.
 */
package com.bbpos.bbdevice.ota;

class ResponsePoller implements Runnable {
	String pendingData;
	int retryCount;

	private OtaController controller;

	ResponsePoller(OtaController controller) {
		this.controller = controller;
		this.pendingData = "";
		this.retryCount = 0;
	}

	void setPendingData(String pendingData) {
		// Resetting the count gives each new message a fresh budget of attempts.
		this.pendingData = pendingData;
		this.retryCount = 0;
	}

	@Override
	public void run() {
		// Resend the pending data every 200 ms until it is answered, giving up after 50 attempts
		if (controller.getConfig().getCommMode() == 1) {
			controller.getCommunicator().send(pendingData);
			retryCount++;
			if (retryCount >= 50) {
				controller.reportResult(BBDeviceOTAController.OTAResult.DEVICE_COMM_ERROR, "No response (6002)");
			} else {
				controller.handler.postDelayed(this, 200);
			}
		}
	}
}
