/*
 * Receives the text read by a barcode scan.
 */
package de.bralevel.dashface.features.barcode;

public interface IBarcodeCallback {
    void onBarcodeResult(String data);
}
