package com.elvaren.base.ui.bottomsheet;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * A fragment whose view is shown as the sheet of a {@link BottomSheetLayout}. It is added
 * without a container through {@link #attach}; once started it hands its view to the layout,
 * and when the sheet goes away the fragment removes itself.
 */
public class BottomSheetFragment extends Fragment {

    private static final String STATE_LAYOUT_ID = "bottom_sheet_layout_id";

    private int bottomSheetLayoutId;
    private BottomSheetLayout bottomSheetLayout;
    private boolean sheetDismissed;

    private final OnSheetDismissedListener ownDismissListener = new OnSheetDismissedListener() {
        @Override
        public void onDismissed(BottomSheetLayout layout) {
            layout.removeOnSheetDismissedListener(this);
            onSheetDismissed();
        }
    };

    /** Adds this fragment with {@code transaction} and commits it; its view will show as the sheet of the layout {@code bottomSheetLayoutId}. */
    public void attach(FragmentTransaction transaction, int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        this.sheetDismissed = false;
        transaction.add(this, getClass().getName());
        transaction.commit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bottomSheetLayoutId = savedInstanceState.getInt(STATE_LAYOUT_ID, bottomSheetLayoutId);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_LAYOUT_ID, bottomSheetLayoutId);
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        if (view == null || sheetDismissed) {
            return;
        }
        BottomSheetLayout layout = findBottomSheetLayout();
        if (layout == null) {
            // Nowhere to show the sheet (e.g. restored into a screen without the layout).
            onSheetDismissed();
            return;
        }
        if (layout.getSheetView() != view) {
            bottomSheetLayout = layout;
            layout.addOnSheetDismissedListener(ownDismissListener);
            layout.showWithSheetView(view);
        }
    }

    @Override
    public void onDestroyView() {
        // The view is the layout's child, not a container's: it is taken out here if still shown.
        if (bottomSheetLayout != null) {
            bottomSheetLayout.removeOnSheetDismissedListener(ownDismissListener);
            if (getView() != null && bottomSheetLayout.getSheetView() == getView()) {
                bottomSheetLayout.removeSheet();
            }
            bottomSheetLayout = null;
        }
        super.onDestroyView();
    }

    /** Slides the sheet away; the fragment removes itself when it is gone. */
    public void dismissSheet() {
        if (bottomSheetLayout != null && getView() != null && bottomSheetLayout.getSheetView() == getView()) {
            bottomSheetLayout.dismissSheet();
        } else {
            onSheetDismissed();
        }
    }

    /** Called once the sheet is gone: removes this fragment from its manager (once). */
    public void onSheetDismissed() {
        if (sheetDismissed) {
            return;
        }
        sheetDismissed = true;
        if (isAdded() && !isRemoving()) {
            FragmentManager manager = getParentFragmentManager();
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Nullable
    private BottomSheetLayout findBottomSheetLayout() {
        Fragment parent = getParentFragment();
        if (parent != null && parent.getView() != null) {
            View found = parent.getView().findViewById(bottomSheetLayoutId);
            if (found instanceof BottomSheetLayout) {
                return (BottomSheetLayout) found;
            }
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            View found = activity.findViewById(bottomSheetLayoutId);
            if (found instanceof BottomSheetLayout) {
                return (BottomSheetLayout) found;
            }
        }
        return null;
    }
}
