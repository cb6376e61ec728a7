package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.ui.view.ObjectSelector;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;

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

import org.jdom.JDOMException;

public class GetObjectDataFunction extends SimpleDataFunction {
    /** Property name for iterating over instances of object type */
    public static final String OBJECTS = "objects";

    /** Property name for object metric */
    public static final String OBJECT_METRIC = "object-metric";
    
    public static String DISPLAY_TEMPLATE = "display-template";

    public GetObjectDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
        super(inputs, props, functionDef);
        PropertyDef typeProp = props.get("object-type");
        if (!(typeProp.getPropertyValue() instanceof Unavailable) && typeProp.getMode() == PropertyMode.PRESET) {
            FunctionUtils.removeUnknownTypes(props, this);
            // New metric property can just be set to a matching metric below...
            PropertyDef metricProp = props.get(OBJECT_METRIC);
            if (metricProp != null && metricProp.getPropertyValue() instanceof Unavailable) {
                Metric m = (Metric) metricProp.getPropertyValue();
                if (m.getPath().startsWith("/objects")) {
                    ObjectType type = (ObjectType) typeProp.getPropertyValue();
                    Metric newMetric = App.getData().getMetrics(type).getByPath(
                            m.getPath().substring(8 + type.getPath().length() + 9));
                    if (newMetric != null) {
                        metricProp.setPropertyValue(newMetric);
                    }
                }
            }    
        }
    }
    
    @Override
    public String getName() {
        return "get-object-data";
    }
    
    @Override
    public void propertyChanged(PropertyDef pd) {
        super.propertyChanged(pd);
        if (pd.getName().equals("object-type")) {
            // If the type changes, we need to reset the selected objects
            // ...unless they're currently an iterator.
            PropertyDef objectsProp = props.get(OBJECTS);
            if (objectsProp.getMode() == PropertyMode.PRESET) {
                @SuppressWarnings("unchecked")
                Collection<AnObject> objs = (Collection<AnObject>) objectsProp.getPropertyValue();
                // A lone iterator placeholder stays valid for any type, so it is kept. Any other
                // selection is cleared.
                if (objs.size() != 1 || !objs.iterator().next().isIterator()) {
                    objectsProp.setPropertyValue(new ArrayList<AnObject>());
                }
            }
            // And, we need to move metrics to user mode, since we don't know which are going to be
            // valid.
            PropertyDef metricsProp = props.get(OBJECT_METRIC);
            // Metric paths depend on the type, so a preset metric can no longer be trusted after a
            // type change.
            if (metricsProp.getMode() == PropertyMode.PRESET) {
                metricsProp.moveToMode(PropertyMode.USER);
            }
        }
    }

    @Override
    public Data evaluateEx(@SuppressWarnings("rawtypes") Map context) throws EvaluationException {

    	ViewCapabilityPolicy.requireFunctionExecution(this, context);
    	LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.VIEW_EXECUTE);
    	
        // Fetch the properties...
        ObjectType type = (ObjectType) getPropObject("object-type", context);
        Interval interval = getPropInterval("interval", "baseDate", context);
        Metric metric = getPropMetric(OBJECT_METRIC, context);
        if (metric instanceof Unavailable) {
            throw new EvaluationException(this, "The metric '" + metric.getPath() + "' is unavailable");
        }
        String mname = getPropString("metric-name", context);
        
        // Determine what objects the function will evaluate.  If the objects property is an
        // $iterator object, then take the object from context, or use the selector functions
        // when the context has none.
        PropertyDef objectsProps = getProperty(OBJECTS);
        @SuppressWarnings("unchecked")
        Collection<AnObject> objects = new ArrayList<AnObject>();
        if (objectsProps.isPreset()) {
            objects = (Collection<AnObject>) objectsProps.getPropertyValue();
        }
        else {
            objects = getPropAnObjects(OBJECTS, type, context);
        }
        // Iterator mode applies only when the selection is exactly one object flagged as the
        // iterator placeholder.
        boolean isIterator = objects.size() == 1 && objects.iterator().next().isIterator();
        if (!isIterator) {
            // Just in case there are mixed object selected, retain only the ones of the right type...
            objects = getObjectsOfType(type, objects);
        }
        if (isIterator) {
            if (!context.containsKey(type.getName())) {
                // get objects using selection functions
                @SuppressWarnings({ "unchecked", "rawtypes" })
                Collection<SelectorFunction> selFuncs = buildSelectorFunctions(type, getInputs(), context);
                ObjectSelector selector = new ObjectSelector(Collections.EMPTY_SET, type, selFuncs, false, null, null, null, null);
                if (selector.isSelectorRequired()) {
                    throw new EvaluationException(this, "No $iterator objects provided to get-object-data");
                }
                try {
                    selector.init();
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                catch (InstantiationException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }           
                Object o = selector.getSelectedObjects();
                @SuppressWarnings("unchecked")
                Collection<AnObject> objs = (Collection<AnObject>) o;
                objects = objs;
                if (objects.size() == 0) {
                    throw new EvaluationException(this, "No matching objects.");
                }
                // From here the selector's result is treated as a plain list of objects, not as a
                // single iterator object.
                isIterator = false;
            }
            else {
                // Inside a loop, the current object is looked up in the context under the type's
                // name.
                objects = Collections.singleton((AnObject) context.get(type.getName()));
            }
        }
        
        // Validate that the number of days requested isn't larger than the user's max days to summarize
        final String summary = null;
        checkMaxDays(interval, getPropInteger("maxdays", context), summary);
        
        try {
        Data result = null;
        DataLayer dl = App.getData();
        
        // Special handling of top level object data queries, fetch each individually
        if (type.getDepth() == 1) {
            if (isIterator) {
                result = dl.getData(objects.iterator().next(), interval, metric, getQueryProps(context));
            }
            else {
                Array arr = DataUtils.getContainingArray(metric);
                for (AnObject o : objects) {
                    // Each object is resolved again through the data layer by its top-level type
                    // and name. Objects the layer cannot find are skipped.
                    AnObject tlo = dl.getObject(o.getTopLevel().getType(), o.getName());
                    if (tlo != null) {
                        Data d = dl.getData(tlo, interval, metric, getQueryProps(context));
                        if (d != null) {
                            d.setName(tlo.getName());
                        }
                        arr.addItem(d);
                    }
                }
                result = arr;
            }            
        }
        else {
            result = dl.getObjectData(objects, type, metric, interval, getQueryProps(context));
            if (isIterator) {
                // In iterator mode only one object was queried, so the first item of the returned
                // array is unwrapped and returned directly.
                result = ((Array) result).getItems().get(0);
            }
        }
        result = skipNonBusinessDays(result);
        
        // If needed, throw an exception if there is no data so that fallbacks can be evaluated
        if (!allowEmptySeries(context) && !result.hasData()) {
            throw new NoDataException(this, "Does not have data.", interval, metric, objects);
        }
        
        // use series name property as name if set
        result.setName(getSeriesName(result.getName(), result));

        // use metric name as name of data (viewing metrics after recalculating uses this functionality)
        if (mname != null) {
            Metric m = new Metric(mname);
            result.setMetric(m);
        }
        
        result.setMetric(metric);
        result.setInterval(interval);
        result.setObject(new AnObject("unknown"));
        return result;
        }
        catch (InterruptedException ie) {
            throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", ie);
        }
        catch (Exception e) {
            // Any other failure is reported as missing data, so it is handled like an empty result
            // rather than a hard error.
            throw new NoDataException(this, "Could not get " + metric.getName() + " for " + objects + " - " + e.getMessage(), interval, metric, objects);
        }
    }
    
    // Given a type and a collection of objects this method will return objects of the correct type
    // If the correct type is a child, the method will return the parent of the child.
    private Collection<AnObject> getObjectsOfType(ObjectType required, Collection<AnObject> objs) {
        // Only the first element is checked. If it already has the required type, the whole
        // collection is returned unfiltered.
        if (!objs.isEmpty() && objs.iterator().next().getType().equals(required)) {
            return objs;
        }
        // A set, so two children of the same parent yield that parent once. Objects with no
        // ancestor of the required type are dropped.
        Collection<AnObject> ret = new HashSet<AnObject>();
        for (AnObject o : objs) {
            while (o != null) {
                if (o.getType().equals(required)) {
                    ret.add(o);
                    break;
                }
                o = o.getParent();
            }
        }
        return ret;
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        Metric metric = (Metric) getPropertyValue(OBJECT_METRIC);
        if (metric == null || metric instanceof Unavailable) {
            return Arrays.asList(SeriesArray.class, TableArray.class, MultiSeriesArray.class, PropertyData.class);
        }
        return Collections.singleton(metric.getDataType());
    }
    
    /**
     * Build selector functions using object type and list of inputs.  The types may exist explicitly in the list of 
     * inputs as SelectorFunction instances.  If this case, the selection logic is already defined.  If there is no
     * defined selector for a type, this method will use a selector that matches all instances.
     *  
     * @param objType The type for which the selectors will be created
     * @param inputs The input functions in case they already define a selector for a type
     * @param evalContext The evaluation context used to resolve $iterator selectors, may be null
     * @return A collection of selector functions that match the type and its parents when required.
     */
    public Collection<SelectorFunction> buildSelectorFunctions(ObjectType objType, List<Function> inputs, Map<String, ?> evalContext) {
        Collection<String> typeSelectors = new HashSet<String>();
        ObjectType ot = objType;
        // Collects the required type and every ancestor below the root. Each of these needs a
        // selector.
        while (!ot.isRoot()) {
            typeSelectors.add(ot.getName());
            ot = ot.getParent();
        }
        List<SelectorFunction> selFuncs = new ArrayList<SelectorFunction>();
        for (Function f : inputs) {
            if (f instanceof SelectorFunction) {
                SelectorFunction selFunc = (SelectorFunction) f;
                String typePart = (String) f.getPropertyValue("name");
                selFuncs.add(selFunc);
                if (evalContext != null
                        && selFunc.getType() == SelectorFunction.SelectorType.MATCH
                        && "$iterator".equals(selFunc.getValue())) {
                    AnObject iteratorObj = (AnObject) evalContext.get(typePart);
                    if (iteratorObj != null) {
                        // A MATCH on "$iterator" is replaced by a MATCH on the name of the object
                        // currently in the context for that type. If the context has no such
                        // object, the selector is kept unchanged.
                        selFuncs.remove(selFunc);
                        selFuncs.add(new SelectorFunction(typePart, SelectorFunction.SelectorType.MATCH, iteratorObj.getName()));
                    }
                }
                // A type with an explicit selector input gets no default selector.
                typeSelectors.remove(typePart);
            }
        }
        // Types without an explicit selector match every instance.
        for (String name : typeSelectors) {
            try {
                selFuncs.add((SelectorFunction) FunctionUtils.getOuterFunction("<selector name='" + name + "' match='*' />"));
            }
            catch (JDOMException e) {
                // Should never happen
            }
        }
        return selFuncs;
    }

    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        super.validateProperties(results, ancestry);
        @SuppressWarnings("unchecked")
        Collection<AnObject> objs = (Collection<AnObject>) getPropertyValue(OBJECTS);
        if (objs != null) {
            if (objs.isEmpty()) {
                getOrCreateMessages(results).add(
                            new ValidationMessage(EventMessage.Type.ERROR,
                                    "objects should contain at least one object",
                                    this));
            }
            else if (objs.size() == 1 && objs.iterator().next().isIterator()) {
                // We need to check if they are in a loop...
                boolean parentIsLoop = false;
                // Any enclosing LoopFunction counts, not only the direct parent.
                for (Function f : ancestry) {
                    if (f instanceof LoopFunction) {
                        parentIsLoop = true;
                        break;
                    }
                }
                if (!parentIsLoop) {
                    getOrCreateMessages(results).add(
                            new ValidationMessage(EventMessage.Type.ERROR,
                                    "'" + OBJECTS + "' can only be set to $iterator within a loop",
                                    this, props.get(OBJECTS)));
                }
                return;
            }
        }
    }

    @Override
    public Map<String, PropertyDef> getProperties() {
        Map<String, PropertyDef> ret = super.getProperties();
        PropertyDef typeProp = props.get("object-type"); 
        if (typeProp.getMode() != PropertyMode.PRESET) {
            // If no type is selected, don't allow the metric or objects to be selected
            ret = new HashMap<String, PropertyDef>(ret);
            ret.remove(OBJECT_METRIC);
            ret.remove(OBJECTS);
        }
        return ret;
    }
    
    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String,Object> context) {
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        PropertyDef typeProp = props.get("object-type");
        // Without a preset type, the metric and objects can only be supplied at run time.
        if (typeProp.getMode() != PropertyMode.PRESET) {
            ret.add(props.get(OBJECT_METRIC));
            ret.add(props.get(OBJECTS));
        }
        return ret;
    }
    
    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        boolean allValidInputs = true;
        for (Function input : getInputs()) {
            if (! (input instanceof PropertyFunction || input instanceof SelectorFunction)) {
                allValidInputs = false;
                break;
            }
        }
        // A warning only, so unsupported inputs do not block evaluation.
        if (! allValidInputs) {
            String message = "The only inputs supported are property and selector functions";
            getOrCreateMessages(results).add(
                        new ValidationMessage(EventMessage.Type.WARN, message, this));
        }
    }
}
