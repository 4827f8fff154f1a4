package com.lorrivex.camera.for_.xiaomi.mi11.edit.beauty;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

import java.util.ArrayList;

/**
 * The horizontal list of overlay styles: position 0 is "none", position i the style items[i - 1].
 * The first FREE_STYLES styles are open; the others stay locked until the default preference
 * "&lt;prefix&gt;lock&lt;position&gt;" is false (written when the download for it ends). A tap on an open
 * style asks the listener to apply it, a tap on a locked one asks for its download, and a second
 * tap on the applied style opens its edit panel.
 */
public class AbsAdapter extends RecyclerView.Adapter<AbsAdapter.Holder> {

    /** What the list asks of its screen. */
    public interface BeautyListener {
        /** Apply the style at the position (0 = none); false when it could not be applied now. */
        boolean onItemChanged(int index);

        /** The applied style was tapped again: open its edit panel. */
        void dismissOnNoBitmapAfterLayout();

        /** A locked style was tapped: start the download that unlocks it. */
        void onDownloadRequested(int index);
    }

    private static final int FREE_STYLES = 3;

    private final Context context;
    private final ArrayList<AbsItem> items;
    private final String prefix;
    private final BeautyListener listener;
    private final boolean[] locked;
    private int selected;

    public AbsAdapter(Context context, ArrayList<AbsItem> items, String prefix, BeautyListener listener) {
        this.context = context;
        this.items = items;
        this.prefix = prefix;
        this.listener = listener;
        locked = new boolean[items.size() + 1];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = FREE_STYLES + 1; i <= items.size(); i++) {
            locked[i] = prefs.getBoolean(prefix + "lock" + i, true);
        }
    }

    /** The style at the position was unlocked by its download; it becomes the applied one. */
    public void markUnlocked(int index) {
        if (index > 0 && index < locked.length) {
            locked[index] = false;
            selected = index;
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_abs, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.thumb.setImageResource(position == 0 ? R.drawable.edit_btn_off : items.get(position - 1).getDownloadKey());
        holder.lock.setVisibility(locked[position] ? View.VISIBLE : View.GONE);
        holder.selection.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setContentDescription(prefix + " " + position);
        holder.itemView.setOnClickListener(v -> onItemClick(holder.getAdapterPosition()));
    }

    private void onItemClick(int position) {
        if (position == RecyclerView.NO_POSITION || listener == null) {
            return;
        }
        if (position == selected && position > 0) {
            listener.dismissOnNoBitmapAfterLayout();
            return;
        }
        if (locked[position]) {
            listener.onDownloadRequested(position);
            return;
        }
        if (listener.onItemChanged(position)) {
            int previous = selected;
            selected = position;
            notifyItemChanged(previous);
            notifyItemChanged(position);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final ImageView lock;
        final View selection;

        Holder(View view) {
            super(view);
            thumb = view.findViewById(R.id.iv_abs_thumb);
            lock = view.findViewById(R.id.iv_abs_lock);
            selection = view.findViewById(R.id.v_abs_selected);
        }
    }
}
