/*
 * Checks, under Robolectric, that the receiver class name the download service reports resolves
 * through the package manager to PlayStoreAlarmReceiver, and that the service itself has a
 * manifest entry.
 */
package com.gardetix.expansionfiles;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The download service names the receiver that its alarms reach: the one the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreDownloaderServiceTest {

	@Test
	public void namesTheDeclaredAlarmReceiver() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String receiver = new PlayStoreDownloaderService().getAlarmReceiverClassName();

		assertEquals(PlayStoreAlarmReceiver.class.getName(),
				context.getPackageManager().getReceiverInfo(new ComponentName(context, receiver), 0).name);
		// getServiceInfo throws NameNotFoundException when the service is not declared, which
		// fails the test, so its returned value is not needed.
		context.getPackageManager().getServiceInfo(new ComponentName(context, PlayStoreDownloaderService.class), 0);
	}
}
