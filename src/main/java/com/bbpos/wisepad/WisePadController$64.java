package com.bbpos.wisepad;

final class WisePadController$64 implements Runnable {
  WisePadController$64(WisePadController controller) {}
  
  @Override
  public final void run() {
    // The static listener is read when run, so a listener replaced after this was queued receives
    // the event.
    WisePadController.controllerListener.onBTv2ScanStopped();
  }
}
