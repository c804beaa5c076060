/*
 * Declares asynchronous lookups of an installation token, optionally force-refreshed, and of an
 * installation id.
 */
package app.auth;

import com.google.firebase.installations.InstallationTokenResult;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {

    Task<InstallationTokenResult> getToken(boolean forceReftresh);
    Task<String> getId();
}
