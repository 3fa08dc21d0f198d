/*
 * Stand-in for the AWS Kinesis recorder's settings (aws-android-sdk-kinesis is not served): the
 * most bytes its records may take on the device.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public class KinesisRecorderConfig {
    private long maxStorageSize = 5 * 1024 * 1024;

    public KinesisRecorderConfig withMaxStorageSize(long maxStorageSize) {
        this.maxStorageSize = maxStorageSize;
        return this;
    }

    public long getMaxStorageSize() {
        return maxStorageSize;
    }
}
