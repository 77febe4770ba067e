/*
 * Declares fifteen sliding menu entries as plain constants, with no fields, methods or ordering
 * logic.
 */
package de.bralevel.dashface.enums;

public enum SlidingMenuItem {
    About,
    DownloadCenter,
    ChangePassword,
    Settings,
    OpenSource,
    Logout,
    SQLiteRaw,
    ShowLog,
    StartSynch,
    ToggleOfflineMode,
    Files,
    ExportLog,
    ClearLog,
    LeaveDebugmode,
    PushNotifications
}
