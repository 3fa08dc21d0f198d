/*
 * Shows and hides a full-screen splash dialog over the main activity through one shared instance.
 * CreateInstance must run before ShowSplashScreen, which dereferences GetInstance without a null
 * check. HideSplashScreen does nothing when there is no instance. Both post their work to the UI
 * thread, so a show followed by a hide run in that order, and the dialog field is only read and
 * written on that thread. Exceptions inside the posted work are logged and not rethrown.
 */
package com.ea.SplashScreen;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.ea.gp.easportsufc2.UFCMainActivity;

public class SplashScreen 
{
	private static final String LOG_TAG = "SplashScreen";
	private Dialog mLoadingDialog;
	public UFCMainActivity mMainActivityInstance;
	/**
	 * Set only by the first CreateInstance call, and later calls return it without using their
	 * activity argument.
	 */
	public static SplashScreen mInstance = null;
	
	public static void init(){

	}	

	public static SplashScreen GetInstance()
	{
		return mInstance;
	}

	public static SplashScreen CreateInstance(UFCMainActivity instance)
	{
		if(mInstance == null)
		{
			mInstance = new SplashScreen(instance);
		}
		return mInstance;
	}	

	/**
	 * An instance made here has a null activity and is not the shared instance.
	 */
	public SplashScreen()
	{

	}

	protected SplashScreen(UFCMainActivity mainActivity)
	{
		
		mMainActivityInstance = mainActivity;
		mLoadingDialog = null;
		
	}
	
	public static void ShowSplashScreen()
	{
		Log.e("SplashScreen","Showing Splash Screen");
			
		final SplashScreen instance = GetInstance();
		instance.mMainActivityInstance.runOnUiThread(new Runnable()
		{	
			public void run()
			{
				try
				{
					Log.e("SplashScreen","Showing Splash in runnable");
					Dialog splashdialog = instance.mLoadingDialog;
					UFCMainActivity activity = instance.mMainActivityInstance;
					
					//Dismiss existing splashs still showing
					if(splashdialog!=null)
					{
						splashdialog.dismiss();
					}
					
					// A new dialog is built on every show, and any earlier one is dismissed first
					// so only one stays on screen.
					splashdialog = new Dialog(activity,R.style.BlankBackgroundStyle);
					// These window and immersive flags are applied only on API level 19 and above.
					if(Build.VERSION.SDK_INT >= 19)
					{
						splashdialog.setCanceledOnTouchOutside(false);
						// The window is made not focusable before it is shown, and this flag is
						// cleared again just after show().
						splashdialog.getWindow().setFlags(LayoutParams.FLAG_NOT_FOCUSABLE,LayoutParams.FLAG_NOT_FOCUSABLE);
						splashdialog.getWindow().addFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_KEEP_SCREEN_ON);
						splashdialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		                                | View.SYSTEM_UI_FLAG_FULLSCREEN
		                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); 
					}
					
					// Get the display size
					Display display = instance.mMainActivityInstance.getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);

					float windowWidth = size.x;
					float windowHeight = size.y;
					float aspectRatio;
					// Divides the long side by the short side, so 1080x1920 and 1920x1080 both
					// give about 1.78.
					if(windowWidth < windowHeight)
					{
						aspectRatio = windowHeight / windowWidth;
					}
					else
					{
						aspectRatio = windowWidth / windowHeight;
					}
				
					splashdialog.setContentView(R.layout.splash_screen);
				
					// Back presses cannot dismiss the splash, so only HideSplashScreen or a later
					// show removes it.
					splashdialog.setCancelable(false);
					splashdialog.show();
					splashdialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE);
					// Stored so that a later show or hide can dismiss this dialog.
					instance.mLoadingDialog = splashdialog;
				
						
					Log.e("SplashScreen","DONE Showing Splash Screen");
				
				} catch (Exception e)
				{
					Log.e("SplashScreen","Exceptions " + e.getMessage(),e);
				}
			}
		});		
	}

	public static void HideSplashScreen()
	{
		Log.e("SplashScreen","Hiding Splash Screen");
			
		final SplashScreen instance = GetInstance();

		// The dialog is checked on the UI thread, after any show posted before this call has run.
		if(instance != null)
		{
			instance.mMainActivityInstance.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					try
					{
						Log.e("SplashScreen","Hiding Splash Screen start");
						if(instance.mLoadingDialog != null)
						{
							instance.mLoadingDialog.dismiss();
						}
						// Cleared even when it was already null, so a later show never dismisses a
						// stale dialog.
						instance.mLoadingDialog = null;

					}
					catch (Exception e)
					{
						System.out.println("HideSplashScreen Exception: "+e.toString());
					}
				}
			});
		}
	}
}
