/*
 * Stand-in for MSAL's IAuthenticationResult (com.microsoft.identity.client), the result of a
 * Microsoft sign-in or token request. It keeps the member the app calls: the access token.
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    String getAccessToken();
}
