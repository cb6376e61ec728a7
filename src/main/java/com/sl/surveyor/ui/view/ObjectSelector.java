/*
 * Works in two steps: the constructor only stores the settings and the starting choice, and init
 * must be called next. init computes the candidates and, inside a ZK execution, builds the
 * widgets. findCandidates narrows objects from the top level of the type down to the type, using
 * select at the top and selectBy at each level below it. The set selected is changed by the
 * iterator checkbox and the object list. The group chooser and the filter box change groupValue or
 * systemFilter and recompute the candidates. Each of these redraws the list through renderObjects.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.ui.SearchFilter;
import com.sl.surveyor.ui.Selector;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;

/**
 * Chooses objects of a type. The candidates are the objects of the type below the top-level
 * objects (of the chosen group, if any, and passing the system filter) that the selector
 * functions choose at every level of the type. Without a ZK execution (while a view runs) only
 * the choice is made: {@link #getSelectedObjects()} is the current objects, or the candidates
 * when there are none. With an execution the candidates are listed for the user to check, under a
 * group chooser and a filter on the top-level names; a change of the checked objects posts
 * "onChange", a change of the group or of a filter posts {@link #ON_GROUP_FILTER_CHANGE} or
 * {@link #ON_SYSTEM_FILTER_CHANGE}.
 */
public class ObjectSelector extends Vbox
{
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ObjectSelector.class);

	public static final String ON_GROUP_FILTER_CHANGE = "onGroupFilterChange";

	public static final String ON_SYSTEM_FILTER_CHANGE = "onSystemFilterChange";

	private final ObjectType type;

	private final Collection<SelectorFunction> selectorFuncs;

	private final boolean iteratorAllowed;

	private final String displayTemplate;

	/**
	 * Null means all objects of the top type, not one group.
	 */
	private AnGroup groupValue;

	private SearchFilter groupFilter;

	private SearchFilter systemFilter;

	/**
	 * Keeps the order in which objects were chosen and drops duplicates; it may hold
	 * AnObject.ITERATOR, which the checkbox keeps on its own.
	 */
	private final Set<AnObjectInterface> selected = new LinkedHashSet<AnObjectInterface>();

	/**
	 * Empty until init runs.
	 */
	private List<AnObject> candidates = Collections.emptyList();

	/**
	 * Stays null outside an execution and when the type is null, since only buildWidgets creates
	 * it.
	 */
	private Listbox objectsLB;

	private Checkbox iteratorCB;

	/**
	 * @param iteratorAllowed whether the user may choose the object of the enclosing loop
	 *            ($iterator) instead of objects
	 */
	public ObjectSelector(Collection<? extends AnObjectInterface> current, ObjectType type,
			Collection<SelectorFunction> selectorFuncs, boolean iteratorAllowed, AnGroup groupValue,
			SearchFilter groupFilter, SearchFilter systemFilter, String displayTemplate)
	{
		this.type = type;
		// A null collection counts as no selectors, so every object of the type can be a
		// candidate.
		this.selectorFuncs = selectorFuncs == null ? Collections.<SelectorFunction>emptyList() : selectorFuncs;
		this.iteratorAllowed = iteratorAllowed;
		this.groupValue = groupValue;
		this.groupFilter = groupFilter;
		this.systemFilter = systemFilter;
		this.displayTemplate = displayTemplate;
		if (current != null)
		{
			for (AnObjectInterface o : current)
			{
				// Null entries are dropped, so selected never holds null.
				if (o != null)
				{
					selected.add(o);
				}
			}
		}
	}

	/**
	 * Works out the candidates and, with a ZK execution, builds the widgets.
	 */
	public void init() throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		candidates = findCandidates();
		// No current execution means there is no page to draw on.
		if (Executions.getCurrent() == null)
		{
			if (selected.isEmpty())
			{
				// An empty choice defaults to every candidate, so a run without a saved choice
				// uses all the objects the selectors pick.
				selected.addAll(candidates);
			}
			return;
		}
		buildWidgets();
	}

	/**
	 * True when nothing is chosen and the selectors cannot choose: one still names the object of an
	 * enclosing loop ($iterator) that is not known. Without selectors every object of the type is
	 * chosen.
	 */
	public boolean isSelectorRequired()
	{
		if (!selected.isEmpty())
		{
			return false;
		}
		for (SelectorFunction sf : selectorFuncs)
		{
			// Only a MATCH selector whose value is the iterator name makes a choice required.
			if (sf.getType() == SelectorFunction.SelectorType.MATCH && AnObject.ITERATOR_NAME.equals(sf.getValue()))
			{
				return true;
			}
		}
		return false;
	}

	public Collection<AnObjectInterface> getSelectedObjects()
	{
		// Returns a copy, so callers cannot change the choice through it.
		return new ArrayList<AnObjectInterface>(selected);
	}

	public SearchFilter getGroupFilter()
	{
		return groupFilter;
	}

	public SearchFilter getSystemFilter()
	{
		return systemFilter;
	}

	public AnGroup getGroupValue()
	{
		return groupValue;
	}

	// ---------------------------------------------------------------- candidates

	private List<AnObject> findCandidates()
	{
		if (type == null)
		{
			// No type means no candidates; buildWidgets shows a hint instead.
			return new ArrayList<AnObject>();
		}
		// A type with no top level is its own top level, and then only the single pass of select
		// runs.
		ObjectType topType = type.getTopLevel() != null ? type.getTopLevel() : type;
		// With a group, that group's descendants of the top type replace the full set of top-level
		// objects.
		Collection<AnObject> tops = groupValue != null ? groupValue.getDescendants(topType, true, true)
				: App.getData().getTopLevelObjects(topType);
		List<AnObject> ret = select(topType, tops);
		// The system filter applies only to the top-level objects, before descending.
		if (systemFilter != null)
		{
			List<AnObject> filtered = new ArrayList<AnObject>();
			for (AnObjectInterface o : systemFilter.filterItems(ret))
			{
				// filterItems gives interface-typed items, which are cast back to AnObject.
				filtered.add((AnObject) o);
			}
			ret = filtered;
		}
		if (!type.equals(topType))
		{
			List<AnObject> below = new ArrayList<AnObject>();
			for (AnObject top : ret)
			{
				below.addAll(App.getData().getAllObjects(top, type));
			}
			// the levels between the top level and the type, then the type itself
			List<ObjectType> levels = new ArrayList<ObjectType>();
			// For a type C whose parent B sits under top level A, the loop adds C and then puts B
			// in front of it, giving [B, C]; parents are narrowed before children.
			for (ObjectType t = type; t != null && !t.equals(topType); t = t.getParent())
			{
				levels.add(0, t);
			}
			for (ObjectType level : levels)
			{
				below = selectBy(level, below);
			}
			ret = below;
		}
		// Sorting by path ignoring case gives the list the same order on every refresh.
		Collections.sort(ret, new Comparator<AnObject>()
		{
			@Override
			public int compare(AnObject o1, AnObject o2)
			{
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getPath(), o2.getPath());
			}
		});
		return ret;
	}

	/** The objects whose ancestor (or self) of the level's type the selectors of that type choose. */
	private List<AnObject> selectBy(ObjectType level, List<AnObject> objects)
	{
		Map<AnObject, AnObject> ancestorOf = new HashMap<AnObject, AnObject>();
		Set<AnObject> ancestors = new LinkedHashSet<AnObject>();
		for (AnObject o : objects)
		{
			AnObject a = o;
			// Climbs from each object to its ancestor of the level, comparing type paths instead
			// of type objects; an object whose type is null is climbed past.
			while (a != null && (a.getType() == null || !a.getType().getPath().equals(level.getPath())))
			{
				a = a.getParent();
			}
			if (a != null)
			{
				ancestorOf.put(o, a);
				ancestors.add(a);
			}
		}
		// Each ancestor is judged once, however many objects share it.
		Set<AnObject> chosen = new HashSet<AnObject>(select(level, ancestors));
		List<AnObject> ret = new ArrayList<AnObject>();
		for (AnObject o : objects)
		{
			AnObject a = ancestorOf.get(o);
			// Objects with no ancestor of this level are kept, since no selector of the level can
			// apply to them.
			if (a == null || chosen.contains(a))
			{
				ret.add(o);
			}
		}
		return ret;
	}

	/** The objects that every selector of the type chooses. */
	private List<AnObject> select(ObjectType t, Collection<AnObject> objects)
	{
		Collection<AnObject> ret = objects;
		for (SelectorFunction sf : selectorFuncs)
		{
			// A selector applies to the level whose type name equals its NAME property; the others
			// wait for their own level.
			if (!t.getName().equals(sf.getPropertyValue(SelectorFunction.NAME)))
			{
				continue;
			}
			try
			{
				// Each selector narrows the result of the one before, so only objects that every
				// matching selector chooses remain; each call gets a fresh empty map.
				ret = sf.select(ret, new HashMap<String, Object>());
			}
			catch (EvaluationException e)
			{
				// a selector that cannot choose here (an unknown $iterator) leaves the choice to
				// the user
				logger.debug("Selector not applied: " + e.getMessage());
			}
		}
		// Copied into a new list so that sorting the result cannot touch the collection passed in.
		return new ArrayList<AnObject>(ret);
	}

	// ---------------------------------------------------------------- widgets

	private void buildWidgets()
	{
		// Clearing first lets the widgets be built again without duplicates.
		getChildren().clear();
		setSpacing("3px");
		if (type == null)
		{
			Label l = new Label("Choose an object-type first.");
			l.setStyle("color:red; font-style:italic");
			l.setParent(this);
			return;
		}
		ObjectType topType = type.getTopLevel() != null ? type.getTopLevel() : type;

		if (iteratorAllowed)
		{
			iteratorCB = new Checkbox("Use the " + type.getName() + " of the enclosing loop ($iterator)");
			// The box starts checked when the starting choice holds the iterator.
			iteratorCB.setChecked(selected.contains(AnObject.ITERATOR));
			iteratorCB.setParent(this);
			iteratorCB.addEventListener(Events.ON_CHECK, new EventListener<CheckEvent>()
			{
				@Override
				public void onEvent(CheckEvent event) throws Exception
				{
					// Checking or unchecking drops every chosen object: the iterator replaces
					// them, and unchecking leaves an empty choice.
					selected.clear();
					if (event.isChecked())
					{
						selected.add(AnObject.ITERATOR);
					}
					renderObjects();
					Events.postEvent(new Event(Events.ON_CHANGE, ObjectSelector.this, getSelectedObjects()));
				}
			});
		}

		final AnObjectInterface allGroup = PreviewWindow.getAllObjectsGroup(topType);
		final Selector groupSel = new Selector(new Label("Group"), groupFilter, allGroup, null, true);
		groupSel.setParent(this);
		groupSel.setItems(getGroups(topType));
		// With no group, the "all" item is shown.
		groupSel.setValue(groupValue != null ? groupValue : allGroup);
		groupSel.addEventListener(Events.ON_SELECT, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				AnObjectInterface g = groupSel.getValue();
				// the "all" item stands for no group
				groupValue = g instanceof AnGroup && g != allGroup ? (AnGroup) g : null;
				// A new group changes the top-level objects, so the candidates are recomputed;
				// chosen objects outside the group stay chosen and stay listed.
				refresh();
				Events.postEvent(new Event(ON_GROUP_FILTER_CHANGE, ObjectSelector.this, groupValue));
			}
		});
		groupSel.addEventListener(Events.ON_CHANGE, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				// A change of the group chooser's own filter is stored and posted, but does not
				// recompute the candidates.
				groupFilter = groupSel.getFilter();
				Events.postEvent(new Event(ON_GROUP_FILTER_CHANGE, ObjectSelector.this, groupFilter));
			}
		});

		new Label(org.apache.commons.lang.StringUtils.capitalize(topType.getPluralName()) + " filter").setParent(this);
		Textbox systemTB = new Textbox(systemFilter == null ? "" : systemFilter.getFilterText());
		systemTB.setHflex("1");
		systemTB.setParent(this);
		systemTB.addEventListener(Events.ON_CHANGING, new EventListener<InputEvent>()
		{
			@Override
			public void onEvent(InputEvent event) throws Exception
			{
				// Runs on every keystroke: a new filter from the typed text keeps the old filter's
				// limit, and the candidates are recomputed at once.
				systemFilter = new SearchFilter(event.getValue(), false, false, systemFilter == null ? null
						: systemFilter.getLimit(), true);
				refresh();
				Events.postEvent(new Event(ON_SYSTEM_FILTER_CHANGE, ObjectSelector.this, systemFilter));
			}
		});

		objectsLB = new Listbox();
		objectsLB.setMultiple(true);
		objectsLB.setCheckmark(true);
		objectsLB.setHflex("1");
		objectsLB.setRows(8);
		objectsLB.setParent(this);
		objectsLB.addEventListener(Events.ON_SELECT, new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				// Brings the choice in line with every listed item: an unchecked item leaves the
				// choice, and a newly checked one joins it at the end.
				for (Listitem li : objectsLB.getItems())
				{
					if (li.isSelected())
					{
						selected.add((AnObjectInterface) li.getValue());
					}
					else
					{
						selected.remove(li.getValue());
					}
				}
				// The posted event carries a copy of the choice as its data.
				Events.postEvent(new Event(Events.ON_CHANGE, ObjectSelector.this, getSelectedObjects()));
			}
		});
		renderObjects();
	}

	private void refresh()
	{
		candidates = findCandidates();
		renderObjects();
	}

	/** The candidates, then the chosen objects that are not candidates, checked when chosen. */
	private void renderObjects()
	{
		objectsLB.getItems().clear();
		boolean iterator = selected.contains(AnObject.ITERATOR);
		// While the iterator is chosen, the list is shown but cannot be changed.
		objectsLB.setDisabled(iterator);
		// Starting from the candidates and adding the chosen objects keeps earlier choices visible
		// and checkable after a group or filter change drops them from the candidates.
		Set<AnObjectInterface> listed = new LinkedHashSet<AnObjectInterface>(candidates);
		for (AnObjectInterface o : selected)
		{
			if (o != AnObject.ITERATOR)
			{
				listed.add(o);
			}
		}
		for (AnObjectInterface o : listed)
		{
			Listitem li = new Listitem(getLabel(o), o);
			li.setParent(objectsLB);
			li.setSelected(selected.contains(o));
		}
	}

	private String getLabel(AnObjectInterface o)
	{
		if (!(o instanceof AnObject))
		{
			return o.getName();
		}
		AnObject obj = (AnObject) o;
		// Without a template, the label is the object's path.
		if (displayTemplate == null || displayTemplate.trim().isEmpty())
		{
			return obj.getPath();
		}
		// object, name, path and parent are put in after the object's properties, so they replace
		// properties with the same names; parent is empty for an object with no parent.
		Map<String, Object> props = new HashMap<String, Object>(obj.getProperties());
		props.put("object", obj);
		props.put("name", obj.getName());
		props.put("path", obj.getPath());
		props.put("parent", obj.getParent() == null ? "" : obj.getParent().getName());
		try
		{
			return StringUtils.applyTemplate(App.getAppVelocityEngine(), props, "display-template", displayTemplate);
		}
		catch (RuntimeException e)
		{
			// A template that fails to render falls back to the path, so one bad template does not
			// break the list.
			return obj.getPath();
		}
	}

	/** The groups of the top level of the group tree that can hold objects of the type. */
	private static List<AnObjectInterface> getGroups(ObjectType topType)
	{
		List<AnObjectInterface> ret = new ArrayList<AnObjectInterface>();
		AnGroup root = App.getGroups() == null ? null : App.getGroups().getRootGroup();
		if (root == null)
		{
			return ret;
		}
		// Only the root's direct children are offered; deeper groups are not searched.
		for (AnObject child : root.getChildren())
		{
			if (child instanceof AnGroup)
			{
				ObjectType member = ((AnGroup) child).getMemberType();
				// A group with no member type or a mixed one is offered for any type; otherwise
				// its member type must have the top type's path.
				if (member == null || member == ObjectType.MIXED || member.getPath().equals(topType.getPath()))
				{
					ret.add((AnGroup) child);
				}
			}
		}
		return ret;
	}
}
