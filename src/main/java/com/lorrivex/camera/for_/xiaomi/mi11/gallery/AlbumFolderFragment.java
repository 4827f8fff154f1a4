/*
 * Bottom-sheet list of album folders built on FolderAdapter. updateFolders may run before or after
 * the view exists: it stores the list, selection and count flag in fields and, once the adapter
 * exists, also pushes the list to it. onViewCreated builds the adapter from whatever those fields
 * hold at that moment. Choosing a folder reports its index and title to a host ActivityAlbum and
 * closes the sheet. A long-press removal asks for confirmation in a CandyDialog and then deletes
 * the folder from the list this fragment shares with the adapter.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.BaseDialog;
import com.elvaren.base.ui.bottomsheet.BottomSheetFragment;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.model.ItemInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CandyDialog;

import java.util.ArrayList;

public class AlbumFolderFragment extends BottomSheetFragment {

    private ArrayList<ItemInfo> folders = null;
    private RecyclerView recyclerView;
    private String selectedFolderName;
    private boolean showCount = false;
    private FolderAdapter adapter;
    private CandyDialog removeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * showCount only affects an adapter built later in onViewCreated; an existing adapter receives
     * just the list and the selected name.
     */
    public void updateFolders(ArrayList<ItemInfo> folders, String selectedFolderName, boolean showCount) {
        this.folders = folders;
        if (adapter != null) {
            adapter.updateFolders(folders, selectedFolderName);
        }
        this.selectedFolderName = selectedFolderName;
        this.showCount = showCount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If updateFolders has not run yet, folders is null and the adapter reports zero rows
        // until it is called.
        adapter = new FolderAdapter(getActivity(), folders, selectedFolderName, showCount);
        adapter.setListener(new FolderAdapter.FolderListener() {
            @Override
            public void onFolderClick(int position, final ItemInfo folder) {
                // The chosen folder is passed on only when the host is an ActivityAlbum, but the
                // sheet is dismissed either way.
                if (getActivity() instanceof ActivityAlbum) {
                    ((ActivityAlbum) getActivity()).onFolderChosen(folder.index, folder.getTitle());
                }
                dismissSheet();
            }

            @Override
            public void onFolderRemove(int position, final ItemInfo folder) {
                if (folders == null || adapter == null) {
                    return;
                }

                Spanned contents = Html.fromHtml("<font color='#77cdc9'>" + folder.getTitle() + "</font> " + getString(R.string.album_remove_directory));
                removeDialog = new CandyDialog(getContext(), contents, new BaseDialog.OnResultListener() {
                    @Override
                    public void onResultPositive(BaseDialog ad) {
                        // Checked again because the answer comes later, and updateFolders may have
                        // set the list to null while the dialog was open.
                        if (folders == null || adapter == null) {
                            return;
                        }

                        // folders is the same list object the adapter holds, so removing it here
                        // also removes the row. The redraw happens only when the folder was
                        // actually in the list.
                        if (folders.remove(folder)) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        removeDialog.dismiss();
                    }

                    @Override
                    public void onResultNegative(BaseDialog ad) {
                        ad.dismiss();
                    }
                });
                removeDialog.show();
            }
        });

        recyclerView = view.findViewById(R.id.lv_folder);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    public void clearImageCache() {
        if (this.adapter != null)
            this.adapter.clearImageCache();
    }
}
