package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.utils.FunctionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;

/**
 * The first input of a loop: the items the loop iterates. What kind of items is given by the
 * loop's over value (or, outside a loop, the type property):
 * <ul>
 * <li>groups / subgroups: the groups named in list (with their subgroups when recurse is set),
 * the subgroups of those groups for subgroups, the subgroups of the enclosing loop's group when
 * list is $iterator, and all groups when list is unset;</li>
 * <li>intervals: the stored intervals named in list, the enclosing loop's interval for $iterator,
 * all stored intervals when unset;</li>
 * <li>instances: the instances in the result of the single data function input (each carrying
 * its data as the "series" property), or the objects of an instance object-type as below;</li>
 * <li>objects of a type (its plural name, or "all objects"): the objects named in list, the
 * objects property, the enclosing loop's object for $iterator, or else those the selector inputs
 * choose level by level from the top-level type down (levels without a selector take all).</li>
 * </ul>
 * The returned collection may be changed by the caller.
 */
public class InFunction extends SimpleFunction
{
	private static final Logger logger = Logger.getLogger(InFunction.class);
	public static final String TYPE = "type";
	public static final String RECURSE = "recurse";
	public static final String OBJECTS = "objects";
	public static final String LIST = "list";
	private static final String ITERATOR = "$iterator";

	/** The over value of the loop that holds this function; null outside a loop. */
	private String overType;

	public InFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	public void setOverType(String over)
	{
		this.overType = over;
	}

	/**
	 * True when instances are chosen through an object type below the top level (by objects,
	 * list or selectors) rather than found in the result of a data function input.
	 */
	public boolean isLoopOverObjectTypeInstances()
	{
		Object t = getPropertyValue(OBJECT_TYPE);
		return t instanceof ObjectType && !(t instanceof Unavailable) && !((ObjectType) t).isRoot()
				&& !((ObjectType) t).isTopLevel();
	}

	/**
	 * The items to loop over: AnGroups, AnObjects or IntervalDefinitions, in a collection that
	 * supports removal.
	 *
	 * @param parentWasForEach whether the loop is inside another loop, whose item "$iterator"
	 *            then names
	 */
	public Collection<?> getObjectsToLoopOver(Map evalContext, boolean parentWasForEach) throws EvaluationException
	{
		String kind = overType != null ? overType : getPropString(TYPE, evalContext);
		if (kind == null || kind.trim().isEmpty())
		{
			throw new EvaluationException(this, "It is not set what to loop over.");
		}
		kind = kind.trim();
		String list = getPropString(LIST, evalContext);
		if (list != null && list.trim().isEmpty())
		{
			list = null;
		}
		boolean iterator = list != null && list.trim().equalsIgnoreCase(ITERATOR);
		if (iterator && !parentWasForEach)
		{
			throw new EvaluationException(this, "'" + LIST + "' can only be " + ITERATOR + " inside another loop.");
		}
		String lower = kind.toLowerCase();
		if (lower.startsWith("group") || lower.equals(LoopFunction.SUBGROUPS))
		{
			return getGroups(evalContext, list, iterator, lower.equals(LoopFunction.SUBGROUPS));
		}
		if (lower.startsWith("interval"))
		{
			return getIntervals(evalContext, list, iterator);
		}
		if (lower.startsWith("instance") && !isLoopOverObjectTypeInstances())
		{
			return getInstances(evalContext);
		}
		ObjectType type = (ObjectType) getPropObject(OBJECT_TYPE, evalContext);
		if (type instanceof Unavailable)
		{
			throw new EvaluationException(this, "The object type '" + type.getPath() + "' is not available.");
		}
		if (type == null && !lower.equals(LoopFunction.ALL_OBJECTS))
		{
			type = ObjectType.getTypeFromPluralName(kind);
			if (type == null && getDataLayer().getObjectTypes() != null)
			{
				type = getDataLayer().getObjectTypes().find(kind);
			}
			if (type == null)
			{
				throw new EvaluationException(this, "Cannot loop over '" + kind + "'.");
			}
		}
		return getObjects(evalContext, type, list, iterator);
	}

	private List<Object> getGroups(Map evalContext, String list, boolean iterator, boolean subgroupsOnly)
			throws EvaluationException
	{
		Boolean r = getPropBoolean(RECURSE, evalContext);
		boolean recurse = r == null || r;
		List<AnGroup> bases = new ArrayList<AnGroup>();
		boolean listed = list != null && !iterator;
		if (iterator)
		{
			Object g = evalContext.get("group");
			if (!(g instanceof AnGroup))
			{
				throw new EvaluationException(this, "There is no current group for " + ITERATOR + ".");
			}
			bases.add((AnGroup) g);
		}
		else if (listed)
		{
			Groups groups = App.getGroups();
			for (String name : splitList(list))
			{
				Object g = groups == null ? null : groups.getGroupByName(name);
				if (g instanceof AnGroup && !(g instanceof Unavailable))
				{
					bases.add((AnGroup) g);
				}
				else
				{
					getViewLogger().error("There is no group '" + name + "'.", this);
				}
			}
		}
		else
		{
			if (App.getGroups() == null)
			{
				throw new EvaluationException(this, "The groups are not loaded.");
			}
			bases.add(App.getGroups().getRootGroup());
		}
		Set<Object> ret = new LinkedHashSet<Object>();
		for (AnGroup base : bases)
		{
			if (listed && !subgroupsOnly)
			{
				ret.add(base);
				if (recurse)
				{
					ret.addAll(base.getDescendants(ObjectType.GROUP, true, false));
				}
			}
			else
			{
				ret.addAll(base.getDescendants(ObjectType.GROUP, recurse, false));
			}
		}
		return new ArrayList<Object>(ret);
	}

	private List<Object> getIntervals(Map evalContext, String list, boolean iterator) throws EvaluationException
	{
		List<Object> ret = new ArrayList<Object>();
		if (iterator)
		{
			Object ivl = evalContext.get("interval");
			if (!(ivl instanceof IntervalDefinition))
			{
				throw new EvaluationException(this, "There is no current interval for " + ITERATOR + ".");
			}
			ret.add(ivl);
			return ret;
		}
		Intervals intervals = App.getIntervals();
		if (intervals == null)
		{
			throw new EvaluationException(this, "The intervals are not loaded.");
		}
		if (list == null)
		{
			ret.addAll(intervals.getStoredIntervals().values());
			return ret;
		}
		for (String name : splitList(list))
		{
			IntervalDefinition def = intervals.getIntervalByName(name);
			if (def == null || def instanceof Unavailable)
			{
				getViewLogger().error("There is no interval '" + name + "'.", this);
			}
			else
			{
				ret.add(def);
			}
		}
		return ret;
	}

	/**
	 * The distinct instances in the result of the one data input, each a copy that carries its
	 * data under the property "series" (the loop moves it into the context).
	 */
	private List<Object> getInstances(Map evalContext) throws EvaluationException
	{
		if (inputs.size() != 1 || inputs.get(0) instanceof SelectorFunction)
		{
			throw new EvaluationException(this, "Looping over instances needs one data function as input, or an instance object-type.");
		}
		Data d = inputs.get(0).evaluate(evalContext, getViewLogger());
		Map<AnObject, AnObject> found = new LinkedHashMap<AnObject, AnObject>();
		collectInstances(d, found);
		return new ArrayList<Object>(found.values());
	}

	private void collectInstances(Data d, Map<AnObject, AnObject> found)
	{
		if (d instanceof Array)
		{
			for (Data item : ((Array) d).getItems())
			{
				collectInstances(item, found);
			}
			return;
		}
		AnObject inst = d.getInstance() != null ? d.getInstance() : d.getObject();
		if (inst != null && !found.containsKey(inst))
		{
			AnObject copy = inst.copy();
			copy.setProperty("series", d);
			found.put(inst, copy);
		}
	}

	private List<Object> getObjects(Map evalContext, ObjectType type, String list, boolean iterator)
			throws EvaluationException
	{
		DataLayer dl = getDataLayer();
		List<Object> ret = new ArrayList<Object>();
		if (type == null)
		{
			// all objects: every top-level object of every top-level type
			for (ObjectType t : dl.getObjectTypes().getChildren())
			{
				ret.addAll(dl.getTopLevelObjects(t));
			}
			return ret;
		}
		if (iterator)
		{
			ret.add(getCurrentObject(evalContext, type));
			return ret;
		}
		if (list != null)
		{
			for (String name : splitList(list))
			{
				AnObject o = dl.getObject(type, name);
				if (o == null || o instanceof Unavailable)
				{
					getViewLogger().error("There is no " + type.getName() + " '" + name + "'.", this);
				}
				else
				{
					ret.add(o);
				}
			}
			return ret;
		}
		PropertyDef objectsProp = props.get(OBJECTS);
		if (objectsProp != null && objectsProp.getMode() == PropertyMode.PRESET
				&& objectsProp.getPropertyValue() instanceof Collection)
		{
			Collection<?> preset = (Collection<?>) objectsProp.getPropertyValue();
			if (preset.size() == 1 && preset.iterator().next() instanceof AnObject
					&& ((AnObject) preset.iterator().next()).isIterator())
			{
				ret.add(getCurrentObject(evalContext, type));
				return ret;
			}
		}
		Collection<AnObject> objects = getPropAnObjects(OBJECTS, type, evalContext);
		if (objects != null && !objects.isEmpty())
		{
			ret.addAll(objects);
			return ret;
		}
		ret.addAll(select(type, evalContext));
		return ret;
	}

	private AnObject getCurrentObject(Map evalContext, ObjectType type) throws EvaluationException
	{
		Object o = evalContext.get(type.getName());
		if (!(o instanceof AnObject))
		{
			o = evalContext.get("object");
		}
		if (!(o instanceof AnObject))
		{
			throw new EvaluationException(this, "There is no current " + type.getName() + " for " + ITERATOR + ".");
		}
		return (AnObject) o;
	}

	/**
	 * The objects of the type that the selectors choose: the top-level objects first, then the
	 * objects of each lower type under those chosen one level up.
	 */
	private List<AnObject> select(ObjectType type, Map evalContext) throws EvaluationException
	{
		DataLayer dl = getDataLayer();
		Map<String, SelectorFunction> selectors = new HashMap<String, SelectorFunction>();
		for (SelectorFunction sf : buildSelectorFunctions(type, inputs, (Map<String, ?>) evalContext))
		{
			selectors.put((String) sf.getPropertyValue(SelectorFunction.NAME), sf);
		}
		LinkedList<ObjectType> chain = new LinkedList<ObjectType>();
		for (ObjectType t = type; t != null && !t.isRoot(); t = t.getParent())
		{
			chain.addFirst(t);
		}
		Collection<AnObject> level = null;
		for (ObjectType t : chain)
		{
			Collection<AnObject> candidates;
			if (level == null)
			{
				candidates = dl.getTopLevelObjects(t);
			}
			else
			{
				candidates = new ArrayList<AnObject>();
				for (AnObject parent : level)
				{
					candidates.addAll(dl.getAllObjects(parent, t));
				}
			}
			SelectorFunction sf = selectors.get(t.getName());
			level = sf == null ? new ArrayList<AnObject>(candidates) : sf.select(candidates, evalContext);
		}
		return level == null ? new ArrayList<AnObject>() : new ArrayList<AnObject>(level);
	}

	/**
	 * The selectors for the type and each of its ancestors below the root: the selector inputs,
	 * with a match of $iterator replaced by the name of the object of that type in the context (if
	 * there is one), and a match-all selector for every type without a selector input.
	 *
	 * @param evalContext used to resolve $iterator matches; may be null
	 */
	public Collection<SelectorFunction> buildSelectorFunctions(ObjectType objType, List<Function> inputs, Map<String, ?> evalContext)
	{
		Collection<String> typeSelectors = new HashSet<String>();
		for (ObjectType ot = objType; ot != null && !ot.isRoot(); ot = ot.getParent())
		{
			typeSelectors.add(ot.getName());
		}
		List<SelectorFunction> selFuncs = new ArrayList<SelectorFunction>();
		for (Function f : inputs)
		{
			if (f instanceof SelectorFunction)
			{
				SelectorFunction selFunc = (SelectorFunction) f;
				String typePart = (String) f.getPropertyValue(SelectorFunction.NAME);
				if (evalContext != null && selFunc.getType() == SelectorFunction.SelectorType.MATCH
						&& ITERATOR.equals(selFunc.getValue()) && evalContext.get(typePart) instanceof AnObject)
				{
					AnObject current = (AnObject) evalContext.get(typePart);
					selFuncs.add(new SelectorFunction(typePart, SelectorFunction.SelectorType.MATCH, current.getName()));
				}
				else
				{
					selFuncs.add(selFunc);
				}
				typeSelectors.remove(typePart);
			}
		}
		for (String name : typeSelectors)
		{
			try
			{
				selFuncs.add((SelectorFunction) FunctionUtils.getOuterFunction("<selector name='" + name + "' match='*' />"));
			}
			catch (JDOMException e)
			{
				logger.warn("Cannot build the selector of " + name, e);
			}
		}
		return selFuncs;
	}

	private DataLayer getDataLayer() throws EvaluationException
	{
		DataLayer dl = App.getData();
		if (dl == null)
		{
			throw new EvaluationException(this, "The data layer is not available.");
		}
		return dl;
	}

	private static List<String> splitList(String list)
	{
		List<String> ret = new ArrayList<String>();
		for (String s : list.split(","))
		{
			if (!s.trim().isEmpty())
			{
				ret.add(s.trim());
			}
		}
		return ret;
	}

	/**
	 * An in function gives items, not data, to its loop; it is never evaluated on its own.
	 */
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		throw new EvaluationException(this, "'in' only supplies the items of its loop and has no result of its own.");
	}

	@Override
	public String getName()
	{
		return "in";
	}
}
