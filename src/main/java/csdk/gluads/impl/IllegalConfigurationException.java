/*
 * Unchecked exception that carries a message about a bad configuration.
 */
package csdk.gluads.impl;

public class IllegalConfigurationException extends RuntimeException {
    public IllegalConfigurationException(final String message) {
        super(message);
    }
}
