/*
 * Adds full-width footer rows to a GridView by wrapping the adapter passed to setAdapter in
 * FooterViewGridAdapter whenever footers exist. The wrapper fills the last item row with empty
 * cells, then gives each footer a row of its own. In that row, the footer's container goes in the
 * first cell and is measured to the grid's content width, while spacer cells copy its height.
 * Footers must be added before setAdapter, because the wrapping is decided there.
 */
package com.mobile.bizo.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView that shows footer views, each on its own full-width row below the items. Footers
 * added before setAdapter are shown; item positions are not changed by them.
 */
public class GridViewWithHeaderAndFooter extends GridView {
	/**
	 * The view type AbsListView neither recycles nor drops (AdapterView's header/footer type).
	 */
	protected static final int ITEM_VIEW_TYPE_HEADER_OR_FOOTER = -2;

	/**
	 * One footer: the container that wraps it, the value getItem returns for its row, and whether
	 * its cell can be enabled.
	 */
	protected static class FixedViewInfo {
		final Object data;
		final boolean isSelectable;
		final FrameLayout container;

		FixedViewInfo(FrameLayout container, Object data, boolean isSelectable) {
			this.container = container;
			this.data = data;
			this.isSelectable = isSelectable;
		}
	}

	protected final List<FixedViewInfo> footers = new ArrayList<FixedViewInfo>();

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addFooterView(View view, Object data, boolean isSelectable) {
		FrameLayout container = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The content width is forced EXACTLY, so the footer spans every column even
				// though it sits in one cell; for example, 720 px with 16 px padding on each side
				// gives 688 px.
				int rowWidth = GridViewWithHeaderAndFooter.this.getMeasuredWidth() - getListPaddingLeft() - getListPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		container.addView(view);
		footers.add(new FixedViewInfo(container, data, isSelectable));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// When the adapter is null or there are no footers, the adapter is passed on unwrapped.
		super.setAdapter(adapter == null || footers.isEmpty() ? adapter : new FooterViewGridAdapter(adapter));
	}

	protected int getColumnCount() {
		// Keeps the divisors below at least 1 even when getNumColumns reports less.
		return Math.max(1, getNumColumns());
	}

	/**
	 * Items first, then empty cells up to the end of the last item row, then one row per footer:
	 * the footer in the first cell, stretched over the row, and empty cells of its height.
	 */
	protected class FooterViewGridAdapter implements WrapperListAdapter {
		protected final ListAdapter adapter;

		FooterViewGridAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		protected int getFirstFooterPosition() {
			int columns = getColumnCount();
			// Rounds the item count up to a whole number of rows; for example, 7 items in 3
			// columns give 9, so positions 7 and 8 are empty cells.
			return (adapter.getCount() + columns - 1) / columns * columns;
		}

		protected FixedViewInfo getFooter(int position) {
			int offset = position - getFirstFooterPosition();
			// With 3 columns and the first footer at 9, position 13 has offset 4 and belongs to
			// footer 1; the padding positions 7 and 8 give null.
			return offset >= 0 ? footers.get(offset / getColumnCount()) : null;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public int getCount() {
			// For example, 9 + 2 footers * 3 columns = 15 positions.
			return getFirstFooterPosition() + footers.size() * getColumnCount();
		}

		@Override
		public Object getItem(int position) {
			if (position < adapter.getCount()) {
				return adapter.getItem(position);
			}
			FixedViewInfo footer = getFooter(position);
			return footer != null ? footer.data : null;
		}

		@Override
		public long getItemId(int position) {
			// Padding and footer cells have no id, so they return -1.
			return position < adapter.getCount() ? adapter.getItemId(position) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < adapter.getCount()) {
				return adapter.getView(position, convertView, parent);
			}
			final FixedViewInfo footer = getFooter(position);
			// Only the first cell of a footer row returns the container; the other footer cells
			// and the padding cells get new spacer views.
			if (footer != null && (position - getFirstFooterPosition()) % getColumnCount() == 0) {
				return footer.container;
			}
			return new View(getContext()) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// Spacers take the footer's measured height so the whole row matches it;
					// padding cells after the items have no footer and measure 0 high.
					setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), footer != null ? footer.container.getMeasuredHeight() : 0);
				}
			};
		}

		@Override
		public int getItemViewType(int position) {
			// Cells past the items use that type, so footer containers and spacers are never
			// handed to the wrapped adapter's getView as convertView.
			return position < adapter.getCount() ? adapter.getItemViewType(position) : ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

		@Override
		public int getViewTypeCount() {
			// Only the wrapped adapter's types are counted; the footer type is negative and
			// outside that range.
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// False, because the padding and spacer cells are always disabled.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			if (position < adapter.getCount()) {
				return adapter.isEnabled(position);
			}
			FixedViewInfo footer = getFooter(position);
			// Only the first cell of a selectable footer's row is enabled.
			return footer != null && footer.isSelectable && (position - getFirstFooterPosition()) % getColumnCount() == 0;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers watch the wrapped adapter; getCount recomputes the footer positions from
			// its count on every call, so item changes move the footers.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
