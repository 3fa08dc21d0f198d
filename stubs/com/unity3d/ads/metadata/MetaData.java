/*
 * Stand-in for Unity Ads 3's metadata (see UnityAds): values are gathered by set and written to
 * the device log by commit.
 */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetaData {

    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        mValues.put(key, value);
        return true;
    }

    public void commit() {
        Log.d("UnityAds", "meta data " + mValues);
    }
}
