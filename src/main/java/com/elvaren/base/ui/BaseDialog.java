package com.elvaren.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * A dialog laid over the bottom of the screen: a title, a message and a negative and a positive
 * button. The content is the layout given to {@link #setLayoutView(int)}, else
 * {@link #getChideLayoutRes()}; it names its parts ly_dialog_root, ly_dialog, tv_title, tv_msg,
 * btn_nega and btn_posi (each may be absent). A button click goes to the
 * {@link OnResultListener}, which decides whether to dismiss; with no listener the click
 * dismisses. An ALERT dialog falls back to OK/Cancel and hides an empty title or message; a
 * CUSTOM one keeps what its layout says where the caller gave nothing (and hides what is empty).
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

    public enum DialogType {
        ALERT, CUSTOM
    }

    /** Receives the button the user chose. */
    public interface OnResultListener {
        void onResultPositive(BaseDialog dialog);

        void onResultNegative(BaseDialog dialog);
    }

    protected final BaseScaler mDisHelper;
    protected ViewGroup ly_dialog_root;
    protected ViewGroup ly_dialog;
    protected TextView tv_title;
    protected TextView tv_msg;

    private TextView positiveButton;
    private TextView negativeButton;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private int layoutRes;
    private DialogType dialogType = DialogType.ALERT;
    private OnResultListener resultListener;

    protected BaseDialog(Context context, CharSequence title, CharSequence message, OnResultListener listener) {
        super(context);
        this.mDisHelper = BaseScaler.getInstance(context);
        this.title = title;
        this.message = message;
        this.resultListener = listener;
    }

    /** The content layout used when none was set with setLayoutView. */
    protected int getChideLayoutRes() {
        return R.layout.candy_dialog;
    }

    public BaseDialog setLayoutView(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public BaseDialog setDialogType(DialogType type) {
        this.dialogType = type != null ? type : DialogType.ALERT;
        return this;
    }

    public BaseDialog setAlertButtonPosi(int textRes) {
        return setAlertButtonPosi(getContext().getText(textRes));
    }

    public BaseDialog setAlertButtonPosi(CharSequence text) {
        positiveText = text;
        bindButtonText(positiveButton, positiveText);
        return this;
    }

    public BaseDialog setAlertButtonNega(int textRes) {
        return setAlertButtonNega(getContext().getText(textRes));
    }

    public BaseDialog setAlertButtonNega(CharSequence text) {
        negativeText = text;
        bindButtonText(negativeButton, negativeText);
        return this;
    }

    public void setOnDialogResult(OnResultListener listener) {
        this.resultListener = listener;
    }

    protected CharSequence getMessage() {
        return message;
    }

    protected void setMessage(CharSequence message) {
        this.message = message;
        bindText(tv_msg, message);
    }

    /** The negative button, null before the layout exists or when the layout has none. */
    protected TextView getNegativeButton() {
        return negativeButton;
    }

    /** A dimension resource scaled to this screen, in whole pixels. */
    protected int getSize(int dimenRes) {
        return (int) mDisHelper.getDimension(dimenRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = LayoutInflater.from(getContext())
                .inflate(layoutRes != 0 ? layoutRes : getChideLayoutRes(), null);
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        onInitLayout();
        resizeCustomResizeLayout(content);
    }

    /**
     * Finds the standard parts, fills in the texts and wires the buttons. Overrides call this
     * first and then adjust the layout.
     */
    protected void onInitLayout() {
        ly_dialog_root = findViewById(R.id.ly_dialog_root);
        ly_dialog = findViewById(R.id.ly_dialog);
        tv_title = findViewById(R.id.tv_title);
        tv_msg = findViewById(R.id.tv_msg);
        positiveButton = findViewById(R.id.btn_posi);
        negativeButton = findViewById(R.id.btn_nega);

        bindText(tv_title, title);
        bindText(tv_msg, message);
        if (dialogType == DialogType.ALERT) {
            if (positiveText == null) {
                positiveText = getContext().getText(android.R.string.ok);
            }
            if (negativeText == null) {
                negativeText = getContext().getText(android.R.string.cancel);
            }
        }
        bindButtonText(positiveButton, positiveText);
        bindButtonText(negativeButton, negativeText);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
        if (negativeButton != null) {
            negativeButton.setOnClickListener(this);
        }
    }

    /**
     * Fits the layout to the screen once it is built: the texts of the standard parts are scaled
     * by the screen's ratio to the design width.
     */
    protected void resizeCustomResizeLayout(View customResizeLayout) {
        if (!mDisHelper.isResizeNeeded()) {
            return;
        }
        float ratio = mDisHelper.getScaleRatio();
        for (TextView textView : new TextView[]{tv_title, tv_msg, positiveButton, negativeButton}) {
            if (textView != null) {
                mDisHelper.applyFontSize(textView, textView.getTextSize() * ratio);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == positiveButton) {
            if (resultListener != null) {
                resultListener.onResultPositive(this);
            } else {
                dismiss();
            }
        } else if (view == negativeButton) {
            if (resultListener != null) {
                resultListener.onResultNegative(this);
            } else {
                dismiss();
            }
        }
    }

    private void bindText(TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else if (dialogType == DialogType.ALERT || TextUtils.isEmpty(view.getText())) {
            view.setVisibility(View.GONE);
        }
    }

    private void bindButtonText(TextView button, CharSequence text) {
        if (button != null && text != null) {
            button.setText(text);
        }
    }
}
