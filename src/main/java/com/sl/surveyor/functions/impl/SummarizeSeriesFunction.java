/*
 * Combines time series into one summary series, or into one series per group. evaluateEx calls
 * summarize, which evaluates every input and flattens any nested arrays into a single SeriesArray.
 * Depending on the group-by and level properties, it then either summarizes the whole array or
 * splits it with SeriesArray.groupBy (and regroupByLevel for group hierarchies) and summarizes
 * each part. summarizeSeriesArray does the per-date arithmetic: it takes the sorted union of all
 * input dates and, at each date, combines the values of the series that have a point there
 * according to the type property. getResultType and summarize test the same grouping condition, so
 * the declared type (Series or SeriesArray) matches what evaluation returns.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Grouping;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupProxy;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.MathUtils;
import com.sl.surveyor.utils.SafeLogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

public class SummarizeSeriesFunction extends SimpleFunction {

  private static final Logger logger = Logger.getLogger(SummarizeSeriesFunction.class);

  /**
   * The type property value is upper-cased and passed to valueOf, so "average" selects AVERAGE; a
   * value that matches no constant makes valueOf throw IllegalArgumentException during
   * summarizing.
   */
  public static enum Type { AVERAGE, TOTAL, MINIMUM, MAXIMUM, COUNT, ORDER,
    STDDEV }
  public static final String TYPE_PROP = "type";
  public static final String GROUP_BY = "group-by";
  public static final String LEVEL = "level";
  public static final String GROUP_SYSTEM = "system";
  public static final String GROUP_DATE = "date";

  public SummarizeSeriesFunction(List<Function> inputs,
                                Map<String, PropertyDef> props,
                                FunctionDef def) {

    super(inputs, props, def);
  }

  @Override
  public Data evaluateEx(Map evalContext)
          throws EvaluationException {
    return summarize(getInputs(), evalContext);
  }

  @Override
  public Collection<? extends Class<? extends Data>> getResultType() {

    String groupBy = (String) getPropertyValue(GROUP_BY);
    Integer level = (Integer) getPropertyValue(LEVEL);
    // A single Series results only when no group-by is set, or when grouping by "group" with a
    // missing or non-positive level; this must stay in step with the same test in summarize.
    if (groupBy == null || (groupBy.equals("group") && (level == null || level <= 0)))
      return Collections.singleton(Series.class);

    return Collections.singleton(SeriesArray.class);
  }

  @Override
  protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {

    List<Function> inputs = getInputs();

    if (inputs.isEmpty())
      getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " must have at least one input.", this));
    else {
      boolean allInputsValid = true;
      // An input passes when its declared result types include Series, the generic Data, or any
      // Array subtype. The first input that fails ends the loop, so only one warning is added
      // however many inputs fail.
      for (Function input : inputs) {
        Collection<? extends Class<? extends Data>> resultTypeSet = input.getResultType();
        if (!(resultTypeSet.contains(Series.class) || resultTypeSet.contains(Data.class))) {
          boolean arrayFound = false;
          for (Class<? extends Data> dataType : resultTypeSet) {
            if (Array.class.isAssignableFrom(dataType)) {
              arrayFound = true;
              break;
            }
          }
          if (!arrayFound) {
            allInputsValid = arrayFound;
            break;
          }
        }
      }

      if (!allInputsValid)
        getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "All inputs of " + getName() + " must be Series or Arrays.", this));
    }
  }


  @Override
  public String getName() {
    return "summarize-series";
  }

  /**
   * Flattens nested Arrays depth-first into cumulative, adding each Series in item order; data
   * that is neither Array nor Series adds nothing. setAttributes is called on cumulative for every
   * node visited, after that node's children.
   */
  private void getAllSeries(Data input, SeriesArray cumulative) {
    if (input instanceof Array) {
      Array array = (Array)input;
      for (int i=0; i<array.getSize(); i++) {
        getAllSeries(array.getItems().get(i), cumulative);
      }
    } else if (input instanceof Series) {
      cumulative.addItem(input);
    }    
    cumulative.setAttributes(input);
  }

  private Data summarize(List<Function> inputs, Map evalContext) throws EvaluationException {
    Data ret = null;
    SeriesArray allSeries = null;
    Data firstInput = null;
    // The first input is evaluated apart from the rest so that a lone SeriesArray can be used as
    // is. License failures and interruptions propagate, while any other failure is only logged at
    // debug, leaving firstInput null. An empty input list also ends here, since inputs.get(0)
    // throws and the generic catch absorbs it.
    try {
      firstInput = inputs.get(0).evaluate(evalContext, getViewLogger());
    } catch (LicenseCapabilityException e) {
      throw e;
    } catch (EvaluationException e) {
      if ( e.getCause() instanceof InterruptedException )
        throw e;
      else if (logger.isDebugEnabled())
        logger.debug("Problem evaluating input: " + e.getMessage() + "\n          evalContext : " + SafeLogUtils.describeKeys(evalContext, "__variables"));
    } catch (Exception e) {
      if (logger.isDebugEnabled())
        logger.debug("Problem evaluating input: " + e.getMessage() + "\n          evalContext : " + SafeLogUtils.describeKeys(evalContext, "__variables"));
    }
    // With exactly one input that already is a SeriesArray, it is summarized directly instead of
    // being copied into a new array.
    if (inputs.size()==1 && (firstInput instanceof SeriesArray)) {
      allSeries = (SeriesArray)firstInput;
    }  else {
      allSeries = new SeriesArray("summ-series");
      if (firstInput!=null)
        getAllSeries(firstInput, allSeries);

      for (int i=1; i<inputs.size(); i++) {
        Data data;
        try {
          data = inputs.get(i).evaluate(evalContext, getViewLogger());
        } catch (LicenseCapabilityException e) {
          throw e;
        } catch (EvaluationException e) {
          if ( e.getCause() instanceof InterruptedException )
            throw e;
          else if (logger.isDebugEnabled())
            logger.debug("Problem evaluating input: " + e.getMessage() + "\n          evalContext : " + SafeLogUtils.describeKeys(evalContext, "__variables"));
          // A failing later input is skipped so the remaining inputs still contribute.
          continue;
        } catch (Exception e) {
          if (logger.isDebugEnabled())
            logger.debug("Problem evaluating input: " + e.getMessage() + "\n          evalContext : " + SafeLogUtils.describeKeys(evalContext, "__variables"));
          continue;
        }
        getAllSeries(data, allSeries);
      }
    }

    // group by the configured attribute, if any
    String groupBy = (String) getPropertyValue(GROUP_BY);
    // "platform", in any case, is rewritten to the attribute name platformType before grouping.
    if ((groupBy != null) && (groupBy.equalsIgnoreCase("platform"))) {
      groupBy = "platformType";
    }
    Integer level = (Integer) getPropertyValue(LEVEL);

    if (groupBy == null || (groupBy.equals("group") && (level == null || level <= 0))) {
      if (allSeries.hasData())
        ret = summarizeSeriesArray(allSeries);
      else {
        // check if an empty result is allowed...if not, we raise exception
        Boolean allowEmpty = (Boolean)props.get("allow-empty").getPropertyValue();
        // allow-empty is read from this function's property first, and from the evaluation context
        // only when the property value is null. If both are null or false, an empty result raises
        // NoMatchingDataException instead of returning an empty Series.
        if (allowEmpty==null) allowEmpty = (Boolean)evalContext.get("allow-empty");
        if (allowEmpty==null || !allowEmpty)
          throw new NoMatchingDataException(this);
        ret = new Series("");
        ret.setAttributes(allSeries);
      }
    } else {
      SeriesArray result = new SeriesArray(allSeries.getName() + " grouped-by " + groupBy);
      Grouping grouping = allSeries.groupBy(groupBy);

      // For "group" with a positive level, the groups from groupBy are merged into the groups at
      // that depth below the object of the whole array.
      if (groupBy.equals("group")) {
        // level > 0
        AnGroup anGroup = (AnGroup)allSeries.getObject();
        AnGroupProxy anGroupProxy = new AnGroupProxy(anGroup.getId(), null, App.getGroups());
        grouping = this.regroupByLevel(grouping, anGroupProxy, level);
      }


      // Each key yields one summarized Series named by getSeriesName. The result's attributes and
      // group-name are reassigned on every pass, so after the loop group-name holds the last key.
      for (Object groupByValue : grouping.getKeys()) {
        SeriesArray groupedSeries = new SeriesArray(groupByValue.toString());
        if (logger.isInfoEnabled()) logger.info("------>group is " + groupByValue + " with " + grouping.get(groupByValue).getItems().size() + " items.");
        groupedSeries.add(grouping.get(groupByValue).getItems());
        // set attributes using first item (?)
        Data firstItem = groupedSeries.getItems().get(0);
        // The first item's attributes stand for the whole group.
        groupedSeries.setAttributes(firstItem);


        Series summSeries = summarizeSeriesArray(groupedSeries);
        summSeries.setName(getSeriesName(groupByValue.toString(), summSeries));
        result.add(summSeries);
        result.setAttributes(allSeries);
        result.setProperty("group-name", groupByValue.toString());
      }

      ret = result;
    }
    ret.setName(getSeriesName(null, ret));
    return ret;
  }

  /**
   * Builds a new Grouping keyed by each group at the given depth below topObj. For each such group
   * it gathers the series filed under the group itself and under its descendant groups. It keeps
   * one series per object (the first one met), so a series reached through two descendants is
   * counted once. Keys go into a TreeMap, so the result follows the keys' natural ordering.
   */
  private Grouping regroupByLevel(Grouping grouping, AnGroupProxy topObj, int level) {

    // First, we put all the descendant AnGroups in our grouping (Map).
    Map<AnGroup, Map<AnObject, Series>> groupToGrouping = new HashMap<AnGroup, Map<AnObject, Series>>();
    Collection groupingGroups = getDescendantGroups(topObj, level);
    for (Object aGroupingGroup : groupingGroups) {
      AnGroup groupingGroup = (AnGroup) aGroupingGroup;
      Collection<AnObject> descendants = groupingGroup.getDescendants(ObjectType.GROUP, true, false);
      descendants.add((AnObject) groupingGroup);
      for (AnObject descendant : descendants) {
        Grouping origSeriesGrouping = grouping.get(descendant);
        Map<AnObject, Series> newSeriesGrouping = groupToGrouping.get(groupingGroup);
        if (newSeriesGrouping == null) {
          newSeriesGrouping = new HashMap<AnObject, Series>();
          groupToGrouping.put(groupingGroup, newSeriesGrouping);
        }
        for (Series series : origSeriesGrouping.getItems()) {
          if (newSeriesGrouping.get(series.getObject()) == null) {
            newSeriesGrouping.put(series.getObject(), series);
          }
        }
      }
    }

    Map<Object, Grouping> objToGrouping = new TreeMap<Object, Grouping>();
    for (Map.Entry<AnGroup,Map<AnObject,Series>> entry : groupToGrouping.entrySet()) {
      objToGrouping.put(entry.getKey(), new Grouping(new ArrayList(entry.getValue().values())));
    }

    return new Grouping(objToGrouping);

  }

  /**
   * Walks down level steps recursively. Level 0 returns the parent itself, level 1 the groups
   * returned by its getDescendants call, and higher levels recurse into each of those with
   * level-1. For example, level 2 yields the groups found under each group found under the parent.
   * The HashSet drops duplicates.
   */
  private Collection<AnGroup> getDescendantGroups(AnGroupProxy parentGroup, int level) {
    Collection<AnGroup> descendantGroups = new HashSet<AnGroup>();

    if (level == 0) {
      descendantGroups.add(parentGroup);
    } else {
      Collection<AnObject> descendants = parentGroup.getDescendants(ObjectType.GROUP, false, false);
      if (level == 1) {
        // descendants are groups
        for (AnObject descendant : descendants) {
          descendantGroups.add((AnGroup) descendant);
        }
      } else {
        for (AnObject descendant : descendants) {
          descendantGroups.addAll(getDescendantGroups((AnGroupProxy) descendant, level-1));
        }
      }
    }
    return descendantGroups;

  }

  private Series summarizeSeriesArray(SeriesArray ms) {
    List<Data> allSeries = ms.getItems();

    Date minIvl = null, maxIvl = null;

    // An empty array still yields a Series carrying the array's attributes and units, with the
    // date property dropped and the object moved to the instance's parent, just as for a non-empty
    // result.
    if (allSeries.isEmpty()) {
      Series result = new Series(ms.getName());
      
      result.setAttributes(ms);
      result.setUnits(ms.getUnits());
      result.removeProperty("date");

      AnObject instance = result.getInstance();
      if (instance!=null) {
        result.setObject(instance.getParent());
      }

      return result;
    }

    Series firstSeries = (Series) allSeries.get(0);


    // get a union of all the dates.
    Set<Date> intervals = new TreeSet<Date>();
    // The TreeSet sorts the dates and removes duplicates, so each instant gets one output point;
    // this loop also tracks the earliest interval start and the latest interval end across inputs.
    for (Data data : allSeries) {

      if (data == null) continue;

      Interval i = data.getInterval();
      if (i!=null) {
        Date start = i.getStart();
        if (minIvl==null || start.before(minIvl)) minIvl = start;
        Date end = i.getEnd();
        if (maxIvl==null || end.after(maxIvl)) maxIvl = end;
      }

      intervals.addAll(data.getDates());
    }

    // Name precedence is the group-name property, then the array name, then the first series name,
    // and the chosen name is passed through getSeriesName; a display-name property overrides all
    // of these.
    String name = (String) ms.getProperty("group-name");
    if (name == null) {
      name = ms.getName();
      if (name == null)
        name = firstSeries.getName();
    }
    name = getSeriesName(name, ms);
    String displayName = (String)getPropertyValue("display-name");
    if (displayName!=null) name = displayName;

    // The XYSeries has auto-sort on and duplicate x values disallowed.
    XYSeries newSeries = new XYSeries(name, true, false);

    // get the type...average, total, etc.
    Type type = Type.valueOf(((String)getPropertyValue(TYPE_PROP)).toUpperCase());

    // for each time instant
    for (Date xval : intervals) {

      // MINIMUM starts at -1 and MAXIMUM at 0, but the count == 1 test replaces either seed with
      // the first value found. Only when no series has a point at the date does the seed reach the
      // output.
      double result = (type==Type.MINIMUM) ? -1d : 0d;
      List<Number> sdvals = null;
      if (type==Type.STDDEV) sdvals = new ArrayList<Number>();

      int count = 0;
      for (Data data : allSeries) {
        if (data == null) continue;
        Series s = (Series)data;
        XYSeries series = s.getValues();
        // Only series with a point at exactly this instant, in milliseconds, are counted; the
        // others are skipped.
        int index = series.indexOf(xval.getTime());
        if (index < 0) continue;

        count++;

        double value = series.getY(index).doubleValue();

        // ORDER takes the value from the first series in list order that has a point here and
        // ignores the rest.
        if (type==Type.ORDER) {
          result = value;
          break;
        }

        // For example, with values 2, 4 and 9 at one date, AVERAGE gives 5, TOTAL 15, MINIMUM 2,
        // MAXIMUM 9, COUNT 3 and ORDER 2.
        switch (type) {
          case AVERAGE:
            result += value;
            break;

          case COUNT:
            break;

          case TOTAL:
            result += value;
            break;

          case MINIMUM:
            if ((value < result) || (count == 1))
              result = value;
            break;

          case MAXIMUM:
            if ((value > result) || (count == 1))
              result = value;
            break;

          case STDDEV:
            sdvals.add(Double.valueOf(value));
            break;
        }
      }

      switch (type) {
        case AVERAGE:
          result /= (double) count;
          break;

        case STDDEV:
          double[] vals = new double[sdvals.size()];
          for (int i=0; i<sdvals.size(); i++)
            vals[i] = sdvals.get(i).doubleValue();
          // The standard deviation is delegated to MathUtils.compute over the values collected for
          // this date.
          result = MathUtils.compute(vals, 512);
          break;

        case COUNT:
          result = count;
          break;

      }

      newSeries.add(xval.getTime(), Double.valueOf(result));
    }

    Series result = new Series(newSeries);
    result.setUnits(ms.getUnits());
    result.setAttributes(ms);

    // The combined interval is applied only when it spans more than 86,400,000 ms (24 hours); a
    // span of exactly one day or less leaves the interval as it is.
    if (minIvl!=null && maxIvl!=null && maxIvl.getTime() > (minIvl.getTime() + (24*60*60*1000))) {
      // it's more then 24 hours....set the result to have the full interval of all the
      // date-attributes...but not for the 24 hour case.
      result.setInterval(new Interval(minIvl, maxIvl));
    }

    // remove the date attribute from the result.
    result.removeProperty("date");
    
    // As in the empty case, the summary is attached to the parent of the instance object.
    AnObject instance = result.getInstance();
    if (instance!=null)
      result.setObject(instance.getParent());

    return result;
  }

  @Override
  public Map<String, PropertyDef> getProperties() {
    // Copies the superclass map before populateGroupByOptions adds the group-by options, so
    // changes made to the map touch only the copy.
    Map<String, PropertyDef> propsCopy = new HashMap<String, PropertyDef>(super.getProperties());
    return FunctionUtils.populateGroupByOptions(propsCopy);
  }

}
