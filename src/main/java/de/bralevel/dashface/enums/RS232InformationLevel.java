package de.bralevel.dashface.enums;

/**
 * Declaration order defines ordinal(), from logging nothing up to both directions.
 */
public enum RS232InformationLevel {

    /** Es werden keine Informationen zu Kommunikation protokolliert */
    NOTHING,
    /** Es werden nur gesendete Kommnados protokolliert */
    SENT_COMMANDS,
    /** Es werden nur empfangene Werte protokolliert */
    RECEIVED_VALUES,
    /** Es werden gesendete Kommandos und empfangene Werte protokolliert */
    SENT_AND_RECEIVED;
}
