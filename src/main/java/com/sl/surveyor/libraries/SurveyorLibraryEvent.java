/*
 * Describes a change to the library tree. The constructor is private and the kind enum is private,
 * so events are made only through the static factories and examined only through the is* tests.
 * Only rename and move carry the old path. An imported event has a null source, so getLibrary
 * returns null for it.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.event.Event;

/**
 * A change to the library tree. The event carries the very library instance that changed (the
 * UI matches tree items by identity); an import event has no library, since the whole tree may
 * have changed.
 */
public class SurveyorLibraryEvent extends Event<SurveyorLibrary>
{
	private static final long serialVersionUID = 1L;

	private enum Kind
	{
		ADDED, REMOVED, UPDATED, RENAMED, MOVED, IMPORTED
	}

	private final Kind kind;
	/**
	 * Null for every kind other than RENAMED and MOVED; toString uses it only when set.
	 */
	private final String oldPath;

	private SurveyorLibraryEvent(SurveyorLibrary library, Kind kind, String oldPath)
	{
		super(library);
		this.kind = kind;
		this.oldPath = oldPath;
	}

	public static SurveyorLibraryEvent getAdded(SurveyorLibrary library)
	{
		return new SurveyorLibraryEvent(library, Kind.ADDED, null);
	}

	public static SurveyorLibraryEvent getRemoved(SurveyorLibrary library)
	{
		return new SurveyorLibraryEvent(library, Kind.REMOVED, null);
	}

	public static SurveyorLibraryEvent getUpdated(SurveyorLibrary library)
	{
		return new SurveyorLibraryEvent(library, Kind.UPDATED, null);
	}

	public static SurveyorLibraryEvent getRenamed(SurveyorLibrary library, String oldPath)
	{
		return new SurveyorLibraryEvent(library, Kind.RENAMED, oldPath);
	}

	public static SurveyorLibraryEvent getMoved(SurveyorLibrary library, String oldPath)
	{
		return new SurveyorLibraryEvent(library, Kind.MOVED, oldPath);
	}

	public static SurveyorLibraryEvent getImported()
	{
		return new SurveyorLibraryEvent(null, Kind.IMPORTED, null);
	}

	public SurveyorLibrary getLibrary()
	{
		return getSource();
	}

	public boolean isAdded()
	{
		return kind == Kind.ADDED;
	}

	public boolean isRemoved()
	{
		return kind == Kind.REMOVED;
	}

	public boolean isUpdated()
	{
		return kind == Kind.UPDATED;
	}

	public boolean isRenamed()
	{
		return kind == Kind.RENAMED;
	}

	public boolean isMoved()
	{
		return kind == Kind.MOVED;
	}

	public boolean isImported()
	{
		return kind == Kind.IMPORTED;
	}

	@Override
	public String toString()
	{
		// A rename gives, for example, "SurveyorLibraryEvent[RENAMED /a/new from /a/old]"; an
		// import gives "SurveyorLibraryEvent[IMPORTED ]".
		return "SurveyorLibraryEvent[" + kind + " " + (getSource() == null ? "" : getSource().getPath())
				+ (oldPath == null ? "" : " from " + oldPath) + "]";
	}
}
