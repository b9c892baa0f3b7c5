/*
 * Stand-in for MSAL's MsalException (com.microsoft.identity.client.exception), the base of the
 * sign-in errors; it carries an error code next to the message.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

    private final String errorCode;

    public MsalException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
