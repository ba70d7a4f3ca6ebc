package com.example.savefromNew.fragment

import androidx.fragment.app.DialogFragment

/**
 * Nothing in the app shows this dialog; BrowserFragment implements its listener.
 */
class NoYoutubeDialogFragment : DialogFragment() {

    interface NoYoutubeDialogFragmentListener {
        fun sendEvent(event: String, value: String, parameter: String, category: String, action: String, label: String, dimen: String, dimenValue: String)
    }
}
