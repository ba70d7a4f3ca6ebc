/*
 * Shows a one-button notice before a permission request and gives its request code back to the
 * host when the button is tapped. onAttach requires the host to implement OnGotItClickListener,
 * onCreateView reads the code from the arguments, and onClick passes it on and dismisses the
 * dialog. show is overridden to add the fragment through a transaction.
 */
package com.example.savefromNew.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.savefromNew.R;

public class RequestPermissionsDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView apply;
    private OnGotItClickListener onGotItClickListener;
    /**
     * Stays 0 when no arguments are given.
     */
    private int mRequestCode;
    public boolean isAdded = false;

    public RequestPermissionsDialogFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.TransparentDialog);
        // Set true here and false in onDestroy.
        isAdded = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_request_permissions, null);

        apply = view.findViewById(R.id.apply);
        apply.setOnClickListener(this);

        if(getArguments() != null) {
            mRequestCode = getArguments().getInt("permissions_request_code");
        }

        if(getDialog() != null) {
            // Touches outside the dialog do not close it, so it normally leaves through the
            // button.
            getDialog().setCanceledOnTouchOutside(false);
        }

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Failing early here means onClick can use the listener without a null check.
        if(!(context instanceof OnGotItClickListener))
            throw new RuntimeException(context + " must implements OnGotItClickListener");
        onGotItClickListener = (OnGotItClickListener) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isAdded = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.apply:
                onGotItClickListener.onGotItClick(mRequestCode);
                dismiss();
                break;
        }
    }

    public interface OnGotItClickListener {
        void onGotItClick(int requestCode);
    }

    @Override
    public void show(@NonNull FragmentManager supportFragmentManager, @Nullable String tag) {
        try{
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();

            fragmentTransaction.add(this, tag);
            // Allowing state loss lets the dialog be added after the host has saved its state. Any
            // exception is caught and ignored, and the dialog then does not appear.
            fragmentTransaction.commitAllowingStateLoss();
        }catch(Exception e) {

        }
    }
}
