/*
 * A queued notification telling the WisePadController listener that a BTv4 scan has stopped; the
 * controller argument is ignored.
 */
package com.bbpos.wisepad;

final class BTv4ScanStoppedNotifier implements Runnable {
  BTv4ScanStoppedNotifier(WisePadController controller) {}
  
  @Override
  public final void run() {
    // The static listener is read when run, so a listener replaced after this was queued receives
    // the event.
    WisePadController.controllerListener.onBTv4ScanStopped();
  }
}
