/*
 * Stand-in for the AWS Kinesis recorder (aws-android-sdk-kinesis is not served). Records are kept
 * in the given directory, one file a stream and one Base64 line a record, up to the configured
 * size. submitAllRecords sends each stream's records as one JSON POST
 * {"StreamName":..,"Records":[{"Data":base64,"PartitionKey":..}]} to the endpoint that the system
 * property "aws.kinesis.endpoint" names, and deletes them once it answers 2xx. With no endpoint
 * set, the service cannot be reached: an UnknownHostException, and the records stay.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Base64;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KinesisRecorder {
    public static final String ENDPOINT_PROPERTY = "aws.kinesis.endpoint";

    private final File directory;
    private final KinesisRecorderConfig config = new KinesisRecorderConfig();

    /**
     * Region and credentials are ignored in this stub; the real recorder builds its Kinesis client
     * from them to sign and route requests.
     */
    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider) {
        this.directory = directory;
        directory.mkdirs();
    }

    public KinesisRecorderConfig getKinesisRecorderConfig() {
        return config;
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        byte[] line = (Base64.encodeToString(data, Base64.NO_WRAP) + "\n").getBytes(StandardCharsets.US_ASCII);
        if (getDiskBytesUsed() + line.length > config.getMaxStorageSize()) {
            throw new AmazonClientException("Kinesis recorder storage is full");
        }
        try {
            Files.write(new File(directory, streamName).toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new AmazonClientException("Failed to save the record", e);
        }
    }

    public synchronized long getDiskBytesUsed() {
        long used = 0;
        for (File file : directory.listFiles()) {
            used += file.length();
        }
        return used;
    }

    public synchronized void submitAllRecords() {
        // This stub takes the endpoint from a system property and posts unsigned JSON, where the
        // real recorder sends signed requests to the Kinesis endpoint of its region.
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        for (File file : directory.listFiles()) {
            if (endpoint == null) {
                throw new AmazonClientException("Unable to reach Kinesis", new UnknownHostException("no endpoint set"));
            }
            try {
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII);
                JSONArray records = new JSONArray();
                for (String data : lines) {
                    records.put(new JSONObject().put("Data", data).put("PartitionKey", UUID.randomUUID().toString()));
                }
                byte[] body = new JSONObject().put("StreamName", file.getName()).put("Records", records).toString()
                        .getBytes(StandardCharsets.UTF_8);
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code / 100 != 2) {
                    throw new AmazonClientException("Kinesis answered " + code);
                }
                file.delete();
            } catch (IOException | JSONException e) {
                throw new AmazonClientException("Failed to submit records", e);
            }
        }
    }
}
