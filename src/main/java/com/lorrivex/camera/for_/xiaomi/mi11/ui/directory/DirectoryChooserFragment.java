/*
 * Shows a dialog built in code: a path line, a list of folder names and a row of buttons.
 * newInstance stores the config in the arguments, and onCreate reads it back, falling back to a
 * default config, and picks the first folder from saved state or the external storage root.
 * showDirectory is the only method that sets currentDirectory; it rebuilds entries and refreshes
 * the path text, the select button and the adapter, and list clicks and folder creation both go
 * through it. The listener passed to newInstance lives only in a field, so a recreated fragment
 * gets one only from onAttach, when the host implements the interface.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.ui.directory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file-system folder picker for devices without the storage access framework (below API 21).
 * It starts at the primary storage root, lists the sub-folders of the current folder (".." goes
 * up), can make a new folder, and reports the choice or the cancel to its listener.
 */
public class DirectoryChooserFragment extends DialogFragment {

    private static final String ARG_CONFIG = "config";
    private static final String STATE_DIRECTORY = "directory";
    private static final String PARENT_ENTRY = "..";

    /** Hears the folder chosen, or that the chooser was cancelled. */
    public interface OnFragmentInteractionListener {
        void onSelectDirectory(String path);

        void onCancelChooser();
    }

    private OnFragmentInteractionListener listener;
    private DirectoryChooserConfig config;
    private File currentDirectory;
    /**
     * The adapter is built on this very list, so showDirectory changes it in place and then
     * notifies; assigning a new list would leave the adapter showing the old one.
     */
    private final List<String> entries = new ArrayList<>();

    private TextView pathView;
    private ArrayAdapter<String> adapter;
    private Button selectButton;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config, OnFragmentInteractionListener listener) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONFIG, config);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener given to newInstance takes precedence over the host.
        if (listener == null && context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the default config applies: empty name and both flags false.
        config = getArguments() == null ? null : (DirectoryChooserConfig) getArguments().getSerializable(ARG_CONFIG);
        if (config == null) {
            config = DirectoryChooserConfig.builder().build();
        }
        String saved = savedInstanceState == null ? null : savedInstanceState.getString(STATE_DIRECTORY);
        currentDirectory = saved != null ? new File(saved) : Environment.getExternalStorageDirectory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        pathView = new TextView(context);
        pathView.setPadding(0, 0, 0, padding);
        layout.addView(pathView);

        ListView listView = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));
        // Zero height with weight 1 gives the list whatever space the path line and buttons leave.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // With an empty name and editing disallowed, the input would be empty and disabled, so the
        // button is left out.
        if (!config.getNewDirectoryName().isEmpty() || config.isAllowNewDirectoryNameModification()) {
            buttons.addView(button(context, R.string.dir_chooser_new_folder, v -> askNewFolderName()));
        }
        buttons.addView(button(context, R.string.cancel, v -> cancel()));
        selectButton = button(context, R.string.dir_chooser_select, v -> select());
        buttons.addView(selectButton);
        layout.addView(buttons);

        // Only now do pathView, selectButton and adapter exist; the earlier call path from
        // onCreate leaves them null, which is why showDirectory checks each one.
        showDirectory(currentDirectory);
        return layout;
    }

    private Button button(Context context, int text, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(onClick);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentDirectory != null) {
            outState.putString(STATE_DIRECTORY, currentDirectory.getAbsolutePath());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelChooser();
        }
    }

    private void open(String entry) {
        // getParentFile returns null at the root, and the check below then ignores the click.
        File target = PARENT_ENTRY.equals(entry) ? currentDirectory.getParentFile() : new File(currentDirectory, entry);
        // Unreadable folders are refused because listing them would give nothing.
        if (target != null && target.isDirectory() && target.canRead()) {
            showDirectory(target);
        }
    }

    private void showDirectory(File directory) {
        currentDirectory = directory;
        entries.clear();
        File parent = directory.getParentFile();
        if (parent != null && parent.canRead()) {
            entries.add(PARENT_ENTRY);
        }
        File[] children = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        // listFiles returns null on an I/O error, leaving at most the ".." row.
        if (children != null) {
            List<String> names = new ArrayList<>();
            for (File child : children) {
                names.add(child.getName());
            }
            String[] sorted = names.toArray(new String[0]);
            // Case is ignored, so "music", "DCIM", "Android" sort as Android, DCIM, music.
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            entries.addAll(Arrays.asList(sorted));
        }
        if (pathView != null) {
            pathView.setText(directory.getAbsolutePath());
        }
        if (selectButton != null) {
            // Unless the config allows read-only folders, select stays disabled where the app
            // cannot write.
            selectButton.setEnabled(config.isAllowReadOnlyDirectory() || directory.canWrite());
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void askNewFolderName() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        EditText nameInput = new EditText(context);
        nameInput.setSingleLine(true);
        nameInput.setText(config.getNewDirectoryName());
        // Disabling keeps the offered name visible but not editable.
        nameInput.setEnabled(config.isAllowNewDirectoryNameModification());
        new AlertDialog.Builder(context)
                .setTitle(R.string.dir_chooser_new_folder)
                .setView(nameInput)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> makeFolder(nameInput.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void makeFolder(String name) {
        // A name with a separator, e.g. "a/b", is rejected so only a direct child of
        // currentDirectory is made.
        if (name.isEmpty() || name.contains(File.separator)) {
            return;
        }
        File folder = new File(currentDirectory, name);
        // An existing folder is reused; an existing file with that name fails both tests and shows
        // the toast.
        if (folder.isDirectory() || folder.mkdir()) {
            showDirectory(folder);
        } else if (getContext() != null) {
            Toast.makeText(getContext(), R.string.dir_chooser_new_folder_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void select() {
        // Selecting does not dismiss the dialog here.
        if (listener != null && currentDirectory != null) {
            listener.onSelectDirectory(currentDirectory.getAbsolutePath());
        }
    }

    private void cancel() {
        if (listener != null) {
            listener.onCancelChooser();
        } else {
            dismiss();
        }
    }
}
