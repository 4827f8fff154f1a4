package com.elvaren.base.ui;

import android.view.View;

/** Told of a click on a Ripple* widget, after (or, without delay, as) its ripple plays. */
public interface OnClickRippleListener {
    void onClickRipple(View v);
}
