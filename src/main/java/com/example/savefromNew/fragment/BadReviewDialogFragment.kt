/*
 * Dialog that collects a star rating, a subject and review text, and hands them to the hosting
 * context through BadReviewDialogListener. onAttach binds that listener and throws when the
 * context does not implement it. onCreateView inflates the layout, wires the Cancel and Leave
 * review buttons, and tells App.authentication that the rating prompt was shown. Both buttons hide
 * the keyboard before the dialog closes.
 */
package com.example.savefromNew.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import android.content.Context

import androidx.fragment.app.DialogFragment

import com.example.savefromNew.App
import com.example.savefromNew.R
import com.google.android.material.textfield.TextInputEditText
import com.iarcuschin.simpleratingbar.SimpleRatingBar

class BadReviewDialogFragment : DialogFragment() {

    private var listener: BadReviewDialogListener? = null

    interface BadReviewDialogListener {
        fun addReview(rating: Int, subject: String, review: String)
    }

    companion object {

        @JvmStatic fun newInstance() = BadReviewDialogFragment()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = layoutInflater.inflate(R.layout.fragment_dialog_bad_review, container)

        v.findViewById<TextView>(R.id.cancel).setOnClickListener {
            hideKeyboard()
            dismiss()
        }
        v.findViewById<TextView>(R.id.leaveReview).setOnClickListener {
            hideKeyboard()

            // Submitting needs a nonzero rating and a non-empty subject and review, and null text
            // counts as empty through the != true comparison.
            if (v.findViewById<SimpleRatingBar>(R.id.ratingBar).rating == 0f ||
                v.findViewById<TextInputEditText>(R.id.subject).text?.isNotEmpty() != true ||
                v.findViewById<TextInputEditText>(R.id.review).text?.isNotEmpty() != true) {

                Toast.makeText(context, R.string.fields_are_required, Toast.LENGTH_LONG).show()
            } else {
                // The Float rating is truncated by toInt, so 3.5 stars is sent as 3, and with no
                // listener the review is dropped but the dialog still closes.
                listener?.addReview(v.findViewById<SimpleRatingBar>(R.id.ratingBar).rating.toInt(),
                                    v.findViewById<TextInputEditText>(R.id.subject).text.toString(),
                                    v.findViewById<TextInputEditText>(R.id.review).text.toString())

                dismiss()
            }
        }

        // This runs each time the view is created, not only on the first showing.
        App.authentication.rateUsShown()

        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any host that does not implement the listener makes attaching throw, so the dialog can
        // only be used from such contexts.
        listener = if (context is BadReviewDialogListener) {
            context
        } else {
            throw RuntimeException(context.toString() + " must implement BadReviewDialogListener")
        }
    }

    private fun hideKeyboard() {
        // The keyboard is hidden using the review field's window token, and nothing happens when
        // the fragment has no activity.
        activity?.let { activity ->
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.findViewById<TextInputEditText>(R.id.review)?.windowToken, 0)
        }
    }
}
