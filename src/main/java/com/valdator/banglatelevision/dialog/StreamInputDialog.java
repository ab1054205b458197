/*
 * Lets the user type a stream URL and open it in BroadcastActivity under a fixed test channel
 * name. The field starts with the last URL saved in the host activity's preferences, and onPause
 * writes it back whenever it is not empty. Pressing Play checks the length and the network before
 * launching the player. Otherwise it shows a toast or a connection alert.
 */
package com.valdator.banglatelevision.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.valdator.banglatelevision.R;
import com.valdator.banglatelevision.activity.phone.BroadcastActivity;
import com.valdator.banglatelevision.utils.TvUtils;

public class StreamInputDialog extends DialogFragment {

    /**
     * Assigned in onCreateDialog, which runs before onPause, so onPause can read it.
     */
    private EditText streamLinkInput;

    @Override
    public void onPause() {
        super.onPause();
        // An empty field is not saved, so clearing the text does not erase the stored URL.
        if (!TextUtils.isEmpty(streamLinkInput.getText().toString())) {
            SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString("PREF_TEST_STREAM", streamLinkInput.getText().toString());
            editor.apply();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_stream_input, null);
        streamLinkInput = (EditText) view.findViewById(R.id.etStreamLink);
        // Reads with an empty default, so the field is blank on first use.
        streamLinkInput.setText(getActivity().getPreferences(Context.MODE_PRIVATE).getString("PREF_TEST_STREAM", ""));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.play_video_stream)
                .setView(view)
                .setPositiveButton(getString(R.string.play), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input shorter than 15 characters is rejected with a toast. For example,
                        // 14 characters fails and 15 passes. No other check is made on the format.
                        if (!TextUtils.isEmpty(streamLinkInput.getText()) && streamLinkInput.getText().length() >= 15) {
                            if (TvUtils.isNetworkAvailable(getActivity())) {
                                Intent intent = new Intent(getActivity(), BroadcastActivity.class);
                                intent.putExtra("EXTRA_CHANNEL_URL", streamLinkInput.getText().toString());
                                intent.putExtra("EXTRA_CHANNEL_NAME", "TEST_CHANNEL");
                                // SINGLE_TOP reuses a BroadcastActivity already at the top of the
                                // stack instead of stacking a second one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else {
                                // Passes cancelable as true, so pressing the MessageDialog button
                                // only dismisses the alert and does not finish the activity.
                                TvUtils.showMessageDialog(getActivity().getSupportFragmentManager(), "TAG_CONNECTION_ALERT_DIALOG", R.string.dialog_id_data_connection, getResources().getString(R.string.message_data_connection), getString(android.R.string.yes), true);
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.toast_enter_valid_stream), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
    }
}
