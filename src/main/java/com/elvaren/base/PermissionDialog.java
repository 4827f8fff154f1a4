/*
 * Shows a dialog that lists permissions, one row each, above a cancel and an accept button. The
 * constructor keeps a copy of the permission names. onCreate chooses the layouts, preferring
 * nonzero ones from a JPActivity host, then adds a row per name whose text comes from the package
 * manager. Names the system does not know still get a row with a label built from the constant
 * name. Each button runs its own listener, or closes the dialog when it has none.
 */
package com.elvaren.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

import java.util.Locale;

/**
 * Lists the permissions a feature needs, each with its system label and description, above a
 * cancel and an accept button. The layouts are the ones the hosting {@link JPActivity} was given
 * with setPermissionLayouts, else candy_dialog_permission and candy_dialog_permission_item. A
 * button with no listener just closes the dialog.
 */
public class PermissionDialog extends Dialog {

    private final Activity activity;
    private final String[] permissions;
    private final View.OnClickListener cancelListener;
    private final View.OnClickListener acceptListener;

    public PermissionDialog(Activity activity, String[] permissions, View.OnClickListener cancelListener,
                            View.OnClickListener acceptListener) {
        super(activity);
        this.activity = activity;
        // The copy keeps later changes to the caller's array out of the rows; a null array becomes
        // empty, so no rows are shown.
        this.permissions = permissions != null ? permissions.clone() : new String[0];
        this.cancelListener = cancelListener;
        this.acceptListener = acceptListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int layout = R.layout.candy_dialog_permission;
        int itemLayout = R.layout.candy_dialog_permission_item;
        // A zero from the host means it set no layout, so the default stays.
        if (activity instanceof JPActivity) {
            JPActivity host = (JPActivity) activity;
            if (host.getPermissionLayout() != 0) {
                layout = host.getPermissionLayout();
            }
            if (host.getPermissionItemLayout() != 0) {
                itemLayout = host.getPermissionItemLayout();
            }
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the root's layout_ sizes are ignored; the window size set
        // below applies instead (full width, height of the content).
        View content = inflater.inflate(layout, null);
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // A layout without this list gets no rows, but its buttons are still bound.
        ViewGroup list = content.findViewById(R.id.ly_permission_list);
        if (list != null) {
            for (String permission : permissions) {
                // Passing the list with attach false gives the row the list's layout params;
                // addView below is what attaches it.
                View item = inflater.inflate(itemLayout, list, false);
                TextView name = item.findViewById(R.id.tv_permission_name);
                TextView description = item.findViewById(R.id.tv_permission_desc);
                if (name != null) {
                    name.setText(permissionLabel(getContext(), permission));
                }
                if (description != null) {
                    CharSequence text = permissionDescription(getContext(), permission);
                    description.setText(text);
                    // Hidden when the permission is unknown or has no system description.
                    description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
                }
                list.addView(item);
            }
        }

        bindButton(content.findViewById(R.id.btn_permission_cancel), cancelListener);
        bindButton(content.findViewById(R.id.btn_permission_ok), acceptListener);
    }

    private void bindButton(View button, View.OnClickListener listener) {
        if (button == null) {
            return;
        }
        // A listener replaces the dismissal, so it must close the dialog itself if that is wanted.
        button.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(view);
            } else {
                dismiss();
            }
        });
    }

    /** The system's label of a permission, else a readable form of its constant name. */
    static CharSequence permissionLabel(Context context, String permission) {
        PermissionInfo info = permissionInfo(context, permission);
        if (info != null) {
            CharSequence label = info.loadLabel(context.getPackageManager());
            // A label equal to the constant name counts as missing, so the readable form below is
            // used.
            if (!TextUtils.isEmpty(label) && !permission.contentEquals(label)) {
                return label;
            }
        }
        // "android.permission.READ_EXTERNAL_STORAGE" becomes "read external storage", then "Read
        // external storage". A name ending in '.' leaves nothing and is returned as it is.
        String name = permission.substring(permission.lastIndexOf('.') + 1)
                .replace('_', ' ').toLowerCase(Locale.ROOT);
        return name.isEmpty() ? permission : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static CharSequence permissionDescription(Context context, String permission) {
        PermissionInfo info = permissionInfo(context, permission);
        // Null when the name is unknown; loadDescription itself may also give null.
        return info != null ? info.loadDescription(context.getPackageManager()) : null;
    }

    private static PermissionInfo permissionInfo(Context context, String permission) {
        try {
            return context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
