package com.example.savefromNew.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.example.savefromNew.R

/**
 * Tells that videos from YouTube can't be downloaded; OK reports the event to the host fragment.
 */
class NoYoutubeDialogFragment : DialogFragment() {

    interface NoYoutubeDialogFragmentListener {
        fun sendEvent(event: String, value: String, parameter: String, category: String, action: String, label: String, dimen: String, dimenValue: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_dialog_no_youtube, container, false)
        v.findViewById<TextView>(R.id.noYoutubeOk).setOnClickListener {
            (parentFragment as? NoYoutubeDialogFragmentListener)
                    ?.sendEvent("browser", "", "no_youtube", "browser", "no_youtube_ok", "", "0", "")
            dismiss()
        }
        return v
    }
}
