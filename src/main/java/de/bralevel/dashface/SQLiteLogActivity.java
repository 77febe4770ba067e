/*
 * Provides a debug screen where a typed SQL statement is run against one of several databases,
 * with the textual result shown below the input. The user picks the target database from a
 * single-choice dialog whose rows map by position onto the DB enum. The value held in currentDB
 * then decides which service handles the next press of the run button. Each executed statement is
 * added to a static history list, and a second dialog reloads a chosen entry into the input field.
 * Because the list is static, it outlives this activity instance for as long as the process lives.
 */
package de.bralevel.dashface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.bralevel.dashface.features.configuration.ConfigurationDatabase;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;

import java.util.ArrayList;
import java.util.List;

public class SQLiteLogActivity extends Activity {

	/**
	 * Constant order must match the labels built in selectDB, because the chosen row is turned
	 * back into a constant with values()[which] and the current ordinal preselects the row; e.g.
	 * row 4, "Config-DB", yields Configuration.
	 */
	private enum DB{OfflineMode_2, OfflineMode_3, Logging, Binary, Configuration};
	
	/**
	 * Static, so statements survive recreation of the activity and are shared by every instance in
	 * the process; it is created lazily in onCreate before any listener can read it.
	 */
	private static List<String> history;

	/**
	 * Starts on OfflineMode_3, which is therefore the row preselected the first time the selection
	 * dialog opens.
	 */
	private DB currentDB = DB.OfflineMode_3;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.sqlite_log_activity_view);

        if (history == null) {
        	history = new ArrayList<String>();
		}
        
        final EditText input = (EditText)findViewById(R.id.txtsql);
        final TextView out = (TextView)findViewById(R.id.textView1);
        // Created once per activity and reused for every OfflineMode_3 query.
        final OfflineDatabaseBaseService dbService = new OfflineDatabaseBaseService(DashfaceApplication.getInstance().getCoreModel());
        
        Button go = (Button)findViewById(R.id.button1);
        go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String sql = input.getText().toString();

				// Duplicates are skipped, so each distinct statement appears once in order of
				// first execution; re-running an old statement does not move it to the end.
				if (history.contains(sql) == false) {
					history.add(sql);
				}

				// Focus is cleared and the soft keyboard hidden before the query runs, so the
				// result text is not covered by it.
				input.clearFocus();
				InputMethodManager imm = (InputMethodManager)DashfaceApplication.getInstance().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				
				switch (currentDB) {
				case OfflineMode_2:					
					out.setText(SearchResult.getStringFromRaw(sql));
					break;
				case OfflineMode_3:					
					out.setText(dbService.getStringFromRaw(sql));
					break;
				case Logging:
					out.setText(LogDatabaseService.INSTANCE.getStringFromRaw(sql));
					break;
				case Configuration:
					// Unlike the other branches, this one receives a Cursor and formats it itself;
					// the finally block closes the cursor even when formatting throws.
					final Cursor cursor = ConfigurationDatabase.getDatabase(getApplicationContext()).query(sql, null);
					try {
						out.setText(DatabaseUtils.dumpCursorToString(cursor));
					} finally {
						cursor.close();
					}
					break;
				default:
					break;
				}
				
			}
		});
        
        //DB-Auswahl
        Button btnSelectDB = (Button)findViewById(R.id.buttonDB);
        btnSelectDB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectDB();
			}
		});
        
        Button btnSelectHistory = (Button)findViewById(R.id.buttonHistory);
        btnSelectHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectHistory();
			}
		});
        
        // Shows the label of the initially selected database before the dialog is ever opened.
        setDBText();

	}
	
	private void setDBText() {
		TextView txtDB = (TextView)findViewById(R.id.textView2);
        txtDB.setText("SQL (sqlite) Statement: " + currentDB.toString());
	}
	
	private void selectDB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("DB-Auswahl");
		
		CharSequence[] items = new CharSequence[]{
				"Offlinemode 1/2 DB", 
				"Offlinemode 3 DB", 
				"Log-Datenbank",
				"Binary-DB",
				"Config-DB",
		};
		// A click writes the chosen constant back, refreshes the label and closes the dialog, so
		// the next run uses the new database.
		builder.setSingleChoiceItems(items, currentDB.ordinal(), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentDB = DB.values()[which];
				setDBText();
		        dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog d = builder.create();
		d.show();
	}
	
	private void selectHistory() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("SQL-Auswahl");
		
		// Copied into an array because setSingleChoiceItems takes CharSequence[]; an empty history
		// gives an empty array.
		CharSequence[] items = new CharSequence[history.size()];
		for (int i = 0; i < history.size(); i++) {
			items[i] = history.get(i);
		}
		
		// Preselects the most recently added statement; with an empty history this is -1, which
		// leaves no row checked.
		builder.setSingleChoiceItems(
				items,
				history.size() - 1, 
				new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking an entry only fills the input; the statement runs once the run button is
				// pressed.
				EditText input = (EditText)findViewById(R.id.txtsql);
				input.setText(history.get(which));
		        dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog d = builder.create();
		d.show();
	}

	
}
