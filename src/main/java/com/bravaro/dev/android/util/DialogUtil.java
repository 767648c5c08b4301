/*
 * Shows a confirmation dialog built from a custom layout, with a formatted message and one or two
 * buttons; each button runs its action and then dismisses the dialog.
 */
package com.bravaro.dev.android.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravaro.dev.android.R;

public class DialogUtil {

    public static void showDialog(
            Context context,
            int positiveText,
            DialogAction positiveAction,
            DialogAction negativeAction,
            boolean cancelable,
            int stringInt,
            Object... args
    ) {
        View dialogView = LayoutInflater
                .from(context)
                .inflate(R.layout.custom_dialog_for_update, null);
        TextView message = dialogView.findViewById(R.id.toast_message);
        // stringInt is a format string resource, and args fill its placeholders.
        message.setText(context.getString(stringInt, args));
        message.setGravity(Gravity.START);
        message.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

        // When cancelable is false, the back key and outside touches do not close the dialog, so
        // only its buttons can.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.TransparentDialog)
                .setView(dialogView)
                .setCancelable(cancelable)
                .create();
        dialog.show();

        Button negative = dialogView.findViewById(R.id.btn_cancel);
        Button positive = dialogView.findViewById(R.id.btn_update);
        // positiveText is a string resource id, and the positive button takes initial focus.
        positive.setText(positiveText);
        positive.requestFocus();
        // A null positive action still dismisses the dialog.
        positive.setOnClickListener(v -> {
            if (positiveAction != null) {
                positiveAction.execute();
            }
            dialog.dismiss();
        });
        // With no negative action, the cancel button is removed from the layout, leaving a single
        // button.
        if (negativeAction == null) {
            negative.setVisibility(View.GONE);
        } else {
            negative.setVisibility(View.VISIBLE);
            negative.setOnClickListener(v -> {
                negativeAction.execute();
                dialog.dismiss();
            });
        }
    }

    public interface DialogAction {
        void execute();
    }
}
