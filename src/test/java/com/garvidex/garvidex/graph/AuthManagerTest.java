/*
 * Checks that AuthManager refuses a silent token request before any sign-in: the callback gets
 * MsalUiRequiredException and acquireToken returns null. Recorder keeps the last result or error
 * from MSAL's AuthenticationCallback and is reused by GraphClientTest for its interactive sign-in.
 */
package com.garvidex.garvidex.graph;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Office 365 sign-in through AuthManager, against the MSAL stand-in's local account.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private AuthManager authManager;

    @Before
    public void setUp() {
        authManager = AuthManager.getInstance(RuntimeEnvironment.getApplication());
        // the manager is one per process: start every test signed out
        authManager.signOut();
    }

    @Test
    public void silentRequestNeedsSignInUntilSignedIn() throws Exception {
        Recorder silent = new Recorder();
        authManager.acquireTokenSilent(silent);
        // The callback arrives through the main looper, so the looper is idled before the Recorder
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(silent.error instanceof MsalUiRequiredException);
        // With no signed-in account there is no token to return.
        assertNull(authManager.acquireToken());
    }

    public static class Recorder implements AuthenticationCallback {
        /**
         * Stays null until the matching callback runs; onCancel records nothing.
         */
        IAuthenticationResult result;
        MsalException error;

        @Override
        public void onSuccess(IAuthenticationResult authenticationResult) {
            result = authenticationResult;
        }

        @Override
        public void onError(MsalException exception) {
            error = exception;
        }

        @Override
        public void onCancel() {
        }
    }
}
