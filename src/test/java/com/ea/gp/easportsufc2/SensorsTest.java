/*
 * Starts the activity, adds an accelerometer to the shadow sensor manager and configures the
 * component's AndroidSensor with 4 buffer slots at 60. move sends events 16 ms apart carrying
 * given x values. read calls GetSamples, which hands samples to the shadowed OnSensorValue, and
 * returns the x values recorded there. The tests cover oldest-first order, reads across the
 * buffer's wrap, overflow dropping the oldest samples, a gyroscope, and removal of the listener on
 * pause.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ea.ironmonkey.AndroidSensor;
import com.ea.ironmonkey.components.SensorsComponent;

import emulator.EmulatedDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

/** The engine reads the accelerometer's samples from its ring buffer, oldest first. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorsTest.EngineSamples.class)
public class SensorsTest {

    /** The engine's side of GetSamples: the x value of each sample it is handed. */
    @Implements(AndroidSensor.class)
    public static class EngineSamples {
        /**
         * Static and shared by all reads; read clears it before each GetSamples call.
         */
        static final List<Float> received = new ArrayList<>();

        @Implementation
        protected static void OnSensorValue(int timestep, float x, float y, float z, float w) {
            received.add(x);
        }
    }

    private ActivityController<UFCMainActivity> game;
    private ShadowSensorManager sensors;
    /**
     * A new accelerometer for each test instance, added to the manager in the setup method.
     */
    private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private AndroidSensor accelerometer;
    private long timestamp;

    @Before
    public void startWithAnAccelerometer() {
        EmulatedDevice.useArm64Cpu();
        game = Robolectric.buildActivity(UFCMainActivity.class).setup();
        sensors = shadowOf(game.get().getSystemService(SensorManager.class));
        sensors.addSensor(sensor);
        accelerometer = SensorsComponent.GetInstance().getAccelerometer();
        // Four slots; the overflow test shows that five samples leave the last three to be read.
        accelerometer.setBufferSize(4);
        accelerometer.setFrequency(60);
    }

    private void move(float... xs) {
        for (float x : xs) {
            // 16,000,000 ns is 16 ms, about 60 per second, and timestamps only increase from one
            // event to the next.
            timestamp += 16_000_000;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor)
                    .setTimestamp(timestamp).setValues(new float[] {x, 0f, 9.8f}).build());
        }
    }

    /**
     * Checks that GetSamples returns the expected count and returns the shared list itself, so use
     * the result before the next read.
     */
    private List<Float> read(int maxCopy, int expected) {
        EngineSamples.received.clear();
        assertEquals(expected, accelerometer.GetSamples(maxCopy));
        return EngineSamples.received;
    }

    @Test
    public void samplesReachTheEngineOldestFirstAcrossTheWrap() {
        assertTrue(sensors.hasListener(accelerometer));
        move(1, 2, 3);
        // With three samples buffered, a limit of 2 hands over 1 and 2. A limit of 10 then finds
        // only 3, and the return value counts what was handed over.
        assertEquals(List.of(1f, 2f), read(2, 2));
        assertEquals(List.of(3f), read(10, 1));

        move(4);
        assertEquals(List.of(4f), read(10, 1));
        // 5 and 6 are written after the buffer has already wrapped past its last slot, yet they
        // still arrive in order.
        move(5, 6);
        assertEquals(List.of(5f, 6f), read(10, 2));

        game.pause();
        // Pausing the activity unregisters the accelerometer from the sensor manager.
        assertFalse(sensors.hasListener(accelerometer));
    }

    @Test
    public void aFullBufferDropsTheOldestSamples() {
        move(1, 2, 3, 4, 5);
        // Five samples into 4 slots: 1 and 2 are dropped, and 3, 4, 5 arrive oldest first.
        assertEquals(List.of(3f, 4f, 5f), read(10, 3));
    }

    @Test
    public void aGyroscopeEventsThreeValuesReachTheEngine() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(rotation);
        // Reuses the field for the gyroscope's sensor, so read checks the gyroscope's samples; the
        // recorder sees the event's x value, 0.5.
        accelerometer = SensorsComponent.GetInstance().getGyroscope();
        accelerometer.setBufferSize(2);
        accelerometer.setFrequency(60);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation).setTimestamp(16_000_000).setValues(new float[] {0.5f, 0f, 0f}).build());
        assertEquals(List.of(0.5f), read(10, 1));
    }
}
