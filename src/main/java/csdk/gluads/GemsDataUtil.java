/*
 * Prepares player data for rewarded ads. It splits a JSON string into its playerId field, returned
 * Base64 encoded, and the remaining fields, and it builds a combined custom-data JSON within size
 * limits. Strings are encoded as UTF-8 Base64 without line wrapping, and maps are turned into JSON
 * through JsonUtil before encoding.
 */
package csdk.gluads;

import android.text.TextUtils;
import android.util.Base64;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;

import java.nio.charset.Charset;
import java.util.Map;

public class GemsDataUtil {
    public static final String PLAYER_ID = "playerId";

    /**
     * Null or empty input is returned as given; NO_WRAP keeps the output on a single line.
     */
    public static String base64Encode(final String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return jsonString;
        }
        return Base64.encodeToString(jsonString.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP).trim();
    }

    /**
     * Keeps only playerId. Input that fails to parse is returned unencoded, and parsed input
     * without playerId encodes an empty map.
     */
    public static String gemsPlayerIDEncoded(final String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return jsonString;
        }

        Map<String, Object> gemsData;
        try {
            gemsData = JsonUtil.parseJsonObject(jsonString);
        } catch (Throwable th) {
            return jsonString;
        }

        Map<String, Object> playerID = Common.createMap();
        if ((gemsData != null) && gemsData.containsKey(PLAYER_ID)) {
            playerID.put(PLAYER_ID, gemsData.get(PLAYER_ID));
        }
        return base64EncodeMap(playerID);
    }

    /**
     * The complement of gemsPlayerIDEncoded: every field except playerId, or null for empty or
     * unparsable input.
     */
    public static Map<String, Object> gemsCustomData(final String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        Map<String, Object> customData;
        try {
            customData = JsonUtil.parseJsonObject(jsonString);
        } catch (Throwable th) {
            return null;
        }
        if (customData != null) {
            customData.remove(PLAYER_ID);
        }
        return customData;
    }

    /**
     * sdkData is kept only if its Base64 form is at most 1024 chars. oldCustomData is kept as the
     * raw string if it parses as JSON and its length plus the Base64 SDK length is at most 6144,
     * even when sdkData itself was dropped; for example, 1500 SDK chars leave room for 4644. Each
     * rejection is logged and the output is still built.
     */
    public static String buildSplitIDCustomData(final String oldCustomData, final Map<String, Object> sdkCustomData, final String mediation, final YLogger logger) {
        Map<String, Object> customData = Common.createMap();

        String base64SDKData = base64EncodeMap(sdkCustomData);
        if (base64SDKData.length() <= 1024) {
            customData.put("sdkData", base64SDKData);
        } else {
            logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", mediation, "m", "SDK custom data exceeds 1K size limit");
        }

        if (!TextUtils.isEmpty(oldCustomData)) {
            if ((base64SDKData.length() + oldCustomData.length()) <= 6144) {
                try {
                    JsonUtil.parseJsonObject(oldCustomData);
                    customData.put("customData", oldCustomData);
                } catch (Throwable th) {
                    logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", mediation, "m", "Custom data is not a valid json");
                }
            } else {
                logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", mediation, "m", "Overall custom data exceeds 6K size limit");
            }
        }
        return JsonUtil.toJson(customData);
    }

    /**
     * A null map becomes an empty string rather than encoded JSON.
     */
    public static String base64EncodeMap(final Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        return base64Encode(JsonUtil.toJson(map));
    }
}
