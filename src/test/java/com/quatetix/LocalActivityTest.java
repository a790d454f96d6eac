/*
 * Starts LocalActivity and checks that its TabHost has one tab per category id, in a fixed order.
 * Each tab must open ContentListActivity with its id in the "id" extra, and only the selected tab
 * may use the highlighted background.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.junit.Test;

public class LocalActivityTest extends AppTest {

	@Test
	public void sixCategoryTabsAndTheSelectedOneIsHighlighted() {
		LocalActivity local = start(LocalActivity.class, new Intent());
		TabHost host = local.getTabHost();
		TabWidget widget = host.getTabWidget();
		// Ids are listed in tab order, so index 2 below is the tab with id 5.
		for (int id : new int[] { 3, 104, 5, 4, 6, 233 }) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(String.valueOf(id));
			Intent content = shadowOf(spec).getContentAsIntent();
			assertEquals(ContentListActivity.class.getName(), content.getComponent().getClassName());
			assertEquals(id, content.getIntExtra("id", 0));
			// on a device TabHost.addTab puts the indicator into the TabWidget; Robolectric's TabHost keeps it
			View indicator = shadowOf(spec).getIndicatorAsView();
			((ViewGroup) indicator.getParent()).removeView(indicator);
			widget.addView(indicator);
		}
		// Selecting index 2 must repaint every indicator: content_top_xz for index 2 and
		// content_top for the rest. A missing background reads as 0, which matches neither and
		// fails.
		host.setCurrentTab(2);
		for (int i = 0; i < 6; i++) {
			Drawable background = widget.getChildTabViewAt(i).getBackground();
			assertEquals("tab " + i, i == 2 ? R.drawable.content_top_xz : R.drawable.content_top,
					background == null ? 0 : shadowOf(background).getCreatedFromResId());
		}
	}
}
