/*
 * Translates Android gamepad input for one controller into button bit masks and dead-zone-filtered
 * axis values. Buttons come from key codes through getKeyCode, and the d-pad from the hat axes
 * through getDpadState, in one shared bit layout. Stick and trigger axes go through processEvent
 * into the current State. updateState copies the current axes and d-pad mask into the previous
 * ones, so current and previous values can be compared before it is called to detect changes
 * between frames.
 */
package com.ea.ironmonkey;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class GameController
{
    /**
     * Magnitudes at or below this are reported as 0: 0.05 becomes 0, while 0.051 and -0.051 pass
     * unchanged.
     */
    public static final float DEAD_ZONE = 0.05f;
    private static final String TAG = "osiris-android";

    /**
     * Single-bit mask for position id; for example, BIT(12) is 4096.
     */
    private static final int BIT(int id)
    {
        return 1 << id;
    }


    /**
     * Bits 0 to 3 are the d-pad, so getDpadState results and getKeyCode results can be ORed into
     * one button mask without clashing.
     */
    public static final int BUTTON_DPAD_UP                      = BIT( 0 );
    public static final int BUTTON_DPAD_DOWN                    = BIT( 1 );
    public static final int BUTTON_DPAD_LEFT                    = BIT( 2 );
    public static final int BUTTON_DPAD_RIGHT                   = BIT( 3 );
    public static final int BUTTON_START                        = BIT( 4 );
    public static final int BUTTON_BACK                         = BIT( 5 ); // back/select
    public static final int BUTTON_LEFT_THUMB                   = BIT( 6 );
    public static final int BUTTON_RIGHT_THUMB                  = BIT( 7 );
    public static final int BUTTON_LEFT_SHOULDER                = BIT( 8 );
    public static final int BUTTON_RIGHT_SHOULDER               = BIT( 9 );
    
    //10 unused
    //11 unused
    
    public static final int BUTTON_A                            = BIT( 12 );
    public static final int BUTTON_B                            = BIT( 13 );
    public static final int BUTTON_X                            = BIT( 14 );
    public static final int BUTTON_Y                            = BIT( 15 );
   
    /**
     * Axis flags form a mask of their own; bits 0 to 5 overlap the button bits, so the two kinds
     * cannot share one mask.
     */
    public static final int AXIS_X        = BIT( 0 );
    public static final int AXIS_Y        = BIT( 1 );
    public static final int AXIS_Z        = BIT( 2 );
    public static final int AXIS_RZ       = BIT( 3 );
    public static final int AXIS_LTRIGGER = BIT( 4 );
    public static final int AXIS_RTRIGGER = BIT( 5 );

    /**
     * Inner (non-static) class, so each instance is tied to a GameController.
     */
    public class State
    {
        public float axisX;
        public float axisY;
        public float axisZ;
        public float axisRZ;
        public float axisLTrigger;
        public float axisRTrigger;
    }

    /**
     * m_CurrentDpadState is set only by getDpadState, and m_PreviousDpadState only by updateState.
     */
    private int m_CurrentDpadState = 0, m_PreviousDpadState = 0;
    private int m_ControllerIndex;
    private State m_CurrentState;
    private State m_PreviousState;

    public GameController( int index )
    {
        m_ControllerIndex = index;
        m_CurrentState    = new State();
        m_PreviousState   = new State();
    }

    /**
     * Overwrites all six axes from one event; Android's getAxisValue gives 0 for an axis the
     * device lacks. The hat axes are not read here.
     */
    public void processEvent( MotionEvent event )
    {
        m_CurrentState.axisX        = filterDeadZone( event.getAxisValue( MotionEvent.AXIS_X ) );
        m_CurrentState.axisY        = filterDeadZone( event.getAxisValue( MotionEvent.AXIS_Y ) );
        m_CurrentState.axisZ        = filterDeadZone( event.getAxisValue( MotionEvent.AXIS_Z ) );
        m_CurrentState.axisRZ       = filterDeadZone( event.getAxisValue( MotionEvent.AXIS_RZ ) );
        m_CurrentState.axisLTrigger = filterDeadZone( event.getAxisValue( MotionEvent.AXIS_LTRIGGER ) );
        m_CurrentState.axisRTrigger = filterDeadZone( event.getAxisValue( MotionEvent.AXIS_RTRIGGER ) );
    }

    /**
     * Uses a threshold of ±0.5 on each hat axis; negative X is left and negative Y is up. For
     * example, X = -1 and Y = 1 give LEFT | DOWN = 4 | 2 = 6. The result is also stored as the
     * current d-pad state.
     */
    public int getDpadState( MotionEvent event )
    {
        int dpadState = 0;

        float leftRight = event.getAxisValue( MotionEvent.AXIS_HAT_X );
        float upDown    = event.getAxisValue( MotionEvent.AXIS_HAT_Y );

        if( leftRight < -0.5f )
            dpadState |= BUTTON_DPAD_LEFT;
        else if( leftRight > 0.5f )
            dpadState |= BUTTON_DPAD_RIGHT;

        if( upDown < -0.5f )
            dpadState |= BUTTON_DPAD_UP;
        else if( upDown > 0.5f )
            dpadState |= BUTTON_DPAD_DOWN;

        m_CurrentDpadState = dpadState;
        return dpadState;
    }

    public int getPreviousDpadState()
    {
        return m_PreviousDpadState;
    }

    /**
     * Face, shoulder, thumb, start and select key codes map to button bits; any other code,
     * including d-pad key codes, gives 0. For example, KEYCODE_BUTTON_Y gives BIT(15) = 32768.
     */
    public int getKeyCode( int keyCode )
    {
        int gameControllerKey = 0;

        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BUTTON_A:
                gameControllerKey = BUTTON_A;
                break;

            case KeyEvent.KEYCODE_BUTTON_B:
                gameControllerKey = BUTTON_B;
                break;

            case KeyEvent.KEYCODE_BUTTON_X:
                gameControllerKey = BUTTON_X;
                break;

            case KeyEvent.KEYCODE_BUTTON_Y:
                gameControllerKey = BUTTON_Y;
                break;

            case KeyEvent.KEYCODE_BUTTON_L1:
                gameControllerKey = BUTTON_LEFT_SHOULDER;
                break;

            case KeyEvent.KEYCODE_BUTTON_R1:
                gameControllerKey = BUTTON_RIGHT_SHOULDER;
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                gameControllerKey = BUTTON_LEFT_THUMB;
                break;

            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                gameControllerKey = BUTTON_RIGHT_THUMB;
                break;

            case KeyEvent.KEYCODE_BUTTON_START:
                gameControllerKey = BUTTON_START;
                break;

            case KeyEvent.KEYCODE_BUTTON_SELECT:
                gameControllerKey = BUTTON_BACK;
                break;

            default:
                gameControllerKey = 0;
        }

        return gameControllerKey;
    }

    public State getCurrentState()
    {
        return m_CurrentState;
    }

    public State getPreviousState()
    {
        return m_PreviousState;
    }

    /**
     * Copies values instead of swapping references, so the objects returned by getCurrentState and
     * getPreviousState stay the same instances across frames.
     */
    public void updateState()
    {
        m_PreviousState.axisX        = m_CurrentState.axisX;
        m_PreviousState.axisY        = m_CurrentState.axisY;
        m_PreviousState.axisZ        = m_CurrentState.axisZ;
        m_PreviousState.axisRZ       = m_CurrentState.axisRZ;
        m_PreviousState.axisLTrigger = m_CurrentState.axisLTrigger;
        m_PreviousState.axisRTrigger = m_CurrentState.axisRTrigger;

        m_PreviousDpadState = m_CurrentDpadState;
    }

    public float filterDeadZone( float value )
    {
        // The comparison is strict, so exactly ±0.05 becomes 0; values that pass keep their sign.
        return Math.abs( value ) > DEAD_ZONE ? value : 0.0f;
    }

    public int getControllerIndex()
    {
        return m_ControllerIndex;
    }

}
