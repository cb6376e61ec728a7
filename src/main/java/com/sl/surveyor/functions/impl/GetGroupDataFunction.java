/*
 * Evaluates the get-group-data view function. It resolves a group of objects: either the
 * configured group, or one built from name expressions over the objects the user is permitted to
 * see. It can narrow that group with a condition script, then keeps only members of the wanted
 * type whose metric is supported, and fetches the metric data for them as an array. The array then
 * passes through business-day skipping, optional metric renaming, a per-item data-condition
 * script, optional collapsing and empty checks. The remaining overrides tell callers which
 * properties are shown and needed at run time, and which result types the metric and collapsed
 * setting can produce.
 */
package com.sl.surveyor.functions.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

public class GetGroupDataFunction extends SimpleDataFunction {

    private static final Logger logger = Logger.getLogger(GetGroupDataFunction.class);

    /**
     * Property names read through getPropString, getPropBoolean and getPropertyValue; RAW chooses
     * between the configured "group" property and a group built from the NAMES expressions.
     */
    public static final String RAW = "raw";
    public static final String DATA_CONDITION = "data-condition";
    public static final String MAXDAYS = "maxdays";
    public static final String NAMES = "names";
    public static final String GET_GROUP = "get-group";
    public static final String COLLAPSED = "collapsed";
    public static final String RECURSE = "recurse";
    public static final String SHOW_MIXED_GROUPS = "show-mixed-groups";
    public static final String FETCH_ACROSS_TYPES = "fetch-across-types";

    public GetGroupDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
        super(inputs, props, functionDef);
    }

    @Override
    public Data evaluateEx(Map context) throws EvaluationException {
        // Capability and license checks run before any property or data is touched, so an
        // unauthorized evaluation fails without fetching anything.
        ViewCapabilityPolicy.requireFunctionExecution(this, context);
        LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.VIEW_EXECUTE);
        AnGroup g;

        ObjectType ot = getPropObjectType("object-type", context);

        // RAW is read as a stored property value rather than from the context; only Boolean.TRUE
        // builds a group, while null or false uses the "group" property.
        if (Utils.equals(Boolean.TRUE, getPropertyValue(RAW))) {
            g = buildGroup(ot, context);
        } else {
            g = getPropAnGroup("group", context);
        }
        String cond = StringUtils.trim(getPropString("condition", context));
        // A whitespace-only condition trims to empty and is skipped; otherwise the group is
        // replaced by a filtered copy from qualifySystems.
        if (StringUtils.length(cond) > 0) {
            cond = StringUtils.replaceConditionChars(cond);
            g = qualifySystems(g, cond);
        }


        if (g == null) {
            throw new EvaluationException(this, "'$group' has not been defined for GetGroupData()");
        }
        // An empty child list here means the condition excluded every member, so the condition
        // text goes into the NoDataException message.
        if (g.getChildren().isEmpty()) {
            throw new NoDataException(this, "No Systems match your group condition filter! : " + cond, null, null, (AnObject) null);
        }

        String _summary = getPropString("summary-type", context);
        // Without a summary-type property, the value is looked up in the context under
        // "summ_type@" plus the metric property's id.
        if (_summary == null) {
            PropertyDef metricProp = props.get("metric");
            _summary = (String) context.get("summ_type@" + metricProp.getId());
        }
        Interval ivl = getPropInterval("interval", "baseDate", context);
        Integer limit = getPropInteger(MAXDAYS, context);
        checkMaxDays(ivl, limit, _summary);
        Metric m = getPropMetric("metric", context);
        boolean getGroupData = getPropBoolean(GET_GROUP, context);
        boolean recurse = Utils.equals(Boolean.TRUE, getPropertyValue(RECURSE));
        boolean fetchAcrossTypes = getPropBoolean(FETCH_ACROSS_TYPES, context);


        // Copies of members are grouped by object type so that metric support can be checked, and
        // dropped, one whole type at a time.
        SetMultimap<ObjectType,AnObject> objTypes = HashMultimap.create();
        // objects will have parent set to their group
        Map<AnGroup, Collection<AnObject>> descendantMap = g.getDescendantMap(g.getMemberType(), recurse, true);
        for (Map.Entry<AnGroup, Collection<AnObject>> e : descendantMap.entrySet()) {
            for (AnObject o : e.getValue()) {
                // Without fetchAcrossTypes only objects of the requested type are kept; with it
                // every type is kept under its own key.
                if (fetchAcrossTypes || o.getType().equals(ot)) {
                    // copy to preserve original objects, different contexts can have different parents.

                    AnObject objWithGroupParent = o.copy();
                    // The key group is cast to AnObject, so group implementations returned here
                    // must also be AnObject instances.
                    objWithGroupParent.setParent((AnObject) e.getKey());
                    objTypes.put(o.getType(), objWithGroupParent);
                }
            }
        }

        // first pass: screen out those without support
        for (ObjectType otype : new HashSet<>(objTypes.keySet())) {
            // A type is kept whole if at least one of its members is in the support set for the
            // metric path; for example, with three members and one supported, all three stay.
            // Iterating a copy of the key set lets removeAll run without disturbing the loop.
            boolean supported = false;
            Map<String, Set<AnObject>> typeSupport = App.getData().getMetricSupport(otype);
            if (typeSupport != null) {
                Set<AnObject> supportedSystems = typeSupport.get(m.getPath());
                if(supportedSystems!=null) {
                    Collection<AnObject> groupSystems = objTypes.get(otype);
                    for (AnObject sys : groupSystems) {
                        if (supportedSystems.contains(sys)) {
                            supported = true;
                            break;

                        }
                    }
                }
            }
            if (!supported) {
                // removeAll discards every object of the unsupported type at once.
                objTypes.removeAll(otype);
            }
        }

        // Once every type has been removed, evaluation fails unless allow-empty is a preset
        // property whose stored value is true; a non-preset allow-empty always throws here.
        if (objTypes.isEmpty() && (props.get("allow-empty").getMode() != PropertyMode.PRESET || !(Boolean) getPropertyValue("allow-empty"))) {
            throw new EvaluationException(this, "No " + ot.getPluralName() + " in the group " + g.getName() + " supports " + m.getPath());
        }


        // new group with matching systems
        AnGroup tempGroup = new AnGroupImpl(g.getId(), g.getName(), fetchAcrossTypes ? ObjectType.MIXED : ot);
        for (ObjectType otype : objTypes.keySet()) {
            for (AnObject o : objTypes.get(otype)) {
                tempGroup.addChild(o);
            }
        }

        ViewLogger vl = getViewLogger();
        try {
            // The request line is built only when data logging is on.
            if (vl.isDataEnabled()) {
                vl.data("request: " + tempGroup.getName() + "[" + tempGroup.getChildren().size() + "], " + m + ", " + toLogString(ivl));
            }

            // The group itself is passed as the object to query, along with the get-group and
            // recurse flags; the result is cast to Array.
            Array array = (Array) App.getData().getData((AnObject) tempGroup, m, ivl, getQueryProps(context), getGroupData, recurse);
            array = (Array) skipNonBusinessDays(array);
            String _mname = getPropString("metric-name", context);
            // A metric-name property renames the metric on every item and on the array itself, so
            // later steps and the output all carry the new name.
            if (_mname != null) {
                Metric newMetric = new Metric(_mname);
                for (Data d : array.getItems()) {
                    d.setMetric(newMetric);
                }
                array.setMetric(newMetric);
            }

            // The data-condition filter runs before collapsing, so only surviving items are
            // merged.
            array = filterDataCondition(array, context);
            Data result = array;
            if (getPropBoolean(COLLAPSED, context)) {
                result = DataUtils.collapse(array);
            }

            // Unlike the check above, allow-empty is read here through the context; when false,
            // empty items are removed and a result with no data fails.
            if (getPropBoolean("allow-empty", context) == false) {
                if (result instanceof Array) {
                    ((Array) result).removeEmpties();
                }

                if (!result.hasData()) {
                    throw new NoDataException(this, "No group data available - " + g.getName() + ", " + m.getPath() + " for " + ivl.toString(),
                            ivl, m, (AnObject) g);
                }
            } else if (getPropString("data-condition", context) == null && array.getItems().size() == 0) {// if allow-empty == true and data-condition was not set, we must check data.
                throw new NoDataException(this, "No group data available - " + g.getName() + ", " + m.getPath() + " for " + ivl.toString(),
                        ivl, m, (AnObject) g);
            }
            return result;
        } catch (InterruptedException ie) {
            // Interruption becomes an EvaluationException so cancellation is reported apart from
            // missing data.
            throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", ie);

        } catch (Exception e) {
            // Every other exception raised in the try block, including the NoDataExceptions thrown
            // above, is logged and replaced by one generic NoDataException that suggests the
            // recurse property.
            logger.warn(e.getMessage());
            logger.debug("", e);
            throw new NoDataException(this, "Could not get metric \"" + m.getName() + "\" "
                    + "for group \"" + g.getName() + "\" "
                    + "in Interval " + ivl.toString() + ".\n\n"
                    + "  If you are using Hierarchical Groups, you may need to set the recurse property to 'true'.", ivl, m, (AnObject) g);
        }
    }

    // removes data items for which the data-condition script does not return true
    private Array filterDataCondition(Array dataArray, Map context) throws EvaluationException {
        // With no data-condition the array is returned unchanged and no script engine is created.
        String condition = getPropString(DATA_CONDITION, context);
        if (condition == null) {
            return dataArray;
        }
        ScriptEngine engine = App.getJSEngine();
        // One bindings object is reused, and the "data" entry is overwritten for each item.
        Bindings bindings = engine.createBindings();
        // copy list so we don't get comodification exceptions
        for (Data dataItem : new ArrayList<>(dataArray.getItems())) {
            bindings.put("data", dataItem);
            try {
                try {
                    // A true result keeps the item and false removes it; a non-Boolean result
                    // fails the cast and lands in the catch below, which removes the item.
                    Boolean result = (Boolean) engine.eval(condition, bindings);
                    // A null result keeps the item and only logs a warning.
                    if (result == null) {
                        logger.warn("No boolean return value for condition " + SafeLogUtils.describeText(condition));
                        continue;
                    }
                    if (!result) {
                        dataArray.removeItem(dataItem);
                    }
                } catch (Exception e) {
                    // A script error drops only the current item; the log names the exception
                    // class and a description of the condition, not the item.
                    logger.warn("Exception processing get-group-data condition " + SafeLogUtils.describeText(condition) + " (" + e.getClass().getSimpleName() + ")");
                    dataArray.removeItem(dataItem);
                }
            } catch (Exception ee) {
                throw new EvaluationException(this, "Invalid condition specified.", ee);
            }
        }
        return dataArray;
    }

    // returns new AnGroup
    private AnGroup qualifySystems(AnGroup group, String condition) throws EvaluationException {
        ObjectType memberType = group.getMemberType();
        // The filtered group gets id -1 and keeps the source group's name and member type.
        AnGroup newGroup = new AnGroupImpl(-1, group.getName(), memberType);

        try {
            boolean recurse = Utils.equals(Boolean.TRUE, getPropertyValue(RECURSE));
            ScriptEngine engine = App.getJSEngine();
            // Descendants are gathered following the recurse property and filtered by the
            // condition script, with the member type's property keys passed along as well.
            Collection<AnObject> filteredObjects = DataUtils.filterSystems(group.getDescendants(group.getMemberType(), recurse, true), condition,
                                                                                                App.getData().getPropKeys(memberType), engine);

            for (AnObject object : filteredObjects) {
                // copy to preserve group's original objects
                object = object.copy();
                object.setParent((AnObject) newGroup);
                newGroup.addChild(object);
            }
        } catch (Exception ee) {
            throw new EvaluationException(this, "Invalid condition specified.", ee);

        }

        return newGroup;

    }

    // returns new AnGroup
    private AnGroup buildGroup(ObjectType ot, Map context) throws EvaluationException {
        Collection<AnObject> topLevelObjs = null;

        try {
            // The candidates are the top-level objects of the given type permitted for the
            // context's "user" entry; any failure here is reported as a configuration error.
            topLevelObjs = ZKUtils.getPermittedObjects((String) context.get("user"), ot);
        } catch (Exception e) {
            throw new EvaluationException(this, "Fatal Error - Configuration no longer valid");
        }

        String regexCSV = getPropString(NAMES, context);

        // Raw mode requires the names property; without it no group can be built.
        if (regexCSV == null) {
            throw new EvaluationException(this, "Please enter one or more system expressions separated by commas.");
        }

        // The comma-separated expressions are matched against the permitted objects, and no match
        // is an error.
        Collection<AnObject> matchingObjs = DataUtils.filterTopLevelObjs(topLevelObjs, regexCSV);

        if (matchingObjs.isEmpty()) {
            throw new EvaluationException(this, "No Machines matched Expression");
        }

        AnGroup newGroup = new AnGroupImpl(-1, "Dynamic Group", ot);
        // Unlike qualifySystems, matches are added without copying or re-parenting.
        for (AnObject matchingObj : matchingObjs) {
            newGroup.addChild(matchingObj);
        }

        return newGroup;
    }

    @Override
    public String getName() {
        return "get-group-data";
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        // With a known metric that has a data type and is not Unavailable, the single array type
        // that holds that data type is reported; otherwise all five array types are possible.
        Metric metric = (Metric) getPropertyValue("metric");
        if (null != metric && null != metric.getDataType() && !(metric instanceof Unavailable)) {
            Class<? extends Data> metricArrayType = DataUtils.getContainingArrayType(metric.getDataType());
            Boolean collapsed = (Boolean)getPropertyValue(COLLAPSED);
            // Collapsing turns a MultiSeriesArray into a SeriesArray and a TableArray into
            // TableData; other array types are unchanged.
            if (collapsed != null && collapsed) {
                if (metricArrayType == MultiSeriesArray.class) {
                    metricArrayType = SeriesArray.class;
                } else if (metricArrayType == TableArray.class) {
                    metricArrayType = TableData.class;
                }
            }
            return Collections.singleton(metricArrayType);
        } else {
            return Arrays.asList(new Class[]{SeriesArray.class, TableArray.class, CategoryArray.class, HtmlArray.class,
                        MultiSeriesArray.class});
        }
    }

    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        super.validateProperties(results, ancestry);

        // After the base checks, the "group" property is validated with checkForAnObjectIterator.
        checkForAnObjectIterator(results, "group");
    }

    @Override
    public String toString() {
        Metric metric = (Metric) getPropertyValue("metric");
        IntervalDefinition interval = (IntervalDefinition) getPropertyValue("interval");
        AnObject group = (AnObject) getPropertyValue("group");
        // Unset properties show as placeholders, for example "GetGroupData($metric, $object,
        // $interval)".
        String m = metric == null ? "$metric" : metric.getPath();
        // already implements toString
        String i = interval == null ? "$interval" : "" + interval;
        String g = group == null ? "$object" : group.getName();

        return "GetGroupData(" + m + ", " + g + ", " + i + ")";

    }

    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        // In raw mode the group is not needed at run time, and names is required only when it has
        // no preset value.
        if (Utils.equals(getPropertyValue(RAW), Boolean.TRUE)) {
            ret.remove(props.get("group"));
            PropertyDef objectNamesProp = props.get("names");
            if (objectNamesProp != null && !objectNamesProp.isPreset()) {
                ret.add(objectNamesProp);

            }

        }
        // Query properties are added in every mode.
        addQueryProps(ret, this);
        return ret;
    }

    @Override
    public Map<String, PropertyDef> getProperties() {
        // The base map is copied so removals here do not change it.
        Map<String, PropertyDef> ret = new HashMap<String, PropertyDef>(super.getProperties());
        // Without a preset object type, the group property is hidden.
        if (!props.get("object-type").isPreset()) {
            ret.keySet().removeAll(Arrays.asList("group"));
        }
        // Only one of names and group is offered, depending on RAW; both may end up hidden.
        if (!Utils.equals(getPropertyValue(RAW), Boolean.TRUE)) {
            ret.remove(NAMES);
        } else {
            ret.remove("group");
        }
        return ret;
    }

    @Override
    public void propertyChanged(PropertyDef pd) {
        super.propertyChanged(pd);
        // The names property follows a preset object-type, and falls back to UNKNOWN when
        // object-type is not preset.
        if (pd.getName().equals("object-type")) {
            PropertyDef objectsProp = props.get(NAMES);
            if (pd.isPreset()) {
                ObjectType newType = (ObjectType) pd.getPropertyValue();
                objectsProp.setObjectType(newType);
            } else {
                objectsProp.setObjectType(ObjectType.UNKNOWN);
            }
        }
    }
}
