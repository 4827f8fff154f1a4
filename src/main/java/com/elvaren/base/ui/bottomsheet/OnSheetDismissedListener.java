package com.elvaren.base.ui.bottomsheet;

/** Told when a {@link BottomSheetLayout} has taken its sheet away. */
public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
