package csdk.glucentralservices.network;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A request's result; code -1 (with the exception) when the request failed.
 */
public class NetworkResponse {
    public final int code;
    public final byte[] body;
    /**
     * One value a header, its name in any case: repeated values are joined with ", ". Null when
     * there was no response.
     */
    public final Map<String, String> responseHeaders;
    public final Exception exception;

    public NetworkResponse(int code, byte[] body, Map<String, List<String>> headerFields, Exception exception) {
        this.code = code;
        this.body = body;
        this.exception = exception;
        if (headerFields == null) {
            responseHeaders = null;
        } else {
            responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> kv : headerFields.entrySet()) {
                // The status line comes under the null key.
                if (kv.getKey() != null) {
                    responseHeaders.put(kv.getKey(), TextUtils.join(", ", kv.getValue()));
                }
            }
        }
    }
}
