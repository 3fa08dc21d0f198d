// Stand-in for the Meta Audience Network SDK, which no reachable registry serves: only the member the
// ads plug-in calls, the data processing options (Limited Data Use) it passes on to that network.
package com.facebook.ads;

public class AdSettings {
    public static void setDataProcessingOptions(String[] options) {
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
    }
}
