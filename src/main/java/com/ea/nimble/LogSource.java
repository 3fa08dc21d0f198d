package com.ea.nimble;

/**
 * A class whose Nimble log lines carry its own title instead of its class name.
 */
public interface LogSource {
    String getLogSourceTitle();
}
