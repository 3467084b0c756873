/*
 * Binds video filters to list rows with an icon and a name, checks the selected row and shows
 * locked filters in a separate text view. Rows are recycled through a ViewHolder stored in the
 * view tag. Availability is decided for each row from the full-version flag and the app's filter
 * list, so changing either needs a rebind to be seen.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.videolibrary.FFmpegManager.Filter;

import java.util.List;

public class FilterAdapter extends ArrayAdapter<Filter> {

	private LayoutInflater inflater;
	private int layoutResId;
	/**
	 * -1 means no row is checked.
	 */
	private int selectedPosition = -1;
	private float alpha = 0.5f;

	public FilterAdapter(Context context, List<Filter> values) {
		this(context, AppResources.LayoutResources.filter_item, values);
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Filter filter = getItem(position);
		boolean available = isAvailable(getContext(), filter);

		View view;
		ImageView image;
		CheckedTextView enabledText;
		CheckedTextView disabledText;
		CheckedTextView text;
		if (convertView == null) {
			// A ViewHolder is created only for newly inflated rows; recycled rows get theirs back
			// from the tag, so every row inflated here must be tagged.
			view = inflater.inflate(layoutResId, parent, false);
			image = (ImageView) view.findViewById(AppResources.IdResources.filter_item_icon);
			enabledText = (CheckedTextView) view.findViewById(AppResources.IdResources.filter_item_name);
			disabledText = (CheckedTextView) view.findViewById(AppResources.IdResources.filter_item_name_locked);

			ViewHolder viewHolder = new ViewHolder(image, enabledText, disabledText);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			image = viewHolder.icon;
			enabledText = viewHolder.enabledText;
			disabledText = viewHolder.disabledText;
		}

		// Locked filters are shown with a separate text view
		text = available ? enabledText : disabledText;

		image.setImageResource(filter.getIcon());
		// Both text views are updated on every bind because a recycled row may have shown the
		// other availability state.
		enabledText.setVisibility(available ? View.VISIBLE : View.GONE);
		disabledText.setVisibility(available ? View.GONE : View.VISIBLE);
		text.setText(filter.getName());
		text.setChecked(position == selectedPosition);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if(layoutParams != null) {
			// Each row is forced to 60 dp, converted to pixels by Util.pxFromDp, overriding the
			// height the layout gave it.
			layoutParams.height = (int) Util.pxFromDp(getContext(), 60);
			view.setLayoutParams(layoutParams);
		}

		return view;
	}

	private FilterAdapter(Context context, int layoutResid, List<Filter> values) {
		// getView inflates layoutResId itself. The superclass resource still applies wherever
		// ArrayAdapter builds views on its own, such as drop-down views.
		super(context, android.R.layout.simple_spinner_item, values);
		inflater = LayoutInflater.from(context);
		layoutResId = layoutResid;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		// Rebinding updates the checked state of both the old and the new selected row.
		notifyDataSetChanged();
	}

	public static boolean isAvailable(Context context, Filter filter) {
		// A filter is locked only when the app is not the full version and the filter is in
		// getVideoFilters. The cast requires the application to be a VideoLibraryApp.
		return UsageStore.isFullVersion(context) || !((VideoLibraryApp) context.getApplicationContext()).getVideoFilters().contains(filter);
	}

	private static class ViewHolder {
		public final ImageView icon;
		public final CheckedTextView enabledText;
		public final CheckedTextView disabledText;

		public ViewHolder(ImageView icon, CheckedTextView enabledText, CheckedTextView disabledText) {
			this.icon = icon;
			this.enabledText = enabledText;
			this.disabledText = disabledText;
		}
	}

}
