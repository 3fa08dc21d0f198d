/*
 * Stand-in for the Helpshift support SDK's reason for a failed user authentication (see
 * Helpshift.java); without a service no authentication fails, so it names none.
 */
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
}
