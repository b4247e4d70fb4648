/*
 * Provides one shared WisePosController that adds serial-port control and a listener with serial
 * and asterisk-display callbacks to WisePadController. getInstance builds the object once, swaps
 * in the new listener on later calls, and on each call sets the inherited activeController to this
 * instance.
 */
package com.bbpos.wisepad;

import android.content.Context;

public class WisePosController
  extends WisePadController
{
  private static WisePosController instance;
  
  private WisePosController(Context context, WisePosControllerListener listener)
  {
    super(context, listener);
  }
  
  public static WisePosController getInstance(Context context, WisePosControllerListener listener)
  {
    if (listener != null)
    {
      if (instance == null)
      {
        // Context is only checked when the instance is first built, so later calls may pass a null
        // context.
        if (context == null) {
          throw new IllegalArgumentException("Context cannot be null");
        }
        instance = new WisePosController(context, listener);
      }
      else
      {
        // A reused instance takes the new listener through the inherited static field, since its
        // constructor does not run again.
        controllerListener = listener;
      }
      activeController = instance;
      return instance;
    }
    throw new IllegalArgumentException("WisePosControllerListener cannot be null");
  }
  
  /**
   * This override and the next two only call the superclass method.
   */
  @Override
  public void startSerial()
  {
    super.startSerial();
  }
  
  @Override
  public void stopSerial()
  {
    super.stopSerial();
  }
  
  @Override
  public SerialDriverStatus getSerialDriverStatus()
  {
    return super.getSerialDriverStatus();
  }
  
  public static enum SerialDriverStatus
  {
    OK, POS_LIB_ERROR, POS_LIB_NOT_FOUND, SERIAL_PORT_LIB_ERROR, SERIAL_PORT_LIB_NOT_FOUND;
    
    private SerialDriverStatus() {}
  }
  
  public static abstract interface WisePosControllerListener
    extends WisePadController.WisePadControllerListener
  {
    public abstract void onRequestDisplayAsterisk(int count);
    
    public abstract void onSerialConnected();
    
    public abstract void onSerialDisconnected();
  }
}
