package com.ea.nimble;

import java.util.Map;

/** The answer to a request: its data, or an error. */
public interface RequestCallback {
    void callback(Map<String, Object> data, Error error);
}
