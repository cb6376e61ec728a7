/*
 * Checks Backup.checkValid on a map of package entries, adding entries one at a time so that each
 * step reaches the next rule. A package with no version entry is rejected first, then one whose
 * version is older than 2.6. A current version without the modules entry is rejected next, and the
 * complete map returns the version id.
 */
package com.sl.surveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the backup page checks before it restores an uploaded package (Backup.checkValid); the
 * backup and restore themselves are in AppTest.
 */
class BackupCheckTest
{
	@TempDir
	Path dir;

	@Test
	void onlyAPackageWithAVersionFromTwoSixOnAndModulesIsAccepted() throws Exception
	{
		// Points the Backup at the temporary directory instead of a started application's home.
		Backup backup = new Backup(dir.toString());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("all_views.xml", "<views/>".getBytes(StandardCharsets.UTF_8));
		// Only all_views.xml is present, so the missing version entry is the first failure.
		assertTrue(assertThrows(Exception.class, () -> backup.checkValid(files)).getMessage().contains("No version"));

		files.put(Backup.VERSION_FILE, "version=2.5\n".getBytes(StandardCharsets.UTF_8));
		// Version 2.5 is present but below the accepted range, and the full message is asserted.
		assertEquals("Incompatible backup version: 2.5", assertThrows(Exception.class, () -> backup.checkValid(files)).getMessage());

		// getVersioning supplies the current version in the stored file form, which passes the
		// version check and moves the failure to the missing modules entry.
		files.put(Backup.VERSION_FILE, CurrentVersion.getVersioning());
		assertTrue(assertThrows(Exception.class, () -> backup.checkValid(files)).getMessage().contains("not a valid"));

		// An empty modules entry is enough, so the check tests that the entry is present, not what
		// it holds.
		files.put(Backup.MODULES_FILE, new byte[0]);
		assertEquals(CurrentVersion.getId(), backup.checkValid(files));
	}
}
