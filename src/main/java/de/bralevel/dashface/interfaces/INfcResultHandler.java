/*
 * Receives an NFC read result as a string.
 */
package de.bralevel.dashface.interfaces;

public interface INfcResultHandler
{
    void handleNfcResult(String nfcResult);
}
