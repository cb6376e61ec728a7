/*
 * Holds the product name, version, build tag, build number and build date as constants and offers
 * static helpers around them. The build date string is parsed once at class load. getVersioning
 * writes the version and build number as Properties bytes, and getVersion reads the version back.
 * isEarlierThan orders the current version against another string through a shared
 * VersionStringComparator.
 */
package com.sl.surveyor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CurrentVersion {
    /**
     * getVersioning and getVersion must use the same key for the round trip to work.
     */
    public static final String APP_VERSION = "version";

    private static final Logger logger = Logger.getLogger(CurrentVersion.class);
    private static final String productName = "Performance Surveyor";

    private final static String versionId = "11.3.48";
    private final static String displayVersionId = "11.3.48";

    /** The product build tag */
    private static final String buildTag = "11.3.48";

    /** The product build number */
    private static final String buildNumber = "11.3.48.12";

    /**
     * Shared instance used by isEarlierThan; comparator() hands out a new one instead.
     */
    private static final Comparator<String> comp = new VersionStringComparator();

    /** The raw build date */
    private static final String buildDateString = "01/10/2026";
    /**
     * Stays null if parsing fails, and getBuildDate then returns null.
     */
    private static Date buildDate;

    static {
        // With this day-first pattern, the first field of buildDateString is read as the day and
        // the second as the month.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        try {
            buildDate = df.parse(buildDateString);
        }
        catch (ParseException e) {
            logger.warn("Error parsing date string '" + buildDateString + "'");
        }
    }

    public static String getProductName()
    {
        return productName;
    }

    public static String getId()
    {
        return versionId;
    }

    public static String getDisplayId()
    {
        return displayVersionId;
    }

    public static Date getBuildDate()
    {
        return buildDate;
    }

    /** The product build tag */
    public static String getBuildTag()
    {
        return buildTag;
    }

    /** The product build number */
    public static String getBuildNumber()
    {
        return buildNumber;
    }

    public static Comparator<String> comparator()
    {
        return new VersionStringComparator();
    }

    public static byte[] getVersioning()
    {
    	Properties props = new Properties();
    	props.setProperty(APP_VERSION, getId());
    	props.setProperty("build", getBuildNumber());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
    	try
    	{
			// Properties.store puts the comment and a timestamp line ahead of the entries; on
			// failure, whatever was written so far is still returned.
			props.store(out, "Version File");
		}
    	catch (IOException e)
    	{
    		logger.warn("Error while writing out version file.", e);
		}

    	return out.toByteArray();
    }

    /**
     * Returns null for null input, for bytes that fail to load, or when the version key is absent.
     */
    public static String getVersion(byte[] versioningBytes)
    {
    	String ret = null;
    	if (versioningBytes != null)
    	{
        	Properties p = new Properties();
        	try
        	{
        		p.load(new ByteArrayInputStream(versioningBytes));
        		ret = p.getProperty(APP_VERSION);
        	}
        	catch (IOException e)
        	{
        		logger.warn("Error while loading version file.", e);
    		}
    	}

    	return ret;
    }

    public static List<Integer> getVersionParts(String versionString)
    {
    	// Splits on literal dots: "11.3.48" gives [11, 3, 48]. A non-numeric part, including the
    	// single empty part from an empty string, throws NumberFormatException.
    	String[] parts = versionString.split("\\.");
    	List<Integer> ret = new ArrayList<Integer>(parts.length);
    	for (String part : parts) {
    		ret.add(Integer.valueOf(part));
    	}
    	return ret;
    }

    public static boolean isEarlierThan(String otherVersion)
    {
        // A negative comparator result means this build's versionId sorts before otherVersion.
        return comp.compare(getId(), otherVersion) < 0;
    }
}
