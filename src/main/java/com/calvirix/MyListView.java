/*
 * Sectioned list built on SwipeListView, whose rows all come from a delegate. On each getCount,
 * the inner adapter flattens the delegate's section and item counts, plus an optional more-data
 * row, into a list of rows. getView and onItemClick then map a position back to a section and an
 * item index through that list. A more-data row asks the delegate for more data 500 ms after it is
 * built, if it is still on screen. The filter only records the text and tells a listener. refresh
 * redraws the list and shows or hides an empty-state web view depending on the row count.
 */
package com.calvirix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyListView extends SwipeListView {

	/**
	 * A section count of 0 means one section with no header, indexed 0. A null view from
	 * getSectionView selects the built-in header.
	 */
	public interface MyListViewDelegate {
		public int getSectionCount();
		public int getItemCountInSection(int section);
		public String getSectionTitle(int section);
		public View getSectionView(int section, View convertView, ViewGroup parent);
		public View getItemView(int section, int itemIndex, View convertView, ViewGroup parent);
		public void onItemClick(int section, int itemIndex, View view);
		public void needsMoreData();
	}
	
	public interface MyListViewFilterListener {
		void onFilterChanged(String text);
	}
	
	public enum MoreDataCellPosition {
		TOP, BOTTOM
	}
	
	/**
	 * Kinds of row in the flattened list; getView picks its branch by this value.
	 */
	private enum ItemType {
		MOREDATA, SECTION, ITEM, UNKNOWN
	}

	private MyListViewDelegate delegate = null;
	private MyListViewFilterListener filterListener = null;
	private MyAdapter myAdapter;
	private WebView emptyWebView;
	private Date lastUpdate;
	/**
	 * Holds the last constraint passed to the adapter's filter. getTextFilter returns it.
	 */
	private String textFilter;
	private boolean moreData = false;
	private MoreDataCellPosition moreDataCellPosition;
	

	/**
	 * Holds both section and itemIndex as null for a more-data row, and itemIndex as null for a
	 * section header.
	 */
	public class ListRow {
		public ItemType itemType;
		public Integer section;
		public Integer itemIndex;

		public ListRow(ItemType itemType, Integer section, Integer itemIndex) {
			this.itemType = itemType;
			this.section = section;
			this.itemIndex = itemIndex;
		}
	}

	public class MyAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Filterable {
		private Context context;
		private MyFilter myFilter;
		private List<ListRow> rowList;

		public MyAdapter(Context context) {
			super();
			this.context = context;
			rowList = new ArrayList<ListRow>();
		}

		/**
		 * For example, two sections with 1 and 2 items and more data at TOP give 6 rows: MOREDATA,
		 * SECTION 0, ITEM 0/0, SECTION 1, ITEM 1/0, ITEM 1/1.
		 */
		private void buildRowList() {
			rowList.clear();
			if (delegate != null) {
				int i;
				if (delegate.getSectionCount() == 0) {
					// One section, add directly items
					for (int j = 0; j < delegate.getItemCountInSection(0); j++) {
						rowList.add(new ListRow(ItemType.ITEM, 0, j));
					}
				} else {
					for (i = 0; i < delegate.getSectionCount(); i++) {
						rowList.add(new ListRow(ItemType.SECTION, i, null));
						for (int j = 0; j < delegate.getItemCountInSection(i); j++) {
							rowList.add(new ListRow(ItemType.ITEM, i, j));
						}
					}
				}
				if (moreData) {
					// A null position here throws NullPointerException, so the position must be
					// non-null whenever moreData is true.
					switch (moreDataCellPosition) {
					case BOTTOM:
						rowList.add(new ListRow(ItemType.MOREDATA, null, null));
						break;
					case TOP:
						rowList.add(0, new ListRow(ItemType.MOREDATA, null, null));
						break;
					default:
						break;
					}
				}
			}
		}

		@Override
		public int getCount() {
			// The list is rebuilt on every count request. getView and onItemClick read this
			// snapshot, so delegate changes take effect only once the list next asks for the
			// count, for example after notifyDataSetChanged.
			buildRowList();
			return rowList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		private ItemType getItemType(int position) {
			return rowList.get(position).itemType;
		}

		/**
		 * Unboxes the Integer, so this is only valid for SECTION and ITEM rows. A more-data row
		 * would throw NullPointerException.
		 */
		private int getSection(int position) {
			return rowList.get(position).section;
		}
		
		private int getItemIndex(int position) {
			return rowList.get(position).itemIndex;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			if (getItemType(position) == ItemType.MOREDATA) {
				// The more-data cell is created fresh each time and never taken from convertView.
				MoreDataCell cell = new MoreDataCell(context);
				view = cell;
				cell.setGravity(Gravity.CENTER_HORIZONTAL);
				cell.setPadding(0, 10, 0, 10);
				ProgressBar pg = new ProgressBar(context, null, android.R.attr.progressBarStyleSmallInverse);
				pg.setIndeterminate(true);
				cell.addView(pg);
				// Trigger more data only when the cell is visible
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// Checks visibility after the delay: a TOP cell counts as visible if the
						// first visible position is at or above it, and a BOTTOM cell if the last
						// visible position reaches it. The captured position is the one from when
						// the view was built.
						if ((moreDataCellPosition == MoreDataCellPosition.TOP && getFirstVisiblePosition() <= position) ||
							(moreDataCellPosition == MoreDataCellPosition.BOTTOM && getLastVisiblePosition() >= position)) {
							if (delegate != null) {
								delegate.needsMoreData();
							}
						}						
					}
				}, 500);

			} else if (getItemType(position) == ItemType.SECTION) {
				if (delegate != null) {
					View cv = null;
					// The adapter does not declare separate view types, so a recycled view of any
					// kind may arrive. Only SectionView instances are passed on for header reuse.
					if (convertView != null && convertView instanceof SectionView) {
						cv = convertView;
					}
					view = delegate.getSectionView(getSection(position), cv, parent);
					if (view == null) {
						view = getSectionView(getSection(position), cv, parent);
					}
				}
			} else if (getItemType(position) == ItemType.ITEM) {
				if (delegate != null) {
					View cv = null;
					// Recycled headers and more-data cells are withheld so that the delegate only
					// ever receives its own item views back.
					if (convertView != null && !(convertView instanceof SectionView) && !(convertView instanceof MoreDataCell)) {
						cv = convertView;
					}
					view = delegate.getItemView(getSection(position), getItemIndex(position), cv, parent);
				}
			}
			return view;
		}

		private View getSectionView(int section, View convertView, ViewGroup parent) {
			SectionView layout;
			TextView tvHeader;
			// Callers pass only a SectionView or null here, so this cast holds. A header emptied by a
			// null title has no text view left, so a new one is built.
			if ((convertView != null) && (convertView instanceof RelativeLayout) && (((RelativeLayout) convertView).getChildCount() > 0)) {
				layout = (SectionView) convertView;
				tvHeader = (TextView) layout.getChildAt(0);
			} else {
				// Builds a fresh header: a padded SectionView holding one bold, white, centred
				// TextView.
				layout = new SectionView(parent.getContext());
				layout.setPadding(5, 5, 0, 0);

				tvHeader = new TextView(parent.getContext());
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.FILL_PARENT);
				tvHeader.setLayoutParams(lp);
				tvHeader.setGravity(Gravity.CENTER);
				tvHeader.setTextColor(Color.WHITE);
				tvHeader.setTypeface(null, Typeface.BOLD);
				tvHeader.setTextSize(12);
				tvHeader.setPadding(MyUtils.dpToPx(getContext(), 3), 0, MyUtils.dpToPx(getContext(), 3), 0);
				layout.addView(tvHeader);
			}

			String text = null;
			if (delegate != null) {
				text = delegate.getSectionTitle(section);
			}
			
			// A null title leaves an empty padded layout. The check above then rebuilds its text
			// view when this layout is recycled.
			if (text == null) {
				layout.removeAllViews();
			} else {
				tvHeader.setText(text);
			}

			return layout;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions outside the current row snapshot are ignored.
			if ((position < 0) || (position >= rowList.size())) {
				return;
			}
			// Clicks on headers and the more-data row are not forwarded.
			if (getItemType(position) != ItemType.ITEM) {
				return;
			}
			if (delegate != null) {
				delegate.onItemClick(getSection(position), getItemIndex(position), view);
			}
		}

		/**
		 * Marker subclasses that let getView recognise recycled header and more-data views by
		 * type.
		 */
		private class SectionView extends RelativeLayout {
			public SectionView(Context context) {
				super(context);
			}
		}
		
		private class MoreDataCell extends LinearLayout {
			public MoreDataCell(Context context) {
				super(context);
			}
		}

		@Override
		public Filter getFilter() {
			if (myFilter == null) {
				myFilter = new MyFilter();
			}
			return myFilter;
		}

		/**
		 * Does no filtering of its own. performFiltering records the text and tells the listener,
		 * and publishResults then redraws, which makes getCount rebuild rows from the delegate's
		 * current counts.
		 */
		private class MyFilter extends Filter {
			@Override
		    protected FilterResults performFiltering(CharSequence constraint) {
				textFilter = constraint.toString();
				if (filterListener != null) {
					filterListener.onFilterChanged(textFilter);
				}
		    	// No results are produced; publishResults ignores them.
		    	return null;
		    }
			@Override
		    protected void publishResults(CharSequence constraint, FilterResults results) {
		    	notifyDataSetChanged();
			}
		}
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myInit();
	}
	
	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		myInit();
	}

	public MyListView(Context context, int swipeBackView, int swipeFrontView) {
		super(context, swipeBackView, swipeFrontView);
		myInit();
	}

	/**
	 * Shared setup for every constructor. The adapter also acts as the click listener, and the
	 * more-data row defaults to the bottom.
	 */
	private void myInit() {
		myAdapter = new MyAdapter(getContext());
		setAdapter(myAdapter);
		setOnItemClickListener(myAdapter);
		setDividerHeight(0);
		setCacheColorHint(Color.TRANSPARENT);
		textFilter = null;
		moreDataCellPosition = MoreDataCellPosition.BOTTOM;
	}

	public WebView getEmptyWebView() {
		return emptyWebView;
	}

	public void setEmptyWebView(WebView emptyWebView) {
		this.emptyWebView = emptyWebView;
	}


	public MyListViewFilterListener getFilterListener() {
		return filterListener;
	}


	public void setFilterListener(MyListViewFilterListener filterListener) {
		this.filterListener = filterListener;
	}


	/**
	 * Returns the text recorded by MyFilter in place of the list's own filter text.
	 */
	@Override
	public String getTextFilter() {
		return textFilter;
	}
	
	  
	public MoreDataCellPosition getMoreDataCellPosition() {
		return moreDataCellPosition;
	}


	public void setMoreDataCellPosition(MoreDataCellPosition moreDataCellPosition) {
		this.moreDataCellPosition = moreDataCellPosition;
	}


	public MyListViewDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(MyListViewDelegate delegate) {
		this.delegate = delegate;
	}

	public boolean hasMoreData() {
		return moreData;
	}
	public void setMoreData(boolean moreData) {
		this.moreData = moreData;
	}

	public void showFilter(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard to show and focuses the list so that typing reaches it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		requestFocus();
	}
	
	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void refresh(Date lastUpdate) {
		myAdapter.notifyDataSetChanged();
		this.lastUpdate = lastUpdate;
		if (emptyWebView != null) {
			// Counts after notifying, so rows are rebuilt first. While moreData is true the count
			// is at least 1, so the web view stays hidden even with no items.
			if (myAdapter.getCount() == 0) {
				setBackgroundColor(Color.TRANSPARENT);
				emptyWebView.setVisibility(VISIBLE);
			} else {
				emptyWebView.setVisibility(GONE);
			}
		}
	}
	
}
