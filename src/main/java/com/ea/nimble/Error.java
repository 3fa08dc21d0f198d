package com.ea.nimble;

/**
 * A failure reported to a caller: a code and a message.
 */
public class Error {
    public enum Code { INVALID_ARGUMENT, NOT_AVAILABLE, SYSTEM_UNEXPECTED, UNSUPPORTED }

    private final Enum<?> m_code;
    private final String m_message;

    public Error(Code code, String message) {
        this((Enum<?>) code, message);
    }

    protected Error(Enum<?> code, String message) {
        m_code = code;
        m_message = message;
    }

    @Override
    public String toString() {
        return "Error(" + m_code + "): " + m_message;
    }
}
