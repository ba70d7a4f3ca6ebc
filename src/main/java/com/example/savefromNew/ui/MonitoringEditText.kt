/*
 * An EditText that, after a paste or plain-text paste from the context menu, passes its whole
 * current text to a listener.
 */
package com.example.savefromNew.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText that tells its listener when text was pasted into it from the context menu.
 */
class MonitoringEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface PastListener {
        fun onTextPast(text: String?)
    }

    var listener: PastListener? = null

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Super runs first, so the text passed on already contains the pasted content; the handled
        // flag is returned unchanged.
        val handled = super.onTextContextMenuItem(id)
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) listener?.onTextPast(text?.toString())
        return handled
    }
}
