/*
 * Backs a RecyclerView of date-stamp logos. The first row is a "watermark off" button, and the
 * remaining rows show the TextDrawable slots held by LogoManager. The adapter keeps the list
 * object returned by getLogoList, so after LogoManager refills that list a notify call is enough
 * to show the new drawables. A tap on a row goes from the holder's click listener to
 * selectListener. That listener moves selectedPosition, redraws the old and new rows, and forwards
 * the row number to the listener set by setOnLogoSelectedListener. onBindViewHolder then tints
 * whichever row matches selectedPosition teal.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit.logo;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.ui.TextDrawableFactory;
import com.elvaren.base.util.FontUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;

import java.util.ArrayList;

public class LogoAdapter extends RecyclerView.Adapter<LogoAdapter.LogoViewHolder> {
    private Context context;
    private LogoManager logoManager;
    private ArrayList<TextDrawableFactory.TextDrawable> logoItems;
    /**
     * View type constants returned by getItemViewType: 3 for row 0, 1 for row 1 and 2 for every
     * later row.
     */
    private final int typeEdit = 1;
    private final int typeItem = 2;
    private final int typeWatermark = 3;

    /**
     * Adapter row of the highlighted item, not a logo index: -1 means none, 0 is the watermark-off
     * row and logo i sits at row i + 1.
     */
    private int selectedPosition = -1;
    /**
     * When true, row 0 shows the watermark-off image shrunk to scale - 0.2 instead of the tinted
     * text button.
     */
    private boolean watermarkOff = false;
    private float scale = 1.f;
    private int mode;
    private boolean flag;

    private boolean singleSelect = false;

    public interface OnLogoSelectedListener {
        void onPositionChanged(int position);
    }

    /**
     * Shared by every holder. Rows are redrawn only when the position actually changes, so a
     * repeated tap on the same row redraws nothing but still reaches the outer listener.
     */
    private OnLogoSelectedListener selectListener = new OnLogoSelectedListener() {
        @Override
        public void onPositionChanged(int position) {
            int prev = selectedPosition;
            selectedPosition = position;
            if (selectedPosition != prev) {
                notifyItemChanged(prev);
                notifyItemChanged(selectedPosition);
            }

            if (listener != null) {
                listener.onPositionChanged(selectedPosition);
            }
        }
    };

    private LogoEditContract.LogoEditListener editListener = new LogoEditContract.LogoEditListener() {
    };


    /**
     * The container width is fixed once at construction, so every row keeps the same width
     * whatever drawable it later shows.
     */
    public class LogoViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private ImageView imageView;
        private TextView textView;

        private OnLogoSelectedListener listener;
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
                    // not laid out, and that value is passed on unchanged.
                    listener.onPositionChanged(getAdapterPosition());
                }
            }
        };

        public LogoViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            // Width is half the screen's y size less the side margin, divided by 3.5. For y = 2400
            // and sideMargin = 60 that is (1200 - 60) / 3.5 = 325.7, cast down to 325 px.
            CameraLayoutHelper.setWidth((int) (((CameraConfig.screenSize.y / 2) - CameraConfig.sideMargin) / 3.5f), container);

            imageView = container.findViewById(R.id.img_logo);
            textView = container.findViewById(R.id.tv_logo);
            textView.setGravity(Gravity.CENTER);
            textView.setTypeface(FontUtil.getTypeface(itemView.getContext()));
            container.setOnClickListener(clickListener);
        }

        public void setListener(OnLogoSelectedListener listener) {
            this.listener = listener;
        }

        public void setEditListener(LogoEditContract.LogoEditListener listener) {
            // Assigns the adapter's own editListener field, since the holder is an inner class of
            // the adapter.
            editListener = listener;
        }
    }

    private OnLogoSelectedListener listener;

    public void setOnLogoSelectedListener(OnLogoSelectedListener listener) {
        this.listener = listener;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    // Position 0 is the "watermark off" item, logos start at 1
    public void setSelectedPosition(int pos) {
        // For example, pos 2 becomes row 3 and any negative pos selects row 0. No row is redrawn
        // here; only the outer listener is told, and it gets the shifted row number.
        if (pos > -1) {
            selectedPosition = pos + 1;
        } else {
            selectedPosition = 0;
        }

        if (listener != null) {
            listener.onPositionChanged(selectedPosition);
        }
    }

    public LogoAdapter(Context context, LogoManager logoManager) {
        this.context = context;
        this.logoManager = logoManager;
        logoItems = logoManager.getLogoList();
    }

    public LogoAdapter(Context context, LogoManager logoManager, boolean singleSelect) {
        this.context = context;
        this.logoManager = logoManager;
        logoItems = logoManager.getLogoList();
        this.singleSelect = singleSelect;
    }


    @Override
    public LogoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same row layout; the types only keep row 0 and row 1
        // holders in recycling pools of their own.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_date_logo, parent, false);
        LogoViewHolder holder = new LogoViewHolder(itemView);
        holder.setListener(selectListener);
        holder.setEditListener(editListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(LogoViewHolder holder, int position) {
        if (position == 0) {
            BitmapDrawable d;
            // Row 0 has two looks: a plain image when the watermark is off, or otherwise a text
            // label with an icon above it.
            if (watermarkOff) {
                d = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.setting_watermark_off, null);
            } else {
                d = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.edit_btn_off, null);
            }
            if (d != null) {
                if (watermarkOff) {
                    holder.imageView.setImageDrawable(d);
                    // With the default scale of 1 the icon is drawn at 0.8.
                    holder.imageView.setScaleX(scale - 0.2f);
                    holder.imageView.setScaleY(scale - 0.2f);
                } else {
                    // The grey filter marks the unselected state here, and the teal tint
                    // marks the selected one.
                    if (position == selectedPosition) {
                        d.setColorFilter(0xff1ed8c5, PorterDuff.Mode.SRC_ATOP);
                        holder.textView.setTextColor(0xffC9C9C9);
                    } else {
                        d.setColorFilter(0xffC9C9C9, PorterDuff.Mode.SRC_ATOP);
                        holder.textView.setTextColor(0xffC9C9C9);
                    }
                    holder.textView.setVisibility(View.VISIBLE);
                    // Draws the icon above the label at its intrinsic size; the separate ImageView
                    // is hidden for this look.
                    holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
                    if (context != null) {
                        holder.textView.setText(context.getString(R.string.watermark_off));
                    }
                    holder.imageView.setVisibility(View.GONE);
                }
            }
        } else {
            if (logoItems != null) {
                // Skips rows past the end of the list, e.g. a bind for row 5 when only 4 slots
                // exist; such a row keeps whatever the recycled holder last showed.
                if (logoItems.size() > position - 1) {
                    // Slots stay null until LogoManager.applyDate fills them, and null slots show
                    // no logo.
                    TextDrawableFactory.TextDrawable item = logoItems.get(position - 1);
                    if (item != null) {
                        // Sizes the ImageView to the drawable's own logo size before the 1.1
                        // scale-up.
                        CameraLayoutHelper.setSize((int) item.getLogoWidth(), (int) item.getLogoHeight(), holder.imageView);
                        holder.imageView.setImageDrawable(item);
                        holder.imageView.setScaleX(1.1f);
                        holder.imageView.setScaleY(1.1f);
                    } else {
                        holder.imageView.setImageDrawable(null);
                    }
                }
            }
        }

        // The selection tint is applied last, so it overrides any tint left on a recycled holder.
        // A TextDrawable takes the filter on itself and is invalidated to redraw; any other
        // drawable, or none, is tinted through the ImageView.
        Drawable d = holder.imageView.getDrawable();
        if (d instanceof TextDrawableFactory.TextDrawable) {
            if (position == selectedPosition) {
                d.setColorFilter(0xff1ed8c5, PorterDuff.Mode.SRC_ATOP);
            } else {
                d.clearColorFilter();
            }
            d.invalidateSelf();
        } else {
            if (position == selectedPosition) {
                holder.imageView.setColorFilter(0xff1ed8c5, PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.imageView.clearColorFilter();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the watermark-off button ahead of the logo slots.
        return logoItems.size() + 1;
    }

    public void setWatermarkOff(boolean watermarkOff) {
        // Takes effect on the next bind of row 0; no notify is issued here.
        this.watermarkOff = watermarkOff;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return typeWatermark;
        }
        if (position == 1) {
            return typeEdit;
        } else {
            return typeItem;
        }
    }

    private FragmentLogo.LogoEventListener logoListener;

    public void setLogoListener(FragmentLogo.LogoEventListener logoListener) {
        this.logoListener = logoListener;
    }
}
