/*
 * Adapts music entries to single-line text rows that are 50 dp high and share one background,
 * using the text ArrayAdapter builds for each entry.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobile.bizo.common.Util;

import java.util.List;

public class MusicListAdapter extends ArrayAdapter<AbsMusicEntry> {
    private Context context;

    public MusicListAdapter(Context context, int layoutResource, List<AbsMusicEntry> entries) {
        super(context, layoutResource, entries);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the row layout is a bare TextView, as
        // android.R.layout.simple_list_item_single_choice is.
        TextView row = (TextView) super.getView(position, convertView, parent);
        // set row size
        ViewGroup.LayoutParams params = row.getLayoutParams();
        // Rows that have no layout params yet keep their size; the styling below still applies.
        if (params != null) {
            row.getLayoutParams().height = (int) Util.pxFromDp(context, 50);

            // Uses the list's measured width when it has one and falls back to MATCH_PARENT
            // otherwise.
            int parentWidth = parent != null ? parent.getWidth() : 0;
            row.getLayoutParams().width = parentWidth > 0 ? parentWidth : ViewGroup.LayoutParams.MATCH_PARENT;

            row.setLayoutParams(params);
        }

        // set common style
        row.setTextSize(16);
        row.setSingleLine();
        row.setEllipsize(TextUtils.TruncateAt.END);
        row.setBackgroundResource(AppResources.DrawableResources.music_row_background);

        return row;
    }
}
