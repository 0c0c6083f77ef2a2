/*
 * Shows a bottom-anchored, full-width dialog with hour and minute wheels and reports the choice
 * through callbacks. The init block fills the wheels from the given hour and minute and wires the
 * buttons. OK passes the current wheel values to onTimeListener. Cancel calls onClearListener.
 * Both buttons then dismiss the dialog. showDialog sets the title text before showing it.
 */
package jp.co.zalralor.iot.droom.common.controls

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import jp.co.zalralor.iot.droom.R

class HRTimePickerDialog(
    context: Context,
    hour: Int,
    minute: Int,
    onTimeListener: (Int, Int) -> Unit,
    onClearListener: () -> Unit
) : Dialog(context, R.style.DialogDatePickerStyle) {
    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.dialog_time_picker)
        window?.let {
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.setGravity(Gravity.BOTTOM)
            it.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        }
        // Setup number picker hour.
        this.findViewById<NumberPicker>(R.id.npHour).minValue = 0
        // Range 0–23, so an hour outside it passed to the constructor is not a valid wheel
        // position.
        this.findViewById<NumberPicker>(R.id.npHour).maxValue = 23
        this.findViewById<NumberPicker>(R.id.npHour).setDividerPadding(0)
        this.findViewById<NumberPicker>(R.id.npHour).value = hour

        // Setup number picker minute.
        this.findViewById<NumberPicker>(R.id.npMinute).minValue = 0
        this.findViewById<NumberPicker>(R.id.npMinute).maxValue = 59
        this.findViewById<NumberPicker>(R.id.npMinute).setDividerPadding(0)
        // Sixty labels cover the 0–59 range one to one, so minute 5 appears as "05" while value
        // stays 5.
        this.findViewById<NumberPicker>(R.id.npMinute).displayedValues =
            Array(60) { i -> String.format("%02d", i) }

        this.findViewById<NumberPicker>(R.id.npMinute).value = minute
        // Handle on cancel listener.
        this.findViewById<AppCompatButton>(R.id.btnCancel).setOnClickListener {
            // The clear callback runs before dismiss, while the dialog is still showing.
            onClearListener.invoke()
            this.dismiss()
        }
        // Handle on ok listener.
        this.findViewById<AppCompatButton>(R.id.btnOk).setOnClickListener {
            // Values are read at click time, so they reflect the wheel positions the user scrolled
            // to, not the constructor arguments.
            onTimeListener.invoke(
                findViewById<NumberPicker>(R.id.npHour).value,
                findViewById<NumberPicker>(R.id.npMinute).value
            )
            dismiss()
        }
    }

    fun showDialog(title: String) {
        // The title view exists because setContentView ran in init.
        this@HRTimePickerDialog.findViewById<TextView>(R.id.tvTitleDialogPicker).text = title
        show()
    }
}
