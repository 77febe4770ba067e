package de.bralevel.dashface.helper;

import android.text.TextWatcher;

/**
 * Der TextChangeWatcher erkennt nicht ob der Backspace gedrückt wurde.
 */
public abstract class KeycodeTextWatcher implements TextWatcher {

    protected boolean isBackSpace = false;
    protected Character keycode;

    /**
     * This method is called to notify you that, within <code>s</code>, the <code>count</code> characters beginning at
     * <code>start</code> are about to be replaced by new text with length <code>after</code>. It is an error to
     * attempt to make changes to <code>s</code> from this callback.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
    }

    /**
     * This method is called to notify you that, within <code>s</code>, the <code>count</code> characters beginning at
     * <code>start</code> have just replaced old text that had length <code>before</code>. It is an error to attempt to
     * make changes to <code>s</code> from this callback.
     */
    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        isBackSpace = false;

        // Es wurde ein Zeichen gelöscht
        if (before - count == 1) {
            isBackSpace = true;
            keycode = (char) 8;
        }
        // Es wurde ein Zeichen hinzugefügt
        else {
            if (s.length() > 0) {
                // Takes the character after the replaced range, clamped to the last character.
                // Example: typing "x" into "ab|cd" gives s "abxcd", start 2, before 0, so index 2
                // is 'x'.
                keycode = s.charAt(Math.min(start + before, s.length() - 1));
            } else {
                keycode = null;
            }
        }
    }

}
