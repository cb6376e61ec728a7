/*
 * Nodes of a tree of processing functions are built on this base class; each node holds its input
 * functions, a map of named property definitions and the definition that created it. evaluate()
 * wraps the subclass chain evaluateEx → process → processData with a capability check, a
 * pass-through shortcut, optional Groovy pre- and post-execution scriptlets and a final renaming
 * of metrics and series through templates. Between checkin and checkout the node sits on the
 * ViewLogger's stack of current functions. Property values are resolved against an evaluation
 * context map that carries prompted values, iterator values and the allow-empty flag, which
 * evaluate() sets for its inputs and restores afterwards. The same property map drives validation,
 * XML and JDOM output, and copying through the definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.Named;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.StandardValueTypes;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.Text;

/**
 * abstraction of a processing function, which takes a set of manipulable
 * properties, and evaluates based on what is in the call context
 */
public abstract class SimpleFunction implements Function {
    private static Logger logger = Logger.getLogger(SimpleFunction.class);
    /**
     * Written into a CDATA section by toXml in place of an empty string, so an empty text property
     * still leaves a non-empty section.
     */
    public static final String EMPTY = "__empty__";
    /**
     * Property names used as keys into props; allow-empty is also used as a key in the evaluation
     * context.
     */
    public static final String DISPLAY_NAME = "display-name";
    public static final String METRIC_NAME = "metric-name";
    public static final String INPUT_LABELS = "input-labels";
    public static final String LABEL = "label";
    public static final String DESCRIPTION = "description";
    public static final String INTERVAL = "interval";
    public static final String PRE_EXEC = "pre-execution";
    public static final String POST_EXEC = "post-execution";
    /**
     * Attribute written by toXml and toJDOM that lists, comma-separated, the names of properties
     * flagged as variables.
     */
    public static final String VARIABLES_ATTR = "_variables";
    public static final String ALLOW_EMPTY = "allow-empty";
    public static final String IGNORE_ERRORS = "ignore-errors";
    public static final String DISABLED = "disabled";
    public static final String CACHING_ON = "caching-on";
    public static final String FORCE_EVALUATION = "force-eval";
    public static final String SUPPRESS_VALIDATION = "suppress-validation";
    public static final String CLEAR_CACHE_ON_EXIT = "clear-cache-on-exit";
    /**
     * Key of the second group returned by getGroupedProperties.
     */
    private static final String COMMON = "common";
    /**
     * Shared by evaluate and validateProperties, which both enforce the pass-through rule.
     */
    private static final String DISABLED_ONE_INPUT = "Disabled functions must have exactly one input.";
    public static final String OBJECT_TYPE = "object-type";
    public static final String SUPPRESS_OUTPUT = "suppress-output";
    /**
     * Child functions whose results feed this one; the default evaluateEx uses only the first.
     */
    protected List<Function> inputs;
    private FunctionDef def;
    /**
     * Keyed by property name; the constructor makes each PropertyDef point back at this function.
     */
    protected Map<String, PropertyDef> props;
    /**
     * A single field per instance, set by checkin and read by checkout to log the elapsed
     * milliseconds.
     */
    protected long checkinTime = 0;
    /**
     * Taken from the property whose name equals "id" ignoring case; propertyChanged keeps it
     * current when that property changes.
     */
    protected String id;
    /**
     * Day, abbreviated month and two-digit year; used to build the date value offered to name
     * templates.
     */
    private DateFormat sdf = new SimpleDateFormat("dd-MMM-yy");
    private Map<String, Collection<PropertyDef>> groupedProps;

    /**
     * When props is null the loop is skipped and id stays null.
     */
    public SimpleFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        this.inputs = inputs;
        this.def = def;
        this.props = props;
        if (props != null) {
            for (PropertyDef p : props.values()) {
                // throwTypeException later reads the owning function back from the property to
                // build its message.
                p.setFunction(this);
                if (p.getName().equalsIgnoreCase("id")) {
                    // The cast assumes the id property holds a String.
                    id = (String) p.getPropertyValue();
                }
            }
        }
    }

    /**
     * Use this to initialize anything which changing the property values in the constructor would break.
     * This gets called after a function is created but before it is actually evaluated so it's safe to change
     * the properties here
     */
    @Override
    public void initProps() {
        //DO NOTHING
    }

    /**
     * Can be overridden to provide simple unary function behaviour, where one input becomes one output
     *
     * @param context execution context
     * @param data    that has been evaluated from the single input (if any).
     */
    protected Data processData(Map context, Data data) throws EvaluationException {
        // Reached whenever a subclass uses the default process chain without overriding
        // processData, so evaluation fails with a warning message.
        throw new EvaluationException(this, "Warning! ProcessData for " + getName() + " was not implemented.");
    }

    /**
     * recursively walks arrays and then applies processData() on the leaf elements.
     * this is the mechanism which implements depth-first evaluation of arrays of arrays
     */
    protected Data process(Map context, Data data) throws EvaluationException {
        // Arrays are walked depth-first; only non-array leaves reach processData.
        if (data instanceof Array) {
            Array array = (Array) data;
            // Throws UnsupportedInputException when neither the array class nor its items match a
            // transformation of the definition.
            checkArrayTypes(array);
            // newInstance keeps the concrete array kind for the result.
            Array result = array.newInstance();
            for (Data element : array.getItems()) {
                // Each item is given the parent's interval before processing, so processData and
                // name templates see the interval of the enclosing array.
                element.setInterval(data.getInterval());
                Data processed = process(context, element);
                // A null result is always dropped; a result without data is kept only when
                // allowEmptySeries is true. Example: three series where one comes back empty give
                // a two-item result unless allow-empty is set.
                if (processed != null && (allowEmptySeries(context) || processed.hasData())) {
                    result.addItem(processed);
                }
            }
            // Attributes are copied from the source array after the items have been added.
            result.setAttributes(array);
            return result;
        }
        return processData(context, data);
    }

    @Override
    public ViewLogger getViewLogger() {
        // checkin pushes this function onto this logger and checkout pops it.
        return ViewLogger.get();
    }

    /**
     * Evaluates the first input and processes its result. Functions which must loop over
     * a set of data must override this method.
     */
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        // Only input 0 is evaluated; an empty input list makes get(0) throw
        // IndexOutOfBoundsException, which evaluate turns into an EvaluationException.
        Data d = inputs.get(0).evaluate(evalContext, getViewLogger());
        return process(evalContext, d);
    }

    @Override
    public final Data evaluate(Map<String, Object> evalContext) throws EvaluationException {
        // Delegates to the two-argument form with the logger of ViewLogger.get().
        return evaluate(evalContext, ViewLogger.get());
    }

    /**
     * Evaluates this function, running the pre- and post-execution scriptlets around the
     * normal evaluation.
     */
    @Override
    public final Data evaluate(Map<String, Object> evalContext, ViewLogger vl) throws EvaluationException {
        // Runs before the interrupt check, so a capability failure is reported even for a
        // cancelled thread.
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
        if (Thread.currentThread().isInterrupted()) {
            // Thread.interrupted() clears the flag; the InterruptedException cause is what the
            // catch block below recognises, so the cancellation passes unchanged through every
            // enclosing evaluate.
            Thread.interrupted();
            throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", new InterruptedException());
        }
        // Called on every evaluation, so overrides must tolerate repeated calls.
        initProps();
        // A pass-through function returns its single input's data as is, skipping checkin,
        // scriptlets, renaming and the empty-data check.
        if ("pass-through".equals(getPropertyValue(DISABLED))) {
            if (inputs.size() == 1) {
                return inputs.get(0).evaluate(evalContext, ViewLogger.get());
            } else {
                throw new EvaluationException(this, DISABLED_ONE_INPUT);
            }
        }
        Data ret = null;
        // Saved so the finally block can give the caller back exactly the value it had, or none.
        Boolean previousAllowEmpty = (Boolean) evalContext.get(ALLOW_EMPTY);

        // careful here - we do not want to trump the allow empty the user has set with a default value!!!
        PropertyDef allowEmptyPropDef = props.get(ALLOW_EMPTY);
        // Null here means this function does not set the flag, and nested inputs inherit whatever
        // the context already holds.
        Boolean allowEmpty = allowEmptyPropDef != null ? (Boolean) allowEmptyPropDef.getPropertyValue() : null;

        // Resolved with the context, so ignore-errors can also come from a context entry when the
        // property is absent.
        Boolean igErr = getPropBoolean(IGNORE_ERRORS, evalContext);
        boolean ignoreErrors = (igErr != null && igErr.booleanValue());
        try {
            // Because checkout sits in the finally block, the logger's function stack is popped
            // even when evaluation throws.
            checkin();
            if (allowEmpty != null) {
                // Placed in the context before the scriptlet and inputs run, so nested evaluations
                // see this function's setting.
                evalContext.put(ALLOW_EMPTY, allowEmpty);
            }
            // Process pre-execution.
            Data result = runScriptlet(evalContext, true, null);
            // Do normal evaluation if pre-execution produced no result.
            if (result == null) {
                // A pre-execution scriptlet that leaves a non-null data binding replaces the
                // normal evaluation entirely.
                result = evaluateEx(evalContext);
            }
            // Applies the metric-name and display-name templates to the result and every nested
            // item.
            ret = updateNames(result);
        } catch (Exception e) {
            // Capability exceptions escape before the ignore-errors handling can swallow them.
            LicenseCapabilityException.rethrowIfPresent(e);
            // An interruption from any depth is rethrown regardless of ignore-errors.
            if ( e.getCause() instanceof InterruptedException ) {
                throw (EvaluationException) e; // just wing it up there so its handled and terminated properly
            }
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage() + "\n          evalContext : " + SafeLogUtils.describeKeys(evalContext, "__variables"));
            }
            // With ignore-errors set, the exception is dropped and ret stays null, which leads to
            // the empty Html result below.
            if (!ignoreErrors) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                // The full stack trace goes to the view logger before rethrowing.
                getViewLogger().error(sw.toString());
                if (e instanceof EvaluationException) {
                    throw (EvaluationException) e; // just wing it up there so its handled and terminated properly
                } else {
                    // Other exceptions are wrapped, keeping only their message.
                    throw new EvaluationException(this, e.getMessage());
                }
            }
        } finally {
            checkout();
            if (previousAllowEmpty == null) {
                // Removing the key when the caller had none keeps this function's allow-empty from
                // reaching sibling functions evaluated later.
                evalContext.remove(ALLOW_EMPTY);

            } else {
                evalContext.put(ALLOW_EMPTY, previousAllowEmpty);
            }
            // Compared by identity with Boolean.TRUE, so only a Boolean true value clears the
            // cache stored under "__cache".
            if (getPropertyValue(CLEAR_CACHE_ON_EXIT, evalContext) == Boolean.TRUE) {
                Cache cache = (Cache) evalContext.get("__cache");
                if (cache != null) {
                    cache.clear();
                }
            }
        }
        // reread the value here, because the context may have changed 
        if (allowEmpty == null) {
            // At this point the context holds the caller's restored value, not this function's own
            // one.
            allowEmpty = (Boolean) evalContext.get(ALLOW_EMPTY);
        }
        if (allowEmpty == null) {
            // Here the default is true, while allowEmptySeries falls back to false for items
            // inside arrays.
            allowEmpty = Boolean.TRUE;
        }

        // An empty Html is returned only when errors were ignored and no result was produced.
        if (ret == null && ignoreErrors) {
            ret = new Html(""); // only reached when errors are ignored, so an empty result is returned.
            ((Html) ret).setBodySection("");
            ((Html) ret).setHeadSection("");
        } else if (ret == null || (!allowEmpty && !ret.hasData())) {
            // Example: allow-empty false and a result whose hasData() is false gives
            // NoMatchingDataException, as does a null result without ignore-errors.
            throw new NoMatchingDataException(this);
        }
        // The post-execution scriptlet runs after the empty check and may replace the result,
        // including with null.
        ret = runScriptlet(evalContext, false, ret);

        return ret;
    }

    /**
     * Runs the pre-execution text when pre is true and the post-execution text otherwise; with no
     * text, data is returned unchanged.
     */
    private Data runScriptlet(Map<String, Object> evalContext, boolean pre, Data data) {
        String scriptlet = null;
        try {
            // Get scriptlet text.
            if (pre) {
                scriptlet = (String) getPropertyValue(PRE_EXEC);
            } else {
                scriptlet = (String) getPropertyValue(POST_EXEC);
            }
            // If scriptlet text present, run it.
            if (!StringUtils.isEmpty(scriptlet)) {
                ScriptEngine engine = App.getGroovyEngine();

                // Load variables from context.
                Bindings bindings = engine.createBindings();
                // Context values are copied into fresh bindings, so a script sees them as plain
                // variables.
                DataUtils.putPropsIntoContext(evalContext, bindings);

                // Attach function properties map.
                Map fp = new HashMap<String, PropertyDef>(this.getProperties()) {
                    public void putAt(String key, Object value) throws Exception {
                        // Assigning a PropertyDef replaces the entry in the copy only.
                        if (value instanceof PropertyDef) {
                            super.put(key, (PropertyDef) value);
                        } else {
                            PropertyDef pd = get(key);
                            if (pd != null) {
                                // Any other value is converted to the property's type and stored
                                // as the preset of the shared PropertyDef, so the change stays on
                                // this function after the script ends.
                                pd.setPreset(PropertyUtils.toObject(pd, value.toString()));
                            } else {
                                // Writing an unknown property name fails instead of adding a new
                                // entry.
                                throw new Exception("Property '" + key
                                        + "' does not exist for function " + SimpleFunction.this.getName());
                            }
                        }
                    }

                    public PropertyDef getAt(String key) throws Exception {
                        // Reading an unknown name throws instead of returning null.
                        PropertyDef result = super.get(key);
                        if (result != null) {
                            return result;
                        }
                        throw new Exception("Property '" + key + "' does not exist for function "
                                + SimpleFunction.this.getName());
                    }
                };
                bindings.put("_functionProps", fp);
                bindings.put("_context", evalContext);

                // Attach logger.
                bindings.put("logger", ViewLogger.get());

                // Attach data.  Note it could be either input or output depending on pre vs. post processing.
                bindings.put("data", data);

                // Whatever the script leaves in the "data" binding becomes the return value; the
                // cast throws ClassCastException if it is not Data.
                engine.eval(scriptlet, bindings);
                data = (Data) bindings.get("data");
            }
        } catch (ScriptException e) {
            // Only ScriptException is caught here; the script is echoed line by line to the view
            // logger, followed by the error, and the incoming data is returned because the binding
            // was never read back.
            LicenseCapabilityException.rethrowIfPresent(e);
            ViewLogger vl = getViewLogger();
            BufferedReader br = new BufferedReader(new StringReader(scriptlet));
            try {
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    vl.error("script: " + line);
                }
            } catch (IOException e1) {
                vl.error("Could not output script: " + e.getMessage());
            }
            vl.error("Error running scriptlet: " + e.getMessage());
        }
        return data;
    }

    /**
     * Resolution order is the function's own property, then the context entry, then false; process
     * uses it to decide whether empty items are kept.
     */
    protected boolean allowEmptySeries(Map context) {
        Boolean allowEmpty = (Boolean) props.get(ALLOW_EMPTY).getPropertyValue();
        if (allowEmpty == null) {
            allowEmpty = (Boolean) context.get(ALLOW_EMPTY);
        }
        if (allowEmpty == null) {
            allowEmpty = Boolean.FALSE;
        }
        return allowEmpty;
    }

    /**
     * The metric map is fresh per call, so items that resolve to the same metric name share one
     * Metric object within this result only.
     */
    private Data updateNames(Data data) {
        if (data != null) {
            // Metric names are applied before series names, so a display-name template that refers
            // to the metric sees the renamed metric.
            updateMetricName(data, (String) getPropertyValue(METRIC_NAME), new HashMap<>());
            updateSeriesName(data, (String) getPropertyValue(DISPLAY_NAME), true, true);
        }
        return data;
    }

    /**
     * Items are renamed before the array itself, depth-first.
     */
    protected void updateMetricName(Data data, String metricName, Map<String, Metric> newMetrics) {
        if (data != null && metricName != null) {
            if (data instanceof Array) {
                for (Data element : ((Array) data).getItems()) {
                    updateMetricName(element, metricName, newMetrics);
                }
            }
            // Example: two series whose template both resolve to "cpu" get the same new Metric,
            // copied from the first one's metric.
            String newMetricName = processDataTemplate(metricName, data, true);
            Metric newMetric = newMetrics.get(newMetricName);
            if (newMetric == null) {
                newMetric = new Metric(data.getMetric());
                newMetric.setName(newMetricName);
                newMetrics.put(newMetricName, newMetric);
            }
            data.setMetric(newMetric);
        }
    }

    /**
     * With nameIsTemplate false the given string is set literally on every item and on the array.
     */
    protected void updateSeriesName(Data data, String seriesName, boolean nameIsTemplate, boolean removeFormElements) {
        if (data != null && seriesName != null) {
            if (data instanceof Array) {
                for (Data element : ((Array) data).getItems()) {
                    updateSeriesName(element, seriesName, nameIsTemplate, removeFormElements);
                }
            }
            data.setName(nameIsTemplate ? processDataTemplate(seriesName, data, removeFormElements) : seriesName);
        }
    }

    /**
     * Replaces $name and $date in the display-name property; without that property it returns
     * name, or the data's own name when name is null.
     */
    public String getSeriesName_old(String name, Data data) {
        // depends on the input function name and interval elements
        String seriesName = (String) getPropertyValue(DISPLAY_NAME);
        if (seriesName == null) {
            if (name == null) {
                name = data.getName();
            }
            return name;
        }
        String newName = seriesName.replaceAll("\\$name", name);
        Interval ivl = data.getInterval();
        String date = "";
        // Intervals longer than one day give "start-end", shorter ones the start alone; formatting
        // failures leave the date empty.
        if (ivl.getEnd().getTime() - ivl.getStart().getTime() > (24 * 60 * 60 * 1000)) {
            try {
                date = sdf.format(ivl.getStart()) + "-" + sdf.format(ivl.getEnd());
            } catch (Exception e) {
            }
        } else {
            try {
                date = sdf.format((ivl.getStart()));
            } catch (Exception e) {
            }

        }
        newName = newName.replaceAll("\\$date", date);

        return newName;
    }

    /**
     * With a display-name property the template is applied to the data; otherwise the given name,
     * or the data's name when that is null.
     */
    public String getSeriesName(Comparable<?> name, Data data) {
        String seriesName = (String) getPropertyValue(DISPLAY_NAME);

        if (seriesName != null) {
            return processDataTemplate(seriesName, data, true);
        }

        return name == null ? data.getName() : name.toString();
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Records the start time and pushes this function as current on the view logger; paired with
     * checkout by evaluate.
     */
    protected void checkin() {
        logger.debug("Transaction " + getName() + " started");
        checkinTime = (new Date()).getTime();
        getViewLogger().pushCurrentFunction(this);
    }

    protected void checkout() {
        // Elapsed time is measured from the single checkinTime field.
        long elapsed = (new Date()).getTime() - checkinTime;
        logger.debug("Transaction " + getName() + " completed in " + elapsed + " milliseconds");
        ViewLogger.get().popCurrentFunction();
    }

    /**
     * The message names the property and the function that owns it.
     */
    private void throwTypeException(PropertyDef prop) throws EvaluationException {
        throw new EvaluationException(prop.getFunction(), "Attribute '" + prop.getName() + "' in Function '"
                + prop.getFunction().getName() + "' conflicts with another input - try making it unique!");
    }

    /**
     * Each typed getter resolves the value through the context and turns a failed cast into an
     * EvaluationException; the trailing return null is never reached but satisfies the compiler.
     */
    public Boolean getPropBoolean(String propName, Map context) throws EvaluationException {
        try {
            return (Boolean) getPropertyValue(propName, context);
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
            return null;
        }
    }

    public Integer getPropInteger(String propName, Map context) throws EvaluationException {
        try {
            return (Integer) getPropertyValue(propName, context);
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
            return null;
        }
    }

    public Double getPropDouble(String propName, Map context) throws EvaluationException {
        try {
            return (Double) getPropertyValue(propName, context);
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
            return null;
        }
    }

    public AnObject getPropAnObject(String propName, Map context) throws EvaluationException {
        try {
            return (AnObject) getPropertyValue(propName, context);
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
            return null;
        }
    }

    public ObjectType getPropObjectType(String propName, Map context) throws EvaluationException {
        try {
            return (ObjectType) getPropertyValue(propName, context);
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
            return null;
        }
    }

    /**
     * Every object in the resolved collection is given the requested type; a null type leaves them
     * untouched.
     */
    public Collection<AnObject> getPropAnObjects(String propName, ObjectType type, Map context) throws EvaluationException {
        Collection<AnObject> ret = null;
        try {
            ret = (Collection<AnObject>) getPropertyValue(propName, context);
            if (ret != null && type != null) {
                for (AnObject o : ret) {
                    FunctionUtils.assignObjectType(o, type);
                }
            }
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
        }
        return ret;
    }

    public AnGroup getPropAnGroup(String propName, Map context) throws EvaluationException {
        try {
            return (AnGroup) getPropertyValue(propName, context);
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
            return null;
        }
    }

    /**
     * The base date is resolved separately and may be null; a cast failure on either value is
     * reported against the interval property.
     */
    public Interval getPropInterval(String intervalPropName, String baseDatePropName, Map context) throws EvaluationException {
        try {
            IntervalDefinition intervalDef = (IntervalDefinition) getPropertyValue(intervalPropName, context);
            Date baseDate = (Date) getPropertyValue(baseDatePropName, context);
            if (intervalDef == null) {
                return null;
            } else {
                return intervalDef.buildInterval(baseDate);
            }
        } catch (ClassCastException c) {
            throwTypeException(props.get(intervalPropName));
            return null;
        }
    }

    public Metric getPropMetric(String propName, Map context) throws EvaluationException {
        try {
            return (Metric) getPropertyValue(propName, context);
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
            return null;
        }
    }

    public Object getPropObject(String propName, Map context) throws EvaluationException {
        return getPropertyValue(propName, context);
    }

    public String getPropString(String propName, Map context) throws EvaluationException {
        try {
            return (String) getPropertyValue(propName, context);
        } catch (ClassCastException c) {
            throwTypeException(props.get(propName));
            return null;
        }
    }

    /**
     * Names without a PropertyDef are looked up directly in the context; otherwise the mode
     * decides the source, then required properties fall back to the context under their id, and
     * finally the default value is used.
     */
    private Object getPropertyValue(String propName, Map context) {
        PropertyDef propertyDef = props.get(propName);
        if (propertyDef == null) {
            return context.get(propName);
        }

        Object ret = null;
        if (propertyDef.getMode() == PropertyMode.PRESET) {
            ret = propertyDef.getPropertyValue();
            // Unavailable is treated as no value, so the required and default fallbacks below
            // still apply.
            if (ret instanceof Unavailable) {
                // may still be available from the context
                ret = null;
            } else if (ret instanceof Metric && ((Metric) ret).getName().equals("$iterator")) {
                // A metric named "$iterator" stands for the metric currently being iterated, held
                // under "metric" in the context.
                return context.get("metric");
            } else if (ret instanceof AnObject && ((AnObject) ret).getName().equals("$iterator")) {
                // An iterator object resolves to the current group or object depending on whether
                // its type is a group.
                if (((AnObject) ret).getType().isGroup()) {
                    return context.get("group");
                } else {
                    return context.get("object");
                }
            } else if (ret instanceof IntervalDefinition && ((IntervalDefinition) ret).isIterator()) {
                // prefer the value stored under the property id, else the current interval
                ret = context.get(propertyDef.getId());
                // Example: with no entry under the property id, the context's "interval" is
                // returned.
                if (ret == null) {
                    return context.get("interval");
                } else {
                    return ret;
                }
            } else if (ret instanceof String && ((String) ret).equalsIgnoreCase("$iterator")) {
                // For the property named "list" the literal "$iterator" string is kept; any other
                // property is looked up by its name.
                if (propName.equals("list")) {
                    return ret;
                } else {
                    return context.get(propName);
                }
            } else if (ret instanceof Collection) {
                // a list whose first object is an iterator is looked up in the context instead
                Collection c = (Collection) ret;
                if (!c.isEmpty()) {
                    Object o = c.iterator().next();
                    // Only the first element is checked; a non-iterator first element keeps the
                    // preset collection.
                    if (o instanceof AnObject && ((AnObject) o).isIterator()) {
                        ret = context.get(propName);
                    }
                }
            }
        } else if (propertyDef.getMode() == PropertyMode.PROMPT || propertyDef.getMode() == PropertyMode.PICK_LIST) {
            // Prompted and pick-list values are stored in the context under the property id, not
            // its name.
            ret = context.get(propertyDef.getId());
        }
        if (ret == null && propertyDef.isRequired()) {
            ret = context.get(propertyDef.getId());
        }
        if (ret == null) {
            ret = propertyDef.getDefaultValue();
        }

        return ret;
    }

    @Override
    public Object getPropertyValue(String name) {
        PropertyDef pd = props.get(name);
        return pd == null ? null : getPropertyValue(pd);
    }


    protected Object getPropertyValue(PropertyDef pd) {
        return pd.getMode() != PropertyMode.PRESET ? pd.getDefaultValue() : pd.getPropertyValue();
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        // A pass-through function reports whatever its single input produces.
        if ("pass-through".equals(getPropertyValue(DISABLED)) && inputs.size() == 1) {
            return inputs.get(0).getResultType();
        }

        // Each list is one combination of possible input result types; every transformation
        // accepting a combination adds its result class.
        List<List<Class<? extends Data>>> inputTypeLists = FunctionUtils.getInputTypeLists(inputs);

        Collection<Class<? extends Data>> resultClasses = new HashSet<>();
        for (List<Class<? extends Data>> inputTypeList : inputTypeLists) {
            Collection<FunctionTransformation> acceptors = findAcceptors(inputTypeList.toArray(new Class[inputTypeList.size()]));
            if (!acceptors.isEmpty()) {
                for (FunctionTransformation acceptor : acceptors) {
                    resultClasses.add(acceptor.getResultClass());
                }
            }
        }
        // fall back to every result type the definition declares
        if (resultClasses.isEmpty()) {
            // When no combination matches, all result types the definition declares are reported.
            for (FunctionTransformation ft : def.getTransformations()) {
                resultClasses.add(ft.getResultClass());
            }
        }

        return resultClasses;
    }

    /**
     * ORs together the typevals entries whose names match the lower-cased categories; unknown
     * names add nothing, so an input without any known name gives 0.
     */
    protected int getCategoryMask(String categories) {
        int bitmask = 0;
        List<String> reqcats = splitCategories(categories);
        List<String> cattypes = Arrays.asList(StandardValueTypes.types);

        for (int i = 0; i < reqcats.size(); i++) {
            int type = 0;

            // Example: "X,Y" splits into "x" and "y"; if "x" sits at index 2 of types, typevals[2]
            // is added and "y" is skipped when absent.
            if ((type = cattypes.indexOf(reqcats.get(i))) >= 0) {
                bitmask |= StandardValueTypes.typevals[type];
            }
        }
        return bitmask;
    }

    /**
     * Lower-cases the input and splits at commas without trimming, so "a,,b" gives "a", "" and
     * "b", and " b" keeps its leading space.
     */
    private List<String> splitCategories(String categories) {
        categories = categories.toLowerCase();
        List<String> l = new ArrayList<>();

        int delim = categories.indexOf(",");
        while (delim >= 0) {
            delim = categories.indexOf(",");
            l.add(categories.substring(0, delim));
            categories = categories.substring(delim + 1);
            delim = categories.indexOf(",");
        }
        l.add(categories);
        return l;
    }

    @Override
    public FunctionDef getDefinition() {
        return def;
    }

    @Override
    public List<Function> getInputs() {
        return inputs;
    }

    protected Collection<ValidationMessage> getOrCreateMessages(Map<Function, Collection<ValidationMessage>> results) {
        return getOrCreateMessages(results, this);
    }

    /**
     * Messages are grouped per function; the list is created on first use.
     */
    protected Collection<ValidationMessage> getOrCreateMessages(Map<Function, Collection<ValidationMessage>> results, Function func) {
        Collection<ValidationMessage> messages = results.get(func);
        if (messages == null) {
            messages = new ArrayList<>();
            results.put(func, messages);
        }
        return messages;
    }

    /**
     * Validates this function's inputs and properties, unless validation is suppressed.
     *
     * @param results Map in which validation messages are returned, keyed by function.
     * @param recurse Flag indicating whether the inputs should be validated as well.
     */
    @Override
    public final void validate(Map<Function, Collection<ValidationMessage>> results,
                               Deque<Function> ancestry, boolean recurse) {
        // Suppression skips this function's checks and also the recursion into its inputs.
        Boolean suppress = (Boolean) getPropertyValue(SUPPRESS_VALIDATION);
        if (suppress == null || !suppress) {
            String deprecationMsg = getDeprecationMessage();
            if (deprecationMsg != null) {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "Deprecated: " + deprecationMsg, this));
            }

            try {
                // Any exception from either check becomes a single WARN message instead of
                // stopping validation of the rest of the tree.
                validateInputs(results, ancestry);
                validateProperties(results, ancestry);
            } catch (Exception e) {
                String msg = "Exception thrown during validation: ";
                logger.warn(msg + e.getMessage());
                logger.debug(msg, e);
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, msg + e.getMessage(), this));
            }

            if (recurse) {
                // This function is pushed while its inputs validate, so ancestry.peek() in a child
                // returns its direct parent.
                ancestry.push(this);
                for (Function input : inputs) {
                    input.validate(results, ancestry, recurse);
                }
                ancestry.pop();
            }
        }
    }

    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        // Input checks are delegated to the definition, which returns a possibly empty collection.
        Collection<ValidationMessage> messages = getDefinition().validateInputs(this);
        if (!messages.isEmpty()) {
            getOrCreateMessages(results).addAll(messages);
        }
    }

    /**
     * Checks required properties, input labels, the disabled setting and the label.
     */
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
    {
        for (PropertyDef pd : getProperties().values()) {
            if (pd.isRequired()) {
                // The value checked is the preset value in PRESET and PROMPT modes and the default
                // value in the other modes.
                Object value = pd.getPropertyValue();
                if (pd.getMode() != PropertyMode.PRESET && pd.getMode() != PropertyMode.PROMPT) {
                    value = pd.getDefaultValue();
                }
                // A null value is accepted when the property can be prompted for.
                if (value == null && !pd.isPromptable()) {
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN,
                            "Required property '" + pd.getName() + "' must have a non-null value.", this, pd));

                } else if (value instanceof Unavailable && (value instanceof Named)) {
                    // An Unavailable value that carries a name gives an ERROR naming that value;
                    // one without a name gives the WARN below.
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "Promptable property '" + pd.getName() + "' has unknown value '" + ((Named) value).getName() + "' in xml definition.", this, pd));
                } else if (value instanceof Unavailable) {
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "Required property '" + pd.getName() + "' must have an available value.", this, pd));
                }
            }

            if (pd.getName().equals(INPUT_LABELS) && pd.isPreset()) {

                // Keys of the input-labels map must be properties of this function; scripting
                // functions are exempt, and point-size is accepted when the function has
                // summary-type.
                Map<String, String> labelMap = StringUtils.parseToCleanMap(pd.getPropertyValue().toString(), false);
                // point-size is accepted without a matching property when summary-type exists
                for (Map.Entry<String, String> entry : labelMap.entrySet()) {
                    if (!props.containsKey(entry.getKey())
                            && !(this instanceof ScriptingFunction)
                            && !(entry.getKey().equals("point-size") && props.containsKey("summary-type"))) {
                        getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "input-labels refers to property '" + entry.getKey() + "' which does not exist in this function.", this, pd));
                    }
                }
            }
        }

        // Same rule evaluate enforces at run time, reported here as an ERROR on the disabled
        // property.
        if ("pass-through".equals(getPropertyValue(DISABLED)) && inputs.size() != 1) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, DISABLED_ONE_INPUT, this, getProperties().get(DISABLED)));
        }

        String label = (String) getPropertyValue(LABEL);
        if (label != null) {
            // The label is trimmed first, so a label of only spaces counts as empty.
            label = label.trim();
            if (label.length() == 0) {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "label should not be empty", this, getProperties().get(LABEL)));

            }
            // labels with % or & cannot be referenced in a report template
            if (ancestry.peek() instanceof ReportWriterFunction) {
                // One warning is added per occurrence: "a%b&c" gives two messages.
                for (int i = 0; i < label.length(); i++) {
                    Character c = label.charAt(i);

                    if (c == '%' || c == '&') {
					getOrCreateMessages(results).add(
							new ValidationMessage(EventMessage.Type.WARN,
									"Labels containing '" + c
											+ "' characters cannot be referenced in a 'report' template",
									this, getProperties().get(LABEL)));
				}
			}
		}
		}
	}

	@Override
	public String toString() {
		// Produces the name followed by the inputs' own toString results, so the whole subtree is
		// rendered recursively.
		String s = "";

		for (int i = 0; i < inputs.size(); i++) {
			s += inputs.get(i);

			if (i < inputs.size() - 1) {
				s += ", ";
			}
		}

		return getName() + "(" + s + ")";
	}

	protected boolean isEmpty(PropertyDef pd) {
		// Anything that is not a preset string counts as empty; a preset string is empty when only
		// whitespace remains after trimming.
		if ((pd.getType() != PropertyDef.TYPE_STRING) || (pd.getMode() != PropertyMode.PRESET)) {
			return true;
		}

		return ((String) pd.getPropertyValue()).trim().length() == 0;
	}

	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		Set<PropertyDef> ret = new HashSet<>();

		// The id property is never reported; USER, PICK_LIST and PROMPT properties are, together
		// with presets whose value is Unavailable.
		for (PropertyDef pd : getProperties().values()) {
			if (pd.getName().equalsIgnoreCase("id")) {
				continue;
			}
			if ((pd.getMode() == PropertyMode.USER)
					|| (pd.getMode() == PropertyMode.PICK_LIST)
					|| (pd.getMode() == PropertyMode.PROMPT)
					|| ((pd.getMode() == PropertyMode.PRESET) && (pd
					.getPropertyValue() instanceof Unavailable))) {
				ret.add(pd);
			}
		}

		return ret;
	}

	@Override
	public Map<String, PropertyDef> getProperties() {
		return props;
	}

	/**
	 * Answers the metric name for the single input metric.
	 */
	public String getMetric(Function f) {
		if (logger.isInfoEnabled()) {
			logger.info("Processing function - " + f.getName());
		}

		// The class comparison is exact, so subclasses of these two take the input-following
		// branch.
		if ((f.getClass() == GetDataFunction.class)
				|| (f.getClass() == GetGroupDataFunction.class)) {
			Map<String, PropertyDef> props = f.getProperties();
			Metric metric = (Metric) f.getPropertyValue("metric");
			if (metric == null) {
				String name = "metric";
				PropertyDef pd = props.get(name);
				if (!pd.isShared()) {
					// A non-shared metric property is looked up again under its id prefixed to
					// "metric".
					name = pd.getId() + name;
				}
				PropertyDef propDef = props.get(name);
				metric = (propDef.getMode() != PropertyMode.PRESET) ? null
						: ((Metric) propDef.getPropertyValue());
			}

			return metric.getName();
		}

		List<Function> inputs = f.getInputs();

		// only the first input is followed
		for (int i = 0; i < inputs.size(); i++) {
			return getMetric(inputs.get(i));
		}

		return null;
	}

	protected void checkArrayTypes(Array firstArray, Array secondArray)
			throws EvaluationException {
		// DataUtils reports whether the sizes match and how many items to compare pairwise.
		Pair<Boolean, Integer> sizesMatch = DataUtils.checkArraySizesMatch(
				firstArray, secondArray);
		int maxIndex = sizesMatch.getSecond();
		if (!sizesMatch.getFirst() && logger.isInfoEnabled()) {
			logger.info("Arrays of mismatched size: array1=" + firstArray.getSize()
					+ ", array2=" + secondArray.getSize());
		}
		for (int i = 0; i < maxIndex; i++) {
			Class<? extends Data> firstItemType = firstArray.getItems().get(i)
					.getClass();
			Class<? extends Data> secondItemType = secondArray.getItems().get(i)
					.getClass();
			// Every compared pair of item classes must be accepted together by some
			// transformation, otherwise evaluation fails naming both classes.
			if (findAcceptors(firstItemType, secondItemType).isEmpty()) {
				throw new EvaluationException(this, "Inputs ["
						+ firstItemType.getName() + "," + secondItemType.getName()
						+ "] is not valid for " + getName());
			}
		}
	}

	/**
	 * Tests the leaf data types coming into the transformation functions,
	 * throwing UnsupportedInputException if they cannot be accepted.
	 */
	protected void checkArrayTypes(Array array) throws EvaluationException {
		boolean valid = false;
		// An array class that a transformation accepts directly needs no item checks.
		if (!findAcceptors(array.getClass()).isEmpty()) {
			return;
		}
		Class<? extends Data> type = array.getItemType();
		// For arrays typed as plain Data, every item's class must be accepted and the first
		// rejected one stops the loop; an empty array of this kind leaves valid false and is
		// rejected.
		if (type == Data.class) {
			for (Data item : array.getItems()) {
				valid = !findAcceptors(item.getClass()).isEmpty();
				if (!valid) {
					break;
				}
			}
		} else {
			// Otherwise the declared item type alone decides.
			valid = !findAcceptors(type).isEmpty();
		}
		if (!valid) {
			throw new UnsupportedInputException(this, array);
		}
	}

	/**
	 * Transformations are returned in the definition's order; an empty collection means no match.
	 */
	protected Collection<FunctionTransformation> findAcceptors(
			Class<? extends Data>... types) {
		Collection<FunctionTransformation> acceptors = new ArrayList<FunctionTransformation>();

		for (FunctionTransformation xform : def.getTransformations()) {
			if (xform.accepts(types)) {
				acceptors.add(xform);
			}
		}
		return acceptors;
	}

	/**
	 * Builds a model map from the data and applies the template to it; a null data or any
	 * exception returns the template unchanged.
	 */
	protected String processDataTemplate(String template, Data data,
			boolean removeFormElements) {
		if (data == null) {
			return template;
		}
		String ret = null;
		try {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("data", data);
			AnObject obj = data.getObject();

			if (obj != null) {
				// Object properties go in first, so later keys such as name, metric or interval
				// replace object properties of the same name.
				p.putAll(obj.getProperties());
				p.put("object", obj.getTopLevel());
				// Non-group objects are also offered under their own type name and their top-level
				// object's type name.
				if (!obj.getType().isGroup()) {
					if (obj.getTopLevel() != null) {
						p.put(obj.getTopLevel().getType().getName(), obj.getTopLevel());
					}
					p.put(obj.getType().getName(), obj);
				}
			}

			if (data.getInstance() != null) {
				p.put("instance", data.getInstance());
			}

			if (data.getGroup() != null) {
				p.put("group", data.getGroup());
			}

			if (data.getMetric() != null) {
				p.put("metric", data.getMetric());
			}

			if (data.getName() != null) {
				p.put("name", data.getName());
			}

			if (data.getProperty("trend") != null) {
				p.put("trend", data.getProperty("trend"));
			}

			Interval interval = data.getInterval();

			if (interval != null) {
				p.put("interval", interval);
				p.put("start", new ReportDate(interval.getStart()));
				p.put("end", new ReportDate(interval.getEnd()));

				// N.B. naive implementation. doesn't work for intervals which are
				// not fixed intervals.
				String date = "";
				try {
					// Example: a span of more than 24 hours gives "start-end" in the dd-MMM-yy
					// format; otherwise only the start is formatted.
					if (interval.getEnd().getTime() - interval.getStart().getTime() > (24 * 60 * 60 * 1000)) {
						date = sdf.format(interval.getStart()) + "-"
								+ sdf.format(interval.getEnd());
					} else {
						date = sdf.format((interval.getStart()));
					}
				} catch (Exception e) {
					logger.warn("Problems formatting date or date range.", e);
				}

				p.put("date", date);
			}
			// end interval
			ret = StringUtils.applyTemplate(template, "data_name_template", p,
					removeFormElements);
		} catch (Exception e) {
			ret = template;
			logger.warn("Error Processing Template - " + e.getMessage());
			logger.debug("", e);
		}
		return ret;
	}

	@Override
	public String toXml() {
		return toXml("");
	}

	@Override
	public String toXml(String indent) {
		// Properties are written in name order; text-like values become numbered CDATA sections
		// after the opening tag, followed by the inputs' XML.
		List<String> uniqueProps = new ArrayList<String>();
		List<String> varProps = new ArrayList<String>();
		List<String> cDatas = new ArrayList<String>();
		StringBuilder sb = new StringBuilder(indent + "<" + getName());
		Iterator<PropertyDef> it = getXmlProps().iterator();
		while (it.hasNext()) {
			PropertyDef pd = it.next();
			putXmlProp(pd, sb, cDatas);
			// Non-shared properties other than id are listed in the unique attribute so they can
			// be told apart on reading.
			if (!pd.isShared() && !pd.getName().equals("id")) {
				uniqueProps.add(pd.getName());
			}
			if (pd.isVariable()) {
				varProps.add(pd.getName());
			}
		}
		// output the list of properties which have been made unique in the xml
		addListProperty(sb, "unique", uniqueProps);
		addListProperty(sb, VARIABLES_ATTR, varProps);
		// With neither CDATA nor inputs the element is self-closing.
		if (cDatas.isEmpty() && inputs.isEmpty()) {
			sb.append(" />\n");
			return sb.toString();
		}
		sb.append(">\n");
		for (String cdata : cDatas) {
			sb.append("<![CDATA[");
			// "]]>" inside the text would end the section early, so it is rewritten as "]]&gt;".
			if (cdata.indexOf("]]>") > -1) {
				cdata = StringUtils.strReplace(cdata, "]]>", "]]&gt;");
			}
			if (cdata.equals("")) {
				cdata = EMPTY;
			}
			sb.append(cdata);
			sb.append("]]>\n");
		}
		for (Function func : inputs) {
			// Each input is written two spaces deeper.
			sb.append(func.toXml(indent + "  "));
		}
		sb.append(indent + "</" + getName() + ">\n");
		return sb.toString();
	}

	/**
	 * Joins the list with commas into one attribute; an empty list writes nothing.
	 */
	private void addListProperty(StringBuilder sb, String propName,
			List<String> list) {
		if (!list.isEmpty()) {
			sb.append(" " + propName + "=\"");
			boolean first = true;
			Iterator<String> it = list.iterator();
			while (it.hasNext()) {
				if (!first) {
					sb.append(",");
				}
				sb.append(it.next());
				first = false;
			}
			sb.append("\"");
		}
	}

	@Override
	public Element toJDOM() {
		Element funcElem = new Element(getName());
		List<String> uniqueProps = new ArrayList<String>();
		List<String> varProps = new ArrayList<String>();
		List<String> cDatas = new ArrayList<String>();
		// Unlike toXml, id is left out of both the unique and variable lists here.
		for (PropertyDef pd : getXmlProps()) {
			putJDOMAttrib(funcElem, pd, cDatas);
			if (!pd.getName().equals("id")) {
				if (!pd.isShared()) {
					uniqueProps.add(pd.getName());
				}
				if (pd.isVariable()) {
					varProps.add(pd.getName());
				}
			}
		}
		this.setJDOMAttribute(funcElem, "unique", uniqueProps);
		this.setJDOMAttribute(funcElem, VARIABLES_ATTR, varProps);
		for (String cdataStr : cDatas) {
			// Every CDATA text is escaped the same way as in toXml, but an empty one stays empty;
			// a newline follows each section.
			CDATA cdata = new CDATA(StringUtils.strReplace(cdataStr, "]]>", "]]&gt;"));
			funcElem.addContent(cdata);
			funcElem.addContent(new Text("\n"));
		}
		for (Function func : inputs) {
			funcElem.addContent(func.toJDOM());
		}
		return funcElem;
	}

	private void setJDOMAttribute(Element funcElem, String attrName,
			List<String> list) {
		// An empty list leaves the attribute unset.
		if (!list.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			Iterator<String> it = list.iterator();
			while (it.hasNext()) {
				if (!first) {
					sb.append(',');
				}
				sb.append(it.next());
				first = false;
			}
			funcElem.setAttribute(attrName, sb.toString());
		}
	}

	protected Collection<PropertyDef> getXmlProps() {
		// Copying into a TreeMap orders the properties by key, so both serialisers give a stable
		// attribute order.
		return new TreeMap<String, PropertyDef>(props).values();
	}

	private void putXmlProp(PropertyDef pd, StringBuilder sb, List<String> cDatas) {
		// Only PROMPT, PICK_LIST and PRESET modes write anything; other modes leave no attribute.
		if (pd.getMode() == PropertyMode.PROMPT) {
			// these property types are written as inline CDATA sections
			if (pd.getType() == PropertyDef.TYPE_TEXT
					|| pd.getType() == PropertyDef.TYPE_HTML
					|| pd.getType() == PropertyDef.TYPE_SCRIPT
					|| pd.getType() == PropertyDef.TYPE_SQL) {
				int cDataCount = cDatas.size();
				// Markers are numbered by how many CDATA texts came before: the first is
				// "@inline", the second "@inline1", and so on, matching the order of the sections
				// written later.
				String inlineMarker = cDataCount > 0 ? "@inline"
						+ cDataCount : "@inline";
				sb.append(" " + pd.getName() + "=\"prompt:" + inlineMarker + "\"");
				cDatas.add(pd.getPropertyValue().toString());
			} else {
				String enc = PropertyUtils.toString(pd.getName(), pd.getType(),
						pd.getPropertyValue());
				enc = StringUtils.escapeXML(enc);
				sb.append(" " + pd.getName() + "=\"prompt:" + enc + "\"");
			}
		} else if (pd.getMode() == PropertyMode.PICK_LIST) {
			PropEnum pe = (PropEnum) pd.getPropertyValue();
			// A named enum is written by name; an unnamed one writes its values, prefixed by the
			// object type path when the property is typed.
			if (pe.getName() != null) {
				sb.append(" " + pd.getName() + "=\"" + "enum-type:"
						+ pe.getName() + "\"");
			} else {
				String enc = pe.toEnumString();
				if (pd.isTyped()) {
					enc = pd.getObjectType().getPath() + ":" + enc;
				}
				enc = StringUtils.escapeXML(enc);
				sb.append(" " + pd.getName() + "=\"" + "enum:" + enc + "\"");
			}
		} else if (pd.getMode() == PropertyMode.PRESET) {
			if (pd.getType() == PropertyDef.TYPE_TEXT
					|| pd.getType() == PropertyDef.TYPE_HTML
					|| pd.getType() == PropertyDef.TYPE_SCRIPT
					|| pd.getType() == PropertyDef.TYPE_SQL) {
				int cDataCount = cDatas.size();
				String inlineMarker = cDataCount > 0 ? "@inline"
						+ cDataCount : "@inline";
				sb.append(" " + pd.getName() + "=\"" + inlineMarker + "\"");
				cDatas.add(pd.getPropertyValue().toString());
			} else {
				Object propertyValue = pd.getPropertyValue();
				// Non-text presets with a null value are omitted.
				if (propertyValue != null) {
					String enc = PropertyUtils.toString(pd.getName(), pd.getType(),
							propertyValue);
					enc = StringUtils.escapeXML(enc);
					sb.append(" " + pd.getName() + "=\"" + enc + "\"");
				}
			}
		}
	}

	private void putJDOMAttrib(Element funcElem, PropertyDef pd,
			List<String> cDatas) {
		// Same encoding as putXmlProp but set as JDOM attributes; escapeXML is still applied to
		// the values.
		if (pd.getMode() == PropertyMode.PROMPT) {
			// these property types are written as inline CDATA sections
			if (pd.getType() == PropertyDef.TYPE_TEXT
					|| pd.getType() == PropertyDef.TYPE_HTML
					|| pd.getType() == PropertyDef.TYPE_SCRIPT
					|| pd.getType() == PropertyDef.TYPE_SQL) {
				int cDataCount = cDatas.size();
				String inlineMarker = cDataCount > 0 ? "@inline"
						+ cDataCount : "@inline";
				funcElem.setAttribute(pd.getName(), "prompt:" + inlineMarker);
				cDatas.add(pd.getPropertyValue().toString());
			} else {
				String enc = PropertyUtils.toString(pd.getName(), pd.getType(),
						pd.getPropertyValue());
				enc = StringUtils.escapeXML(enc);
				funcElem.setAttribute(pd.getName(), "prompt:" + enc);
			}
		} else if (pd.getMode() == PropertyMode.PICK_LIST) {
			PropEnum pe = (PropEnum) pd.getPropertyValue();
			if (pe.getName() != null) {
				funcElem.setAttribute(pd.getName(), "enum-type:" + pe.getName());
			} else {
				String enc = StringUtils.escapeXML(pe.toEnumString());
				if (pd.isTyped()) {
					// The type path is prepended after escaping the enum values.
					enc = pe.getObjectType().getPath() + ":" + enc;
				}
				funcElem.setAttribute(pd.getName(), "enum:" + enc);
			}
		} else if (pd.getMode() == PropertyMode.PRESET) {
			if (pd.getType() == PropertyDef.TYPE_TEXT
					|| pd.getType() == PropertyDef.TYPE_HTML
					|| pd.getType() == PropertyDef.TYPE_SCRIPT
					|| pd.getType() == PropertyDef.TYPE_SQL) {
				int cDataCount = cDatas.size();
				String inlineMarker = cDataCount > 0 ? "@inline"
						+ cDataCount : "@inline";
				funcElem.setAttribute(pd.getName(), inlineMarker);
				cDatas.add(pd.getPropertyValue().toString());
			} else {
				Object propertyValue = pd.getPropertyValue();
				if (propertyValue != null) {
					String enc = PropertyUtils.toString(pd.getName(), pd.getType(),
							propertyValue);
					enc = StringUtils.escapeXML(enc);
					funcElem.setAttribute(pd.getName(), enc);
				}
			}
		}
	}

	@Override
	public Function copy() {
		// Inputs are copied recursively and each property is copied, so the new tree shares no
		// PropertyDef with this one.
		List<Function> newInputs = new ArrayList<Function>();
		Iterator<Function> it = getInputs().iterator();
		while (it.hasNext()) {
			newInputs.add(it.next().copy());
		}
		Map<String, PropertyDef> newProps = new TreeMap<String, PropertyDef>();
		Iterator<String> keyIterator = props.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			PropertyDef pd = props.get(key);
			PropertyDef newProp = pd.copy();
			newProps.put(key, newProp);
		}
		// The definition builds the new instance, whose constructor rebinds the copied properties
		// to it; initProps is then run once.
		Function ret = def.createInstance(newInputs, newProps);
		ret.initProps();
		return ret;
	}

	/**
	 * Override this in subclasses to impose restrictions on the
	 * Functions which can be added to instances of this function.
	 */
	@Override
	public List<Pair<String, Integer>> getFunctionsAllowedToAdd() {
		return null;
	}

	@Override
	public void setUp() {
		// nothing to do by default
	}

	@Override
	public void tearDown() {
		// nothing to do by default
	}

	@Override
	public String getDeprecationMessage() {
		return getDefinition().getDeprecationMessage();
	}

	@Override
	public void propertyChanged(PropertyDef pd) {
		// Keeps the cached id in step when the "id" property changes.
		if ( pd.getName().equals("id") ) {
			id = (String) pd.getPropertyValue();
		}
	}

        @Override
        public Map<String, Collection<PropertyDef>> getGroupedProperties() {
            // Returns two groups in order: this function's own properties under its name, then the
            // shared ones under "common".
            Map<String, Collection<PropertyDef>> ret = new LinkedHashMap<String, Collection<PropertyDef>>();
            
            Collection<PropertyDef> commonProps = new HashSet<PropertyDef>();
            Collection<PropertyDef> functionProps = new HashSet<PropertyDef>(getProperties().values());
            // Properties this function lacks give null entries, so the common group can contain
            // null.
            PropertyDef[] commonPds = new PropertyDef[] {
                props.get(PRE_EXEC),
                props.get(POST_EXEC),
                props.get(DISPLAY_NAME),
                props.get(METRIC_NAME),
                props.get(LABEL),
                props.get(DESCRIPTION),
                props.get(ALLOW_EMPTY),
                props.get(SUPPRESS_VALIDATION),
                props.get(CLEAR_CACHE_ON_EXIT),
                props.get(DISABLED),
                props.get("id"),
                props.get(SUPPRESS_OUTPUT)};           
            commonProps.addAll(Arrays.asList(commonPds));
            // Common properties are removed from the function group so each appears in one group
            // only.
            functionProps.removeAll(commonProps);
            ret.put(getName(), functionProps);
            ret.put(COMMON, commonProps);
            
            return ret;
        }

        @Override
        public PropertyDef getProperty(String propName) {
            return props.get(propName);
        }


    @Override
    public boolean contains(Class funcClass) {
        // Compares the exact class, then searches inputs depth-first; subclasses of funcClass do
        // not match.
        if (this.getClass() == funcClass) {
            return true;
        }
        if (getInputs().size() == 0) {
            return false;
        } else {
            for (Function f : getInputs()) {
                if (f.contains(funcClass)) {
                    return true;
                }
            }
             return false;
        }
    }

    @Override
    public Function findFirst(Class funcClass) {
        // Pre-order search: this node first, then each input's subtree in list order, returning
        // the first exact class match or null.
        if (this.getClass() == funcClass) {
            return this;
        }
        if (getInputs().size() == 0) {
            return null;
        } else {
            for (Function f : getInputs()) {
                Function child = f.findFirst(funcClass);
                if (child != null) {
                    return child;
                }
            }
            return null;
        }
    }


}
