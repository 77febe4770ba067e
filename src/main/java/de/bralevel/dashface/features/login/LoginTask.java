package de.bralevel.dashface.features.login;

import android.os.AsyncTask;

import de.bralevel.dashface.features.handshake.HandshakeResult;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.network.LogonNetworkTask;

/**
 * Asynchron login task.
 */
public class LoginTask extends AsyncTask<Void, Integer, Object>
{

    private final LogonNetworkTask mLogonNetworkTask;
    ILoginCallback mCallback;
    final boolean wasLogging;

    public LoginTask(final CoreModel coreModel, final HandshakeResult handshakeData, boolean forcedLogin, ILoginCallback completedCallback)
    {
        mCallback = completedCallback;
        mLogonNetworkTask = new LogonNetworkTask(coreModel, handshakeData, forcedLogin);
        wasLogging = CoreModel.getInstance().getCredentials().getClientLoggingEnabled();
    }

    @Override
    protected Object doInBackground(Void... voids)
    {
        // The network call runs synchronously here on the background thread.
        mLogonNetworkTask.start();
        return mLogonNetworkTask.getResponse();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);
        // Runs on the UI thread. connected comes from the network task, not from the result type.
        // Any non-Exception result, including null, gives loggedIn true.
        mCallback.onLoginTaskCompleted(mLogonNetworkTask.isSuccess(), !(result instanceof Exception), mLogonNetworkTask.getMessage());
    }
}
