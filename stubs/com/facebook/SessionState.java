/* Stand-in for the Facebook SDK's SessionState: the states that the Session stand-in goes through. */
package com.facebook;

/**
 * Three states only; the SDK's SessionState also has OPENING, CLOSED_LOGIN_FAILED and others.
 */
public enum SessionState {
    CREATED, OPENED, CLOSED
}
