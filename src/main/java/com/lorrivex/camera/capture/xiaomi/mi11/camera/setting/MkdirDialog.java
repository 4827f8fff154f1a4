/*
 * Asks the user for a folder name and hands the typed text to a ConfirmListener when confirm is
 * tapped. Views and handlers are wired in onCreate. The confirm handler calls the listener
 * directly, so setConfirmListener has to be called before the user can tap confirm. Cancel
 * dismisses the dialog, but confirm does not, which leaves closing to the listener. The clear
 * button and the hint swap visibility as the input gains focus or is emptied.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.lorrivex.camera.capture.xiaomi.mi11.R;

public class MkdirDialog extends Dialog {

    private ConfirmListener confirmListener;

    private EditText nameInput;
    private TextView hintView;
    private ImageView clearButton;
    private RippleRelativeLayout cancelButton;
    private RippleRelativeLayout confirmButton;

    public MkdirDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_mkdir);

        nameInput = findViewById(R.id.et_mkdir_name);
        hintView = findViewById(R.id.tv_mkdir_hint);
        clearButton = findViewById(R.id.iv_mkdir_clear);
        cancelButton = findViewById(R.id.ly_mkdir_cancel);
        confirmButton = findViewById(R.id.ly_mkdir_confirm);

        cancelButton.setOnClickRippleListener(new OnClickRippleListener() {
            @Override
            public void onClickRipple(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickRippleListener(new OnClickRippleListener() {
            @Override
            public void onClickRipple(View v) {
                String pathName = nameInput.getText().toString();
                // The text is passed exactly as typed. It may be empty and is not trimmed, and the
                // dialog stays open afterwards.
                confirmListener.confirmPathName(pathName);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the dialog to its empty state, matching what losing focus with an empty
                // field does, and asks for the soft keyboard to be hidden.
                clearButton.setVisibility(View.INVISIBLE);
                hintView.setVisibility(View.VISIBLE);
                nameInput.setText("");
                nameInput.clearFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    clearButton.setVisibility(View.VISIBLE);
                    hintView.setVisibility(View.INVISIBLE);
                } else {
                    // The hint only comes back when the field is empty. A typed name keeps the
                    // clear button visible and the hint hidden after focus leaves.
                    if ( nameInput.getText().toString().isEmpty() ) {
                        clearButton.setVisibility(View.INVISIBLE);
                        hintView.setVisibility(View.VISIBLE);
                        nameInput.clearFocus();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Receives the raw name text from the confirm button. Validation and creating the folder are
     * left to the implementer.
     */
    public interface ConfirmListener {

        void confirmPathName(String pathName);
    }
}
