/*
 * Bridges intents posted on an EventBus to IAnalytics calls. subscribe builds one instance and
 * registers it for two actions, and onReceive sends LOG_EVENT intents to internal_logEvent and
 * TRACK_REVENUE intents to internal_trackRevenueInUsd, unpacking their extras. Other actions are
 * only logged.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.util.Collections;
import java.util.UUID;

public class AnalyticsSubscriber implements Subscriber
{
    private static final String ACTION_LOG_EVENT = "com.nordanix.intent.action.LOG_EVENT";
    private static final String ACTION_TRACK_REVENUE = "com.nordanix.intent.action.TRACK_REVENUE";

    private final YLogger mLog = YLogger.create(getClass());
    private final IAnalytics mAnalytics;


    /**
     * Private so that instances exist only through subscribe, which registers them at once.
     */
    private AnalyticsSubscriber(IAnalytics analytics)
    {
        mAnalytics = analytics;
    }

    /**
     * One filter covers both actions; the key is passed through to the bus, and the returned
     * subscriber is the registered instance.
     */
    public static Subscriber subscribe(EventBus eventBus, UUID key, IAnalytics analytics)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOG_EVENT);
        filter.addAction(ACTION_TRACK_REVENUE);

        Subscriber ret = new AnalyticsSubscriber(analytics);
        eventBus.subscribe(key, ret, Collections.singleton(filter));

        return ret;
    }

    /*
     * Subscriber methods.
     */

    @Override
    public void onReceive(EventBus eventBus, Intent intent)
    {
        String action = intent.getAction();

        if (ACTION_LOG_EVENT.equals(action))
        {
            logEvent(intent);
        }
        else if (ACTION_TRACK_REVENUE.equals(action))
        {
            trackRevenue(intent);
        }
        else
        {
            mLog.i("ANALYTICS.BROADCAST.ERROR", "m", "unsupported-action", "v", action);
        }
    }

    /**
     * A value stored under the key must be a Number or the cast throws ClassCastException; an
     * absent key gives the default. The bundle itself must not be null.
     */
    private static Number getNumber(Bundle bundle, String key, Number defaultValue)
    {
        Number v = (Number) bundle.get(key);
        return (v != null) ? v : defaultValue;
    }

    //
    // ACTION_LOG_EVENT
    //

    private void logEvent(Intent intent)
    {
        Bundle extras = intent.getExtras();

        String name = intent.getStringExtra("n");
        String st1 = intent.getStringExtra("st1");
        String st2 = intent.getStringExtra("st2");
        String st3 = intent.getStringExtra("st3");

        // Extract all possibly null values from the extras.
        Number nv = getNumber(extras, "v", null);
        Number nl = getNumber(extras, "l", null);
        // Any Number type is narrowed to long, e.g. an Integer 5 gives 5L and a Double 2.9 gives
        // 2L; absent values stay null.
        Long v = (nv != null) ? nv.longValue() : null;
        Long l = (nl != null) ? nl.longValue() : null;
        Bundle data = intent.getBundleExtra("data");

        // The "data" bundle is converted to a map before being forwarded with the name and the
        // three strings.
        mAnalytics.internal_logEvent(name, st1, st2, st3, v, l, CollectionUtil.toMap(data));
    }

    //
    // ACTION_TRACK_REVENUE
    //

    private void trackRevenue(Intent intent)
    {
        // extract all possibly null values from the extras
        double price = getNumber(intent.getExtras(), "price-usd", 0.0D).doubleValue();
        String st1 = intent.getStringExtra("st1");
        String st2 = intent.getStringExtra("st2");
        String st3 = intent.getStringExtra("st3");
        Bundle data = intent.getBundleExtra("data");

        // A missing "price-usd" extra is sent as 0.0 dollars rather than skipped.
        mAnalytics.internal_trackRevenueInUsd(price, st1, st2, st3, CollectionUtil.toMap(data));
    }
}
