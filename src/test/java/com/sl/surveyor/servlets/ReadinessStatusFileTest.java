/*
 * Checks the readiness status file. publish writes "READY\n" or "FAILED\n" over any previous
 * content and leaves no other file beside it. clear deletes the file. resolvePath refuses relative
 * paths and paths containing "..", and publish refuses this call with the literal "READY" by
 * throwing IllegalArgumentException.
 */
package com.sl.surveyor.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadinessStatusFileTest
{
	@Test
	void statusIsWrittenWholeAndReplaced(@TempDir Path dir) throws IOException
	{
		// With the first argument null, the second, absolute path decides the file.
		Path file = ReadinessStatusFile.resolvePath(null, dir.resolve("ready").toString());
		ReadinessStatusFile.publish(file, ReadinessStatusFile.READY);
		assertEquals("READY\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		ReadinessStatusFile.publish(file, ReadinessStatusFile.FAILED);
		assertEquals("FAILED\n", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		// After two publishes the directory still holds a single entry, so no temporary or backup
		// file is left behind.
		assertEquals(1, dir.toFile().list().length);
		ReadinessStatusFile.clear(file);
		assertFalse(Files.exists(file));
	}

	@Test
	void relativeOrDottedPathsAreRefused(@TempDir Path dir)
	{
		assertThrows(IOException.class, () -> ReadinessStatusFile.resolvePath("relative/ready", null));
		// The path is absolute but holds a ".." segment, and that alone is enough to refuse it.
		assertThrows(IOException.class, () -> ReadinessStatusFile.resolvePath(dir + "/x/../ready", null));
		assertThrows(IllegalArgumentException.class, () -> ReadinessStatusFile.publish(dir.resolve("r"), "READY"));
	}
}
