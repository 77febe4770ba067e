package de.bralevel.dashface;

import android.os.Bundle;

import de.bralevel.dashface.databinding.LogActivityBinding;
import de.bralevel.dashface.features.logging.LogDatabaseService;

/**
 * Debug view of the app log: the rows of the Logging table, newest first, as text.
 */
public class LogDebugActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogActivityBinding binding = LogActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle("Debug-LOG");

        binding.consoleText.setText(LogDatabaseService.INSTANCE.getStringFromRaw(
                "SELECT LogDate, Level, Context, Description, Message, Stacktrace FROM Logging ORDER BY rowid DESC"));
    }
}
