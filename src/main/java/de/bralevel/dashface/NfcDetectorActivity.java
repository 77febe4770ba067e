package de.bralevel.dashface;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;

/**
 * Catches NFC tags while the activity is in front (foreground dispatch) and hands every tag
 * intent, the starting one included, to nfcIntentDetected. Without an adapter nothing arrives.
 */
public abstract class NfcDetectorActivity extends BaseActivity {
    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;

    public abstract void nfcIntentDetected(Intent intent, String action);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The tag comes back to this instance through onNewIntent. The intent must be mutable so
        // the system can add the tag extras.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        if (savedInstanceState == null) {
            detectNfcIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No filters and no tech lists: every tag is delivered while this activity is in front.
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        detectNfcIntent(intent);
    }

    private void detectNfcIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            nfcIntentDetected(intent, action);
        }
    }
}
