/*
 * A single column cell in a multi-column row that displays a value and, while in editing mode,
 * opens a picker or text dialog that suits the field type. Callers supply the field model, hint,
 * read-only and mixed flags and an observer, then switch both setEditing (which gates clicks and
 * the hint) and setEditingStyle (which attaches the click listener or disables the cell). A click
 * opens a dialog only when both are on. Each dialog writes its result back into the text and
 * reports it through onFieldChanged. currentCalendar parses the current text to preset the date
 * and time pickers.
 */
package de.bralevel.dashface.views.columns

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.dialogs.DateTimePickerDialog
import de.bralevel.dashface.dialogs.TextDialog
import de.bralevel.dashface.helper.Theme
import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.interfaces.IKeyDownListener
import de.bralevel.dashface.models.DataTemplateFieldModel
import java.util.Calendar
import java.util.Date

/**
 * A null context throws at construction because of the non-null assertion, and width becomes a
 * LinearLayout weight rather than a pixel size.
 */
class MultiColumnTextView(context: Context?, width: Float) : AppCompatTextView(context!!), IMultiColumnView {
    private var fieldModel: DataTemplateFieldModel? = null

    /**
     * When true, the cell stays disabled and grey in editing style, so its text cannot be edited.
     */
    private var isMixedText = false
    private var hintText: String? = null
    private var mObserver: MultiColumnObserver? = null
    private var mReadonly = false
    /**
     * Tracks editing mode separately from the style, so the click listener may be attached while
     * clicks still do nothing.
     */
    private var editing = false

    init {
        val h = Util.dpToPx(30, context)
        minHeight = h
        setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Inverse)
        setTextColor(Theme.textColorPrimary())
        setHintTextColor(Color.argb(255, 132, 132, 132))
        // A base width of 0 with a weight lets columns share the row width in proportion; for
        // example, weights 1 and 2 give one third and two thirds.
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, width)
        params.gravity = Gravity.CENTER_VERTICAL
        layoutParams = params
        gravity = Gravity.CENTER_VERTICAL
        // Long values are cut off at the end instead of wrapping.
        ellipsize = TextUtils.TruncateAt.END
    }

    private val onColumnClickedListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (editing) showEditingDialog()
        }
    }

    override fun setEditing(editing: Boolean) {
        this.editing = editing
        // The hint is shown only while editing an empty cell. Otherwise it is cleared, so an empty
        // cell looks blank outside editing.
        setHint(if (editing && text == "") hintText else null)
    }

    override fun setEditingStyle(editing: Boolean) {
        if (editing) {
            // A cell marked read-only by its field model, as mixed text, or by setReadonly gets no
            // click listener and is greyed out instead.
            if (!((fieldModel?.isReadonly ?: false) || isMixedText || mReadonly)) {
                setOnClickListener(onColumnClickedListener)
                return
            } else {
                isEnabled = false
                setTextColor(Color.argb(255, 132, 132, 132))
            }
        } else {
            // Leaving editing style removes the listener and restores the normal colour and
            // enabled state, which undoes either branch above.
            setOnClickListener(null)
            isClickable = false
            setTextColor(Theme.textColorPrimary())
            isEnabled = true
        }
    }

    override fun setFieldModel(fieldModel: DataTemplateFieldModel) {
        this.fieldModel = fieldModel
    }

    override fun setHintText(hintText: String) {
        this.hintText = hintText
    }

    override fun getValue(): String {
        return this.text.toString()
    }

    override fun setValue(text: String) {
        this.text = text
    }

    private fun showEditingDialog() {
        // Without a field model no dialog is offered. The code below and currentCalendar rely on
        // this check for their non-null assertions.
        if (fieldModel == null) return
        // Dialogs are built on the application's root activity, themed for alerts, rather than on
        // this view's context.
        val currentActivity: Context = DashfaceApplication.getInstance().getRootActivity()
        val themedContext: Context = ContextThemeWrapper(currentActivity, Theme.AlertDialogTheme())
        val fm = fieldModel!!
        when (fm.fieldType) {
            // Every date-time-like type shares one picker. Its result is written with the same
            // format that currentCalendar parses for these types, so reopening presets the
            // previous value.
            DataTemplateFieldModel.FieldType.DATETIME, DataTemplateFieldModel.FieldType.DATETIMEOFFSET, DataTemplateFieldModel.FieldType.APPOINTMENTSTARTOFFSET, DataTemplateFieldModel.FieldType.APPOINTMENTENDOFFSET, DataTemplateFieldModel.FieldType.APPOINTMENT_END, DataTemplateFieldModel.FieldType.APPOINTMENT_START -> {
                val dateListener = DateTimePickerDialog.OnDateTimeSetListener { date ->
                    val format = themedContext.getText(R.string.last_update_date_format) as String
                    val dateString = Util.stringFromDate(date, format)
                    text = dateString
                    onFieldChanged()
                }
                val dlg = DateTimePickerDialog(themedContext, dateListener)
                dlg.setIs24HourView()
                val now = currentCalendar
                dlg.updateDate(now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH])
                dlg.updateTime(now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE])
                dlg.show()
            }
            DataTemplateFieldModel.FieldType.DATE, DataTemplateFieldModel.FieldType.DATEOFFSET -> {
                val now = currentCalendar
                val dateListener = DatePickerDialog.OnDateSetListener { datePicker, i, i1, i2 ->
                    val cal = Calendar.getInstance()
                    // This is Calendar.set(year, month, day) with the picker's zero-based month,
                    // and it keeps the current time of day.
                    cal[i, i1] = i2
                    text = Util.stringFromDate(cal, context.getText(R.string.date_format) as String)
                    onFieldChanged()
                }
                val dlg = DatePickerDialog(themedContext, dateListener, now[Calendar.YEAR], now[Calendar.MONTH], now[Calendar.DAY_OF_MONTH])
                dlg.show()
            }
            DataTemplateFieldModel.FieldType.TIME -> {
                val now = currentCalendar
                val dateListener = TimePickerDialog.OnTimeSetListener { timePicker, i, i1 ->
                    val cal = Calendar.getInstance()
                    cal[Calendar.HOUR_OF_DAY] = i
                    cal[Calendar.MINUTE] = i1
                    // Seconds are zeroed, although the HH:mm output does not show them.
                    cal[Calendar.SECOND] = 0
                    text = Util.stringFromDate(cal, "HH:mm")
                    onFieldChanged()
                }
                val dlg = TimePickerDialog(themedContext, dateListener, now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE], true)
                dlg.show()
            }
            DataTemplateFieldModel.FieldType.SELECT -> {
                val options = fm.sortedAndSelectableOptions
                val listener = DialogInterface.OnClickListener { dialog, which ->
                    if (options != null && options!!.size > which) {
                        text = options!![which].value
                        dialog.dismiss()
                        onFieldChanged()
                    }
                }
                val builder = AlertDialog.Builder(themedContext)
                builder.setTitle(hintText)
                // This stays -1 when no option value equals the current text, so no item is
                // pre-checked. For options A and B with text B, it becomes 1.
                var currIdx = -1
                val cses = if (options == null) {
                    arrayListOf<CharSequence?>()
                } else {
                    options!!.indices.map { i ->
                        val cs: CharSequence? = options!![i].value
                        if (cs == text.toString()) {
                            currIdx = i
                        }
                        return@map cs
                    }
                }
                builder.setSingleChoiceItems(cses.toTypedArray(), currIdx, listener)
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.create()
                builder.show()
            }
            else -> {
                // Any other type falls back to a free-text dialog that uses a numeric keyboard for
                // NUMBER fields and respects the model's maxLength. Key presses are forwarded to
                // the observer along with the field name.
                val textDlg = TextDialog(themedContext, object : TextDialog.OnTextSetListener {
                    override fun onTextSet(v: EditText?, value: String?) {
                        text = value
                        onFieldChanged()
                    }
                }, IKeyDownListener { fullString, key, keyCode ->
                    if (mObserver != null) {
                        mObserver!!.onKeyDown(fullString, key, keyCode, fieldModel!!.getName())
                    }
                }, hintText, text.toString(), fm.fieldType == DataTemplateFieldModel.FieldType.NUMBER, true, false, fm.maxLength)
                textDlg.show()
            }
        }
    }

    /**
     * This requires a non-null field model. It parses the text with the format for the field type,
     * and unparseable or empty text falls back to the current date and time. For example, a TIME
     * cell holding an empty string opens at the current hour and minute.
     */
    private val currentCalendar: Calendar
        get() {
            val fm = fieldModel!!
            var cal: Calendar?
            if (fm.fieldType == DataTemplateFieldModel.FieldType.DATE || fm.fieldType == DataTemplateFieldModel.FieldType.DATEOFFSET) {
                cal = Util.dateFromString(text.toString(), context.getText(R.string.date_format) as String)
                if (cal == null) {
                    cal = Calendar.getInstance()
                    cal.time = Date()
                }
            } else if (fm.fieldType == DataTemplateFieldModel.FieldType.TIME) {
                cal = Util.dateFromString(text.toString(), "HH:mm")
                if (cal == null) {
                    cal = Calendar.getInstance()
                    cal.time = Date()
                }
            } else {
                cal = Util.dateFromString(text.toString(), context.getText(R.string.last_update_date_format) as String)
                if (cal == null) {
                    cal = Calendar.getInstance()
                    cal.time = Date()
                }
            }
            return cal
        }

    /**
     * The observer receives the model and the current text. Without an observer the change goes
     * unreported.
     */
    override fun onFieldChanged() {
        if (mObserver != null) {
            mObserver!!.onFieldChanged(fieldModel, text.toString())
        }
    }

    override fun setIsMixedText(mixed: Boolean) {
        isMixedText = mixed
    }

    override fun setTextColor(color: Int) {
        super.setTextColor(color)
    }

    /**
     * While editing, the style is reset first and then reapplied, so a change in either direction
     * takes effect immediately.
     */
    override fun setReadonly(readonly: Boolean) {
        mReadonly = readonly
        // Outside editing the flag is only stored and takes effect on the next
        // setEditingStyle(true).
        if (this.editing) {
            setEditingStyle(false)
            setEditingStyle(editing)
        }
    }

    override fun setObserver(observer: MultiColumnObserver) {
        mObserver = observer
    }
}
