package de.bralevel.dashface.features.login;

/**
 * Interface for login Task callback.
 */
public interface ILoginCallback
{
    /**
     * disconnect is false when the logon response was an Exception.
     */
    void onLoginTaskCompleted(boolean success, boolean disconnect, String error);
}
