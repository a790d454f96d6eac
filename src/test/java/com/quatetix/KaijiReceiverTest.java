/*
 * Checks the periodic refresh chain from boot to download. A boot broadcast must start
 * kaijiService. Creating that service arms a repeating alarm aimed at kaijiReceiver. The receiver
 * then asks DownloadService for one list refresh, tagged "4", when the schedule in StandIn.DATA
 * allows it. The last two tests call onReceive directly, so they rely on registerDevice having
 * stored the user info that names the user's folder.
 */
package com.quatetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.quatetix.service.DownloadService;
import com.quatetix.service.kaijiReceiver;
import com.quatetix.service.kaijiService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class KaijiReceiverTest extends AppTest {

	@Test
	public void bootStartsTheServiceThatArmsATenMinuteAlarmForTheReceiver() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so until the looper is idled the receiver
		// has not run and no started service is queued.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(kaijiService.class.getName(), started.getComponent().getClassName());
		// Creating the service is what schedules the alarm; before this, getNextScheduledAlarm
		// finds nothing.
		Robolectric.buildService(kaijiService.class, started).create();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// 10 * 60 * 1000 = 600000 ms, the repeat interval in milliseconds.
		assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
		assertEquals(kaijiReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aScheduledTimeSinceTheLastSyncRefreshesTheListOnce() throws Exception {
		registerDevice();
		// the user's folder, which the app's first download list made (the rights objects live in it)
		File user = new File(ConfigInfo.getHomeDir() + ConfigInfo.getUserInfo()[0]);
		user.mkdirs();
		new kaijiReceiver().onReceive(app, new Intent());
		assertTrue(new File(user, "schedule.xml").exists());
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), refresh.getComponent().getClassName());
		assertEquals("4", refresh.getStringExtra("tag"));

		// The first call has just written schedule.xml, so a second call at once must start no
		// further service; a null next service proves the refresh ran once.
		new kaijiReceiver().onReceive(app, new Intent());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aScheduleWithoutAReleaseDateRefreshesNothing() throws Exception {
		registerDevice();
		new File(ConfigInfo.getHomeDir() + ConfigInfo.getUserInfo()[0]).mkdirs();
		Path schedule = new File(StandIn.DATA, "schedule.properties").toPath();
		String properties = Files.readString(schedule);
		// Only the value after RelaseDate= is blanked and the key stays; the finally block
		// restores the text because StandIn.DATA is shared by every test.
		Files.writeString(schedule, properties.replaceAll("RelaseDate=.*", "RelaseDate="));
		try {
			new kaijiReceiver().onReceive(app, new Intent());
		} finally {
			Files.writeString(schedule, properties);
		}
		assertNull(shadowOf(app).getNextStartedService());
	}
}
