package com.nordanix.plugins.gluanalytics;

/**
 * A stream of JSON records: saved on the device, sent on flush.
 */
public interface IRecordStream {
    void saveRecord(String streamName, String record);

    void setMaxStorageSize(long sizeInBytes);

    void flush();
}
