/*
 * Stand-in for MSAL's MsalClientException (com.microsoft.identity.client.exception): a sign-in
 * error raised on the device side.
 */
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {

    public MsalClientException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
