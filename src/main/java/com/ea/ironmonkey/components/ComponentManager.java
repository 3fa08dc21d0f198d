/*
 * Keeps one shared registry of GameComponent objects and fans each activity and surface callback
 * out to them, so a caller needs to call only this object. Components are invoked in the order
 * they were added, and hasComponent lets one component check that another is registered, as
 * SensorsComponent does for ScreenOrientationComponent before building sensors. Every forwarding
 * loop walks the live list with an iterator, so calling add or remove from inside a forwarded
 * callback would throw ConcurrentModificationException.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ComponentManager extends GameComponent
{
    /**
     * Insertion order is callback order, and duplicates are kept, so a component added twice
     * receives every callback twice.
     */
    private ArrayList<GameComponent> m_Components = new ArrayList<GameComponent>();
    private static ComponentManager s_Inst;

    private ComponentManager()
    {
    }

    /**
     * Created lazily on the first call with no locking; every caller after that shares this
     * instance and its component list.
     */
    public static ComponentManager getInstance()
    {
        if( s_Inst == null )
        {
            s_Inst = new ComponentManager();
        }
        return s_Inst;
    }

    /**
     * Order of add matters: a component registered before another gets each lifecycle callback
     * first, onCreate included.
     */
    public void add( GameComponent component )
    {
        m_Components.add( component );
    }

    /**
     * Removes only the first entry that matches by equals; a component added twice stays
     * registered once, and removing one that was never added does nothing.
     */
    public void remove( GameComponent component )
    {
        m_Components.remove(component);
    }

    /**
     * Compares the exact runtime class, so an instance of a subclass of klass does not count; an
     * empty list gives false.
     */
    public boolean hasComponent( Class<? extends GameComponent> klass)
    {
        for(GameComponent component : m_Components)
        {
            if(component.getClass() == klass)
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void createSurface( SurfaceView surfaceView, ViewGroup viewGroup )
    {
        for(GameComponent component: m_Components)
        {
            component.createSurface(surfaceView, viewGroup);
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
        for(GameComponent component: m_Components)
        {
            component.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the same activity and bundle to every component; the bundle is null on a fresh start,
     * so each component has to cope with that.
     */
    @Override
    public void onCreate( Activity activity, Bundle savedInstanceState )
    {
        for(GameComponent component: m_Components)
        {
            component.onCreate( activity, savedInstanceState );
        }
    }

    @Override
    public void onRestart()
    {
        for(GameComponent component: m_Components)
        {
            component.onRestart();
        }
    }

    @Override
    public void onStart()
    {
        for(GameComponent component: m_Components)
        {
            component.onStart();
        }
    }

    @Override
    public void onStop()
    {
        for(GameComponent component: m_Components)
        {
            component.onStop();
        }
    }

    @Override
    public void onPause()
    {
        for(GameComponent component: m_Components)
        {
            component.onPause();
        }
    }

    @Override
    public void onResume()
    {
        for(GameComponent component: m_Components)
        {

            component.onResume();
        }
    }

    @Override
    public void onDestroy()
    {
        for(GameComponent component: m_Components)
        {
            component.onDestroy();
        }
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        for(GameComponent component: m_Components)
        {
            component.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        for(GameComponent component: m_Components)
        {
            component.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        for(GameComponent component: m_Components)
        {
            component.onSaveInstanceState(outState);
        }
    }

    /**
     * Each component's returned object is discarded and this always returns null, so nothing a
     * component returns here is kept through the manager.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        for( GameComponent component : m_Components )
        {
            component.onRetainNonConfigurationInstance();
        }

        return null;
    }

    @Override
    public void onBackPressed()
    {
        for(GameComponent component: m_Components)
        {
            component.onBackPressed();
        }
    }

    @Override
    public void onNewIntent( Intent intent )
    {
        for(GameComponent component: m_Components)
        {
            component.onNewIntent(intent);
        }
    }

    @Override
    public void surfaceCreated( SurfaceHolder holder )
    {
        for(GameComponent component: m_Components)
        {
            component.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int w, int h )
    {
        for(GameComponent component: m_Components)
        {
            component.surfaceChanged(holder, format, w, h);
        }
    }

    @Override
    public void surfaceDestroyed( SurfaceHolder holder )
    {
        for(GameComponent component: m_Components)
        {
            component.surfaceDestroyed(holder);
        }
    }
}
