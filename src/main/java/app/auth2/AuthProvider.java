/*
 * Contract for an auth source: an asynchronous token request, a session id getter and a listener
 * setter.
 */
package app.auth2;

import com.google.android.gms.tasks.Task;

public interface AuthProvider {

    Task<String> requestToken();//请求 Token

    String getSessionId();

    void setAuthListener(AuthListener listener);

    interface AuthListener {
    }
}
