package com.sl.surveyor;

import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.utils.Licensing;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/** The started application and the licence test hook, for the tests that need them. */
public final class TestApp
{
	private TestApp()
	{
	}

	/** A copy of the shipped app home in dir/folder/WEB-INF; a path holding "test_files" gives an in-memory internal database. */
	public static File copyAppHome(Path dir, String folder) throws Exception
	{
		File appHome = dir.resolve(folder + "/WEB-INF").toFile();
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF"), appHome);
		return appHome;
	}

	public static void start(File appHome)
	{
		Properties p = new Properties();
		p.setProperty("app.dir", appHome.getPath());
		p.setProperty("app.webroot", appHome.getParent());
		p.setProperty("server.port", "8080");
		App.start(p, false);
	}

	/** Starts the application on a copy of the shipped app home with an in-memory internal database. */
	public static File start(Path dir) throws Exception
	{
		File appHome = copyAppHome(dir, "test_files");
		start(appHome);
		return appHome;
	}

	/** Licensing.installEditionForTests(edition) or resetForTests(), the first commit's test hooks. */
	public static void licensing(String method, Object... args) throws Exception
	{
		Method m = args.length == 0 ? Licensing.class.getDeclaredMethod(method)
				: Licensing.class.getDeclaredMethod(method, ProductEdition.class);
		m.setAccessible(true);
		m.invoke(null, args);
	}
}
