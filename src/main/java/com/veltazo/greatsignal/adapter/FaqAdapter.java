/*
 * Lists FAQ entries from a JSONArray as collapsible rows. Each row shows the question and keeps
 * the answer hidden until the title or the icon is tapped. The newHolder, bindItem and itemCount
 * overrides delegate to the FAQ-specific create and bind methods. Whether a row is open lives only
 * in the answer view's visibility and is not stored per position.
 */
package com.veltazo.greatsignal.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltazo.greatsignal.R;
import com.veltazo.greatsignal.adapter.base.BaseRecyclerAdapter;
import com.veltazo.greatsignal.adapter.base.BaseRecyclerHolder;
import com.veltazo.greatsignal.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqAdapter extends BaseRecyclerAdapter {

    private JSONArray faqs;

    public FaqAdapter(@NonNull Context context, @Nullable ItemClickListener listener, JSONArray faqs) {
        super(context, listener);
        this.faqs = faqs;
    }

    @Override
    public FaqHolder newHolder(ViewGroup parent, int viewType) {
        return createFaqHolder(parent, viewType);
    }

    @Override
    public void bindItem(BaseRecyclerHolder holder, int position) {
        bindFaqHolder((FaqHolder) holder, position);
    }

    @Override
    public int itemCount() {
        // A null array gives zero rows.
        return faqs == null ? 0 : faqs.length();
    }

    /*____________ faq ___________*/

    public FaqHolder createFaqHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_faq_item, parent, false);
        return new FaqHolder(view);
    }

    public void bindFaqHolder(final FaqHolder holder, int position) {
        JSONObject j = (JSONObject) getItem(position);
        // optString yields an empty string for a missing key, so an entry without q or a shows
        // blank text.
        final String q = j.optString("q");
        final String a = j.optString("a");
        holder.title.setText(q);
        holder.answer.setText(a);
        // Every bind collapses the answer, so a row that scrolls out and back, or a recycled
        // holder, starts closed again.
        ViewUtils.goneView(holder.answer);

        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAnswer(holder.answer);
            }
        });

        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAnswer(holder.answer);
            }
        });
    }

    public Object getItem(int index) {
        Object o = null;
        try {
            // When get throws JSONException, for example for an index outside the array, the trace
            // is printed and null is returned.
            o = faqs.get(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    /**
     * Any state other than VISIBLE, including INVISIBLE, counts as closed, so the tap shows the
     * answer.
     */
    private void toggleAnswer(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            ViewUtils.goneView(view);
        } else {
            ViewUtils.showView(view);
        }
    }


    public class FaqHolder extends BaseRecyclerHolder {
        private TextView title;
        private ImageView icon;
        private TextView answer;

        public FaqHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.faq_title);
            this.icon = (ImageView) view.findViewById(R.id.faq_icon);
            this.answer = (TextView) view.findViewById(R.id.faq_answer);
        }
    }
}
