/*
 * Lists feedback issue texts from a JSONArray as rows, each with a check box and a description,
 * and reports every check change to a listener supplied by the feedback activity. Checked state is
 * kept per position in a SparseBooleanArray. Rows rebuilt from recycled holders therefore show
 * their own state and text colour. The change handler stores the state, notifies and recolours
 * only when a listener exists, so setOnCheckedChangeListener must be called before any checks are
 * recorded.
 */
package com.veltazo.greatsignal.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.activity.FeedBackActivity;
import com.veltazo.greatsignal.adapter.base.BaseRecyclerAdapter;
import com.veltazo.greatsignal.adapter.base.BaseRecyclerHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackAdapter extends BaseRecyclerAdapter {
    private JSONArray items;
    private FeedBackActivity.OnCheckedChangeListener checkedChangeListener;
    /**
     * A position that was never checked reads as false, the SparseBooleanArray default.
     */
    private SparseBooleanArray checkedItems = new SparseBooleanArray();

    public FeedBackAdapter(@NonNull Context context, @Nullable ItemClickListener listener, JSONArray items){
        super(context, listener);
        this.items = items;
    }

    public void setOnCheckedChangeListener(FeedBackActivity.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    @Override
    public FbHolder newHolder(ViewGroup parent, int viewType) {
        return createFbHolder(parent, viewType);
    }

    @Override
    public void bindItem(BaseRecyclerHolder holder, int position) {
        bindFbHolder((FbHolder)holder, position);
    }

    @Override
    public int itemCount() {
        // items must be non-null here, because the constructor stores whatever it is given.
        return items.length();
    }

    /*_____________ fb _______________*/

    public FbHolder createFbHolder(ViewGroup parent, int viewType){
        View view = inflater.inflate(R.layout.view_fb_item, parent, false);

        return new FbHolder(view);
    }

    public void bindFbHolder(final FbHolder holder, final int position) {
        final JSONObject j = (JSONObject) getItem(position);
        // The fb text is shown on the row and also passed to the listener; a missing key gives an
        // empty string.
        final String fbText = j.optString("fb");
        holder.descText.setText(fbText);
        // A recycled holder shows this row's own checked state and color. The old listener is
        // dropped first so it does not report the change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checkedItems.get(position));
        // Green for a checked row and the check box text colour otherwise, the same colours the
        // change handler sets.
        holder.descText.setTextColor(context.getResources().getColor(checkedItems.get(position)
                ? R.color.color_main_green : R.color.color_feedback_checkbox_text));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (checkedChangeListener != null) {
                    // position is the one captured at bind time, so the state is keyed by the
                    // adapter position the row had when it was bound.
                    checkedItems.put(position, isChecked);
                    checkedChangeListener.onIssueChecked(isChecked, position, fbText);

                    if (isChecked) {
                        holder.descText.setTextColor(context.getResources().getColor(R.color.color_main_green));
                    } else {
                        holder.descText.setTextColor(context.getResources().getColor(R.color.color_feedback_checkbox_text));
                    }
                }
            }
        });
    }

    /**
     * When get throws JSONException, for example for an index outside the array, the trace is
     * printed and null is returned.
     */
    public Object getItem(int index) {
        Object o = null;
        try {
            o = items.get(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    public class FbHolder extends BaseRecyclerHolder {
        private CheckBox checkBox;
        private TextView descText;

        public FbHolder(View view) {
            super(view);
            this.checkBox = (CheckBox) view.findViewById(R.id.fb_check_sel);
            this.descText = (TextView) view.findViewById(R.id.fb_desc);
        }
    }
}
