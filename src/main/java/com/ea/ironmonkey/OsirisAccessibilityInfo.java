/*
 * Holds accessibility data for one node: an id from a counter shared by all instances, a content
 * description and a screen frame.
 */
package com.ea.ironmonkey;

import android.graphics.Rect;
import android.view.View;

public class OsirisAccessibilityInfo{
	private static final String	TAG	= "osiris-android";
	protected static int s_NodeCount = 0;			// counter for each NODE added to graph
	
	protected int	m_NodeId;
	protected String m_ContentDesc;
	protected Rect	m_Frame;
	
	public int	GetNodeID() { return m_NodeId; }
	
	public OsirisAccessibilityInfo(View view)
	{
		// The counter can reach -1 only after it wraps past Integer.MAX_VALUE; that id is then
		// skipped and the node gets 0.
		m_NodeId = s_NodeCount++;
		// -1 is never used as a node id
		if( m_NodeId == -1 )
		{
			m_NodeId = s_NodeCount++;
		}
		
		m_Frame = new Rect();
	}

	public void UpdateContentDesc(String contentDesc)
	{
		m_ContentDesc = contentDesc;
	}
	
	public void UpdateFrame(int x, int y, int w, int h)
	{
		// Size becomes edges: (10, 20, 30, 40) gives left 10, top 20, right 40, bottom 60.
		m_Frame.set(x, y, x + w, y + h);
	}
	
	public String GetContentDesc()
	{
		return m_ContentDesc;
	}

	public Rect GetFrame()
	{
		return m_Frame;
	}
}
