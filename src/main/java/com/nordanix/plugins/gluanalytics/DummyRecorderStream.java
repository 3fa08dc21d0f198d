/*
 * Implements IRecordStream with empty bodies, so flushes, the storage limit and every saved record
 * are all ignored.
 */
package com.nordanix.plugins.gluanalytics;

public class DummyRecorderStream implements IRecordStream
{

    @Override
    public void flush()
    {

    }

    @Override
    public void setMaxStorageSize(final long sizeInBytes)
    {

    }

	@Override
	public void saveRecord(String streamName, String recordJson) {

	}

}
