/*
 * Fetches one data result for an object, metric and interval taken from properties or the
 * evaluation context. evaluateEx resolves these, may re-parent the object under a group, then
 * calls App.getData().getData. It drops non-business days from the result and names it. An empty
 * result throws NoDataException unless empty series are allowed. The other overrides adjust the
 * property definitions that feed evaluateEx: typing object and metric, hiding properties,
 * resetting group and condition when the object type changes, and dropping group and condition
 * from the runtime requirements.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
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
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.ui.PreviewWindow;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A function that fetches data.
 */
public class GetDataFunction extends SimpleDataFunction {
    public GetDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
        super(inputs, props, functionDef);
    }


    @Override
    public void initProps() {
        super.initProps();

        // The group property is attached to the object property as its "group-prop" attribute.
        if (props.get("group") != null) {
            PropertyDef sysProp = props.get("object");
            sysProp.setAttribute("group-prop", props.get("group"));
        }

        // With a preset object type, both the object and metric properties are restricted to that
        // type; the "object-type" property must exist.
        if (props.get("object-type").getMode() == PropertyMode.PRESET) {
            props.get("object").setObjectType((ObjectType) getPropertyValue("object-type"));
            props.get("metric").setObjectType((ObjectType) getPropertyValue("object-type"));
        }
    }


    @Override
    public Data evaluateEx(Map context) throws EvaluationException {
        ViewCapabilityPolicy.requireFunctionExecution(this, context);
        LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.VIEW_EXECUTE);

        // Also called first in validateProperties and getRuntimeRequirements, before properties
        // are read.
        refreshTopLevelObjects();

        AnObject _object = getPropAnObject("object", context);
        Interval _interval = getPropInterval("interval", "baseDate", context);
        Metric _metric = getPropMetric("metric", context);
        String _mname = getPropString("metric-name", context);
        String _summary = getPropString("summary-type", context);
        AnGroup _group = (AnGroup) context.get("group");
        ViewLogger vl = getViewLogger();

        // Falls back to a context entry keyed by the metric property id; for id "m1" the key is
        // "summ_type@m1".
        if (_summary == null) {
            PropertyDef metricProp = props.get("metric");
            _summary = (String) context.get("summ_type@" + metricProp.getId());
        }

        checkMaxDays(_interval, getPropInteger("maxdays", context),
                _summary);

        Data result = null;
        // A missing object returns null without throwing, and before the try, so the finally
        // logging does not run.
        if (_object == null) {
            vl.data("No object was specified");
            return result;
        } else {
            // Only an object with no parent, or whose parent has the all-objects group's name for
            // its type, is re-parented. The preset group property wins over a group in the
            // context, and the change is made on the value returned by copy().
            if (_object.getParent() == null || _object.getParent().getName().equals(PreviewWindow.getAllObjectsGroup(_object.getType()).getName())) {
                // if the object property has no parent OR the parent is the all object group then see if there is a group
                // property.
                AnObject presetGroup = (AnObject) getPropertyValue("group");
                if (presetGroup != null) {
                    // if there is a preset group use it by making a copy of the object and setting its parent to the
                    // group property value.
                    _object = _object.copy();
                    _object.setParent(presetGroup);
                } else if (_group != null) {
                    // if there is an incoming group in the context then use that.
                    _object = _object.copy();
                    _object.setParent((AnObject) _group);
                }
            }

        }
        try {
            result = App.getData().getData(_object, _metric, _interval, getQueryProps(context), false, false);
            result = skipNonBusinessDays(result);
            // An empty result not allowed here throws NoDataException inside the try. The catch
            // below turns it into a new NoDataException whose message starts "Could not get".
            if (allowEmptySeries(context) || result.hasData()) {
                result.setName(getSeriesName(result.getName(), result));
                // A metric-name value replaces the result's metric with a new Metric of that name.
                if (_mname != null) {
                    Metric m = new Metric(_mname);
                    result.setMetric(m);
                }
            } else {
                throw new NoDataException(this, "Does not have data.", _interval, _metric, _object);
            }
        }
        catch (InterruptedException ie) {
            // Interruption is kept apart from other failures and ends the evaluation with
            // EvaluationException instead of NoDataException.
            vl.data("Request interrupted", this);
            throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", ie);
        }
        catch (Exception e) {
            if (vl.isDataEnabled()) {
                vl.error("Error fetching data: " + e.getMessage(), this);
            }
            throw new NoDataException(this,
                    "Could not get " + _metric.getPath() + " for system " + _object.getName()
                            + " - " + e.getMessage(), _interval, _metric, _object);
        }
        finally {
            // Runs on success and on failure. result stays null if getData threw, and is non-null
            // but empty when the no-data path was taken.
            if (vl.isDataEnabled()) {
                if (result == null) {
                    vl.data("data-result is null", this);
                } else if (!result.hasData()) {
                    vl.data("result is empty");
                } else {
                    vl.data("result-size is " + result.size());
                }
            }
        }

        return result;
    }

    @Override
    public String getName() {
        return "get-data";
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        Metric metric = (Metric) getPropertyValue("metric");

        // Without a usable metric, any of the four data types may be produced; otherwise only the
        // metric's own data type.
        if (metric == null || metric instanceof Unavailable) {
            return Arrays.asList(Series.class, TableData.class, SeriesArray.class, PropertyData.class);
        } else {
            return Collections.singleton(metric.getDataType());
        }
    }


    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        refreshTopLevelObjects();

        super.validateProperties(results, ancestry);
        checkForAnObjectIterator(results, "object");
        checkForAnObjectIterator(results, "group");
    }


    @Override
    public String toString() {
        Metric metric = (Metric) getPropertyValue("metric");
        IntervalDefinition interval = (IntervalDefinition) getPropertyValue("interval");
        AnObject object = (AnObject) getPropertyValue("object");
        String m = metric == null ? "$metric" : metric.getPath();
        String i = interval == null ? "$interval" : "" + interval;
        String o = object == null ? "$object" : object.getName();
        return "GetData(" + m + ", " + o + ", " + i + ")";
    }

    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
        refreshTopLevelObjects();
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        // Group and condition are removed, so they are not demanded at run time; the group can
        // instead come from the context.
        ret.remove(props.get("group"));
        ret.remove(props.get("condition"));
        return ret;
    }


    @Override
    public Map<String, PropertyDef> getProperties() {
        // A new TreeMap is built so that removing "dataTypes" leaves the superclass map unchanged;
        // the copy is ordered by property name.
        Map<String, PropertyDef> ret = new TreeMap<>(super.getProperties());
        ret.remove("dataTypes");
        return ret;
    }


    @Override
    public void propertyChanged(PropertyDef pd) {
        super.propertyChanged(pd);
        // Changing the object type clears group and condition and sets their type to UNKNOWN, so
        // values chosen for the old type are not kept.
        if (pd.getName().equals("object-type")) {
            PropertyDef objProp = props.get("group");
            objProp.moveToNoValueMode(true);
            objProp.setObjectType(ObjectType.UNKNOWN);
            PropertyDef conditionProp = props.get("condition");
            conditionProp.moveToNoValueMode(true);
            conditionProp.setObjectType(ObjectType.UNKNOWN);
        }
    }


}
