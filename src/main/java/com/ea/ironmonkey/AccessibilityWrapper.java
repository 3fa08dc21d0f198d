/*
 * Exposes regions that native code reports to Android accessibility services as virtual views of
 * one host View, through the ExploreByTouchHelper callbacks. Native code creates nodes with
 * CreateAccessibilityInfo, sets their label and frame, and removes them with
 * RemoveAccessiblityInfoObj. Hit tests go back to native code through GetAccessibilityElementAt,
 * and the node found there is cached as the last hovered child, so populating that node next needs
 * no list scan. The node list is guarded by this object's monitor. View changes and focus events
 * are posted to the UI thread through RunOnUiThread.
 */
package com.ea.ironmonkey;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityWrapper extends ExploreByTouchHelper
{
    private static final String TAG = "osiris-android";

    private final View m_View;
    private final AccessibilityManager       m_AccessibilityManager;     

    /**
     * Registered nodes in creation order. Every read and write of this list happens under the lock
     * on this object, either in a synchronized block or in a synchronized method.
     */
    private final List<OsirisAccessibilityInfo>   m_Nodes = new ArrayList<>();
    /**
     * Node from the latest hit test, or null; cleared when that node is removed. It is read
     * without the lock, so FindInfoByID copies it to a local before comparing.
     */
    protected OsirisAccessibilityInfo m_LastHoveredChild = null;

    public AccessibilityWrapper( View view )
    {
        super(view);
        Log.v( TAG, "AccessibilityWrapper::AccessibilityWrapper" );
        m_View = view;
        m_AccessibilityManager = (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // OnCreateAccessibilityWrapper runs first, then the initial status is pushed, so the
        // view's will-not-draw flag matches whether touch exploration is on now.
        OnCreateAccessibilityWrapper();

        boolean IS_START_ACTIVE = IsVoiceOverActive();
        OnVoiceOverStatusChanged(IS_START_ACTIVE);
    }

    private native void OnCreateAccessibilityWrapper();

    private native int GetRendererFrameID();

    private native OsirisAccessibilityInfo GetAccessibilityElementAt( int x, int y );

    /**
     * The host view draws only while the screen reader is active: IS_ACTIVE false leads to
     * setWillNotDraw(true). View methods belong on the UI thread, so the change is posted there.
     */
    public void OnVoiceOverStatusChanged( final boolean IS_ACTIVE )
    {
        final AccessibilityWrapper WRAPPER = this;
        final boolean SET_WILL_NOT_DRAW = !IS_ACTIVE;

        RunOnUiThread(new Runnable()
        {
            public void run()
            {
                WRAPPER.m_View.setWillNotDraw(SET_WILL_NOT_DRAW);
            }
        });
    }

    public boolean IsVoiceOverActive()
    {
        // Both must hold: accessibility enabled alone, with touch exploration off, gives false.
        boolean out = m_AccessibilityManager.isEnabled() && m_AccessibilityManager.isTouchExplorationEnabled();
        return out;
    }

    /**
     * Returns whether NODE was in the list, but the hover cache and focus are cleared even when it
     * was not. If NODE holds accessibility focus, a focus-cleared event for its id is posted to
     * the UI thread; the id is copied to a local first, so the runnable never reads NODE.
     */
    public boolean RemoveAccessiblityInfoObj( OsirisAccessibilityInfo NODE )
    {
        boolean out = false;
        synchronized(this)
        {
            out = m_Nodes.remove(NODE);
        }

        if ( NODE == m_LastHoveredChild )
        {
            m_LastHoveredChild = null;
        }

        if ( NODE.GetNodeID() == this.getAccessibilityFocusedVirtualViewId() )
        {
            final int view_id = NODE.GetNodeID();
            RunOnUiThread(new Runnable()
            {
                public void run()
                {
                    sendEventForVirtualView(view_id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                }
            });
        }

        return out;
    }

    /**
     * Registers a new node bound to the host view so getVisibleVirtualViews and FindInfoByID can
     * see it; the caller keeps the reference to update and later remove it.
     */
    public synchronized OsirisAccessibilityInfo CreateAccessibilityInfo()
    {
        Log.v( TAG, "AccessibilityWrapper::CreateAccessibilityInfo" );

        OsirisAccessibilityInfo node = new OsirisAccessibilityInfo(m_View);
        m_Nodes.add(node);
        return node;
    }

    /**
     * Only forwards to the node; no event is sent here, so the new label is seen when the helper
     * next populates that node.
     */
    public void UpdateContentDesc( OsirisAccessibilityInfo NODE, String label )
    {
        Log.v( TAG, "AccessibilityWrapper::UpdateContentDesc: " + label );
        NODE.UpdateContentDesc(label);
    }

    public void UpdateFrame( OsirisAccessibilityInfo NODE, int x, int y, int width, int height )
    {
        NODE.UpdateFrame(x, y, width, height);
    }

    /**
     * getVirtualViewAt stores the node it finds, so populating that same id next needs no scan.
     * Otherwise the list is scanned under the lock, and null is returned when no node has the id,
     * for example after it was removed.
     */
    protected OsirisAccessibilityInfo FindInfoByID( int virtualViewId )
    {
        final OsirisAccessibilityInfo lastHovered = m_LastHoveredChild;
        if (lastHovered != null &&
            virtualViewId == lastHovered.GetNodeID())
        {
            return lastHovered;
        }

        synchronized(this)
        {
            final int COUNT = m_Nodes.size();
            for (int i = 0; i < COUNT; ++i)
            {
                OsirisAccessibilityInfo child = m_Nodes.get(i);
                if (child.GetNodeID() == virtualViewId)
                {
                    return child;
                }
            }

            return null;
        }
    }

    // OVERRIDES

    /**
     * ExploreByTouchHelper override
     *
     * @param x touch screen x
     * @param y touch screen y
     * @return current touched child item
     */
    @Override
    protected int getVirtualViewAt(float x, float y)
    {
        // Coordinates are truncated to whole pixels for the native hit test; the result replaces
        // the hover cache even when it is null.
        OsirisAccessibilityInfo child = GetAccessibilityElementAt((int) x, (int) y);
        m_LastHoveredChild = child;
        if ( child != null )
        {
            return child.GetNodeID();
        }

        return -1;
    }

    /**
     * ExploreByTouchHelper override
     *
     * @param virtualViewIds receives the ids of all registered nodes
     */
    @Override
    protected synchronized void getVisibleVirtualViews(List<Integer> virtualViewIds)
    {
        // Reports every registered node in creation order, whatever its frame.
        final int COUNT = m_Nodes.size();
        for (int i = 0; i < COUNT; ++i)
        {
            OsirisAccessibilityInfo child = m_Nodes.get(i);
            virtualViewIds.add(child.GetNodeID());
        }
    }

    /**
     * ExploreByTouchHelper override
     * @param virtualViewId     the node with this id will perform the action
     * @param action            the action constant, e.g. {@link AccessibilityNodeInfo#ACTION_CLICK}
     * @param arguments         argument bundle that depends on the action performed
     * @return                  whether the action has been performed
     */
    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments)
    {
        // ACTION_CLICK is handled only by sending a clicked event for the id. Every other action
        // returns false, so the helper treats it as not performed.
        switch (action)
        {
            case AccessibilityNodeInfo.ACTION_CLICK:
                sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
                return true;
        }

        return false;
    }

    /**
     * ExploreByTouchHelper override
     *
     * @param virtualViewId         the child node id
     * @param node                  the node that is populated for this child
     */
    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node)
    {
        // child is null when the id was removed or was never registered.
        OsirisAccessibilityInfo child = FindInfoByID(virtualViewId);

        node.setPackageName(m_View.getContext().getPackageName());
        node.setClassName(child == null ? "OsirisAccessibilityInfo" : child.getClass().getName());

        // ExploreByTouchHelper needs text or a content description and parent bounds for each
        // node, so a missing node gets a placeholder label and the full host-view rectangle.
        if( child == null )
        {
            Log.v( TAG, "AccessibilityWrapper::onPopulateNodeForVirtualView: Couldn't find virtualViewId " + virtualViewId );
            node.setText("Default label");

            Rect fsRect = new Rect( 0, 0, m_View.getWidth(), m_View.getHeight() );
            node.setBoundsInScreen( fsRect );
            node.setBoundsInParent( fsRect );
        }
        else
        {
            String contentDesc = child.GetContentDesc();
            Rect frame = child.GetFrame();

            // An empty label gets placeholder text instead of a content description, but the node
            // keeps its own frame.
            if( contentDesc == null || contentDesc.isEmpty() )
            {
                Log.v( TAG, "AccessibilityWrapper::onPopulateNodeForVirtualView: the label is empty for virtualViewId " + virtualViewId );
                node.setText("Default label");
                node.setBoundsInScreen( frame );
                node.setBoundsInParent( frame );
            }
            else
            {
                node.setContentDescription( contentDesc );
                node.setBoundsInScreen( frame );
                node.setBoundsInParent( frame );
            }
        }
    }

    /**
     * Runnables are posted through the activity from GameActivity.GetInstance() rather than
     * through the host view.
     */
    protected final void RunOnUiThread( Runnable r )
    {
        GameActivity.GetInstance().runOnUiThread(r);
    }
}
