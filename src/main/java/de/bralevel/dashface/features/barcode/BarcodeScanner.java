package de.bralevel.dashface.features.barcode;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.interfaces.IBarcodeResultHandler;

/**
 * Starts a ZXing scan and passes the result to the most recent callback.
 */
public class BarcodeScanner implements IBarcodeResultHandler {
    private IBarcodeCallback mCallback;

    public void requestBarcode(RootViewActivity activity, IBarcodeCallback callback) {
        // A null callback starts no scan, since the result would have no receiver.
        if (callback == null) {
            return;
        }

        this.mCallback = callback;
        //Set our handler in the Activity, so that we get the BarcodeResult
        activity.setBarcodeResultHandler(this);

        //Show Scanner view with the help of ZXing
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setOrientationLocked(false); //allow Landscape and Portrait
        integrator.initiateScan(); //start the scan Activity
    }

    @Override
    public void handleBarcodeResult(IntentResult scanResult) {
        scanResult.getContents();
        if (mCallback != null) {
            mCallback.onBarcodeResult(scanResult.getContents());
        }
    }
}
