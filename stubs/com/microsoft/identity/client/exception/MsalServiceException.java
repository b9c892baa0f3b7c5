/*
 * Stand-in for MSAL's MsalServiceException (com.microsoft.identity.client.exception): a sign-in
 * error returned by the identity service.
 */
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {

    public MsalServiceException(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
