/*
 * Shows an alert dialog with one text field for entering or editing a value, set up in the
 * constructor for numbers, passwords, a length limit, autocorrect or a single line. The entered
 * text reaches the OnTextSetListener from the OK button through onClick or, in single-line mode,
 * from the keyboard's done or Enter action through onEditorAction. show() fills in the initial
 * text and, 200 ms later, focuses the field, opens the soft keyboard and sets mIsInitialized,
 * which gates the optional per-keystroke IKeyDownListener reports. updateText changes the title
 * and text of an existing dialog and keeps the stored initial text in step.
 */
package de.bralevel.dashface.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.helper.KeycodeTextWatcher
import de.bralevel.dashface.helper.LimitedEditText
import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.interfaces.IKeyDownListener

class TextDialog @JvmOverloads constructor(
    context: Context,
    callBack: OnTextSetListener?,
    keyDownListener: IKeyDownListener?,
    title: String?,
    private var text: String?,
    isNumber: Boolean,
    useAutoCorrect: Boolean,
    singleLine: Boolean,
    maxLength: Int,
    private val isPassword: Boolean = false
) :
    AlertDialog(context), DialogInterface.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Same as the primary constructor but without a key listener, so no per-keystroke reports are
     * made.
     */
    @JvmOverloads constructor(
        context: Context,
        callBack: OnTextSetListener?,
        title: String?,
        text: String?,
        isNumber: Boolean,
        useAutoCorrect: Boolean,
        singleLine: Boolean,
        maxLength: Int,
        isPassword: Boolean = false
    ) : this(context, callBack, null, title, text, isNumber, useAutoCorrect, singleLine, maxLength, isPassword)

    /**
     * Receives the field and its text when input is confirmed; for password dialogs the text
     * argument is null, so the value must be read from the view.
     */
    interface OnTextSetListener {
        fun onTextSet(view: EditText?, text: String?)
    }

    private val mEditText: LimitedEditText
    private val mCallBack: OnTextSetListener?
    private val mTitle: String?
    private var mIsInitialized = false

    init {
        val factory = LayoutInflater.from(context)
        val view = factory.inflate(R.layout.edit_text_dialog, null)
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this)
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), null as DialogInterface.OnClickListener?)
        mCallBack = callBack
        mTitle = title
        setTitle(title)
        mEditText = view.findViewById<View>(R.id.edit1) as LimitedEditText
        // A value of 0 or below leaves the length unlimited.
        if (maxLength > 0) {
            mEditText.maxTextSize = maxLength
            mEditText.inputType = mEditText.inputType or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        if (singleLine) {
            mEditText.maxLines = 1
            mEditText.setSingleLine()
            mEditText.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            mEditText.setOnEditorActionListener(this)
        }
        if (useAutoCorrect) {
            mEditText.setRawInputType(mEditText.inputType or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_CLASS_TEXT)
        }

        // Replaces the whole input type, so the autocorrect and no-suggestion flags set above are
        // dropped for numeric fields.
        if (isNumber) {
            mEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            mEditText.addTextChangedListener(object : KeycodeTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    // OK stays enabled for an empty field, so clearing a number is allowed; any
                    // other text must pass Util.isNumeric.
                    getButton(BUTTON_POSITIVE).isEnabled = s.toString().isEmpty() || Util.isNumeric(s.toString())
                }
            })
        }

        if (keyDownListener != null) {
            mEditText.addTextChangedListener(object : KeycodeTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    // False until the delayed block in show() runs, so the initial text set
                    // by show() is not reported as typing.
                    if (mIsInitialized) {
                        // With a keycode, reports the new text, the typed character (empty for
                        // backspace) and its code; without one, reports the text with an empty
                        // character and -1.
                        keycode?.let {
                            keyDownListener.onKeyDown(s.toString(), if (isBackSpace) "" else it.toString(), it.code)
                        } ?: keyDownListener.onKeyDown(
                            s.toString(),
                            "",
                            -1
                        )
                    }
                }
            })
        }

        // Runs last, so a password dialog ends up with a plain text password type even when
        // isNumber was also set.
        if (isPassword) {
            mEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        setView(view)
    }

    /**
     * Bound only to the OK button; Cancel has no listener and just closes the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (mCallBack != null) {
            mEditText.clearFocus()
            mCallBack.onTextSet(mEditText, if (isPassword) null else mEditText.text.toString())
        }
    }

    /**
     * Registered only for single-line fields. Returns true for every action, so actions other than
     * done or Enter are consumed without effect.
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (mCallBack != null) {
                mEditText.clearFocus()
                mCallBack.onTextSet(mEditText, if (isPassword) null else mEditText.text.toString())
            }
            dismiss()
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set after super.onCreate, when the window exists; full width and adjust-resize let the
        // dialog shrink above the keyboard instead of being covered by it.
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.attributes = lp
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun show() {
        super.show()

        // If there is any initial text, put it in the edittext
        if (text != null) {
            // The cursor is placed after the initial text.
            mEditText.setText(text)
            mEditText.setSelection(mEditText.length())
        }

        // Focus the input and open the keyboard shortly after the dialog is shown
        mEditText.postDelayed({
            // Clearing first makes requestFocus move focus even if the field already held it.
            mEditText.clearFocus()
            mEditText.requestFocus()
            val imeManager =
                DashfaceApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imeManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT)

            // Never reset, so on a later show() the setting of the initial text is reported to the
            // key listener.
            mIsInitialized = true
        }, 200)
    }

    /**
     * Does not update text, so a later show() still restores the earlier initial value.
     */
    fun setText(text: String?) {
        mEditText.setText(text)
    }

    fun updateText(title: String?, detailText: String?) {
        setTitle(title)
        // Kept in sync so a later show() shows the new text.
        text = detailText
        mEditText.setText(detailText)
    }
}
