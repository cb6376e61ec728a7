/*
 * SystemStatus keeps the mode and its reason in the Config, so they survive a restart, while the
 * status always starts as STARTING.
 */
package com.sl.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemStatusTest
{
	@Test
	void modeSurvivesARestartAndStatusStartsAsStarting(@TempDir File home) throws IOException
	{
		File app = new File(home, "application.properties");
		File user = new File(home, "user.properties");
		// Neither file exists yet, which gives mode ONLINE with an empty reason.
		SystemStatus status = new SystemStatus(new Config(app, user));
		assertEquals(SystemStatus.Status.STARTING, status.getStatus());
		assertEquals(SystemStatus.Mode.ONLINE, status.getMode());
		assertEquals("", status.getReason());

		status.setMode(SystemStatus.Mode.MAINTENANCE, "disk swap");
		status.updateStatus(SystemStatus.Status.READY, true);
		assertEquals(SystemStatus.Status.READY, status.getStatus());

		// A new SystemStatus on new Config instances over the same files reads MAINTENANCE and its
		// reason back, while READY was not kept.
		SystemStatus restarted = new SystemStatus(new Config(app, user));
		assertEquals(SystemStatus.Mode.MAINTENANCE, restarted.getMode());
		assertEquals("disk swap", restarted.getReason());
		assertEquals(SystemStatus.Status.STARTING, restarted.getStatus());
	}
}
