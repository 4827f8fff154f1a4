package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.base.ui.BaseDialog;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * The app's dialog. A custom type dresses it for a purpose: CANDY_INDUCE (asking the user to act,
 * such as updating) shows the caution icon above the message; FACE_DETECT_FAILED tells that no
 * face was found and offers a single button.
 */
public class CandyDialog extends BaseDialog {

    public enum CustomType {
        CANDY_INDUCE, FACE_DETECT_FAILED
    }

    private String customType;
    private int cautionIcon = R.drawable.alert_ic_caution;

    public CandyDialog(Context context) {
        super(context, null, null, null);
    }

    public CandyDialog(Context context, boolean cancelable) {
        super(context, null, null, null);
        setCancelable(cancelable);
    }

    public CandyDialog(Context context, CharSequence message, OnResultListener listener) {
        super(context, null, message, listener);
    }

    public CandyDialog(Context context, String title, CharSequence message, OnResultListener listener) {
        super(context, title, message, listener);
    }

    /** One of the {@link CustomType} names; an unknown name leaves the dialog plain. */
    public void setCustomType(String type) {
        this.customType = type;
    }

    public void setCautionIcon(int drawableRes) {
        this.cautionIcon = drawableRes;
        ImageView icon = findViewById(R.id.iv_caution);
        if (icon != null && isInduce()) {
            icon.setImageResource(drawableRes);
        }
    }

    @Override
    protected void onInitLayout() {
        if (isType(CustomType.FACE_DETECT_FAILED) && TextUtils.isEmpty(getMessage())) {
            setMessage(getContext().getText(R.string.candy_dialog_face_detect_failed));
        }
        super.onInitLayout();

        ImageView icon = findViewById(R.id.iv_caution);
        if (icon != null && isInduce()) {
            icon.setImageResource(cautionIcon);
            icon.setVisibility(View.VISIBLE);
        }
        if (isType(CustomType.FACE_DETECT_FAILED)) {
            TextView negative = getNegativeButton();
            if (negative != null) {
                negative.setVisibility(View.GONE);
            }
            setAlertButtonPosi(android.R.string.ok);
        }
    }

    private boolean isInduce() {
        return isType(CustomType.CANDY_INDUCE);
    }

    private boolean isType(CustomType type) {
        return type.name().equals(customType);
    }
}
