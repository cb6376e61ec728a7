/*
 * Runs Startup.contextInitialized against a copied WEB-INF that has no velocity.properties. The
 * start must throw an IllegalStateException whose root cause is a FileNotFoundException naming
 * that file, and must still publish "FAILED\n" to the readiness file. The readiness file is named
 * by a system property. Startup also needs a conf/server.xml in the working directory, so the test
 * creates one and removes it in finally.
 */
package com.sl.surveyor.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sl.surveyor.App;

class StartupTest
{
	@Test
	void aStartWithoutVelocityPropertiesFailsAndPublishesFailed(@TempDir Path tmp) throws Exception
	{
		// The real webapp WEB-INF is copied so deleting files from it leaves the source tree
		// alone. log4j.properties is deleted as well as velocity.properties.
		File appHome = tmp.resolve("test_files/WEB-INF").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), appHome);
		new File(appHome, "velocity.properties").delete();
		new File(appHome, "classes/log4j.properties").delete();
		// Every ServletContext method returns the copied app home's path, whatever Startup asks of
		// it.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> appHome.getPath());
		Path ready = tmp.resolve("ready");
		// Startup reads the connector port from conf/server.xml in the working directory, as in Tomcat
		File conf = new File("conf");
		// madeConf is true only when this test created conf, so the finally block never deletes a
		// conf directory that was already there.
		boolean madeConf = conf.mkdir();
		File serverXml = new File(conf, "server.xml");
		Files.write(serverXml.toPath(), "<Server><Service><Connector port=\"8080\"/></Service></Server>".getBytes(StandardCharsets.UTF_8));
		// The property sends the readiness status to tmp/ready, which the assertion reads after
		// the failure.
		System.setProperty(ReadinessStatusFile.SYSTEM_PROPERTY, ready.toString());
		try
		{
			IllegalStateException e = assertThrows(IllegalStateException.class,
					() -> new Startup().contextInitialized(new ServletContextEvent(context)));
			Throwable cause = e;
			// The loop walks the cause chain to the innermost throwable, however many layers wrap
			// it.
			while (cause.getCause() != null)
				cause = cause.getCause();
			assertTrue(cause instanceof FileNotFoundException && cause.getMessage().contains("velocity.properties"), cause.toString());
			assertEquals("FAILED\n", new String(Files.readAllBytes(ready), StandardCharsets.UTF_8));
		}
		finally
		{
			System.clearProperty(ReadinessStatusFile.SYSTEM_PROPERTY);
			serverXml.delete();
			if (madeConf)
				conf.delete();
			// App.shutdown runs in finally, so it runs whether or not the assertions pass.
			App.shutdown();
		}
	}
}
