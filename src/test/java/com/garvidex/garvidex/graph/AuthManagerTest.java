package com.garvidex.garvidex.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(silent.error instanceof MsalUiRequiredException);
        assertNull(authManager.acquireToken());
    }

    @Test
    public void interactiveSignInSucceedsLaterAndSilentRequestsThenGetItsToken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder signIn = new Recorder();
        authManager.acquireTokenInteractive(activity, signIn);
        assertNull("the result arrives after the call returns", signIn.result);

        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(signIn.result.getAccessToken());

        Recorder silent = new Recorder();
        authManager.acquireTokenSilent(silent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(signIn.result.getAccessToken(), silent.result.getAccessToken());
        assertEquals(signIn.result.getAccessToken(), authManager.acquireToken().getAccessToken());
    }

    @Test
    public void signOutForgetsTheAccount() throws Exception {
        authManager.acquireTokenInteractive(Robolectric.buildActivity(Activity.class).setup().get(), new Recorder());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(authManager.acquireToken());

        authManager.signOut();

        assertNull(authManager.acquireToken());
        Recorder silent = new Recorder();
        authManager.acquireTokenSilent(silent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(silent.error instanceof MsalUiRequiredException);
    }

    static class Recorder implements AuthenticationCallback {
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
