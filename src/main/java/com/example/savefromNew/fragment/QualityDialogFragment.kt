/*
 * Dialog for choosing between maximum quality and maximum speed. newInstance stores the current
 * choice in the arguments, and onCreateView preselects the matching radio button. On Apply, the
 * checked option's Quality ordinal is reported through the public listener, which the caller sets.
 * mustSendEvent records whether Apply was pressed, so onDestroy logs a cancel event for any other
 * way of closing.
 */
package com.example.savefromNew.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.helper.AnalyticsHelperManager
import com.example.savefromNew.model.Quality

class QualityDialogFragment: DialogFragment() {

    interface QualityDialogFragmentListener {
        fun qualitySelected(quality: Int)
    }

    var listener: QualityDialogFragmentListener? = null

    private lateinit var analyticsHelper: AnalyticsHelperManager
    /**
     * Holds the incoming choice, then the ordinal read on Apply, where -1 means no selection.
     */
    private var position = -1
    private var mustSendEvent = true

    companion object {

        @JvmStatic
        fun newInstance(position: Int): QualityDialogFragment {
             val fragment = QualityDialogFragment()
            val args = Bundle()
            args.putInt("position", position)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_dialog_quality, null)

        context?.let {
            analyticsHelper = AnalyticsHelperManager(it, App.authentication)
        }    

        // The !! throws if the fragment has no arguments Bundle, while a Bundle without the key
        // gives -1.
        position = arguments?.getInt("position", -1)!!

        // A value of 0 checks maxQuality and any other value except -1 checks maxSpeed, so 1
        // selects maxSpeed.
        if (position != -1)
            v.findViewById<RadioGroup>(R.id.radioGroup).check(if (position == 0)
                                                                   R.id.maxQuality else R.id.maxSpeed)

        v.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        v.findViewById<TextView>(R.id.apply).setOnClickListener {
            // This is cleared before dismiss so that onDestroy skips the cancel event for an
            // applied choice.
            mustSendEvent = false

            dismiss()

            // The result is -1 when neither radio button is checked, and nothing is reported if no
            // listener was set.
            position = when {
                v.findViewById<RadioButton>(R.id.maxQuality).isChecked -> Quality.MAX_QUALITY.ordinal
                v.findViewById<RadioButton>(R.id.maxSpeed).isChecked -> Quality.MAX_SPEED.ordinal
                else -> -1
            }

            listener?.qualitySelected(position)
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()

        // Sent only when the dialog closes without Apply. It needs analyticsHelper, which is set in
        // onCreateView only when a context exists.
        if (mustSendEvent) analyticsHelper.sendEvent("main_screen", "settings_cancel")
    }
}
