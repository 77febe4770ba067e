package de.bralevel.dashface.interfaces;

public interface IKeyDownListener
{
    /**
     * Passes the selected key, its value and an id.
     */
    void onKeyDown(String selectedKey, String selectedValue, int id);
}
