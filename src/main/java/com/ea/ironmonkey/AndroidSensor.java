/*
 * Buffers readings from one Android sensor in a fixed-size ring and hands them to native code on
 * demand. The platform delivers events to onSensorChanged, which stores each reading with the
 * milliseconds since the previous one. GetSamples later passes up to a requested count of them,
 * oldest first, to the native OnSensorValue. Registration with the SensorManager follows the
 * requested rate and pause/resume; the buffer size is set separately, and no event is stored until
 * setBufferSize gives a nonzero size. The ring arrays and indices are guarded by this object's
 * monitor.
 */
package com.ea.ironmonkey;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AndroidSensor implements SensorEventListener
{
    private SensorManager m_SensorManager;
    private Sensor m_Sensor;
    
    private boolean m_Registered = false;
    private float m_SamplesPerSecond = 0;
    /**
     * Starts at 0, so the first event's timestep is its whole timestamp in milliseconds rather
     * than a gap between events.
     */
    private long m_LastTimestamp = 0;
    private int m_BufferSize = 0;
    private int[] m_BufferTimesteps = new int[1];
    private float[] m_BufferValues = new float[1]; 
    private int m_BufferWriteIndex = 0; 
    private int m_BufferReadIndex = 0;
    /**
     * Floats stored per sample: 4 for the gyroscope and 3 for the gravity and acceleration types.
     * Any other type keeps 3. An event fills only the values it carries; the rest stay 0.
     */
    private int m_SampleSize = 3;
    
    public AndroidSensor( SensorManager sensorManager, Sensor sensor )
    {
        m_SensorManager = sensorManager;
        m_Sensor = sensor;
        
        if( m_Sensor.getType() == Sensor.TYPE_GYROSCOPE )
        {
            m_SampleSize = 4;
        }
        else if (   m_Sensor.getType() == Sensor.TYPE_GRAVITY || m_Sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION
                 || m_Sensor.getType() == Sensor.TYPE_ACCELEROMETER )
        {
          m_SampleSize = 3;
        }        
    }

    public float getFrequency()
    {
        return m_SamplesPerSecond;
    }
    
    /**
     * The rate is read only at registration: 0 unregisters, and a positive value registers if not
     * already registered. Going from one positive rate to another keeps the first registration and
     * its delay.
     */
    public void setFrequency( float samplesPerSecond )
    {
        m_SamplesPerSecond = samplesPerSecond;
        register();
    }
    
    /**
     * Reallocates and empties the ring, dropping any unread samples; each slot holds m_SampleSize
     * floats. A size of 0 makes onSensorChanged ignore events.
     */
    public void setBufferSize( int bufferSize )
    {
        synchronized (this)
        {
            m_BufferSize = bufferSize;
            m_BufferTimesteps = new int[m_BufferSize];
            m_BufferValues = new float[m_SampleSize * m_BufferSize];
            m_BufferWriteIndex = 0;
            m_BufferReadIndex = 0;
        }
    }
    
    public int getBufferSize()
    {
        return m_BufferSize;
    }
    
    public void pause()
    {
        unregister();
    }
    
    /**
     * Registers again only if a positive rate has been set.
     */
    public void resume()
    {
        register();
    }
    
    private int getSensorDelay()
    {
        // For example, 15 samples per second gives SENSOR_DELAY_NORMAL and 60 gives
        // SENSOR_DELAY_GAME.
        if ( m_SamplesPerSecond < 20 )
        {
            return SensorManager.SENSOR_DELAY_NORMAL;
        }
        
        return SensorManager.SENSOR_DELAY_GAME;
    }
    
    private void register()
    {
        if ( !m_Registered && m_SamplesPerSecond > 0 )
        {
            m_SensorManager.registerListener( this, m_Sensor, getSensorDelay() );
            m_Registered = true;
        }
        else if ( m_Registered && m_SamplesPerSecond == 0 )
        {
            m_SensorManager.unregisterListener( this );
            m_Registered = false;
        }
    }
    
    private void unregister()
    {
        if ( m_Registered )
        {
            m_SensorManager.unregisterListener( this );
            m_Registered = false;
        }
    }
    
    private static native void OnSensorValue( int timestep, float x, float y, float z, float w );
    /**
     * Calls OnSensorValue while holding the lock, so incoming events wait until the copy ends. It
     * returns how many samples it passed; unread ones stay for the next call. maxCopy of 0 or less
     * passes nothing.
     */
    public int GetSamples(int maxCopy)
    {
        int samplesRemaining = 0;

        synchronized (this)
        {
            while (m_BufferReadIndex != m_BufferWriteIndex)
            {
                if (samplesRemaining >= maxCopy)
                    break;
                int timestep = m_BufferTimesteps[m_BufferReadIndex];
                float x = m_BufferValues[m_BufferReadIndex * m_SampleSize + 0];
                float y = m_BufferValues[m_BufferReadIndex * m_SampleSize + 1];
                float z = m_BufferValues[m_BufferReadIndex * m_SampleSize + 2];
                // Types with three floats per slot report w as 0.
                float w = m_SampleSize > 3 ? m_BufferValues[m_BufferReadIndex * m_SampleSize + 3] : 0.0f;

                OnSensorValue(timestep, x, y, z, w);

                ++samplesRemaining;
                if (++m_BufferReadIndex >= m_BufferSize)
                {
                    m_BufferReadIndex = 0;
                }
            }
        }

        return samplesRemaining;
    }

    @Override
    public void onSensorChanged( SensorEvent se )
    {
        // Checked again under the lock below, because setBufferSize can change the size between
        // the two checks.
        if( m_BufferSize == 0 )
        {
            return;
        }
        
        // SensorEvent.timestamp is in nanoseconds, so events 20,000,000 ns apart give a timestep
        // of 20 ms. m_LastTimestamp is written only here.
        int timestep = (int)( ( se.timestamp - m_LastTimestamp ) / 1000000 );
        m_LastTimestamp = se.timestamp;

        synchronized (this)
        {
            if( m_BufferSize == 0 )
            {
                return;
            }
            m_BufferTimesteps[m_BufferWriteIndex] = timestep;
            for (int i = 0; i < m_SampleSize && i < se.values.length; ++i)
            {
                m_BufferValues[m_BufferWriteIndex * m_SampleSize + i] = se.values[i];
            }

            // The write index is advanced after writing, so it always marks the next free slot.
            // When it lands on the read index, the oldest sample is dropped.
            if (++m_BufferWriteIndex >= m_BufferSize)
            {
                m_BufferWriteIndex = 0;
            }
            // Equal indices mean empty, so the ring keeps at most size minus one samples. With
            // size 4: after four writes the write index wraps to 0, the read index moves to 1, and
            // three samples remain.
            if (m_BufferWriteIndex == m_BufferReadIndex && ++m_BufferReadIndex >= m_BufferSize)
            {
                m_BufferReadIndex = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy )
    { }
}
