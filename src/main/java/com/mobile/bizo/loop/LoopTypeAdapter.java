/*
 * Shows each LoopType as an icon and a checkable label, checking only the row at the selected
 * position. Rows are recycled through a tag-held view holder and set to 60 dp high when they carry
 * layout params.
 */
package com.mobile.bizo.loop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.mobile.bizo.common.Util;

public class LoopTypeAdapter extends ArrayAdapter<LoopType> {

    private LayoutInflater inflater;
    private int layoutResId;

    //position of the selected item
    private int selectedPosition = -1;

    private float disabledAlpha = 0.5f;

    public LoopTypeAdapter(Context context, LoopType[] values) {
        this(context, R.layout.looptype_item, values);
    }

    public LoopTypeAdapter(Context context, int layoutResId, LoopType[] objects) {
        // The platform layout given to the superclass is what the inherited drop-down view uses;
        // getView inflates layoutResId instead.
        super(context, android.R.layout.simple_spinner_item, objects);
        inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    public void setDisabledAlpha(float alpha) {
        disabledAlpha = alpha;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView iconView;
        CheckedTextView labelView;

        // A fresh row stores its two child views in its tag so recycled rows skip the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, parent, false);
            iconView = (ImageView) convertView.findViewById(R.id.looptype_item_icon);
            labelView = (CheckedTextView) convertView.findViewById(R.id.looptype_item_name);
            convertView.setTag(new ViewHolder(iconView, labelView));
        } else {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            iconView = holder.iconView;
            labelView = holder.labelView;
        }

        LoopType loopType = getItem(position);
        // Glide loads the icon resource into the recycled view, replacing whatever image the row
        // showed before.
        Glide.with(getContext())
                .load(Integer.valueOf(loopType.iconResId))
                .into(iconView);
        labelView.setText(loopType.labelStringId);
        labelView.setChecked(position == selectedPosition);

        final ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
        // The height is only overridden when the row already has layout params.
        if (layoutParams != null) {
            layoutParams.height = (int) Util.pxFromDp(getContext(), 60);
            convertView.setLayoutParams(layoutParams);
        }

        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        // notifyDataSetChanged redraws the rows so the check mark moves; -1, the initial value,
        // checks no row.
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    //item view holder
    private static class ViewHolder {
        public final ImageView iconView;
        public final CheckedTextView labelView;

        public ViewHolder(ImageView iconView, CheckedTextView labelView) {
            this.iconView = iconView;
            this.labelView = labelView;
        }
    }

}
