/*
 * Runs scripted commands over a serial link and collects their answers. runCommandItem stores the
 * current command, resets the collected answer, refreshes the console and sends the command.
 * onDataReceived then appends the printable bytes of each incoming chunk. When a chunk ends in
 * byte 0x11, the whole answer is handed to the ScriptingContainer with the command's index and
 * callback id. Initialization and cancellation results go to the same container.
 */
package de.bralevel.dashface.scripting;

import com.hoho.android.usbserial.util.HexDump;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.SerialInterfaceBaseWorker;

public class SerialInterfaceScriptingWorker extends SerialInterfaceBaseWorker {
    private final ScriptingContainer mScriptingContainer;
    private final boolean mShowCommandTicker;
    private final int mCommandCount;
    /**
     * Command currently awaiting its answer. The completion report reads it, so a command started
     * before the previous answer ends would have that answer reported under the new item.
     */
    private SerialInterfaceCommandItem commandItem;
    /**
     * Answer text collected across chunks for the current command; runCommandItem resets it to
     * empty.
     */
    private String mCombinedAnswer;

    public SerialInterfaceScriptingWorker(ScriptingContainer scriptingContainer, boolean showCommandTicker, int commandCount) {
        mScriptingContainer = scriptingContainer;
        mShowCommandTicker = showCommandTicker;
        mCommandCount = commandCount;
    }

    @Override
    protected void onDataReceived(byte[] data) {
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // Keeps only printable ASCII (32..126), so control bytes, the 0x11 terminator
                // included, never reach the answer. For example, bytes 'O','K',0x0D,0x11 add "OK".
                if (data[i] >= 32 && data[i] <= 126)
                    builder.append(new String(data, i, 1));
            }
            String string = builder.toString();
            mCombinedAnswer += string;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // 0x11 marks the end of an answer
        byte charEnd = HexDump.hexStringToByte("11");
        // Completion depends on the last byte of this chunk alone.
        if( data[data.length-1] == charEnd) {
            appendConsoleText(DashfaceApplication.getInstance().getString(R.string.rs232_recieved_data));
            mScriptingContainer.onSerialInterfaceAnswerReceived(commandItem.commandIndex, commandItem.command, mCombinedAnswer, commandItem.callbackId);
        }
    }

    @Override
    protected void serialInterfaceInitialized(boolean isInitialized) {
        mScriptingContainer.onSerialInterfaceInitialized(isInitialized);
    }

    @Override
    public void cancel() {
        internalCancel();
        mScriptingContainer.onSerialInterfaceUserCancelled();
    }

    /**
     * Cancels like cancel() but reports no user cancellation to the container; an empty command is
     * sent instead.
     */
    public void cancelByScript() {
        internalCancel();
        sendData("");
    }

    public void close() {
        closeConsole();
        closeSerialInterface();
    }

    public SerialInterfaceCommandItem getCommandItem() {
        return commandItem;
    }

    public void runCommandItem(SerialInterfaceCommandItem commandItem) {
        this.commandItem = commandItem;
        mCombinedAnswer = "";
        updateConsoleText();
        sendData(commandItem.command);
    }

    private void updateConsoleText() {
        clearConsoleText();
        if (mShowCommandTicker)
            appendConsoleText(DashfaceApplication.getInstance().getString(R.string.rs232_sent_count,(commandItem.commandIndex + 1),mCommandCount));
        if (!(commandItem.informationText.equals("")))
            appendConsoleText(commandItem.informationText);
    }

    /**
     * Resets the inherited cancel step to 0 and flags cancellation. Only the console is closed
     * here; the serial interface stays open until cancelFinished.
     */
    private void internalCancel() {
        mCancelStep = 0;
        mIsCancelled = true;
        closeConsole();
    }

    @Override
    public void cancelFinished() {
        closeSerialInterface();
        mScriptingContainer.onSerialInterfaceCancelled();
    }
}
