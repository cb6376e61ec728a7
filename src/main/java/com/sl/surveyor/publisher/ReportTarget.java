/*
 * Holds one delivery target of a schedule as a mutable bean whose defaults are empty strings, html
 * format, the file option and enabled. The constructors fill it from nothing, a schedule id, one
 * destination, separate file and e-mail destinations, or another target. getFileDestinations
 * splits the ';' list, and isFile and isEqualTo inspect the fields. buildTitle fills a missing
 * title from the schedule. equals is not overridden, so isEqualTo is how two targets are compared
 * by content.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One delivery target of a schedule: where (files and/or e-mail), in which format and with which
 * view inputs a report is published. Compared by identity.
 */
public class ReportTarget
{
	public enum Format
	{
		html, pdf, word, csv
	}

	public enum ReportOption
	{
		file, email, file_and_email, web_link_only;

		/**
		 * The option named s, ignoring case; ' ' or '-' may stand for '_'.
		 *
		 * @throws IllegalArgumentException for null or an unknown name
		 */
		public static ReportOption getEnum(String s)
		{
			if (s == null)
			{
				throw new IllegalArgumentException("No report option given.");
			}
			// Separators are normalised before a case-insensitive match: " File and Email "
			// becomes "File_and_Email", which matches file_and_email, and "web-link only" matches
			// web_link_only.
			String key = s.trim().replace(' ', '_').replace('-', '_');
			for (ReportOption option : values())
			{
				if (option.name().equalsIgnoreCase(key))
				{
					return option;
				}
			}
			throw new IllegalArgumentException("Unknown report option: " + s);
		}
	}

	private Integer id;
	private Integer scheduleId;
	private String title;
	/**
	 * These start empty, but the setters accept null, and new ReportTarget((String) null) sets
	 * destination to null.
	 */
	private String destination = "";
	private String fileDestination = "";
	private String emailDestination = "";
	private Format format = Format.html;
	private ReportOption repOption = ReportOption.file;
	private String fileName = "";
	private String inputs = "";
	private boolean enabled = true;

	public ReportTarget()
	{
	}

	public ReportTarget(Integer scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	/**
	 * A target for one destination: an e-mail address makes an e-mail target, anything else a
	 * file target.
	 */
	public ReportTarget(String destination)
	{
		this.destination = destination;
		// isEmail is tried first. Any other non-null destination becomes the file destination and
		// the option stays file. null leaves both specific destinations empty.
		if (StringUtils.isEmail(destination))
		{
			emailDestination = destination;
			repOption = ReportOption.email;
		}
		else if (destination != null)
		{
			fileDestination = destination;
		}
	}

	public ReportTarget(String title, String fileDestination, String emailDestination)
	{
		this.title = title;
		this.fileDestination = fileDestination == null ? "" : fileDestination;
		this.emailDestination = emailDestination == null ? "" : emailDestination;
		// destination mirrors only the file side, and the option stays file even when an e-mail
		// destination is given.
		this.destination = this.fileDestination;
	}

	/**
	 * A copy of every field but the id, so the copy can be added as a new target.
	 */
	public ReportTarget(ReportTarget src)
	{
		// id is left null so the copy counts as new; a field added to the class has to be added
		// here too, or the copy silently loses it.
		scheduleId = src.scheduleId;
		title = src.title;
		destination = src.destination;
		fileDestination = src.fileDestination;
		emailDestination = src.emailDestination;
		format = src.format;
		repOption = src.repOption;
		fileName = src.fileName;
		inputs = src.inputs;
		enabled = src.enabled;
	}

	/**
	 * The file destinations, split on ';', trimmed, without blanks.
	 */
	public String[] getFileDestinations()
	{
		List<String> ret = new ArrayList<String>();
		if (fileDestination != null)
		{
			// Example: "a; ;b ;" gives ["a", "b"], and a null field gives an empty array.
			for (String d : fileDestination.split(";"))
			{
				if (d.trim().length() > 0)
				{
					ret.add(d.trim());
				}
			}
		}
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * Whether the destination is a single file location (not empty, not a list, not an e-mail
	 * address).
	 */
	public boolean isFile()
	{
		// A destination containing ';' is never a file, and neither is one that isEmail accepts.
		return !StringUtils.isEmpty(destination) && destination.indexOf(';') < 0 && !StringUtils.isEmail(destination);
	}

	/**
	 * Gives an untitled target the schedule's title template, or else its name.
	 */
	public void buildTitle(ReportSchedule rs)
	{
		if (StringUtils.isEmpty(title))
		{
			// A title already set is never replaced; an empty title takes the template, or the
			// schedule name when the template is empty too.
			title = !StringUtils.isEmpty(rs.getTitleTemplate()) ? rs.getTitleTemplate() : rs.getName();
		}
	}

	/**
	 * Whether every stored field but the id and the schedule id is equal.
	 */
	public boolean isEqualTo(ReportTarget o)
	{
		// Objects.equals lets two null strings match; enums and enabled compare with ==.
		return o != null && Objects.equals(title, o.title) && Objects.equals(destination, o.destination)
				&& Objects.equals(fileDestination, o.fileDestination)
				&& Objects.equals(emailDestination, o.emailDestination) && format == o.format
				&& repOption == o.repOption && Objects.equals(fileName, o.fileName)
				&& Objects.equals(inputs, o.inputs) && enabled == o.enabled;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Integer getScheduleId()
	{
		return scheduleId;
	}

	public void setScheduleId(Integer scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDestination()
	{
		return destination;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}

	public String getFileDestination()
	{
		return fileDestination;
	}

	public void setFileDestination(String fileDestination)
	{
		this.fileDestination = fileDestination;
	}

	public String getEmailDestination()
	{
		return emailDestination;
	}

	public void setEmailDestination(String emailDestination)
	{
		this.emailDestination = emailDestination;
	}

	public Format getFormat()
	{
		return format;
	}

	public void setFormat(Format format)
	{
		this.format = format;
	}

	public ReportOption getRepOption()
	{
		return repOption;
	}

	public void setRepOption(ReportOption repOption)
	{
		this.repOption = repOption;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * The view inputs as a URL query string.
	 */
	public String getInputs()
	{
		return inputs;
	}

	public void setInputs(String inputs)
	{
		this.inputs = inputs;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
