/*
 * Stand-in for MSAL's MsalUiRequiredException (com.microsoft.identity.client.exception): a token
 * can't be had silently and the user has to sign in interactively.
 */
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {

    public MsalUiRequiredException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
