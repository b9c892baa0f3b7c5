/*
 * Stand-in for MSAL's AuthenticationCallback (com.microsoft.identity.client): how an
 * asynchronous sign-in or token request reports its outcome.
 */
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {

    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
