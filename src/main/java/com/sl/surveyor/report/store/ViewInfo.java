/*
 * Tracks one view through its life: unloaded metadata, a loaded body whose function list serves as
 * the FunctionContainer inputs, unsaved edits marked by changedOn and originalName, and cached
 * validation results. copy, copyState and revert move state between a working view and a stored
 * one, each copying the body rather than sharing it. toXml writes the export text.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.ViewBody;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * A view: its metadata and, once loaded, its body of functions. A view with an id is stored in
 * the ViewStore. Views are compared by identity, since they serve as map keys while their names
 * change.
 */
public class ViewInfo implements FunctionContainer, Comparable<ViewInfo>
{
	public static final int NAME_MAX_LENGTH = 255;

	private Integer id;
	private String name;
	/**
	 * Non-null only from the first renaming setName until it is cleared.
	 */
	private String originalName;
	private ViewCategory category;
	private String description;
	private boolean enabled = true;
	private Date lastModified;
	/**
	 * Only whether it is null is read here: non-null means unsaved edits.
	 */
	private Date changedOn;
	private ViewBody body;
	/**
	 * Never null: the setter replaces null with an empty map, and the copying methods build new
	 * TreeMaps.
	 */
	private Map<String, String> requiredProperties = new TreeMap<String, String>();
	/**
	 * Keyed by Function objects. validate, unload, copyState and revert replace the map rather
	 * than clear it, so a map handed out earlier keeps its old contents.
	 */
	private Map<Function, Collection<ValidationMessage>> validationResults =
			new HashMap<Function, Collection<ValidationMessage>>();

	/**
	 * An unloaded view.
	 */
	public ViewInfo()
	{
	}

	/**
	 * A new, loaded view with an empty body.
	 */
	public ViewInfo(String name)
	{
		this.name = name;
		// Unlike the no-argument constructor, this gives a loaded view, since isLoaded checks only
		// that a body is set.
		this.body = new ViewBody(new ArrayList<Function>());
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The first change of the name remembers the name before it, until clearOriginalName.
	 */
	public void setName(String name)
	{
		// Example: renaming "A" to "B" and then to "C" keeps originalName "A"; setting the same
		// name records nothing, and neither does giving a first name to a nameless view.
		if (originalName == null && this.name != null && !this.name.equals(name))
		{
			originalName = this.name;
		}
		this.name = name;
	}

	/**
	 * The name before the first unsaved rename, else the current name.
	 */
	public String getOriginalName()
	{
		return originalName != null ? originalName : name;
	}

	public void clearOriginalName()
	{
		originalName = null;
	}

	public ViewCategory getCategory()
	{
		return category;
	}

	public void setCategory(ViewCategory category)
	{
		this.category = category;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	/**
	 * Marks the view as changed but not yet saved.
	 */
	public void setChangedOn(Date changedOn)
	{
		this.changedOn = changedOn;
	}

	public boolean isChanged()
	{
		return changedOn != null;
	}

	public void clearChanged()
	{
		changedOn = null;
	}

	public boolean isFromViewstore()
	{
		// A view counts as stored once it has an id, whatever else it holds.
		return id != null;
	}

	public boolean isLoaded()
	{
		return body != null;
	}

	public void setViewBody(ViewBody body)
	{
		this.body = body;
	}

	/**
	 * The body's live list of functions; an empty, unmodifiable list while unloaded.
	 */
	@Override
	public List<Function> getInputs()
	{
		if (body == null)
		{
			// Collections.emptyList is immutable, so adding to the result for an unloaded view
			// throws UnsupportedOperationException.
			return Collections.emptyList();
		}
		return body.getInputs();
	}

	/**
	 * Drops the body and the validation results.
	 */
	public void unload()
	{
		body = null;
		validationResults = new HashMap<Function, Collection<ValidationMessage>>();
	}

	public Map<String, String> getRequiredProperties()
	{
		return requiredProperties;
	}

	public void setRequiredProperties(Map<String, String> requiredProperties)
	{
		this.requiredProperties = requiredProperties != null ? requiredProperties : new TreeMap<String, String>();
	}

	/**
	 * Validates every function, with its descendants, and keeps the results.
	 */
	public void validate()
	{
		// Results gather in a new map that is assigned at the end, so the stored map is never the
		// one being filled; an unloaded view ends with an empty map.
		Map<Function, Collection<ValidationMessage>> results = new HashMap<Function, Collection<ValidationMessage>>();
		for (Function f : getInputs())
		{
			// Each top-level function gets its own empty ArrayDeque.
			f.validate(results, new ArrayDeque<Function>(), true);
		}
		validationResults = results;
	}

	public Map<Function, Collection<ValidationMessage>> getValidationResults()
	{
		return validationResults;
	}

	/**
	 * A deep copy. keepId makes the copy refer to the same stored view; keepCategory sets the
	 * copy's category (without adding it to the category's views). An unloaded view gives an
	 * unloaded copy.
	 */
	public ViewInfo copy(boolean keepId, boolean keepCategory)
	{
		// The copy starts without originalName, changedOn or validation results, so it carries no
		// unsaved-change marks.
		ViewInfo copy = new ViewInfo();
		if (keepId)
		{
			copy.id = id;
		}
		if (keepCategory)
		{
			copy.category = category;
		}
		copy.name = name;
		copy.description = description;
		copy.enabled = enabled;
		copy.lastModified = lastModified;
		copy.requiredProperties = new TreeMap<String, String>(requiredProperties);
		copy.body = body != null ? body.copy() : null;
		return copy;
	}

	/**
	 * Takes over src's body and required properties, keeping this view's id, category and name.
	 * withMetadata also takes its description, enabled flag and last-modified stamp.
	 */
	public void copyState(ViewInfo src, boolean withMetadata)
	{
		// Validation results are reset because they belong to the functions of the replaced body.
		body = src.body != null ? src.body.copy() : null;
		requiredProperties = new TreeMap<String, String>(src.requiredProperties);
		validationResults = new HashMap<Function, Collection<ValidationMessage>>();
		if (withMetadata)
		{
			description = src.description;
			enabled = src.enabled;
			lastModified = src.lastModified;
		}
	}

	/**
	 * Drops the unsaved changes by taking the state of the stored view.
	 */
	public void revert(ViewInfo stored)
	{
		// Unlike copyState, this also takes the stored name and clears the change marks; id and
		// category stay.
		name = stored.name;
		description = stored.description;
		enabled = stored.enabled;
		lastModified = stored.lastModified;
		requiredProperties = new TreeMap<String, String>(stored.requiredProperties);
		body = stored.body != null ? stored.body.copy() : null;
		clearChanged();
		clearOriginalName();
		validationResults = new HashMap<Function, Collection<ValidationMessage>>();
	}

	/**
	 * The export form of a loaded view, as read back by ViewExportImport; null when not loaded.
	 */
	public String toXml()
	{
		if (!isLoaded())
		{
			return null;
		}
		// Example: an enabled view named "A&B" with description "x" gives <view name="A&amp;B"
		// enabled="true" description="@inline">, then the CDATA text, then each function's XML at
		// a two-space indent, then </view>.
		StringBuilder sb = new StringBuilder("<view name=\"");
		sb.append(StringEscapeUtils.escapeXml(name)).append("\" enabled=\"").append(enabled).append('"');
		if (lastModified != null)
		{
			// Written as milliseconds since the epoch, from Date.getTime.
			sb.append(" last-modified=\"").append(lastModified.getTime()).append('"');
		}
		// An empty description is written as "__empty__" inside the CDATA, while a null one writes
		// no description attribute at all.
		if (description != null)
		{
			sb.append(" description=\"@inline\">\n<![CDATA[");
			// A literal "]]>" would end the CDATA section early, so it is escaped.
			String desc = description.replace("]]>", "]]&gt;");
			sb.append(desc.equals("") ? "__empty__" : desc).append("]]>\n");
		}
		else
		{
			sb.append(">\n");
		}
		for (Function f : getInputs())
		{
			sb.append(f.toXml("  "));
		}
		sb.append("</view>\n");
		return sb.toString();
	}

	/**
	 * For example "view 'Sales/Weekly' (id=12)".
	 */
	public String toLogString()
	{
		// The category prefix is dropped when there is none, and an unsaved view prints id=null.
		String cat = category != null ? category.getName() + "/" : "";
		return "view '" + cat + name + "' (id=" + id + ")";
	}

	/**
	 * By name, ignoring case first.
	 */
	@Override
	public int compareTo(ViewInfo o)
	{
		// Equal names give 0 although the views stay distinct in hash maps, so a TreeSet of views
		// keeps only one of two same-named views.
		int c = String.CASE_INSENSITIVE_ORDER.compare(name, o.name);
		return c != 0 ? c : name.compareTo(o.name);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
