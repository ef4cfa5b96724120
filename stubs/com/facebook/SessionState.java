/*
 * Stand-in for the Facebook SDK 3 SessionState: the states that the app and the Session
 * stand-in name.
 */
package com.facebook;

/**
 * Lacks the SDK's OPENING and OPENED_TOKEN_UPDATED states.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
