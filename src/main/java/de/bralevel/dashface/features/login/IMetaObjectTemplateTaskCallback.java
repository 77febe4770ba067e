package de.bralevel.dashface.features.login;

/**
 * Callback for {@link de.bralevel.dashface.features.login.MetaObjectTemplateTask}.
 */
public interface IMetaObjectTemplateTaskCallback
{
    /**
     * Called when task completed.
     *
     * @param success {@code true} if everything was ok.
     */
    void onMetaObjectTemplateTaskCallbackCompleted(boolean success);
}
