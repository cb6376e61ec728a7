/*
 * Static helpers for the surveyor's data model. They dump data items to standard output, compare
 * and convert raw values, reshape arrays into single tables or series, and build box-and-whisker
 * datasets and tables for reports. Script conditions filter objects: filterSystems compiles a
 * condition once and, for each object, fills shared bindings through putPropsIntoContext and
 * putObjectPropsIntoContext before evaluating it. createMetricSupportMap ties these together for a
 * module and type, combining getPropKeys, getExcludedMetrics, getMetrics and filterSystems with
 * the query file's per-platform metric queries. Other helpers create or look up objects from name
 * lists and walk metric and type trees; the only static state is the logger and a map filled once.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.report.FormatOptions;
import com.sl.util.Pair;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import org.apache.commons.collections.list.TreeList;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.BoxAndWhiskerCategoryDataset;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataUtils {

    private static final Logger logger = LoggerFactory.getLogger(DataUtils.class);

    /**
     * Writes a plain-text dump of a data item to standard output, picking the layout by the item's
     * runtime type. Arrays recurse into each item after a header naming its object and interval,
     * so nested arrays print depth-first.
     */
    public static void print(Data data)
    {
        if (data instanceof Array) {
            for (int i = 0; i < ((Array) data).getSize(); i++) {
                Data d = ((Array) data).getItems().get(i);
                System.out.println("");
                System.out.print("Array item[" + i + "]");
                if (d.getObject() != null) {
                    System.out.print(" obj="+d.getObject().getName());
                }
                if (d.getInterval() != null) {
                    System.out.print(" ivl="+d.getInterval());
                }
                System.out.println("");
                System.out.println("-----------------------------------");
                print(d);

            }
        } else if (data instanceof TableData) {
            TableData td = (TableData) data;
            StringBuffer ret = new StringBuffer();
            for (int j = 0; j < td.getColumnCount(); j++) {
                ret.append("| " + td.getColumnName(j) + " ");
            }
            ret.append("\n");
            for (int rowIndex = 0; rowIndex < td.getRowCount(); rowIndex++) {
                for (int colIndex = 0; colIndex < td.getColumnCount(); colIndex++) {
                    Object content = td.getCell(rowIndex, colIndex);
                    if (content == null) {
                        ret.append("| ");
                    } else if (td.getColumnClass(colIndex) == Double.class) {
                        ret.append("| " + content.toString());
                    } else {
                        ret.append("| " + content.toString() + " ");
                    }
                }
                ret.append("\n");
            }
            ret.append("\n");
            System.out.println(ret.toString());
        } else if (data instanceof Series) {
            XYSeries ts = ((Series) data).getValues();
            printSeries(ts);
        } else if (data instanceof SeriesArray) {
            List<Data> ms = ((SeriesArray) data).getItems();
            for (Data item : ms) {
                Series itemSeries = (Series) item;
                XYSeries ts = itemSeries.getValues();
                System.out.println("For Series - " + itemSeries.getName());
                printSeries(ts);
            }
        } else if (data instanceof Html) {
            Html html = (Html) data;
            System.out.println("HTML:" + html.getHeadSection() + html.getBodySection());
        } else if (data instanceof CategoryData) {

            DefaultCategoryDataset ds = ((CategoryData) data).getCategory();
            // The header starts with two tabs of indent for the row-key column, then prints each
            // column key after a tab.
            System.out.print("\t\t");
            for (int i = 0; i < ds.getColumnCount(); i++) {
                System.out.print("\t" + ds.getColumnKey(i));
            }
            System.out.println();

            // Values print with at most two decimals, so 3.14159 shows as 3.14 and 2.0 as 2.
            DecimalFormat df = new DecimalFormat("#.##");
            for (int i = 0; i < ds.getRowCount(); i++) {
                // Row keys are cast to String. Keys of 10 or more characters get one tab and
                // shorter ones get two, so the values roughly line up under the header. Null
                // values print nothing, not even a tab.
                if (((String) ds.getRowKey(i)).length() >= 10) {
                    System.out.print(ds.getRowKey(i) + "\t");
                } else {
                    System.out.print(ds.getRowKey(i) + "\t\t");
                }

                for (int j = 0; j < ds.getColumnCount(); j++) {
                    Number value = ds.getValue(i, j);
                    if (value != null) {
                        System.out.print("\t" + df.format(value));
                    }
                }
                System.out.println();
            }
        } else {
            // Any other type falls through to its class name and toString output.
            System.out.println("------ DataUtils.print couldn't print this object: " + data.getClass().getName());
            System.out.println(data.toString());
        }
    }

    /**
     * Turns each column of the category dataset into one box-and-whisker entry whose sample is
     * that column's values across all rows. Every entry uses the metric name as its row key, so 3
     * rows and 2 columns give 2 entries of 3 values each.
     */
    public static BoxAndWhiskerCategoryDataset category2bawcs(CategoryData data)
    {
        DefaultBoxAndWhiskerCategoryDataset boxDataset = new DefaultBoxAndWhiskerCategoryDataset();
        DefaultCategoryDataset categoryDataset = data.getCategory();
        String metricName = data.getMetric().getName();
        for (int i = 0; i < categoryDataset.getColumnCount(); i++) {
            List<Number> values = new ArrayList<Number>();
            for (int j = 0; j < categoryDataset.getRowCount(); j++) {
                // DefaultCategoryDataset.getValue returns null for a missing cell, and such a null
                // goes into the sample list as it is.
                values.add(categoryDataset.getValue(j, i));
            }
            boxDataset.add(values, metricName, categoryDataset.getColumnKey(i));
        }

        return boxDataset;
    }

    /**
     * X values above 100000000, after truncation to long, are printed as a Date built from
     * milliseconds. Smaller values print as a plain x/y pair.
     */
    private static void printSeries(XYSeries ts)
    {
        for (int i = 0; i < ts.getItemCount(); i++) {
            long xinmillis = ts.getX(i).longValue();
            if(xinmillis > 100000000) {
                System.out.println("Time[" + new Date(xinmillis) + "] = " + ts.getY(i));            	
            }
            else {
                System.out.println("Value1 = " + ts.getX(i) + ", Value2 = " + ts.getY(i));            	
            }
        }
    }

    /**
     * Returns only the Y values, sorted ascending. The X values are dropped, so the pairing with
     * them is lost.
     */
    public static double[] getOrderedValues(XYSeries series)
    {
        double[] values = getValues(series);
        Arrays.sort(values);
        return values;
    }

    public static double[] getValues(XYSeries series)
    {
        // Y values are read in item order, and each one must be non-null because it is unboxed
        // with doubleValue.
        double[] values = new double[series.getItemCount()];
        for (int i = 0; i < series.getItemCount(); i++) {
            values[i] = series.getY(i).doubleValue();
        }
        return values;
    }

    //TODO: add proper compareTo methods & use them
    static public int compareObjects(Object first, Object second)
    {
        // Orders values descending: every branch compares second against first, so a larger first
        // gives a negative result and goes first. The branch is chosen by whichever argument is a
        // String, then a Number, then a Date. Two nulls, or values of none of these types, compare
        // as 0.
        if ((first instanceof String) || (second instanceof String)) {
            // Blank strings, meaning null or empty after trimming, sort ahead. A blank first
            // returns -1 even when second is also blank. For ("b", "a"),
            // "a".compareToIgnoreCase("b") is negative, so "b" comes first.
            if (first == null || ((String) first).trim().length() == 0) {
                return -1;
            }
            if (second == null || ((String) second).trim().length() == 0) {
                return 1;
            }
            return (second.toString().compareToIgnoreCase(first.toString()));
        } else if ((first instanceof Number) || (second instanceof Number)) {
            // In the number branch, null and NaN sort last. Second is checked before first, so two
            // NaNs give -1.
            if (second == null) {
                return -1;
            } else if ((second instanceof Double) && ((Double) second).isNaN()) {
                return -1;
            }
            if (first == null) {
                return 1;
            } else if ((first instanceof Double) && ((Double) first).isNaN()) {
                return 1;
            }

            if (first instanceof Number && second instanceof Number) {
                // Compares by the double difference: (5, 3) gives a diff of -2 and returns -1,
                // which puts 5 before 3.
                double diff = ((Number) second).doubleValue() - ((Number) first).doubleValue();
                if (diff > 0) {
                    return 1;
                }
                if (diff < 0) {
                    return -1;
                }
                return 0;
            }
            // A Number paired with a non-null value that is neither a Number nor a String is
            // compared by text form, still in reversed order.
            return (second.toString().compareToIgnoreCase(first.toString()));
        } else if ((first instanceof Date) || (second instanceof Date)) {
            // Dates sort newest first, and a null on either side is placed last. Both values must
            // be Dates for the casts.
            if (second == null) {
                return -1;
            }
            if (first == null) {
                return 1;
            }
            return ((Date) second).compareTo((Date) first);
        }

        return 0;

    }

    /**
     * Flattens a nested array into one data item. A MultiSeriesArray becomes a single SeriesArray
     * and a TableArray becomes one TableData. Any other array, including a SeriesArray, is
     * returned unchanged.
     */
    public static Data collapse(Array array)
    {
        Data ret = array;

        if (!(array instanceof SeriesArray)) {

            if (array instanceof MultiSeriesArray) {
                SeriesArray bigSeriesArray = new SeriesArray(array.getName());
                bigSeriesArray.setAttributes(array);

                for (Data item : array.getItems()) {
                    // Every item of a MultiSeriesArray is expected to be a SeriesArray.
                    SeriesArray msItem = (SeriesArray) item;
                    for (int i = 0; i < msItem.getCount(); i++) {
                        Series s = msItem.getSeries(i);
                        // Each series is renamed to its top-level object's name, a colon and its
                        // own name, for example "web1:cpu", so that series from different objects
                        // stay distinguishable in the flat array.
                        s.setName(s.getTopLevel().getName() + ":" + s.getName());
                        bigSeriesArray.add(s);
                    }
                }
                ret = bigSeriesArray;
            } else if (array instanceof TableArray) {
                // The first table that has data becomes the result and is changed in place. Rows
                // of every later table with data are appended to it, and items without data are
                // skipped.
                TableData bigtable = null;
                String otName = null;
                // When a single contained object type is known, a column named after it through
                // StringUtils.properCase records which object each row came from.
                ObjectType ot = getContainedObjectType(array);
                if (ot != null) {
                    otName = StringUtils.properCase(ot.getName());
                }

                for (Data item : array.getItems()) {
                    if (!item.hasData()) {
                        continue;
                    }
                    TableData t = (TableData) item;
                    AnObject anObject = t.getObject();

                    if (bigtable == null) {
                        bigtable = t;

                        if (otName != null) {
                            // The base table gets that column only when getColumnNum reports -1,
                            // meaning it is absent, and it is given the base table's object name.
                            if (bigtable.getColumnNum(otName) == -1) {
                                bigtable.addColumn(otName, String.class, 0, anObject.getName());
                            }
                        }
                    } else {
                        List<List> rows = t.getTableRows();

                        // The 0 fallback is never consulted, because nameCol is only tested when
                        // otName is set.
                        int nameCol = (otName != null) ? t.getColumnNum(otName) : 0;

                        for (int i = 0; i < rows.size(); i++) {
                            List row = rows.get(i);
                            if (otName != null && nameCol == -1) {
                                // For tables lacking the name column, the object's name is
                                // inserted at index 0 of each row before the row is appended.
                                row.add(0, anObject.getName());
                            }
                            bigtable.addRow(row);
                        }
                    }
                }

                // When no item has data, the first item is used as the table, so the array must
                // hold at least one item.
                if (bigtable == null) {
                    bigtable = (TableData) array.getItem(0);
                }
                // The merged table is given the array's attributes so it can stand in for the
                // whole array.
                bigtable.setAttributes(array);
                ret = bigtable;
            }
        }
        return ret;
    }

    /**
     * For an array owned by an AnGroup, the type comes from its first item or, when the array is
     * empty, from the group's own type unless that type is mixed. Otherwise it is the type of the
     * array object's top level. A null result means no single type is known.
     */
    private static ObjectType getContainedArrayObjectType(Array array)
    {
        ObjectType ret = null;
        if (array.getObject() instanceof AnGroup) {
            if (array.size() > 0) {
                Data first = array.getItems().get(0);
                ret = getContainedObjectType(first);
            } else {
                ObjectType ot = array.getObject().getType();
                if (!ot.isMixed()) {
                    ret = ot;
                }
            }
        } else {
            if (array.getObject() != null && array.getObject().getTopLevel() != null) {
                ret = array.getObject().getTopLevel().getType();
            }
        }

        return ret;
    }

    /**
     * Non-array data owned by an AnGroup yields the group's member type unless that type is mixed.
     * Other data yields its top-level object's type, or null when it has none.
     */
    public static ObjectType getContainedObjectType(Data d)
    {
        ObjectType ret = null;

        if (d instanceof Array) {
            ret = getContainedArrayObjectType((Array) d);
        } else {
            if (d.getObject() instanceof AnGroup) {
                ObjectType mt = ((AnGroup) d.getObject()).getMemberType();
                if (!mt.isMixed()) {
                    ret = mt;
                }
            } else if (d.getTopLevel() != null) {
                ret = d.getTopLevel().getType();
            }
        }

        return ret;
    }


    /**
     * Same as the five-argument form, but with no extra datasource properties.
     */
    public static Collection<AnObject> filterSystems(Collection<AnObject> systems, String condition,
                                                     Set<String> propKeys, ScriptEngine engine)
            throws Exception {
        return filterSystems(systems, condition, propKeys, null, engine);
    }

    /**
     * Returns the objects for which the condition evaluates to Boolean true. The condition is
     * compiled once and run against one binding set that is refilled for each object. An empty
     * condition returns every object, including unavailable ones, since the skip below is never
     * reached on that path.
     */
    public static Collection<AnObject> filterSystems(Collection<AnObject> systems, String condition,
                                                     Set<String> propKeys, Map<String, ?> props,
                                                     ScriptEngine engine)
            throws Exception {

        List<AnObject> ret = new ArrayList<AnObject>();

        if (StringUtils.isEmpty(condition)) {
            ret.addAll(systems);
            return ret;
        }

        try {
            boolean foundProblem = false;
            // A non-Compilable engine, a compile failure or any error outside the per-object
            // evaluation reaches the outer catch and is rethrown as "Invalid condition specified."
            // with the cause attached.
            Compilable c = (Compilable) engine;
            CompiledScript cs = c.compile(condition);

            ScriptContext sc = new SimpleScriptContext();
            // The same Bindings object serves every object and is never cleared, so a name bound
            // for one object stays bound for the next unless it is overwritten.
            Bindings bindings = sc.getBindings(ScriptContext.ENGINE_SCOPE);

            for (AnObject system : systems) {
                //skip objects that are unavailable
                if (system instanceof UnavailableAnObject) {
                    continue;
                }

                //add props for this system so the where condition evaluates
                List<String> addedProperties = new ArrayList<String>();
                // Each key whose text appears anywhere in the condition (a plain substring match)
                // and that the object lacks is temporarily set to null, so the script finds the
                // name defined.
                Iterator<String> it = propKeys.iterator();
                if (it.hasNext()) {
                    Object objKey = it.next();

                    while (objKey != null) {
                        String itStr = objKey.toString();
                        if (condition.contains(itStr)) {
                            Object prop = system.getProperty(itStr);
                            if (prop == null) {
                                system.setProperty(itStr, null);
                                addedProperties.add(itStr);
                            }
                        }
                        if (it.hasNext()) {
                            objKey = it.next();
                        } else {
                            objKey = null;
                        }
                    }
                }

                //evaluate the contents of the where field
                putPropsIntoContext(props, bindings);
                putObjectPropsIntoContext(system, propKeys, bindings);

                // The temporary null properties are removed once they are bound, before the
                // condition runs.
                for (String property : addedProperties) {
                    system.removeProperty(property);
                }

                try {
                    Object result = cs.eval(bindings);
                    // A null result logs a warning and excludes the object. Any other non-Boolean
                    // result excludes it without a message.
                    if (result == null) {
                        logger.warn("No boolean return value for condition " + SafeLogUtils.describeText(condition));
                        continue;
                    } else if (result instanceof Boolean) {
                        if ((Boolean) result) {
                            ret.add(system);
                        }
                    }
                } catch (Exception e) {
                    // An evaluation error excludes only that object and never aborts the loop.
                    // Only the first error is described, and only when trace logging is on.
                    if (!foundProblem) {
                        foundProblem = true;
                        if (logger.isTraceEnabled()) {
                            logger.trace("Exception processing systems for condition " + SafeLogUtils.describeText(condition) + " (" + e.getClass().getSimpleName() + ")");
                            logger.trace("System property keys for " + system.getName() + ": " + SafeLogUtils.describeKeys(system.getProperties()));
                            logger.trace("propKeys: " + propKeys);
                        }
                    }
                }
            }
        }
        catch (Exception ee) {
            logger.debug("Invalid condition " + SafeLogUtils.describeText(condition) + " (" + ee.getClass().getSimpleName() + ")");
            throw new Exception("Invalid condition specified.", ee);
        }

        return ret;

    }

    /**
     * Keeps objects whose name fully matches any comma-separated pattern, ignoring case; "*"
     * stands for any run of characters and other regex syntax passes through. For example,
     * "web*,db1" keeps "WEB-01" and "db1" but not "mydb1". Pieces are not trimmed, so "a, b"
     * yields the pattern " b" with a leading space.
     */
    public static Collection<AnObject> filterTopLevelObjs(Collection<AnObject> topLevelObjs, String regexCSV) {
        Set<String> insts = new HashSet<String>(Arrays.asList(regexCSV.split(",")));
        Map<String, AnObject> matchingObjs = new HashMap<String, AnObject>();
        List<Pattern> patterns = new ArrayList<Pattern>(insts.size());

        //create a list of the patterns to match against
        for (String instance : insts) {
            Pattern p = Pattern.compile(instance.toLowerCase().replaceAll("\\*", ".*"),
                    Pattern.CASE_INSENSITIVE);
            patterns.add(p);
        }

        //add all top level objs to the list
        for (AnObject topLevelObj : topLevelObjs) {
            String candidateObjName = topLevelObj.getName();

            //add any objs that match any of the given patterns
            for (Pattern pattern : patterns) {
                if (pattern.matcher(candidateObjName.toLowerCase()).matches()) {
                    // Results are keyed by name, so an object matching several patterns is kept
                    // once. Of two objects sharing a name, only the later one survives.
                    matchingObjs.put(candidateObjName, topLevelObj);
                }
            }
        }

        return matchingObjs.values();
    }

    /**
     * Binds each property under its name with spaces and hyphens turned into underscores, so "Disk
     * Size" becomes "Disk_Size" and "os-ver" becomes "os_ver". String values are trimmed, and
     * names left empty are skipped. A null map binds nothing.
     */
    public static void putPropsIntoContext(Map<String, ?> props, Bindings bindings) {
        if (props != null) {
            for (Map.Entry<String, ?> entry : props.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    value = ((String) value).trim();
                }
                String propName = entry.getKey();
                //TODO this may have case issues, etc.
                propName = propName.replace(' ', '_');
                propName = propName.replace('-', '_');
                if (!StringUtils.isEmpty(propName)) {
                    bindings.put(propName, value);
                }
            }

            // An AnObject stored under the key "object" is also bound under its type's name. This
            // runs after the loop, so it replaces any property bound under that name.
            Object obj = props.get("object");
            if (obj instanceof AnObject) {
                bindings.put(((AnObject) obj).getType().getName(), obj);
            }
        }
    }

    /**
     * Binds an object's properties, then "name" and "platform" (the platform's name), which
     * override properties of the same names. Every propKeys entry not yet bound gets null so
     * conditions naming it can run. A key left over from an earlier call on the same bindings
     * counts as bound and is not reset.
     */
    public static void putObjectPropsIntoContext(AnObject topLevelObj, Set<String> propKeys,
                                                 Bindings bindings)
            throws Exception {
        putPropsIntoContext(topLevelObj.getProperties(), bindings);
        bindings.put("name", topLevelObj.getName());

        //add all prop keys so that they are available
        if (propKeys != null) {
            for (String p : propKeys) {
                if (!bindings.containsKey(p)) {
                    bindings.put(p, null);
                }
            }
        }

        if (topLevelObj.getPlatform() != null) {
            bindings.put("platform", topLevelObj.getPlatform().getName());
        }
    }

    /**
     * Returns the unique set of property bindings for the given collection of objects.
     *
     * @param comps the components on which to search
     * @return a map of key-value properties or empty map of no values exist
     */
    public static Map<String, Set<Object>> getProps(Collection<AnObject> comps) {
        // Maps each property name to the distinct non-null values seen across all objects, and
        // names whose values are all null get no entry. An empty input returns
        // Collections.emptyMap(), which cannot be modified, while a non-empty input returns a new
        // HashMap.
        assert (comps != null);
        if (comps.isEmpty())
            return Collections.emptyMap();

        Map<String, Set<Object>> props = new HashMap<String, Set<Object>>();
        for (AnObject comp : comps) {
            Map<String, Object> sysProps = comp.getProperties();
            for (Map.Entry<String, Object> entry : sysProps.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                String propName = entry.getKey();
                Set<Object> possibleValues = props.get(propName);
                if (possibleValues == null) {
                    possibleValues = new HashSet<Object>();
                    props.put(propName, possibleValues);
                }
                possibleValues.add(entry.getValue());
            }
        }
        return props;
    }

    /**
     * Returns the sorted set of property keys for the given collection of objects.
     *
     * @param comps the components on which to search
     * @return the property keys, or an empty set if they could not be read
     */
    public static Set<String> getPropKeys(Collection<AnObject> comps) {
        // Collects the union of property names in sorted order. Any exception while reading is
        // logged and discards everything collected, leaving an empty set.
        assert (comps != null);
        Set<String> props = new TreeSet<String>();
        try {
            for (AnObject comp : comps) {
                props.addAll(comp.getProperties().keySet());
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
            props.clear();
        }
        return props;
    }

    /**
     * Prints the path and recurses into the children, adding one "-" per level. Starting from an
     * empty indent, the output reads ">/a", "->/a/b", "-->/a/b/c".
     */
    public static void print(Metric m, String indent)
    {
        System.out.println(indent + ">" + m.getPath());
        for (Metric metric : m) {
            print(metric, indent + "-");
        }
    }

    /**
     * Converts only the listed source and target pairs, matched on exact classes; any other pair
     * and any failed parse return null. The value must be non-null, since its class is read first.
     * Any value converts to String, but a BigDecimal goes through float first, so digits beyond
     * float precision are lost.
     */
    public static Object convertObject(Class<?> returnType, Object o)
    {
        Class<?> objectType = o.getClass();
        Object ret = null;
        if (returnType == String.class) {
            if (objectType == BigDecimal.class) {
                ret = "" + ((BigDecimal) o).floatValue();
            } else {
                ret = "" + o;
            }
        } else if ((returnType == Integer.class) && (objectType == String.class)) {
            try {
                ret = Integer.valueOf((String) o);
            } catch (Exception e) {
                //nothing, will return null
            }
        } else if ((returnType == Integer.class) && (objectType == Double.class)) {
            try {
                // The cast truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
                ret = (int) ((Double) o).doubleValue();
            } catch (Exception e) {
                //nothing, will return null
            }
        } else if ((returnType == Double.class) && (objectType == Integer.class)) {
            try {
                ret = (double) ((Integer) o).intValue();
            } catch (Exception e) {
                //nothing, will return null
            }
        } else if ((returnType == Double.class) && (objectType == String.class)) {
            try {
                ret = Double.valueOf((String) o);
            } catch (Exception e) {
                //nothing, will return null
            }
        } else if ((returnType == Double.class) && (objectType == BigDecimal.class)) {
            try {
                ret = ((BigDecimal) o).doubleValue();
            } catch (Exception e) {
                //nothing, will return null
            }
        } else if ((returnType == Integer.class) && (objectType == BigDecimal.class)) {
            try {
                // BigDecimal.intValue drops the fraction and keeps only the low 32 bits of larger
                // values.
                ret = ((BigDecimal) o).intValue();
            } catch (Exception e) {
                //nothing, will return null
            }
        } else if (returnType == Date.class && objectType == String.class) {
            try {
              // Relies on the Date(String) constructor's own parsing. Text it cannot parse throws,
              // which leaves the result null.
              ret = new Date((String) o);
            } catch (Exception e) {
              //nothing, will return null
            }
        }
        return ret;

    }

    /**
     * Maps each data class to the array class that holds it. Lookups use the exact class, so
     * subclasses are not matched. Only the static initializer writes to it.
     */
    private static final Map<Class<? extends Data>, Class<? extends Array>> dataToArrayType;

    static {
        dataToArrayType = new HashMap<Class<? extends Data>, Class<? extends Array>>();
        dataToArrayType.put(Series.class, SeriesArray.class);
        dataToArrayType.put(TableData.class, TableArray.class);
        dataToArrayType.put(CategoryData.class, CategoryArray.class);
        dataToArrayType.put(Html.class, HtmlArray.class);
        dataToArrayType.put(PropertyData.class, PropertyArray.class);
        dataToArrayType.put(SeriesArray.class, MultiSeriesArray.class);
    }

    /**
     * Collects non-folder metrics keyed by path in sorted order. A path in excluded prunes that
     * metric and its whole subtree. Folders themselves are left out, but their children are still
     * searched.
     */
    public static Map<String, Metric> getMetrics(Metric m, Set<String> excluded) {
        Map<String, Metric> ret = new TreeMap<String, Metric>();
        String path = m.getPath();
        if (excluded != null && excluded.contains(path)) {
            return ret;
        }

        if (!m.isFolder()) {
            ret.put(path, m);
        }

        for (Metric childMetric : m) {
            ret.putAll(getMetrics(childMetric, excluded));
        }
        return ret;
    }

    /**
     * Adds every non-root type in the tree to the caller's map, keyed by path, and returns that
     * same map. The root is skipped, but its children are visited.
     */
    public static Map<String, ObjectType> getAllTypes(ObjectType type, Map<String, ObjectType> ret) {
        String path = type.getPath();
        if (!type.isRoot()) {
            ret.put(path, type);
        }

        for (ObjectType child : type) {
            getAllTypes(child, ret);
        }
        return ret;
    }

    public static Map<String, Metric> getMetrics(Metric m) {
        return getMetrics(m, null);
    }

    /**
     * Joins the names with ", " and strips the trailing separator, so ["a", "b"] gives "a, b" and
     * an empty collection gives "".
     */
    public static String getPlatformsString(Collection<String> platforms) {
        StringBuffer sb = new StringBuffer();
        for (String platform : platforms) {
            sb.append(platform).append(", ");
        }
        return sb.toString().replaceAll(", $", "");
    }

    /**
     * Returns whether all sizes are equal, together with the smallest size. For sizes 3, 5, 3: the
     * first sets the minimum to 3, then 5 differs so the match flag becomes false and the minimum
     * stays 3, giving (false, 3). With no arrays the result is (true, Integer.MAX_VALUE).
     */
    public static Pair<Boolean, Integer> checkArraySizesMatch(Array... arrays) {
        int minSize = Integer.MAX_VALUE;
        boolean sizesMatch = true;
        for (Array array : arrays) {
            int size = array.getSize();
            if (size != minSize) {
                if (minSize < Integer.MAX_VALUE) {
                    sizesMatch = false;
                }
                minSize = (size < minSize ? size : minSize);
            }
        }
        return new Pair<Boolean, Integer>(sizesMatch, minSize);
    }

    /**
     * A null or unmapped class falls back to the plain Array class.
     */
    public static Class<? extends Array> getContainingArrayType(Class<? extends Data> dataType) {
        if (dataType == null) {
            return Array.class;
        }

        Class<? extends Array> arrayType = dataToArrayType.get(dataType);

        if (arrayType == null) {
            arrayType = Array.class;
        }

        return arrayType;
    }

    /**
     * Instantiates the array class through its public constructor taking a single String. If
     * reflection fails for any reason, a warning is logged and a plain Array with the same name is
     * returned.
     */
    public static Array getContainingArray(Class<? extends Data> dataType, String name) {
        Class<? extends Array> arrayType = getContainingArrayType(dataType);
        try {
            Constructor<? extends Array> arrayConst = arrayType.getConstructor(String.class);
            return arrayConst.newInstance(name);
        } catch (Exception e) {
            logger.warn("Exception creating array, returning basic Array obj.", e);
        }
        return new Array(name);
    }

    /**
     * Chooses the array type from the metric's data type and names the array after the metric.
     */
    public static Array getContainingArray(Metric metric) {
        Class<? extends Data> dataType = metric.getDataType();
        String name = metric.getName();
        return getContainingArray(dataType, name);
    }

    /**
     * Returns a new, empty instance of the first type that matches, tested in the order written
     * and given a fixed placeholder name. Any other type throws.
     */
    public static Data copyDataType(Data object)
            throws Exception {
        if (object instanceof PropertyData) {
            return new PropertyData("empty");
        } else if (object instanceof Series) {
            return new Series("empty");
        } else if (object instanceof SeriesArray) {
            return new SeriesArray("empty");
        } else if (object instanceof MultiSeriesArray) {
            return new MultiSeriesArray("empty");
        } else if (object instanceof TableData) {
            return new TableData("emtpy");
        }
        throw new Exception("No intrinsic data type found.");
    }

    /**
     * Consumes the list from its end: the last name becomes the object and the rest, recursively,
     * its chain of parents, all typed ObjectType.UNKNOWN. ["a", "b", "c"] yields c with parent b,
     * whose parent is a, and leaves the caller's list empty. The list must be modifiable and
     * non-empty.
     */
    public static AnObject buildObject(List<String> parts) {
        String name = parts.remove(parts.size() - 1);
        AnObject ret = new AnObject(name, ObjectType.UNKNOWN);
        if (!parts.isEmpty()) {
            ret.setParent(buildObject(parts));
        }
        return ret;
    }

    /**
     * Names run from the object up through its ancestors, matched with t and then t's parent
     * types. Objects are cached per type path under the lower-cased reversed path, so lookups
     * ignore case and a cached object comes back without its parents being rebuilt. ["c", "b",
     * "a"] is cached under "a/b/c".
     */
    public static AnObject getObject(List<String> names, ObjectType t, Map<String, Map<String, AnObject>> refObjs) {
        Map<String, AnObject> existingObjects = refObjs.get(t.getPath());
        if (existingObjects == null) {
            existingObjects = new HashMap<String, AnObject>();
            refObjs.put(t.getPath(), existingObjects);
        }

        String namePath = toPath(names);
        AnObject ret = existingObjects.get(namePath.toLowerCase());
        if (ret == null) {
            ret = new AnObject(names.get(0), t);
            existingObjects.put(namePath.toLowerCase(), ret);
            if (names.size() > 1) {
                ret.setParent(getObject(names.subList(1, names.size()), t.getParent(), refObjs));
            }
        }
        return ret;
    }

    /**
     * Joins the names in reverse order with "/", so ["c", "b", "a"] gives "a/b/c". An empty list
     * gives null.
     */
    static String toPath(List<String> names) {
        String ret = null;
        for (String name : names) {
            if (ret == null) {
                ret = name;
            } else {
                ret = name + '/' + ret;
            }
        }
        return ret;
    }

    /**
     * Maps each metric path of the type to the objects that support it. An object supports a
     * metric when the query file holds a metric query for its platform and it passes any FILTERS
     * object condition that applies. Metrics with no query for any platform get no entry, and a
     * null or empty objectMap returns an empty map.
     */
    public static Map<String, Set<AnObject>> createMetricSupportMap(ObjectType type, Map<String, AnObject> objectMap,
                                                                    Module module, String datasourceSchema,
                                                                    Map<String, ?> dsProps) {
        ScriptEngine engine = App.getJSEngine();
        Map<String, Set<AnObject>> ret = new ConcurrentHashMap<String, Set<AnObject>>();
        if (objectMap == null || objectMap.isEmpty()) {
            return ret;
        }

        SqlQueryFile queryFile = module.getQueryFile();

        //store systems by platform for faster lookup
        Map<Platform, Collection<AnObject>> platformSystems = new HashMap<Platform, Collection<AnObject>>();
        // Grouping the objects by platform means each metric query is looked up once per platform
        // rather than once per object. A null platform forms its own group.
        for (AnObject system : objectMap.values()) {
            Platform platform = system.getPlatform();

            Collection<AnObject> systems = platformSystems.get(platform);
            if (systems == null) {
                systems = new HashSet<AnObject>();
                platformSystems.put(platform, systems);
            }
            systems.add(system);
        }

        //list of props & metrics needed for filtering
        Set<String> propKeys = getPropKeys(objectMap.values());
        // Metrics whose datasource condition evaluates to false are pruned, along with their
        // subtrees, before any support is computed.
        Set<String> excludedMetrics = getExcludedMetrics(module, type, dsProps);
        Map<String, Metric> allMetrics = getMetrics(module.getMetrics(type), excludedMetrics);

        //have to filter out the components that don't match the corresponding object conditions
        Map<String, Collection<AnObject>> filteredSystems = new HashMap<String, Collection<AnObject>>();
        // Each FILTERS query with a non-blank object condition stores its passing objects under
        // "/" plus its metric path. A condition that throws is only logged, which leaves that
        // metric unfiltered.
        for (SqlQuery q : module.getQueryFile().getQueries(type.getPath(), SqlQueryFile.QueryType.FILTERS)) {
            if (q.getObjectCondition() != null && q.getObjectCondition().trim().length() > 0) {

                try {
                    filteredSystems.put("/" + q.getMetricPath(),
                            new TreeSet<AnObject>(DataUtils.filterSystems(objectMap.values(),
                                    q.getObjectCondition(),
                                    propKeys, dsProps,
                                    engine)));
                } catch (Exception e) {
                    logger.debug("", e);
                }
            }
        }

        logger.info("Creating metric support");
        //make the work a little less redundant by getting support & checking dups
        TreeList list = new TreeList(allMetrics.keySet());
        for (int i = 0; i < list.size(); i++) {
            //add this metric to any component that supports it (has a query for it)
            String metricPath = (String) list.get(i);

            for (Map.Entry<Platform, Collection<AnObject>> entry : platformSystems.entrySet()) {
                Object query = queryFile.getMetricQuery(type.getPath(), entry.getKey(),
                        metricPath, datasourceSchema);
                if (query != null) {
                    Set<AnObject> comps = ret.get(metricPath);
                    if (comps == null) {
                        comps = new HashSet<AnObject>();
                        ret.put(metricPath, comps);
                    }

                    //add all systems on this platform that match the where condition
                    Collection<AnObject> systems = new HashSet<AnObject>(entry.getValue());
                    for (String sysCondMetric : filteredSystems.keySet()) {
                        if (metricPath.equals(sysCondMetric) || metricPath.startsWith(sysCondMetric + '/')) {
                            // The TreeSet uses AnObject's natural ordering, and retainAll keeps
                            // only the objects that passed the filter.
                            systems = new TreeSet<AnObject>(entry.getValue());
                            systems.retainAll(filteredSystems.get(sysCondMetric));
                            break;
                        }
                    }
                    comps.addAll(systems);
                }
            }

            //look for a previous metric with the same array of components
            //if it exists, just set that in the map to lessen memory and time in comparisons
            Set<AnObject> systemList = ret.get(metricPath);
            for (int j = 0; j < i; j++) {
                String otherPath = (String) list.get(j);
                Set<AnObject> otherList = ret.get(otherPath);
                if (otherList != null) {
                    if (ret.get(otherPath).equals(systemList)) {
                        ret.put(metricPath, otherList);
                        break;
                    }
                }
            }
        }
        logger.info("finished creating metric support");
        return ret;
    }

    /**
     * Evaluates each FILTERS query's datasource condition and returns "/" plus the metric path of
     * every query whose condition is Boolean false. A null result, a non-Boolean result or an
     * evaluation error leaves the metric included. dsProps must be non-null.
     */
    @SuppressWarnings("unchecked")
    private static Set<String> getExcludedMetrics(Module module, ObjectType type, Map<String, ?> dsProps) {
        Set<String> ret = new HashSet<String>();
        Map<SqlQuery, Boolean> dsFilterResults = new HashMap<SqlQuery, Boolean>();

        for (SqlQuery q : module.getQueryFile().getQueries(type.getPath(), SqlQueryFile.QueryType.FILTERS)) {
            if (q.getDatasourceCondition() != null && q.getDatasourceCondition().trim().length() > 0) {
                dsFilterResults.put(q, true);    //default to passing if we can't add a test
            }
        }

        ScriptEngine engine = App.getJSEngine();
        Bindings bindings = engine.createBindings();
        // Unlike putPropsIntoContext, this binds the keys as they are, with no underscore
        // substitution or trimming, into fresh bindings from the engine.
        for (Map.Entry prop : dsProps.entrySet()) {
            bindings.put((String) prop.getKey(), prop.getValue());
        }

        for (SqlQuery q : dsFilterResults.keySet()) {
            try {
                Boolean result = (Boolean) engine.eval(q.getDatasourceCondition(), bindings);
                if (result == null) {
                    logger.debug("No boolean return value for datasource condition " + SafeLogUtils.describeText(q.getDatasourceCondition()));
                } else if (!result) {
                    ret.add("/" + q.getMetricPath());
                }
            } catch (Exception e) {
                logger.debug("Could not execute datasource filter " + SafeLogUtils.describeText(q.getDatasourceCondition()) +
                        " for " + q.getMetricPath() + " (" + e.getClass().getSimpleName() + ")");
            }
        }

        return ret;
    }

    /**
     * Looks up the type's top-level objects through App.getData() and drops the excluded ones.
     */
    public static Collection<AnObject> getIncludedObjects(ObjectType type) {
        return getIncludedObjects(App.getData().getTopLevelObjects(type));
    }

    /**
     * Drops objects whose "_excluded" property is Boolean true or exactly the String "true", so
     * values such as "TRUE" or " true" keep the object. The result is a HashSet, so equal objects
     * collapse into one and input order is not kept.
     */
    public static Collection<AnObject> getIncludedObjects(Collection<AnObject> objs) {
        Set<AnObject> ret = new HashSet<AnObject>();
        for (AnObject obj : objs) {
            Object _excluded = obj.getProperty("_excluded");
            if ((_excluded instanceof Boolean && ((Boolean) _excluded)) ||
                    (_excluded instanceof String && "true".equals(_excluded))) {
                continue;
            }
            ret.add(obj);
        }

        return ret;
    }

    /**
     * Returns every loaded module whose object hierarchy contains the type's path.
     */
    public static Set<Module> getModuleInstancesOf(ObjectType type) {
        Set<Module> ret = new HashSet<Module>();

        for (Module m : App.getData().getModules().values()) {
            if (m.getObjectHierarchy().getByPath(type.getPath()) != null) {
                ret.add(m);
            }
        }

        return ret;
    }

    /**
     * Skips nulls, then appends every later table into the first non-null one through add, so that
     * first table is changed and returned. A single table is returned untouched. A null, empty or
     * all-null list gives null.
     */
    public static TableData merge(List<TableData> dataList) {
        if (dataList == null || dataList.isEmpty()) {
            return null;
        }

        List<TableData> tables = new ArrayList<TableData>();

        Iterator<TableData> it = dataList.iterator();
        while (it.hasNext()) {
            TableData t = it.next();
            if (t != null) {
                tables.add(t);
            }
        }

        TableData ret = null;

        if (tables.size() == 1) {
            ret = tables.get(0);
        } else if (tables.size() > 1) {
            TableData first = tables.get(0);
            ret = first;

            for (int i = 1; i < tables.size(); i++) {
                ret.add(tables.get(i));
            }
        }

        return ret;
    }

    /**
     * An empty array gives an empty unnamed table and leaves opts.transpose set. Otherwise the
     * transposition is applied here and opts.transpose is cleared so later formatting does not
     * transpose again.
     */
    public static TableData toTable(SeriesArray sa, FormatOptions opts, DateFormat df) {
        if (sa.getSize() == 0) return new TableData("", null);

        TableData table = sa.toTable(opts.transpose, df);
        opts.transpose = false;
        return table;
    }
    
    public static TableData toTable(Series data, FormatOptions opts, DateFormat df) {
    	// Wraps the single series in a one-item array that carries its attributes, then reuses the
    	// array form.
    	SeriesArray newMS = new SeriesArray(data.getName(), new Series[]{data});
    	newMS.setAttributes(data);
    	TableData table = toTable(newMS, opts, df);
        return table;
    }

    /**
     * Without transposition, opts.hideColumnOffset is set to 1; with it, the table's link segment
     * becomes COLUMNS. In both cases opts.transpose is cleared once the table is built.
     */
    public static TableData toTable(CategoryData data, FormatOptions opts) {

        if (!opts.transpose) {
            opts.hideColumnOffset = 1;
        }

        TableData table = data.toTable(opts.transpose);
        if (opts.transpose) {
            table.setLinkSegment(TableData.TableSegment.COLUMNS);
        }
        opts.transpose = false;

        return table;
    }

    /**
     * Returns null when no data layer is loaded. Otherwise it returns the root's child "system",
     * else the root's first child, else an UnavailableObjectType with the path "/system".
     */
    public static ObjectType getDefaultObjectType()
    {
        DataLayer dl = App.getData();
        if (dl == null)
            return null;

        ObjectType root = dl.getObjectTypes();
        ObjectType ret = root.get("system");
        if (ret == null && !root.getChildren().isEmpty()) {
            ret = root.iterator().next();
        }

        if (ret == null) {
            return new UnavailableObjectType("/system");
        }

        return ret;
    }

    /**
     * Builds one table with a "name" column plus one column per property, and one row per object.
     * It first scans every object to fix each column's class from the first non-null value seen.
     * It then builds a one-row table per object, joins them through TableArray.toTable and clears
     * the result's interval, object and metric.
     */
    public static TableData createPropertiesTable(Collection<AnObject> objs) {
        TableArray ret = new TableArray("properties");
        ret.setObject(new AnObject("no-name"));

        //build the list of columns
        Map<String, Class<?>> colTypes = new HashMap<String, Class<?>>();
        for (AnObject tlo : objs) {
            //loop through each row
            Map<String, Object> objProps = tlo.getProperties();

            for (Map.Entry<String, Object> entry : objProps.entrySet()) {
                //loop through each column
                String propName = entry.getKey();
                Object propVal = entry.getValue();

                //if a platform is the prop, its easier to show the path
                if (propVal instanceof Platform) {
                    // Platform values are replaced by their path, both here for typing the column
                    // and below for the cell.
                    propVal = ((Platform) propVal).getPath();
                }

                //add the column type
                if (propVal != null && !colTypes.containsKey(propName)) {
                    // A property that is null on every object gets no column.
                    colTypes.put(propName, propVal.getClass());
                }
            }
        }

        //now build the data...
        for (AnObject sys : objs) {
            TableData table = new TableData("properties");
            table.setObject((AnObject) null);
            table.setMetric((Metric) null);

            table.addColumn("name", String.class);
            List<Object> rowData = new ArrayList<Object>();
            rowData.add(sys.getName());

            // Cells are added after the name in colTypes' iteration order, and the same unchanged
            // map is then passed to addColumns. An object without a property gets a null cell.
            for (Map.Entry<String, Class<?>> entry : colTypes.entrySet()) {
                String propName = entry.getKey();
                Object propVal = sys.getProperties().get(propName);

                if (propVal instanceof Platform) {
                    propVal = ((Platform) propVal).getPath();
                }
                rowData.add(propVal);
            }
            table.addColumns(colTypes);

            table.addRow(rowData);
            ret.addItem(table);
        }

        TableData table = ret.toTable();
        table.setInterval((Interval) null);
        table.setObject((AnObject) null);
        table.setMetric((Metric) null);
        return table;
    }

}
