package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;

public class SettingActivityTest extends AppTest {

	@Test
	public void helpRowOpensTheShippedHelpPage() throws Exception {
		SettingActivity setting = start(SettingActivity.class, new Intent());
		ListView list = setting.findViewById(R.id.list);
		shadowOf(list).performItemClick(3);
		Help help = (Help) startNext();
		WebView web = help.findViewById(R.id.helpweb);
		assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
	}
}
