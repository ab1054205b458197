/*
 * Shows a one-button alert whose message, button label, identifier and cancelable flag are passed
 * in through fragment arguments. newInstance stores the four values in a Bundle, and
 * onCreateDialog reads them back. When the button is pressed, the dialog dismisses itself and acts
 * on the identifier. With the data-connection identifier and a non-cancelable flag, it finishes
 * the host activity. With the rate-request identifier, it opens the app URL.
 */
package com.valdator.banglatelevision.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.valdator.banglatelevision.R;

public class MessageDialog extends DialogFragment {

    private void openStore() {
        // Sends an ACTION_VIEW intent for the URL in the app_url string resource, so whichever app
        // handles that URL opens it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url))));
    }

    /**
     * dialogId is matched against string resource ids in the click handler, so pass one of those
     * ids. Any other value only dismisses the dialog.
     */
    public static MessageDialog newInstance(int dialogId, String messageString, String positiveButton, boolean isCancelable) {
        MessageDialog frag = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("org.example.banglatv.dialog.ARG_ID", dialogId);
        args.putString("org.example.banglatv.dialog.ARG_MESSAGE", messageString);
        args.putString("org.example.banglatv.dialog.ARG_POSITIVE_BUTTON", positiveButton);
        args.putBoolean("org.example.banglatv.dialog.ARG_IS_CANCELABLE", isCancelable);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(getArguments().getString("org.example.banglatv.dialog.ARG_MESSAGE"))
                .setPositiveButton(getArguments().getString("org.example.banglatv.dialog.ARG_POSITIVE_BUTTON"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        // The arguments are still readable after dismiss because they belong to
                        // the fragment object, not to the dialog window.
                        switch (getArguments().getInt("org.example.banglatv.dialog.ARG_ID")) {
                            case R.string.dialog_id_data_connection:
                                if (!getArguments().getBoolean("org.example.banglatv.dialog.ARG_IS_CANCELABLE")){
                                    getActivity().finish();
                                }
                                break;
                            case R.string.dialog_id_rate_request:
                                openStore();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create();
    }
}
