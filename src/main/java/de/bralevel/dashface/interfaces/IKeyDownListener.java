package de.bralevel.dashface.interfaces;

public interface IKeyDownListener
{
    /**
     * Passes the full text, the typed key and its key code.
     */
    void onKeyDown(String fullString, String key, int keyCode);
}
