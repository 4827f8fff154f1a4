package com.lorrivex.camera.for_.xiaomi.mi11.edit;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.base.CandyFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.gallery.ActivityAlbum;

import java.util.Locale;

/**
 * Base of the album's edit screens (the image editor and the video bar). They build their own view
 * in onCreateView; once it exists this base binds the views they share (the toast strip, the
 * delete and share buttons) and counts the screen as laid out, so work requested before the view
 * existed can run. Clicks arrive in {@link #onClickView(View)} from plain views and from ripple
 * views alike, and are dropped while the buttons are disabled or a save runs. Becoming visible or
 * hidden in the host is reported to {@link #onEditShown()} and {@link #onEditHidden()}.
 */
public abstract class EditFragment extends CandyFragment implements OnClickRippleListener {

    /** Where the edited image stands: nothing to save, an edit waiting to be saved, a tool open. */
    public enum SaveState {
        SAVED, NEED_SAVE, EDIT
    }

    /** The screen's mode; EDIT while a tool works on the image. */
    public enum EditMode {
        EDIT
    }

    /** The delete button of the screen, when it has one. */
    protected ScaleImageView btnDelete;
    /** The share button of the screen, when it has one. */
    protected ScaleImageView btnShare;
    /** Set while the edited image is being written; clicks are dropped meanwhile. */
    protected boolean saving;

    private boolean buttonsEnabled = true;
    private EditMode editMode;
    private SaveState saveState = SaveState.SAVED;

    /**
     * The layout named after the screen's class (FragmentEditVideo: fragment_edit_video), for a
     * subclass that leaves inflating to CandyFragment.
     */
    @Override
    protected int getLayoutRes() {
        String name = getClass().getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        return getResources().getIdentifier(name, "layout", requireContext().getPackageName());
    }

    /** Binds the views every edit screen may have; a view missing from the layout stays null. */
    @Override
    protected void findViews(View root) {
        View toast = root.findViewById(R.id.layout_toast);
        if (toast instanceof ConstraintLayout) {
            layout_toast = (ConstraintLayout) toast;
        }
        View delete = root.findViewById(R.id.btn_delete);
        if (delete instanceof ScaleImageView) {
            btnDelete = (ScaleImageView) delete;
        }
        View share = root.findViewById(R.id.btn_share);
        if (share instanceof ScaleImageView) {
            btnShare = (ScaleImageView) share;
        }
    }

    /** A new view takes clicks again: no save is running for it yet. */
    @Override
    protected void init() {
        saving = false;
        setButtonEnabled(true);
    }

    /**
     * The subclasses bind their views in onCreateView, so the screen counts as laid out as soon as
     * the view exists; CandyFragment confirms it again after the first layout pass.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        init();
        mIsLayoutComplete = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onEditHidden();
        } else {
            onEditShown();
        }
    }

    /** The screen became visible again in its host: its buttons take clicks. */
    protected void onEditShown() {
        setButtonEnabled(true);
    }

    /** The screen was hidden in its host: its buttons stop taking clicks. */
    protected void onEditHidden() {
        setButtonEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (!buttonsEnabled || saving) {
            Logger.d("EditFragment", "click ignored while " + (saving ? "saving" : "buttons are disabled"));
            return;
        }
        super.onClick(v);
    }

    /** A ripple view's click goes the same way as a plain click. */
    @Override
    public void onClickRipple(View v) {
        onClick(v);
    }

    /** Enables or disables the screen's clicks and its delete and share buttons. */
    public void setButtonEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        if (btnDelete != null) {
            btnDelete.setEnabled(enabled);
        }
        if (btnShare != null) {
            btnShare.setEnabled(enabled && saveState == SaveState.SAVED);
        }
    }

    /** Entering EDIT (a tool opened) puts the save state into EDIT as well. */
    protected void setEditMode(EditMode mode) {
        editMode = mode;
        if (editMode == EditMode.EDIT) {
            setEditState(SaveState.EDIT);
        }
    }

    /**
     * Records where the edit stands. Sharing is offered only for a saved image: while an edit
     * waits or a tool is open the share button is disabled.
     */
    public void setEditState(SaveState state) {
        if (state == null) {
            return;
        }
        saveState = state;
        if (btnShare != null) {
            btnShare.setEnabled(state == SaveState.SAVED && buttonsEnabled);
        }
    }

    /** Shows or hides the screen's menu; the base shows or hides the whole screen. */
    protected void showEditMenu(boolean isShow) {
        View view = getView();
        if (view != null) {
            view.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    /** The typeface of the edit screens' buttons and labels. */
    protected Typeface getMainFont() {
        return FontUtil.getTypeface(getContext());
    }

    /**
     * Deletes the album item on screen: at once when deleteNow is set, otherwise through the
     * album's delete button (which asks first when nothing is chosen yet).
     */
    protected void deleteItem(boolean deleteNow) {
        if (!(getActivity() instanceof ActivityAlbum)) {
            Logger.e("delete needs the album as host");
            return;
        }
        ActivityAlbum album = (ActivityAlbum) getActivity();
        if (deleteNow) {
            album.deleteSelected();
        } else {
            album.clickDel(btnDelete);
        }
    }

    /** Shares the album item on screen through the album's share sheet. */
    protected void shareItem() {
        if (!(getActivity() instanceof ActivityAlbum)) {
            Logger.e("share needs the album as host");
            return;
        }
        ((ActivityAlbum) getActivity()).clickShare();
    }
}
