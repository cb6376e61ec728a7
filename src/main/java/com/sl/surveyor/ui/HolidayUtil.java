/*
 * Reads and writes the holiday configuration with JAXB, mapping the XML root Configuration and its
 * Fixed entries onto the nested classes field by field. loadSurveyorConfig prefers the file under
 * the application home and otherwise falls back to the resource packaged beside this class.
 * saveHolidays writes a configuration back to that same file. Both go through getHolidaysFile, so
 * load reads the file that save writes.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The holiday configuration of the program, kept in &lt;app home&gt;/classes/holidays/Holidays_surveyor.xml
 * (which backups carry). When the file is missing at start-up the default configuration, shipped
 * with the program, is written there.
 */
public final class HolidayUtil
{
	static final String HOLIDAYS_DIR = "classes/holidays";

	static final String HOLIDAYS_FILE = "Holidays_surveyor.xml";

	/** The configuration written when there is none. */
	private static final String DEFAULT_CONFIG = "Holidays_surveyor.xml";

	private HolidayUtil()
	{
	}

	/** The root of the holidays file: the holidays of one calendar. */
	@XmlRootElement(name = "Configuration")
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Configuration
	{
		@XmlAttribute(name = "hierarchy")
		private String hierarchy;

		@XmlAttribute(name = "description")
		private String description;

		/**
		 * Entries are read from, and written as, Fixed elements inside one Holidays element; the
		 * list starts out empty.
		 */
		@XmlElementWrapper(name = "Holidays")
		@XmlElement(name = "Fixed")
		private List<Holiday> holidays = new ArrayList<Holiday>();

		public String getDescription()
		{
			return description;
		}
	}

	/** A holiday on the same day every year. */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Holiday
	{
		/** JANUARY ... DECEMBER */
		@XmlAttribute(name = "month")
		private String month;

		/**
		 * Day of the month within the given month, as an int.
		 */
		@XmlAttribute(name = "day")
		private int day;

		@XmlAttribute(name = "description")
		private String description;

		public String getDescription()
		{
			return description;
		}
	}

	static File getHolidaysFile()
	{
		// Resolved against App.getAppHome() on every call rather than cached.
		return new File(new File(App.getAppHome(), HOLIDAYS_DIR), HOLIDAYS_FILE);
	}

	public static boolean holidayConfigExists()
	{
		return getHolidaysFile().isFile();
	}

	/**
	 * The holiday configuration: the one in the holidays file when there is one, else the
	 * default one.
	 */
	public static Configuration loadSurveyorConfig() throws JAXBException, IOException
	{
		// A new JAXB context is built on each load.
		JAXBContext ctx = JAXBContext.newInstance(Configuration.class);
		File f = getHolidaysFile();
		if (f.isFile())
		{
			// When the file exists it is read, and the packaged default is not consulted.
			return (Configuration) ctx.createUnmarshaller().unmarshal(f);
		}
		try (InputStream in = HolidayUtil.class.getResourceAsStream(DEFAULT_CONFIG))
		{
			// A missing packaged resource is reported as an IOException instead of passing null to
			// the unmarshaller. Try-with-resources closes the stream in either case.
			if (in == null)
			{
				throw new IOException("The default holiday configuration " + DEFAULT_CONFIG + " is missing.");
			}
			return (Configuration) ctx.createUnmarshaller().unmarshal(in);
		}
	}

	/** Writes the configuration to the holidays file, creating its folder when needed. */
	public static void saveHolidays(Configuration cfg) throws JAXBException, IOException
	{
		File f = getHolidaysFile();
		File dir = f.getParentFile();
		// mkdirs runs only when the folder is missing, and its failure stops the save before
		// anything is written.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Unable to create " + dir.getAbsolutePath());
		}
		Marshaller m = JAXBContext.newInstance(Configuration.class).createMarshaller();
		// JAXB_FORMATTED_OUTPUT makes the marshaller indent the written XML.
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.marshal(cfg, f);
	}
}
