/*
 * Drives MyListView through anonymous delegates and reads back its adapter: which rows it builds
 * for flat and sectioned data, where the more-data cell goes, and which clicks reach the delegate.
 * Every row is clicked as it is read, and the clicks pile up in one buffer across a test.
 */
package com.calvirix;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyListViewTest {
	private final MyListView list = new MyListView(RuntimeEnvironment.getApplication(), null);
	private final StringBuilder clicks = new StringBuilder();
	/**
	 * Read at each getSectionTitle call, so a test can set it to null before building the
	 * delegate.
	 */
	private String firstTitle = "S0";

	private void setDelegate(final int sections, final int... counts) {
		list.setDelegate(new MyListView.MyListViewDelegate() {
			public int getSectionCount() { return sections; }
			public int getItemCountInSection(int section) { return counts[section]; }
			public String getSectionTitle(int section) { return section == 0 ? firstTitle : "S" + section; }
			public View getSectionView(int section, View convertView, ViewGroup parent) { return null; }
			public View getItemView(int section, int itemIndex, View convertView, ViewGroup parent) {
				TextView tv = new TextView(parent.getContext());
				tv.setText(section + ":" + itemIndex);
				return tv;
			}
			public void onItemClick(int section, int itemIndex, View view) { clicks.append(section + ":" + itemIndex + " "); }
			public void needsMoreData() {}
		});
	}

	private String rows() {
		ListAdapter adapter = list.getAdapter();
		String s = "";
		// Rows are told apart by shape: a plain TextView is a delegate item, a group whose first
		// child is a ProgressBar is the more-data cell, and any other group is a header with its
		// title in the first child.
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			if (v instanceof TextView) s += ((TextView) v).getText() + " ";
			else if (((ViewGroup) v).getChildAt(0) instanceof ProgressBar) s += "more ";
			else s += "[" + ((TextView) ((ViewGroup) v).getChildAt(0)).getText() + "] ";
			// Clicking every row checks that only items reach onItemClick, with header and
			// more-cell positions taken out of the indices.
			list.performItemClick(v, i, 0);
		}
		return s;
	}

	@Test
	public void rowsOfFlatAndSectionedDelegates() {
		// Zero sections still shows the items of section 0, with no headers.
		setDelegate(0, 3);
		assertEquals("0:0 0:1 0:2 ", rows());
		setDelegate(2, 2, 1);
		assertEquals("[S0] 0:0 0:1 [S1] 1:0 ", rows());
		// Three clicks from the flat round, then three from the sectioned one.
		assertEquals("0:0 0:1 0:2 0:0 0:1 1:0 ", clicks.toString());
	}

	@Test
	public void moreCellAtTopAndBottom() {
		setDelegate(1, 1);
		list.setMoreData(true);
		// The more cell goes after the last item by default and before the first header at TOP.
		assertEquals("[S0] 0:0 more ", rows());
		list.setMoreDataCellPosition(MyListView.MoreDataCellPosition.TOP);
		assertEquals("more [S0] 0:0 ", rows());
		assertEquals("0:0 0:0 ", clicks.toString());
	}

	@Test
	public void headerLeftEmptyByANullTitleTakesATitleWhenRecycled() {
		firstTitle = null;
		setDelegate(2, 1, 1);
		// Two headers and two items.
		assertEquals(4, list.getAdapter().getCount());
		View empty = list.getAdapter().getView(0, null, list);
		// A null title leaves the header group empty; reused as convertView for the second header,
		// it gains the title view.
		assertEquals(0, ((ViewGroup) empty).getChildCount());
		View header = list.getAdapter().getView(2, empty, list);
		assertEquals("S1", ((TextView) ((ViewGroup) header).getChildAt(0)).getText());
	}
}
