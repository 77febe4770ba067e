/*
 * Sends a list of text commands one at a time over the serial link the base worker opens, and
 * collects each command's reply for the requesting row. Initialization runs command 0. Each
 * received packet is reduced to printable characters and added to the current reply. A packet
 * ending in 0x11 moves on to the next command on the UI thread, and after the last reply finish
 * closes the console and writes the joined replies to the row.
 */
package de.bralevel.dashface.helper;

import com.hoho.android.usbserial.util.HexDump;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.RS232InformationLevel;
import de.bralevel.dashface.views.rows.TextDetailRow;

import java.util.ArrayList;
import java.util.List;

public class RS232Worker extends SerialInterfaceBaseWorker {

    private final TextDetailRow mRequestingRow;
    /**
     * Holds one entry per command, in command order; the entry at index mCurrentCommand is the
     * reply still arriving.
     */
    private final List<String> mResponseList = new ArrayList<>();
    /**
     * Must be set through setCommands before the interface initializes, since runCommand reads it.
     */
    private List<String> mCommands;
    private int mCurrentCommand;

    public RS232Worker(TextDetailRow mRequestingRow) {
        this.mRequestingRow = mRequestingRow;
        this.mInformationLevel = mRequestingRow.getRs232InformationLevel();
    }

    /**
     * Sends nothing when cancelled or when index is past the last command.
     */
    private void runCommand(int index) {
        if (mIsCancelled) return;

        if (index >= mCommands.size()) return;

        if (this.mInformationLevel == RS232InformationLevel.NOTHING)
            clearConsoleText();

        // The resource gets the 1-based position and the total, so index 1 of three commands gives
        // 2 and 3.
        String message = DashfaceApplication.getInstance().getString(R.string.rs232_sent_count,
                index + 1, mCommands.size());

        if (this.mInformationLevel == RS232InformationLevel.SENT_AND_RECEIVED || this.mInformationLevel == RS232InformationLevel.SENT_COMMANDS) {
            appendConsoleText(message + ": " + mCommands.get(index));
        } else {
            appendConsoleText(message);
        }

        sendData(mCommands.get(index));
    }

    private void finish() {
        closeConsole();

        // Drops empty replies and those starting with ".Y" and ends each kept one with a newline,
        // so replies "A", "" and "B" give "A\nB\n".
        final StringBuilder sb = new StringBuilder();
        for (String response : mResponseList) {
            if (!response.equals("") && !response.startsWith(".Y")) {
                sb.append(response).append("\n");
            }
        }

        // The row is changed on the UI thread because finish runs on the serial reader thread.
        DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRequestingRow.setDetailText(sb.toString());

                if (mRequestingRow.getDetailTextChangeDelegate() != null) {
                    System.out.println(sb.toString());
                    mRequestingRow.getDetailTextChangeDelegate().onDetailTextValueChanged(mRequestingRow, sb.toString());
                }
            }
        });
    }

    public void setCommands(List<String> commands) {
        this.mCommands = commands;
    }

    @Override
    protected void onDataReceived(final byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();

            // Keeps only bytes 0x20 to 0x7e, so line breaks and the closing 0x11 never reach the
            // reply.
            for (int i = 0; i < data.length; i++) {
                if (data[i] >= 0x20 && data[i] <= 0x7e)
                    sb.append(new String(data, i, 1));
            }
            String message = sb.toString();

            String receivedMessage = DashfaceApplication.getInstance().getString(R.string.rs232_recieved_data);
            if (this.mInformationLevel == RS232InformationLevel.SENT_AND_RECEIVED || this.mInformationLevel == RS232InformationLevel.RECEIVED_VALUES) {
                appendConsoleText(receivedMessage + ":\n" + message);
            } else {
                appendConsoleText(receivedMessage);
            }

            // A response may arrive split into several serial packages; append them to the current command's response
            if (mResponseList.size() - 1 == mCurrentCommand) {
                String response = mResponseList.get(mCurrentCommand);
                response += message;
                // The current entry is always the last one, so removing it and appending the
                // longer string keeps its index; packets "12" then "34" leave "1234".
                mResponseList.remove(mCurrentCommand);
                mResponseList.add(response);
            } else {
                // This is the first packet of a new command: with command 1 current and one entry
                // stored, a new entry 1 is added.
                mResponseList.add(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A trailing 0x11 marks the end of a response
        if (data[data.length - 1] == HexDump.hexStringToByte("11")) {
            mCurrentCommand++;
            if (mCurrentCommand >= mCommands.size()) {
                finish();
            } else {
                mConsoleView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runCommand(mCurrentCommand);
                    }
                });
            }
        }

    }

    @Override
    protected void serialInterfaceInitialized(boolean success) {
        // Starts the sequence whatever the success flag; later commands follow from
        // onDataReceived.
        runCommand(0);
    }

    @Override
    public void cancelFinished() {

    }

    @Override
    public void cancel() {
        // Makes the base listener begin its reset handshake at the first step.
        this.mCancelStep = 0;
        this.mIsCancelled = true;
        closeConsole();
    }

}
