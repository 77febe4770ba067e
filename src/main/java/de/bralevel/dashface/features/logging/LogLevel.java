/*
 * Categories for log entries; LoggableSQLiteStatement logs its statements under SQLite.
 */
package de.bralevel.dashface.features.logging;

/**
 * Enum for logging levels.
 */
public enum LogLevel
{
    Info,
    Exception,
    SQLite,
    ScriptingCall,
    ScriptingNativeCall,
    ScriptingLog,
    Network,
    PushNotification

}
