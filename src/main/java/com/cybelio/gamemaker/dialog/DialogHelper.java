/*
 * Builds an AlertDialog that shows either a message or a list of items, and routes both buttons
 * and a back-key cancel to one click listener. Dialogs come from the static factories, which go
 * through the private constructor into setup; show must follow. When an input field is requested
 * it becomes the dialog's view, and once the dialog appears it takes focus and the soft keyboard
 * is toggled. The inputField and context fields are read later by the show listener, so they must
 * stay set after setup returns.
 */
package com.cybelio.gamemaker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cybelio.gamemaker.AppStrings;
import com.cybelio.gamemaker.BitmapUtils;
import com.cybelio.gamemaker.MainController;

public class DialogHelper
{
    /**
     * Null unless setup was asked for an input field.
     */
    private EditText inputField;
    private AlertDialog dialog;
    private Context context;

    private DialogHelper(Context context, String title, String message, String[] items, String positive, String negative, boolean hasInputField, String inputText, final DialogInterface.OnClickListener listener, DialogInterface.OnMultiChoiceClickListener multiChoiceListener) {
        setup(context, title, message, items, positive, negative, hasInputField, inputText, listener, multiChoiceListener);
    }

    static public final DialogHelper createConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener)
    {
        // The listener gets BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel or a back-key
        // cancel.
        return new DialogHelper(context, AppStrings.confirmTitle, message, null, AppStrings.ok, AppStrings.cancel, false, null, listener, null);
    }

    static public final DialogHelper createInfoDialog(Context context, String message)
    {
        // With no listener and no negative label, only OK appears and it just dismisses.
        return new DialogHelper(context, AppStrings.infoTitle, message, null, AppStrings.ok, null, false, null, null, null);
    }

    public void setup(Context context, String title, String message, String[] items, String positive, String negative, boolean hasInputField, String inputText, final DialogInterface.OnClickListener listener, DialogInterface.OnMultiChoiceClickListener multiChoiceListener)
    {
        this.context = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, MainController.dialogTheme);

        builder.setTitle(title);
        if (message != null) {
            // With a message, items and both item listeners are ignored.
            dialog = builder.create();
            dialog.setMessage(message);
        } else {
            // Multi-choice wins when both listeners are set. With no listener the items are not
            // shown. multiChoiceListener needs non-null items.
            if (listener != null && multiChoiceListener == null) {    // setItems 和 setMultiChoiceItems不能兼容
                builder.setItems(items, listener);
            } else if (multiChoiceListener != null) {
                // Every item starts unchecked; items must be non-null here.
                boolean[] selected = new boolean[items.length];
                builder.setMultiChoiceItems(items, selected, multiChoiceListener);
            }
            dialog = builder.create();
        }
        // Touching outside does not close the dialog, so only the buttons and the back key end it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel reaches the listener as BUTTON_NEGATIVE, as the Cancel button does.
                if (listener != null)
                    listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(BitmapUtils.argbColor(Color.WHITE)));

        // 对话框显示后，让输入框获得焦点并弹出输入法
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // inputField is assigned at the end of setup, after this listener is attached,
                // which works because onShow runs only after show.
                if (inputField != null) {
                    inputField.setFocusable(true);
                    inputField.setFocusableInTouchMode(true);
                    inputField.requestFocus();

                    Handler handler = new Handler();
                    // 显示输入法
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager)
                                DialogHelper.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // toggleSoftInput flips the keyboard's state, showing it when it is
                            // hidden.
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    });
                }
            }
        });
        // Both buttons share the listener, which tells them apart by its which argument; a null
        // listener makes a button simply dismiss.
        if (positive != null)
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, listener);
        if (negative != null)
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negative, listener);

        if (hasInputField) {
            inputField = new EditText(context);
            inputField.setText(inputText);
            // All text is selected so typing replaces the preset text.
            inputField.selectAll();
            dialog.setView(inputField);
        }
    }

    public void show()
    {
        dialog.show();
    }
}
