/*
 * Calls the licensing page's private validateLicenseKey through reflection with a made-up key. The
 * key must be refused with "The license key could not be decoded." The config must keep no install
 * key, user.properties must keep its single line and Licensing must stay invalid. The config and
 * licence both live in a temporary home.
 */
package com.sl.surveyor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.utils.Licensing;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licensing page's Update: a made-up key is refused with the text the page shows, and neither
 * the settings file nor the licence state changes.
 */
class LicenseWindowTest
{
	@TempDir
	Path home;

	@Test
	void aMadeUpKeyIsRefusedAndNothingIsPersisted() throws Exception
	{
		File user = home.resolve("user.properties").toFile();
		// The one known line lets the test prove that the file was not rewritten.
		Files.write(user.toPath(), "exit.confirm=false\n".getBytes(StandardCharsets.UTF_8));
		// The config combines the webapp's application.properties with the temporary user file, so
		// any save would land in the temporary file.
		App.setConfig(new Config(new File("src/main/webapp/WEB-INF/application.properties"), user));
		Licensing.init(home.resolve("key.inf").toFile(), "surveyor", CurrentVersion.getBuildDate());

		// The method is private, so setAccessible is needed, and its return value is the refusal
		// text the page shows.
		Method update = LicenseWindow.class.getDeclaredMethod("validateLicenseKey", String.class);
		update.setAccessible(true);
		assertEquals("The license key could not be decoded.", update.invoke(new LicenseWindow(), "MADE-UP-1234-5678"));

		assertNull(App.getConfig().getInstallKey());
		assertEquals("exit.confirm=false\n", new String(Files.readAllBytes(user.toPath()), StandardCharsets.UTF_8));
		assertFalse(Licensing.isValid());
	}
}
