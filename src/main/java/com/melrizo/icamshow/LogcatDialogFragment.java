/*
 * Builds a dialog that shows the device log. When the dialog is created it runs logcat -d once,
 * strips each line's prefix up to the first ": " and shows the text in a scrolling TextView. The
 * Clear button runs logcat -c, which empties the log buffer, but the dialog's text is not
 * refreshed by that click. Each spawned process is destroyed once its output has been read or
 * reading has failed.
 */
package com.melrizo.icamshow;

import alcor.com.melrizo.icamshow.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatDialogFragment extends DialogFragment {

    /**
     * Holds the text this fragment instance has shown; each new dump adds only what is not already
     * in it.
     */
    private StringBuilder logcatLines = new StringBuilder();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_logs_dialog, null);

        TextView logTextView = (TextView) layout.findViewById(R.id.logTextView);
        logTextView.setMovementMethod(new ScrollingMovementMethod());
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            // readLine returns null at the end of the output, since logcat -d dumps the buffer and
            // exits.
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line.substring(line.indexOf(": ") + 2));
                log.append("\n");
            }

            // Removes the text already shown wherever it occurs in the new dump, so only the new
            // part is appended; with "a\nb\n" shown and a dump of "a\nb\nc\n", only "c\n" is
            // added.
            String increment = log.toString().replace(logcatLines.toString(), "");
            logcatLines.append(increment);
            logTextView.setText(logcatLines.toString());
        } catch (IOException ignored) {
        } finally {
            // destroy also closes the process's streams, on both paths.
            if (process != null) {
                process.destroy();
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle("Logcat ")
                .setNegativeButton(" CLOSE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setView(layout)
                .setPositiveButton("logcat Clear", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Process process = null;
                        try {

                            String log = "/n";
                            process = Runtime.getRuntime().exec("logcat -c");
                            BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(process.getInputStream()));

                            String line = "";
                            // Reading until the process closes its output waits for logcat -c to
                            // end before destroy is called.
                            while ((line = bufferedReader.readLine()) != null) {
                                log += line + "/n";
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (process != null) {
                                process.destroy();
                            }
                        }
                    }
                })
                .setView(layout).create();
    }
}
