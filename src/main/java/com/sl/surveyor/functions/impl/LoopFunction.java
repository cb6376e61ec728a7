/*
 * Evaluates the single child of its do function once per item in a collection chosen by the "over"
 * property, and gathers the non-empty results into an array. Items come from the optional in
 * function or, without one, from the top-level objects of the named object type or the root
 * group's descendant groups. They are then filtered by the user's permissions, optionally sorted
 * and reversed, and each is placed into a copied context under keys that depend on the loop type.
 * Afterwards the result becomes a typed array subclass when every item shares one class, and it
 * gets an interval spanning all items. Cache and declared variables are copied back to the
 * caller's context.
 */
package com.sl.surveyor.functions.impl;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.FlexiblePropertyValidator;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.IntervalPropertyValidator;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Validator;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Loop through all of something.
 * Inputs:
 * <ul><li>[IN] optional inFunction supplying the items
 *    <li>[DO] Function to do
 * </ul>
 */
public class LoopFunction extends SimpleFunction
{

    private static Logger logger = Logger.getLogger(LoopFunction.class.getName());

    /**
     * Validators for data functions inside the do branch; validateInputs picks one according to
     * the over value.
     */
    private static final Validator OBJECT_VALIDATOR = new FlexiblePropertyValidator(GetDataFunction.class, "object", new AnObject("$iterator"));
    private static final Validator GROUP_VALIDATOR = new FlexiblePropertyValidator(GetGroupDataFunction.class, "group", new AnGroupImpl(-1, "$iterator"));
    private static final Validator INSTANCE_VALIDATOR = new FlexiblePropertyValidator(GetInstanceDataFunction.class, "instance", "$iterator");
    private static final Validator INTERVAL_VALIDATOR = new IntervalPropertyValidator();
    public static final String EMPTY_LIST_ERROR = "empty-list-error";
    public static final String OVER = "over";

    /**
     * Looping over every object; initProps offers it as an over option, and evaluateEx places its
     * items under "object" like an object-type loop.
     */
    static final String ALL_OBJECTS = "all objects";
    public static final String GROUPS = "groups";
    public static final String SUBGROUPS = "subgroups";
    public static final String INSTANCES = "instances";
    private static final String INSTANCES_REQ_IN_MSG = "Looping over instances requires an 'in' function as input.";
    private static final String ONE_IN_INPUT_REQ_MSG = "One input required when looping over instances";
    public static final String INTERVALS = "intervals";
    public static final String IGNORE_EMPTY = "ignore-empty";
    public static final String HTML_SEPARATOR = "html-separator";
    public final static String SORT_TYPE = "sort-type";
    public final static String SORT_ORDER = "sort-order";
    public final static String SORT_EXISTING = "existing";
    public final static String SORT_NAME = "name";
    public final static String SORT_PATH = "path";
    public final static String SORT_FORWARD = "forward";
    public final static String SORT_REVERSE = "reverse";
    /**
     * Recognised sort-type and sort-order values; evaluateEx compares them case-insensitively.
     */
    public final static String[] SORT_TYPES = {SORT_EXISTING, SORT_NAME, SORT_PATH};
    public final static String[] SORT_DIRECTION = {SORT_FORWARD, SORT_REVERSE};
    public static final String COLLAPSE_CONTENT = "collapse-content";

    //The in function is optional; the do function is always defined.

    /**
     * The function that supplies the items to loop over.
     */
    public InFunction inFunction;

    /**
     * The function evaluated for each item.
     */
    public Function doFunction;


    /**
     * With one input, that input is the do function and inFunction stays null. Otherwise input 0
     * is cast to InFunction, which throws ClassCastException for any other type, and input 1
     * becomes the do function. Inputs after the second are ignored here and rejected by initProps.
     */
    public LoopFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
    {
        super(inputs, props, def);
        if (inputs.size() == 1)
        {

            doFunction = inputs.get(0);
        }
        else
        {
            inFunction = (InFunction) inputs.get(0);
            // The in function is given the over type now; propertyChanged passes it again whenever
            // over changes.
            inFunction.setOverType((String) getPropertyValue(OVER));
            doFunction = inputs.get(1);
        }
    }

    /**
     * Reports a malformed input shape as a warning rather than throwing. Only when the shape is
     * one do, or in followed by do, does it choose a validator from over and walk the do branch
     * with it.
     */
    protected void validateInputs(final Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
    {
        if (inputs.isEmpty() || inputs.size() > 2)
        {
            getOrCreateMessages(results).add(
                    new ValidationMessage(EventMessage.Type.WARN, getName() + " must have 1 or 2 inputs, not " + inputs.size(), this));
        }
        else if (inputs.size() == 1 && !(inputs.get(0) instanceof DoFunction))
            getOrCreateMessages(results).add(
                    new ValidationMessage(EventMessage.Type.WARN, "Single input to " + getName() + " must be <do>.", this));
        else if (inputs.size() == 2 && (!(inputs.get(0) instanceof InFunction) || !(inputs.get(1) instanceof DoFunction)))
        {
            getOrCreateMessages(results).add(
                    new ValidationMessage(EventMessage.Type.WARN, getName() + " only accepts <in> and <do>.", this));
        }
        else
        {
            Validator validator = null;
            String type = (String) getPropertyValue(OVER);
            // The choice runs as follows: groups or subgroups use the group validator, intervals
            // the interval validator, instances the instance validator, and any object type's
            // plural name the object validator. Everything else gets a validator that reports
            // nothing.
            if (GROUPS.equals(type) || SUBGROUPS.equals(type))
                validator = GROUP_VALIDATOR;
            else if (INTERVALS.equals(type))
                validator = INTERVAL_VALIDATOR;
            else if (INSTANCES.equals(type))
            {
                validator = INSTANCE_VALIDATOR;
                //If we loop over instances, only one input is allowed.
                if (inFunction == null)
                {
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, INSTANCES_REQ_IN_MSG, this));
                }
                else if (inFunction.getInputs().size() != 1 && (!inFunction.isLoopOverObjectTypeInstances()))
                    FunctionUtils.getOrCreateMessages(inFunction, results)
                            .add(new ValidationMessage(EventMessage.Type.ERROR, ONE_IN_INPUT_REQ_MSG, inFunction));
            }
            else if (ObjectType.getTypeFromPluralName(type) != null)
            {
                validator = OBJECT_VALIDATOR;
            }
            else
            {
                // This no-op covers over values such as "all objects" and unrecognised names, so
                // the do branch is still walked but nothing is reported.
                validator = new Validator()
                {

                    public void validate(Function function, Map<Function, Collection<ValidationMessage>> results)
                    {
                    }
                };

            }
            validateGetDatas(doFunction, validator, results);
        }
    }

    /**
     * Recurses through the do branch and stops at any function whose suppress-validation property
     * is true. Data functions other than LoadFunction are validated themselves and their children
     * are not visited. Every other function, LoadFunction included, is passed through to its
     * inputs.
     */
    private void validateGetDatas(Function function, Validator validator, Map<Function, Collection<ValidationMessage>> results)
    {
        Boolean suppress = (Boolean) function.getPropertyValue("suppress-validation");
        if (suppress == null || !suppress)
        {
            //Data functions other than loaded items are validated directly; otherwise check the children.
            if (function instanceof SimpleDataFunction && !(function instanceof LoadFunction))
            {
                validator.validate(function, results);
            }
            else
            {
                for (Function childFunction : function.getInputs())
                {
                    validateGetDatas(childFunction, validator, results);
                }
            }

        }

    }

    /**
     * Offers as over options the four fixed values, every object type's plural name and "all
     * objects". It then throws IllegalArgumentException for the same shape errors that
     * validateInputs only warns about, plus a missing or excess input count.
     */
    public void initProps()
    {
        super.initProps();
        Set<String> options = new HashSet<String>(Arrays.asList(GROUPS, SUBGROUPS, INTERVALS, INSTANCES));
        for (ObjectType ot : App.getData().getObjectTypes())
        {
            options.add(ot.getPluralName());
        }
        options.add(ALL_OBJECTS);
        getProperty(OVER).setOptions(options);
        if (inputs.size() == 0)
        {
            throw new IllegalArgumentException(getName() + " must have inputs.");
        }
        if (inputs.size() == 1 && !(inputs.get(0) instanceof DoFunction))
        {
            throw new IllegalArgumentException("Single input to " + getName() + " must be <do>.");
        }
        if (inputs.size() == 2)
        {
            if (!(inputs.get(0) instanceof InFunction) || !(inputs.get(1) instanceof DoFunction))
                throw new IllegalArgumentException(getName() + " only accepts <in> and <do>.");
        }
        else if (inputs.size() > 2)
        {
            throw new IllegalArgumentException("Too many inputs for loop: " + inputs.size());
        }
    }


    /**
     * Loop through all of something.
     *
     * @param evalContext
     *
     * @return an array of object values or an array of instance values.
     *
     * @throws EvaluationException
     */
    public Data evaluateEx(Map evalContext) throws EvaluationException
    {
        // The result array is created before the try block so the catch can still test whether it
        // holds data.
        Array result = new Array(getSeriesName("", null));
        Map oldEvalContext = evalContext;
        // Read from the caller's context before the copy is marked. This tells whether an
        // enclosing loop had already set the flag, and the value is passed on to the in function.
        boolean parentWasForEach = evalContext.get("parentWasForEach") != null;
        try
        {
            // Per-item entries such as object, group, instance and iteration go into this copy, so
            // they do not leak into the caller's context. Only the cache and declared variables
            // are copied back, in finally.
            evalContext = new HashMap(evalContext);
            evalContext.put("parentWasForEach", "true");

            String type = (String) getPropertyValue(OVER);
            if (type == null)
                throw new EvaluationException(this, "'$over' has not been defined for the Loop Function");
            // loopOT is non-null only when over names an object type by its plural name.
            ObjectType loopOT = ObjectType.getTypeFromPluralName(type);

            Collection<?> allItems = null;
            if (inFunction != null)
            {
                // Results from the in function are mapped up to top-level objects when over names
                // an object type.
                allItems = inFunction.getObjectsToLoopOver(evalContext, parentWasForEach);
                if (loopOT != null)//if looping over an object type
                    allItems = getObjectsFromCollection(loopOT, allItems);
            }
            else
            {
                // Without an in function, only object types and "groups" yield items. "instances"
                // throws, and subgroups, intervals or "all objects" leave the collection empty,
                // which then leads to the empty-result handling at the end.
                Collection<Object> tempItems = new ArrayList<Object>();
                if (loopOT != null)//if looping over an object type
                    tempItems.addAll(App.getData().getTopLevelObjects(loopOT));
                else if (type.equals(GROUPS))
                {
                    tempItems.addAll(App.getGroups().getRootGroup().getDescendants(ObjectType.GROUP, false, false));
                }
                else if (type.equals(INSTANCES))
                    throw new EvaluationException(this, "Looping over instances requires an <in> section.");
                allItems = tempItems;
            }
            //If the user does not have permission to one of the AnObjects, remove them from the list.
            String user = (String) evalContext.get("user");
            // When getGroupsByUser returns null, no permission filtering is done.
            Collection<String> permittedGroups = Roles.getInstance().getGroupsByUser(user);
            Map<ObjectType, Collection<AnObject>> permittedObjectsByType = new HashMap<ObjectType, Collection<AnObject>>();
            if (permittedGroups != null)
            {
                // Items are removed through the iterator, so a collection from the in function is
                // changed in place. Groups are kept only if their name is permitted. Objects are
                // kept only if their top-level ancestor is permitted. Any other item is kept as
                // is.
                for (Iterator<Object> it = (Iterator<Object>) allItems.iterator(); it.hasNext(); )
                {
                    Object candidate = it.next();
                    if (candidate instanceof AnGroup)
                    {
                        AnGroup g = (AnGroup) candidate;
                        if (!permittedGroups.contains(g.getName()))
                            it.remove();
                    }
                    else if (candidate instanceof AnObject)
                    {
                        AnObject tlo = ((AnObject) candidate).getTopLevel();
                        // Fetched once per top-level type and reused for later objects of that
                        // type.
                        Collection<AnObject> permittedObjects = permittedObjectsByType.get(tlo.getType());
                        if (permittedObjects == null)
                        {
                            permittedObjects = ZKUtils.getPermittedObjects(user, tlo.getType());
                            permittedObjectsByType.put(tlo.getType(), permittedObjects);
                        }
                        if (!permittedObjects.contains(tlo))
                            it.remove();
                    }

                }
            }
            // Copied into a list so it can be sorted and reversed regardless of the source
            // collection's type.
            List sortedItems = new ArrayList(allItems);

            String sort = (String) getPropertyValue(SORT_TYPE);
            // Sorting by path or name happens only for two or more items whose first item is an
            // AnObject. "existing" or any other value keeps the incoming order.
            boolean isAnObjectList = sortedItems.size() > 1 && (sortedItems.get(0) instanceof AnObject);
            if (isAnObjectList && sort.equalsIgnoreCase(SORT_PATH))
            {
                Collections.sort(sortedItems, new Comparator<AnObject>()
                {
                    public int compare(AnObject o1, AnObject o2)
                    {
                        return o1.getPath().compareTo(o2.getPath());
                    }
                });
            }
            else if (isAnObjectList && sort.equalsIgnoreCase(SORT_NAME))
            {
                Collections.sort(sortedItems, new Comparator<AnObject>()
                {
                    public int compare(AnObject o1, AnObject o2)
                    {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
            // Reversal applies to any item type, after the optional sort.
            String order = (String) getPropertyValue(SORT_ORDER);
            if (order.equalsIgnoreCase(SORT_REVERSE))
                Collections.reverse(sortedItems);
            int count = 0;
            ViewLogger vl = getViewLogger();

            logger.debug("Total number of items in loop - " + sortedItems.size());
            vl.function("Total number of items in loop - " + sortedItems.size());
            // With fewer than 20 items every is 1, which turns off periodic progress messages
            // because the check below needs every > 1. For example, 250 items give every = 25, so
            // progress is reported at counts 0, 25, 50 and so on.
            int every = (sortedItems.size() < 20) ? 1 : sortedItems.size() / 10;
            for (Iterator<?> it = sortedItems.iterator(); it.hasNext(); ) // loop over items
            {
                long start = (new Date()).getTime();
                Object loopObject = it.next();
                // Each item is exposed in the context by loop type. Intervals go under "interval".
                // Instances go under "instance" plus each ancestor under its type name. Groups and
                // subgroups go under "group". Object types and all objects go under "object" and
                // the object's type name.
                if (type.equals(INTERVALS))
                    evalContext.put("interval", loopObject);
                else
                {
                    // Every non-interval item, groups included, is cast to AnObject here.
                    AnObject obj = (AnObject) loopObject;
                    if (type.equals(INSTANCES))
                    {
                        evalContext.put("instance", obj);
                        AnObject parentObj = obj;
                        // Climbs the type chain up to the root type and pairs each type with the
                        // next ancestor object. Once the ancestor is null or unavailable, the
                        // remaining types get no entry, although the loop still climbs to the
                        // root.
                        for (ObjectType t = obj.getType(); !t.isRoot(); t = t.getParent())
                        {
                            if (parentObj != null && !(parentObj instanceof UnavailableAnObject))
                            {
                                evalContext.put(t.getName(), parentObj);
                                parentObj = parentObj.getParent();
                            }
                        }

                    }
                    else if (type.equals(GROUPS) || type.equals(SUBGROUPS))
                        evalContext.put("group", obj);
                    else if (loopOT != null || type.equals(ALL_OBJECTS))
                    {
                        evalContext.put("object", obj);
                        //Also add the object by its object type name.
                        evalContext.put(obj.getType().getName(), obj);
                    }
                    // The "series" property is removed from the object's own properties as it is
                    // moved into the context, so only the first evaluation that sees it receives
                    // it.
                    if (obj.getProperties().get("series") != null) evalContext.put("series",
                            obj.getProperties().remove("series"));
                }
                //Add in the iteration variable for use in Loop.

                evalContext.put("iteration", count);
                Data d = null;
                try
                {
                    // Only the first input of the do function is evaluated.
                    Function child = doFunction.getInputs().get(0);
                    d = child.evaluate(evalContext, getViewLogger()); //all do function have only one child.
                    // Results with no interval get one built from the loop's interval definition.
                    // For other loop types, results with no object get the loop item as their
                    // object, so each entry stays tied to its item.
                    if (d.getInterval() == null && type.equals(INTERVALS))
                    {
                        d.setInterval(((IntervalDefinition) loopObject).buildInterval(null));
                    }
                    else if (d.getObject() == null && !type.equals(INTERVALS))
                    {
                        d.setObject((AnObject) loopObject);
                    }
                }
                catch (Exception e)
                {
                    // A failing item is logged and skipped so the loop continues. License
                    // capability exceptions are rethrown, and so is an EvaluationException caused
                    // by an InterruptedException, which ends the whole loop. NoDataException is
                    // logged without a stack trace.
                    LicenseCapabilityException.rethrowIfPresent(e);
                    logger.debug(e.getMessage());
                    if (e instanceof EvaluationException && e.getCause() instanceof InterruptedException)
                    {
                        throw (EvaluationException) e;
                    }
                    if (!(e instanceof NoDataException))
                        logger.debug("", e);
                    //Swallow.
                }
                // Null results are dropped, and so are results without data unless empty series
                // are allowed.
                if (d != null && (allowEmptySeries(evalContext) || d.hasData()))
                    result.addItem(d);
                long totalTime = (new Date()).getTime() - start;
                // Progress is reported when an item took over 15 seconds, or on every every-th
                // count. For example, at count 24 of 250 the message reads round(25 / 250 * 100) =
                // 10% complete, 25 of 250.
                if (totalTime > 15000 || (every > 1 && count % every == 0))
                {
                    String message = "Loop is " + Math.round(((double) (count + 1) / (double) sortedItems.size()) * 100) + "% complete (" + (count + 1) + " of " + sortedItems.size() + " " + type + ").";
                    logger.debug(message);
                    vl.function(message);
                }
                count++;
            }
            logger.debug("Loop is complete.");
            vl.function("Loop is complete.");
            // Swapped for a typed array subclass when all items share one class.
            result = getArraySubtype(result);
            Boolean separator = (Boolean) getPropertyValue(HTML_SEPARATOR);
            // The HTML separator is turned off only when the property is explicitly false; null
            // leaves the array's default.
            if (result instanceof HtmlArray && (separator != null && separator == false))
                ((HtmlArray) result).setHTMLSeparator(false);

            //Set the various attributes based on the first result in the series.
            if (result.getSize() > 0 && result.getItems().get(0) != null)
                result.setAttributes(result.getItems().get(0));
            //Calculate the interval for the entire result.
            Date esd = null, eed = null;
            // The overall interval runs from the earliest item start to the latest item end, so
            // items spanning 1–3 and 2–5 give 1–5. Items without an interval are skipped.
            for (Data item : result.getItems())
            {
                if (item.getInterval() != null)
                {
                    Date sd = item.getInterval().getStart(), ed = item.getInterval().getEnd();
                    if (esd == null || sd.before(esd))
                        esd = sd;
                    if (eed == null || ed.after(eed))
                        eed = ed;
                }
            }
            if (esd != null && eed != null) //Make sure an Interval is present.
                result.setInterval(new Interval(esd, eed));

            // empty-list-error counts as true when it is unset.
            Boolean is_err = (Boolean) getPropertyValue(EMPTY_LIST_ERROR);
            boolean showError = is_err == null || is_err;
            if (showError && !result.hasData() && !allowEmptySeries(evalContext))
                throw new NoMatchingDataException(this);
        }
        catch (NoMatchingDataException nde)
        {
            // Catches the exception thrown just above or one raised from the in function. It is
            // rethrown as a new exception only when the result is empty, empty series are not
            // allowed and empty-list-error is not false. Otherwise it is dropped and the current
            // result is returned.
            Boolean is_err = (Boolean) getPropertyValue(EMPTY_LIST_ERROR);
            boolean showError = is_err == null || is_err;
            if (showError && !result.hasData() && !allowEmptySeries(evalContext))
                throw new NoMatchingDataException(this);
        }
        finally
        {
            //Put cache and variables into oldEvalContext
            Object cache = evalContext.get("__cache");
            // Runs on success and on failure. Copying back the cache object and every variable
            // named in "__variables" lets values set inside the loop reach the caller's context.
            if (cache != null)
                oldEvalContext.put("__cache", cache);
            Set<String> vars = (Set<String>) evalContext.get("__variables");
            if (vars != null)
            {
                for (String varName : vars)
                    oldEvalContext.put(varName, evalContext.get(varName));
            }

        }
        // When collapse-content is true the collapsed contents are returned instead of the array
        // itself.
        return (Boolean) getPropertyValue(COLLAPSE_CONTENT) ? result.collapseContents() : result;
    }

    /**
     * Only the first item's type is examined. If it equals the target type, or the collection is
     * empty or does not start with an AnObject, the collection is returned unchanged. If the
     * type's path contains the target's path, each item is walked up to its top-level ancestor and
     * collected in a HashSet, which merges duplicates and drops the order. Any other type throws.
     */
    private Collection<AnObject> getObjectsFromCollection(final ObjectType topLevelType, final Collection<?> allItems) throws EvaluationException
    {
        Collection<AnObject> ret = (Collection<AnObject>) allItems;
        ObjectType objType = null;
        Object first;
        if (Utils.isNotEmpty(allItems) && (first = allItems.iterator().next()) instanceof AnObject)
        {
            objType = ((AnObject) first).getType();
            if (!objType.equals(topLevelType))
            {
                if (objType.getPath().contains(topLevelType.getPath()))
                {
                    ret = new HashSet<AnObject>(allItems.size());
                    for (Object item : allItems)
                    {
                        AnObject o;
                        //Walk up to the top level object.
                        for (o = (AnObject) item; o != null && !o.getType().isTopLevel(); o = o.getParent()) ;
                        if (o != null)
                            ret.add(o);
                    }
                }
                else
                    throw new EvaluationException(LoopFunction.this, "Cannot get " + topLevelType.getPluralName() + " from " + objType.getPath() + " objects");
            }
        }
        return ret;
    }

    /**
     * The array class is chosen from the first non-null item and built reflectively with the
     * original name, falling back to plain Array if that construction fails. If any non-null
     * item's class differs from that first item's class, the original array is returned unchanged.
     * A null or empty array is returned as is.
     */
    Array getArraySubtype(Array arr)
    {
        if (arr == null || arr.getSize() == 0) return arr;
        Array ret = null;
        List<Data> items = arr.getItems();
        Data sampleItem = null;
        for (Data item : items)
        {
            if (item == null)
                continue;
            sampleItem = item;
            Class<? extends Array> arraySubType = DataUtils.getContainingArrayType(item.getClass());
            try
            {
                ret = arraySubType.getConstructor(String.class).newInstance(arr.getName());
            }
            catch (Exception e)
            {
                //If there's a problem getting the contained array type, just go with Array.
                logger.warn("Unable to construct instance of " + arraySubType.getSimpleName(), e);
                ret = new Array(arr.getName());
            }
            break;
        }//end loop
        for (Data item : items)
        {
            if (item != null && item.getClass() != sampleItem.getClass())
            { //item is not of the type expected, so just return arr
                return arr;
            }
            ret.addItem(item);
        }
        //In case the first item in the array was null, make sure ret is not.
        if (ret == null)
            ret = new Array(arr.getName());
        //Make sure to transfer the other data from arr into the new array.
        ret.setAttributes(arr);
        return ret;
    }

    /**
     * Each result type of the do function is mapped to the array class that contains it. When
     * there is no do function, the list is empty.
     */
    public Collection<? extends Class<? extends Data>> getResultType()
    {
        //Done dynamically, depending on the registered data types in the system.
        if (doFunction != null)
        {
            Collection<Class<? extends Data>> returnVal = new ArrayList<Class<? extends Data>>();
            for (Class<? extends Data> resultClass : doFunction.getResultType())
            {
                returnVal.add(DataUtils.getContainingArrayType(resultClass));
            }
            return returnVal;
        }
        else return new ArrayList<Class<? extends Data>>(0);
    }

    @Override
    public String getName()
    {
        return "loop";
    }

    /**
     * Keeps the in function's over type in step with this loop's over property.
     */
    @Override
    public void propertyChanged(PropertyDef pd)
    {
        super.propertyChanged(pd);
        if (OVER.equals(pd.getName()))
        {
            if (inFunction != null)
                inFunction.setOverType((String) getPropertyValue(OVER));
        }
    }

    /**
     * Renders as Loop("over", inputs…), using "$item" when over is unset.
     */
    @Override
    public String toString()
    {
        String s = "";
        for (int i = 0; i < inputs.size(); i++)
        {
            s += inputs.get(i);
            if (i < inputs.size() - 1) s += ", ";
        }
        String item = (String) getPropertyValue(LoopFunction.OVER);
        if (item == null)
            item = "$item";
        return "Loop(\"" + item + "\"," + s + ")";
    }

}
