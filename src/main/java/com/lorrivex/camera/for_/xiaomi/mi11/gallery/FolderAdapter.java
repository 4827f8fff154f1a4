/*
 * RecyclerView adapter that draws each ItemInfo folder as an 80dp row with a Glide thumbnail, a
 * title and a count. Title and count are tinted with the active colour when the title equals
 * selectedFolder. At bind time the position is stored in the ripple background's tag; the holder's
 * click handler reads it back and reports a long click as onFolderRemove and a plain click as
 * onFolderClick. Each created holder adds its view to viewRefs as a weak reference, which
 * clearImageCache uses to release those views before clearing Glide's memory cache.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.gallery;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.base.ui.OnClickRippleListener;
import com.elvaren.base.ui.RippleImageView;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.ViewUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.model.ItemInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.util.GlideApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {

    private ArrayList<ItemInfo> folders = null;
    private Context context;
    private String selectedFolder;
    public FolderListener listener;
    private DisplayMetrics metrics;
    private int itemWidth;
    private int rotation;
    private int activeColor;
    private int inactiveColor;
    private List<WeakReference<View>> viewRefs;

    public FolderAdapter(Context context, ArrayList<ItemInfo> folders, String selectedFolder, boolean showCount) {
        this.context = context;
        this.folders = folders;
        this.selectedFolder = selectedFolder;
        this.activeColor = context.getResources().getColor(R.color.album_folder_color_active);
        this.inactiveColor = context.getResources().getColor(R.color.album_folder_color_inactive);
        metrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.image_folder_spacing);
        // A quarter of the screen width after removing two spacings: for a 1080px screen with 24px
        // spacing, (1080 - 48) / 4 = 258.
        itemWidth = (width - spacing * 2) / 4;

        viewRefs = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FolderViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The layout id doubles as the view type, so onCreateViewHolder inflates it directly as the
     * row layout.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.folder_imageview;
    }

    public FolderViewHolder inflateViewHolder(ViewGroup parent, int resId) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(resId, parent, false);
        return new FolderViewHolder(view);
    }

    public void bindViewHolder(FolderViewHolder holder, int position) {
        // Counter-rotates the row by the rotation field, which starts at 0.
        holder.rootView.setRotation(-rotation);

        // The click handler reads this tag to find the folder, so it must be set on every bind,
        // including rebinds after the list changes.
        holder.background.setTag(position);

        if (folders != null) {
            ItemInfo item = folders.get(position);

            GlideApp.with(holder.itemView.getContext())
                    .load(item.getPath())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.transparent)
                            .centerCrop())
                    .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                    .into(holder.image);

            holder.nameView.setText(item.getTitle());
            holder.countView.setText("" + item.getCount());

            // Selection is matched by title, not by index, so folders sharing the selected title
            // are all tinted. A null selection leaves every row inactive.
            if (selectedFolder != null && item.getTitle().equals(selectedFolder)) {
                holder.nameView.setTextColor(activeColor);
                holder.countView.setTextColor(activeColor);
            } else {
                holder.nameView.setTextColor(inactiveColor);
                holder.countView.setTextColor(inactiveColor);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows, so bindViewHolder is never asked for
        // a position in a missing list.
        return (folders == null || folders.size() == 0) ? 0 : folders.size();
    }


    public class FolderViewHolder extends RecyclerView.ViewHolder {

        public RippleImageView background;
        public ImageView image;
        public TextView nameView;
        public TextView countView;

        public View rootView;

        public FolderViewHolder(View view) {
            super(view);
            rootView = view;
            // Replaces the inflated layout params with full parent width and a fixed 80dp height.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    CameraLayoutHelper.getInstance(context).dpToPx(80)));

            background = view.findViewById(R.id.btn_background);
            background.setRippleColor(0xFF77CDC9);

            background.setOnClickRippleListener(new OnClickRippleListener() {
                @Override
                public void onClickRipple(View v) {
                    // The folder is looked up by the tag set at bind time, while the listener
                    // receives getAdapterPosition as its position.
                    int position = (int) v.getTag();
                    if (v instanceof RippleImageView) {
                        // isLongClicked tells the two gestures apart on the same ripple view: a
                        // long press means removal, anything else means selection.
                        boolean isRemoveView = ((RippleImageView) v).isLongClicked();
                        if (isRemoveView) {
                            if (listener != null) {
                                listener.onFolderRemove(getAdapterPosition(), folders.get(position));
                            }
                        } else {
                            if (listener != null) {
                                listener.onFolderClick(getAdapterPosition(), folders.get(position));
                            }
                        }

                    }
                }
            });


            image = view.findViewById(R.id.image_view);

            nameView = view.findViewById(R.id.tv_folder);
            nameView.setTypeface(FontUtil.getTypeface(view.getContext()));

            countView = view.findViewById(R.id.tv_folder_count);
            countView.setTypeface(FontUtil.getTypeface(view.getContext()));

            // Weak references let recycled or detached rows be collected. The list itself grows by
            // one entry for each holder created.
            viewRefs.add(new WeakReference<>(view));
        }

    }

    public void updateFolders(ArrayList<ItemInfo> folders, String selectedFolder) {
        this.folders = folders;
        this.selectedFolder = selectedFolder;
        // Rebinds every row so the active colour follows the new selection.
        notifyDataSetChanged();
    }

    public void clearImageCache() {
        ViewUtil.releaseViews(this.viewRefs);
        // Glide is a process-wide singleton, so this clears its whole in-memory cache, not just
        // this list's thumbnails.
        GlideApp.get(this.context).clearMemory();
    }

    public void setListener(FolderListener listener) {
        this.listener = listener;
    }

    public interface FolderListener {
        void onFolderClick(int position, ItemInfo folder);
        void onFolderRemove(int position, ItemInfo folder);
    }
}
