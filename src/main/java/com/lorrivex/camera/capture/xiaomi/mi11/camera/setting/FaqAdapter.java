/*
 * Fills a RecyclerView with collapsible question-and-answer rows read from the faq.json asset. The
 * constructor loads the whole list once, choosing one language block by the default locale. Each
 * row becomes a FaqItem parsed from a single-key JSON object, whose key is the title and whose
 * value is the content. Binding paints a row from its item's expanded flag, and a tap flips that
 * flag and animates the content open or shut in place. Keeping the flag on the item rather than
 * the view lets recycled views redraw in the same state.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.base.animation.util.ViewAnimator;
import com.elvaren.base.util.DeviceUtils;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.lorrivex.camera.capture.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private CameraLayoutHelper common;

    private int activeColor;
    private int inactiveColor;

    private ArrayList<FaqItem> items;

    public FaqAdapter(Context context) {
        common = CameraLayoutHelper.getInstance(context);
        items = new ArrayList<FaqItem>();
        loadFaq(context);
        activeColor = context.getResources().getColor(R.color.setting_faq_color_active_gray);
        inactiveColor = context.getResources().getColor(R.color.setting_faq_color_inactive_gray);
    }

    /**
     * Scans the top-level "faq" array for a block whose "lang" equals the device language. For
     * example, with blocks en, ko, de and a German locale, choose becomes 2 on the third pass. If
     * nothing matches, choose stays 0 and the first block is used. The country checks sit inside
     * the loop, so they take effect on the first pass, but only when the array is non-empty. An
     * empty array makes getJSONObject(0) throw. Any exception is caught below, leaving items empty
     * or holding only the rows added before the failure.
     */
    private void loadFaq(Context context) {
        try {
            String country = Locale.getDefault().getCountry();
            String language = Locale.getDefault().getLanguage();
            JSONObject reader = new JSONObject(DeviceUtils.readAssetText(context, "faq.json"));
            JSONArray faqArray = reader.getJSONArray("faq");
            int choose = 0;
            for (int i = 0; i < faqArray.length(); i++) {
                String lang = faqArray.getJSONObject(i).getString("lang");
                // Latin America and Taiwan use fixed entries of the list
                if (country.equals("419")) {
                    choose = 3;
                    break;
                }
                if (country.equals("TW")) {
                    choose = 2;
                    break;
                }
                if (lang.equals(language)) {
                    choose = i;
                    break;
                }
            }
            JSONArray root = faqArray.getJSONObject(choose).getJSONArray("faq");
            for (int i = 0; i < root.length(); i++) {
                JSONObject item = root.getJSONObject(i);
                items.add(new FaqItem(item));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.line_faq_item, parent, false);
        return new FaqViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if ( holder instanceof FaqViewHolder ) {
            FaqViewHolder viewHolder = (FaqViewHolder) holder;
            // The click listener reads this field, so storing it ties a tap to whichever item is
            // bound now, not the one the view showed before recycling.
            FaqItem item = items.get(position);
            viewHolder.item = item;
            viewHolder.titleView.setText(item.getTitle());
            viewHolder.contentView.setText(item.getContent());
            if ( item.isExpanded() ) {
                viewHolder.titleView.setTextColor(activeColor);
                viewHolder.expandIcon.setRotation(180);
                viewHolder.contentView.setVisibility(View.VISIBLE);
                // The holder constructor pins the content height to 1. Without this reset, an
                // expanded item rebound into a recycled view would show its text as a one-pixel
                // strip.
                viewHolder.contentView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                viewHolder.contentView.requestLayout();
            } else {
                viewHolder.titleView.setTextColor(inactiveColor);
                viewHolder.expandIcon.setRotation(0);
                viewHolder.contentView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Guards against a null list and reports 0 rows instead.
        return (items != null) ? items.size() : 0;
    }

    /**
     * Holds the row's views and handles taps on the whole container, driving the same colour,
     * rotation and visibility states that binding sets without animation.
     */
    private class FaqViewHolder extends RecyclerView.ViewHolder {

        private FaqItem item;
        private RelativeLayout container;
        private TextView titleView;
        private TextView contentView;
        private ImageView expandIcon;

        public FaqViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ly_faq_container);
            titleView = itemView.findViewById(R.id.tv_faq_title);
            contentView = itemView.findViewById(R.id.tv_faq_content);
            expandIcon = itemView.findViewById(R.id.iv_faq_expand);
            // Content starts hidden at height 1. Binding overrides this for expanded items.
            contentView.setVisibility(View.GONE);
            contentView.getLayoutParams().height = 1;
            contentView.requestLayout();

            // Applies separate dimension sizes and the shared typeface to the title and the
            // content, so the two styles are set once per holder.
            common.applyTextSize(FontUtil.getTypeface(itemView.getContext()),
                    R.dimen.main_page_setting_faq_item_title_size, new TextView[]{titleView});
            common.applyTextSize(FontUtil.getTypeface(itemView.getContext()),
                    R.dimen.main_page_setting_faq_item_content_size, new TextView[]{contentView});

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                @TargetApi(19)
                public void onClick(View v) {
                    item.toggle();
                    if ( (item == null) ) {
                        return;
                    }
                    // The flag after toggling picks the direction. The 180 and 0 rotations match
                    // what binding sets, so the arrow agrees after rebinding.
                    if ( item.isExpanded() ) {
                        titleView.setTextColor(activeColor);
                        expandIcon.animate().rotation(180).setDuration(300).start();
                        expand();
                    } else {
                        titleView.setTextColor(inactiveColor);
                        expandIcon.animate().rotation(0).setDuration(300).start();
                        collapse();
                    }
                }
            });

        }

        public void expand() {
            ViewAnimator.expand(contentView, new View[0]);
        }

        public void collapse() {
            ViewAnimator.collapse(contentView);
        }
    }

    /**
     * Each entry is a JSON object whose first key is the question and whose value is the answer.
     * The expanded flag starts false.
     */
    private class FaqItem {

        private String title;
        private String content;
        private boolean expanded;

        public FaqItem(JSONObject value) {
            try {
                // Only the first key is read, and any further keys are ignored. An empty object
                // makes next() throw NoSuchElementException, which this catch does not cover, so
                // it reaches loadFaq's catch-all and stops the load.
                Iterator iterator = value.keys();
                title = (String) iterator.next();
                content = value.getString(title);
            } catch (JSONException ex) {
                Logger.d("HJ", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            expanded = false;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public void toggle() {
            expanded = !expanded;
        }

        public boolean isExpanded() {
            return expanded;
        }
    }
}
