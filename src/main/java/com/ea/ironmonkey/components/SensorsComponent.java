/*
 * Creates wrappers for the accelerometer, gyroscope, gravity and linear acceleration sensors on
 * first request, and pauses and resumes whichever of them exist along with the activity. Each
 * getter goes through CreateSensor, which uses the SensorManager saved in onCreate, so no getter
 * may run before onCreate. A wrapper is built only when the device has the sensor and a
 * ScreenOrientationComponent is registered with ComponentManager.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import com.ea.ironmonkey.AndroidSensor;

public class SensorsComponent extends GameComponent
{
	public static final String TAG = "osiris-android";

	private static SensorsComponent s_instance = null;

	private AndroidSensor m_Accelerometer = null;
	private AndroidSensor m_Gyroscope = null;
	private AndroidSensor m_Gravity = null;
	private AndroidSensor m_LinearAccelerationSensor = null;

	private SensorManager m_SensorManager = null;

	public static SensorsComponent GetInstance()
	{
		if( s_instance == null )
		{
			s_instance = new SensorsComponent();
		}

		return s_instance;
	}
	
	/**
	 * Package-private, unlike the other components' constructors, so code in this package can
	 * build a separate instance beside the shared one.
	 */
	SensorsComponent()
	{
        
	}
	
    @Override
    public void onCreate( Activity activity, Bundle savedInstanceState )
    {
        m_SensorManager = (SensorManager) activity.getSystemService( Activity.SENSOR_SERVICE );
    }

	public AndroidSensor getAccelerometer()
	{
		// A null result is not cached, so each call on a device without the sensor repeats the
		// lookup and logs the warning again.
		if( m_Accelerometer == null )
		{
			m_Accelerometer = CreateSensor( Sensor.TYPE_ACCELEROMETER );

			if( m_Accelerometer == null )
			{
				Log.w( TAG, "No accelerometer on device." );
			}
		}

		return( m_Accelerometer );
	}

	public AndroidSensor getGyroscope()
	{
		if( m_Gyroscope == null )
		{
			// Only CreateSensor's own warning is logged when the gyroscope is missing.
			m_Gyroscope = CreateSensor( Sensor.TYPE_GYROSCOPE );
		}

		return( m_Gyroscope );
	}

	public AndroidSensor getGravity()
	{
		if( m_Gravity == null )
		{
			m_Gravity = CreateSensor( Sensor.TYPE_GRAVITY );

			if( m_Gravity == null )
			{
				Log.w( TAG, "No gravity sensor on device." );
			}
		}

		return( m_Gravity );
	}

	public AndroidSensor getLinearAccelerationSensor()
	{
		if( m_LinearAccelerationSensor == null )
		{
			m_LinearAccelerationSensor = CreateSensor( Sensor.TYPE_LINEAR_ACCELERATION );

			if( m_LinearAccelerationSensor == null )
			{
				Log.w( TAG, "No linear acceleration sensor on device." );
			}
		}

		return( m_LinearAccelerationSensor );
	}

	@Override
	public void	onPause()
	{
        Log.v( TAG, "OsirisSensorManager: stopping all sensors" );

		// Only wrappers already obtained through a getter are paused; a sensor never requested
		// stays null and is skipped.
		if( m_Accelerometer != null )
		{
			m_Accelerometer.pause();
		}

		if( m_Gyroscope != null )
		{
			m_Gyroscope.pause();
		}

		if( m_Gravity != null )
		{
			m_Gravity.pause();
		}

		if( m_LinearAccelerationSensor != null )
		{
			m_LinearAccelerationSensor.pause();
		}
	}

	@Override
	public void	onResume()
	{
		Log.v( TAG, "OsirisSensorManager: resuming all sensors" );

		if( m_Accelerometer != null )
		{
			m_Accelerometer.resume();
		}

		if( m_Gyroscope != null )
		{
			m_Gyroscope.resume();
		}

		if( m_Gravity != null )
		{
			m_Gravity.resume();
		}

		if( m_LinearAccelerationSensor != null )
		{
			m_LinearAccelerationSensor.resume();
		}
	}

	private AndroidSensor CreateSensor( int type )
	{
		AndroidSensor sensor = null;

		Sensor osSensor = m_SensorManager.getDefaultSensor( type );

		if( osSensor != null )
		{
			// Exact class match in ComponentManager, so registering a subclass of
			// ScreenOrientationComponent instead does not pass this check and every sensor getter
			// returns null.
			if(ComponentManager.getInstance().hasComponent(ScreenOrientationComponent.class))
			{
				sensor = new AndroidSensor( m_SensorManager, osSensor );
			}
			else
			{
				Log.w( TAG, "Not creating a sensor because ScreenOrienationComponent is not present." );
			}
		}
		else
		{
			Log.w( TAG, "Sensor is not available on this device." );
		}

		return( sensor );
	}
}
