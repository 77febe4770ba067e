package de.bralevel.dashface.features.login;

/**
 * Interface for login Task callback.
 */
public interface ILoginCallback
{
    /**
     * loggedIn is false when the logon response was an Exception.
     */
    void onLoginTaskCompleted(boolean connected, boolean loggedIn, String error);
}
