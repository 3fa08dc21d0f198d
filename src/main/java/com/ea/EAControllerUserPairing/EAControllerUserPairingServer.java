/*
 * Forwards input-device hot-plug events from Android's InputManager to native code. The
 * constructor gets the InputManager and a Handler on the main looper. Startup registers this
 * listener with that handler, so callbacks arrive on the main thread, and then starts the native
 * side. Shutdown reverses both steps. An added device is reported with its id and source bitmask,
 * a removed device with its id, and changed devices are not reported.
 */
package com.ea.EAControllerUserPairing;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.InputDevice;

public class EAControllerUserPairingServer implements InputManager.InputDeviceListener
{
	private InputManager mInputManager;
	private Handler mHandler;
	private Activity mMainActivity;

	private native static void EACUP_OnDeviceAdded(int index, int sources);
	private native static void EACUP_OnDeviceRemoved(int index);
	
	private static native void StartupNativeImpl(InputManager in);
	private static native void ShutdownNativeImpl();


	public EAControllerUserPairingServer(Activity main)
	{
		this.mMainActivity = main;
		this.mInputManager = (InputManager)mMainActivity.getSystemService(mMainActivity.INPUT_SERVICE);
    			// The handler adds no behaviour of its own and only supplies the main looper for
    			// the listener callbacks.
    			mHandler = new Handler(Looper.getMainLooper()) {
       			@Override
        		public void handleMessage(Message inputMessage) {
            		super.handleMessage(inputMessage);
           
        		}
    	};
	}

	public void Startup()
	{
		mInputManager.registerInputDeviceListener(this,mHandler);
		StartupNativeImpl(mInputManager);
	}

	public void Shutdown()
	{
		mInputManager.unregisterInputDeviceListener(this);
		ShutdownNativeImpl();
	}

	public void onInputDeviceAdded(int index)
        {
                // Returns null if the device is already gone by the time this callback runs.
                InputDevice inputdevice = mInputManager.getInputDevice(index);

		// Stays -1 when the device lookup fails, so native code still receives the add event.
		int sources = -1; // Default
		if ( inputdevice != null )
		{
	                sources = inputdevice.getSources();
		}  
		
		EACUP_OnDeviceAdded(index, sources);
        }


      /**
       * Changes to a device are deliberately not forwarded.
       */
      public void onInputDeviceChanged(int index)
      {

      }
      public void onInputDeviceRemoved(int index)
      {
		EACUP_OnDeviceRemoved(index);
      }
}
