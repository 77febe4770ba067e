package de.bralevel.dashface.interfaces;

// Benachrichtigterhandler für onPause

public interface IActivityOnPauseListener
{
    // handlet das OnPause
    void onActivityPause();
}
