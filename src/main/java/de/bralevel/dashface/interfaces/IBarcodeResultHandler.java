/*
 * Receives the zxing IntentResult of a barcode scan.
 */
package de.bralevel.dashface.interfaces;

import com.google.zxing.integration.android.IntentResult;

public interface IBarcodeResultHandler
{
    void handleBarcodeResult(IntentResult result);
}
