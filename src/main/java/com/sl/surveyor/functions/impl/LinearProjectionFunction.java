/*
 * Turns time series into projections based on a least-squares line through their points.
 * processData picks one of three modes from the properties. With project-date it solves for the
 * time at which the line reaches the projection value; with a schedule it samples the line at
 * calendar steps past the input interval; otherwise project builds trend, shadow, flat or raw
 * series through processSeries, addTrend and addShadow. Series arrays are handled item by item,
 * and each result keeps its input's name and attributes. Both entry points check
 * ViewCapabilityPolicy before doing any work.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.AxisItems;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.utils.MathUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;
import org.jfree.data.statistics.Statistics;
import org.jfree.data.xy.XYSeries;

public class LinearProjectionFunction
extends SimpleFunction
{
    private static final Logger logger = Logger.getLogger(LinearProjectionFunction.class);
    public static final String NAME = "linear-projection";

    //variables
    public static final String SHADOW = "shadow";
    public static final String PROJECTION = "projection";
    public static final String DISPLAY_DATA = "display-data";
    public static final String SHOW_TREND = "show-trend";
    public static final String PROJECTED_VALUE = "projected-value";
    public static final String STATIC = "static";
    public static final String SHADOW_NAME = "shadow-name";
    public static final String PROJECT_DATE = "project-date";
    public static final String GROWTH_OVERRIDE = "growth-override";
    public static final String SCHEDULE = "schedule";

    //attributes
    public static final String TREND = "trend";

    // Schedules
    private static final String SCHEDULE_DAILY = "daily";
    private static final String SCHEDULE_WEEKLY = "weekly";
    private static final String SCHEDULE_MONTHLY = "monthly";
    private static final String SCHEDULE_QUARTERLY = "quarterly";
    private static final String SCHEDULE_YEARLY = "yearly";
    /**
     * Lists the accepted schedule values; schedule treats any other string as daily.
     */
    public static final String[] SCHEDULE_ALL = new String[] {SCHEDULE_DAILY, SCHEDULE_WEEKLY,
                                                              SCHEDULE_MONTHLY, SCHEDULE_QUARTERLY,
                                                              SCHEDULE_YEARLY};

    public LinearProjectionFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    @Override
    public Data evaluateEx(Map evalContext)
    throws EvaluationException
    {
        // processData repeats this check because it is public and can be called directly with data
        // that was already evaluated.
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);

        // Get the input data
        Data data = inputs.get(0).evaluate(evalContext, getViewLogger());

        // Do the predictive and schedule-based options
        return processData(evalContext, data);
    }

    @Override
    public Data processData(Map context, Data data)
    throws EvaluationException
    {
        ViewCapabilityPolicy.requireFunctionExecution(this, context);

        Data output = null;
        Interval timespan = data.getInterval();
        boolean predict = getPropBoolean(PROJECT_DATE, context);
        // The projection property is read once and used two ways: as the target y value in
        // project-date mode, and as a number of days in schedule mode.
        double projval = getPropDouble(PROJECTION, context);
        String sched = getPropString(SCHEDULE, context);
        // project-date takes priority over schedule when both are set; a null schedule falls
        // through to the default projection.
        if (predict) {
            if (data instanceof Series) {
		output = predict((Series)data, projval);
	    } else if (data instanceof SeriesArray) {
                output = new SeriesArray(data.getName());
		// Every item of a SeriesArray is cast to Series, so any other item type fails with
		// ClassCastException.
		for (Data series: ((Array)data).getItems()) {
                    ((SeriesArray)output).add(predict((Series)series, projval));
		}
		output.setAttributes(data);
            } else {
                throw new EvaluationException(this, "Unsupported input type.");
            }
        } else if (sched != null) {
            if (data instanceof Series) {
		output = schedule((Series)data, sched,
                                  timespan.getEnd(), projval);
	    } else if (data instanceof SeriesArray) {
                output = new SeriesArray(data.getName());		
		for (Data series: ((Array)data).getItems()) {
                    ((SeriesArray)output).add(schedule((Series)series, sched,
                                                       timespan.getEnd(),
                                                       projval));
		}
                output.setAttributes(data);
            } else {
                throw new EvaluationException(this, "Unsupported input type.");
            }
        } else {
            output = project(context, data);
        }

        return output;
    }

    @Override
    public String getName() {
        return NAME;
    }

    private Series schedule(Series series, String sched, Date end, double days) {
        Calendar date = Calendar.getInstance();
        date.setTime(end);
        // The fractional part of days is dropped before scaling by milliseconds per day, so 2.5
        // days puts last 172,800,000 ms after end.
        Date last = new Date(end.getTime() + 86400000*(long)days);

        // Compute the regression
        SimpleRegression s = new SimpleRegression();
        XYSeries xy = series.getValues();
        s.addData(MathUtils.getSeriesValues(xy));
        XYSeries newxy = new XYSeries(xy.getKey(), true, false);

        // The first sample is at end itself and later samples snap to period starts. Sampling
        // stops once the next step reaches end plus days.
        while (date.getTime().before(last)) {
            // Add the predicted value at the current time
            long dx = date.getTimeInMillis();
            newxy.add(Long.valueOf(dx), Double.valueOf(s.predict(dx)));

            // Move to the next duration
            if (sched.equalsIgnoreCase(SCHEDULE_WEEKLY)) {
                // Calendar day 1 is Sunday, so a Wednesday end steps back to that week's Sunday
                // and then on seven days. Monthly from 15 January goes to 1 February, and
                // quarterly goes to 1 April.
                date.set(Calendar.DAY_OF_WEEK, 1);
                date.add(Calendar.DAY_OF_MONTH, 7);
            // Months  
            } else if (sched.equalsIgnoreCase(SCHEDULE_MONTHLY)) {
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.MONTH, 1);
            // Quarters  
            } else if (sched.equalsIgnoreCase(SCHEDULE_QUARTERLY)) {
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.MONTH, 3);
            // Years  
            } else if (sched.equalsIgnoreCase(SCHEDULE_YEARLY)) {
                date.set(Calendar.DAY_OF_MONTH, 1);
                date.add(Calendar.YEAR, 1);
            // Days 
            } else {
                date.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        Series result = new Series(newxy);
        result.setName(series.getName());
        result.setAttributes(series);
        return result;        
    }

    private Series predict(Series series, double value) {
        // Compute the regression
        SimpleRegression s = new SimpleRegression();
        XYSeries xy = series.getValues();
        s.addData(MathUtils.getSeriesValues(xy));
        
        double b = s.getIntercept();
        double m = s.getSlope();
        // Inverts y = m·x + b to find the time at which the line reaches value. Intercept 10,
        // slope 2 and value 30 give x = 10, and the result holds only that point.
        double x = (value - b) / m;

        XYSeries newxy = new XYSeries(xy.getKey(), true, false);
        newxy.add(x, value);

        Series result = new Series(newxy);
        result.setName(series.getName());
        result.setAttributes(series);
        return result;
    }

    private Data project(Map context, Data data)
    throws EvaluationException
    {
        // Process the data - must be a simple series or a series array
        Array result;
        if (data instanceof Series) {
            // A Series with no data gives an empty SeriesArray instead of an error.
            if (data.hasData()) {
                result = processSeries(context, (Series)data, false);
            } else {
                result = new SeriesArray(data.getName());
            }
        } else if (data instanceof SeriesArray) {
            result = new MultiSeriesArray(data.getName());
            // A series that fails, for example one with fewer than two points, is logged and left
            // out, so the other series still produce output.
            for (Data series: ((Array)data).getItems()) {
                if (data.hasData()) {
                    try {
                        result.addItem(processSeries(context,
                                                     (Series)series,true));
                    } catch (EvaluationException e) {
                        logger.warn(e.getMessage());
                    }
                }
            }
        } else if (data instanceof MultiSeriesArray) {
            result = new Array(data.getName());
            for (Data seriesarray: ((Array)data).getItems()) {
                // Each nested array goes through updateSeriesName with the "$system:$instance"
                // pattern and is then projected by the SeriesArray branch.
                updateSeriesName(seriesarray, "$system:$instance",
                                 true, false);
                result.addItem(project(context,(SeriesArray)seriesarray));
            }
        } else {
            throw new EvaluationException
                (this, "Unsupported input type - requires Series or SeriesArray");
        }
        result.setAttributes(data);
        return result;
    }

    private SeriesArray processSeries(Map context, Series series, boolean isMS)
    throws EvaluationException
    {
        if (series.size() < 2) {
            throw new EvaluationException
                (this, "Not enough data points to generate projection (min = 2)");
        }

        SeriesArray tempMS = new SeriesArray(series.getName());
        tempMS.setAttributes(series);

        // Determine projection end time
        double days = getPropDouble(PROJECTION, context);
        Interval i = series.getInterval();
        Date start = i.getStart();
        Date end = i.getEnd();
        // Only a positive projection moves end. The day count is truncated to whole days, so 7.9
        // extends end by 7 days.
        if (days > 0.0) {
            Calendar c = Calendar.getInstance();
            c.setTime(i.getEnd());
            c.add(Calendar.DAY_OF_MONTH, (int)days);
            end = c.getTime();
        }
        
        // Get configurable variables
        boolean staticProjection = getPropBoolean(STATIC, context);
        boolean displayData = getPropBoolean(DISPLAY_DATA, context);
        boolean useShadow = getPropBoolean(SHADOW, context);
        boolean showTrend = getPropBoolean(SHOW_TREND, context);
        boolean projectedValue = getPropBoolean(PROJECTED_VALUE, context);

        // Default to showing the trend line
        if (!(displayData | useShadow | showTrend | projectedValue)) {
            showTrend = true;
        }

        XYSeries s = series.getValues();
        // Static mode draws the data flat out to end. It appends the last y value at end unless
        // end is already an x value, and then returns the series alone.
        if (staticProjection) {
            if (s.indexOf(end.getTime()) < 0) {
                s.add(Long.valueOf(end.getTime()), Double.valueOf(s.getY(s.getItemCount()-1).doubleValue()));
            }
            series.setSeries(s);
            tempMS.add(series);
	} else {
            // Display the actual data, if appropriate
            if (displayData && !projectedValue) {
                tempMS.add(series);
            }

            // Get the regression factors
            AxisItems ai = new AxisItems(series.getValues());
            // getLinearFit returns the intercept at index 0 and the slope at index 1. Because x is
            // in epoch milliseconds, the slope is a change per millisecond.
            double[] linreg = Statistics.getLinearFit
                (ai.getXValues(), ai.getYValues());
            double slope = linreg[1];
            double intercept = linreg[0];
            
            Double override = getPropDouble(GROWTH_OVERRIDE, context);
            

            // Calculate the long-term projection
            if (showTrend) {
                // Calculate the index offset ratio
                long firstivl = s.getX(0).longValue();
                long lastivl = s.getX(s.getItemCount()-1).longValue();
                // This is the ratio of the projected span to the data span. An interval matching
                // 10 days of data, extended by 5 days, gives 15 / 10 = 1.5, which addTrend uses to
                // scale a growth override given per data span.
                double orratio = (double)(end.getTime()-start.getTime()) /
                    (lastivl - firstivl);
                
                Series trend = addTrend(context, start, end, slope,
                                        override, orratio, intercept,
                                        series.getName() + "(trend)");
                trend.setAttributes(series);
                // Only the trend series gets the TREND property; data and shadow series do not.
                trend.setProperty(TREND, TREND);
                tempMS.add(trend);
            }
	    
            // Calculate the shadowed data
            if (useShadow) {
		Series shadow = addShadow(context, series.getValues(), slope,
                                          override, end, 
                                          (isMS ? 
                                           series.getObject().getName() :
                                           null));
		shadow.setAttributes(series);
                tempMS.add(shadow);
            }
        }

	return tempMS;
    }

    // Calculate the shadow
    private Series addShadow(Map context, XYSeries s, double slope, 
			     Double override, Date end, String name)
    throws EvaluationException
    {
        String displayname = getPropString(SHADOW_NAME, context);
        if (name != null) {
	    // A blank shadow-name leaves only the object name; otherwise the property is appended in
	    // parentheses.
	    displayname = name + (displayname.trim().length() > 0 ?
				  ("(" + displayname +")") :
				  "");
        }
	XYSeries shadow = new XYSeries(displayname, true, false);
	long last = s.getX(s.getItemCount()-1).longValue();
	// delta is the input's span from its first to its last x. It is both the time shift between
	// copies and the unit that each copy's growth is measured in.
	long delta = last - s.getX(0).longValue();
	// Without a positive span, such as a single point, the shadow stays empty.
	if (delta <= 0) {
	    return new Series(shadow);
	}
	int repeats = 0;
	while (last < end.getTime()) {
	    last += delta;
	    ++repeats;
	}
	double curslope;
	long timeoffset = delta;
	// Double.equals treats NaN as equal to NaN, unlike ==, so this test does exclude a NaN
	// override.
	if (override != null && !override.equals(Double.NaN)) {
	    curslope = override.doubleValue();
	} else {
	    // By default each copy is raised by the fitted rise over one data span.
	    curslope = slope * timeoffset;
	}
	int shadowoffset = 1;
	for (;;) {
	    ++shadowoffset;
	    int count = 1;
	    // Copying starts at index 1 because point 0, shifted, lands on the x of the previous
	    // copy's last point, and the no-duplicate series would reject it. With x at 0, 10 and 20
	    // and delta 20, the first copy adds 30 and 40 and the next adds 50 and 60.
	    for (; count < s.getItemCount(); ++count) {
		Long newtime = s.getX(count).longValue() + timeoffset;
		if (newtime > end.getTime()) {
		    break;
		}
		Double newval = s.getY(count).doubleValue() + curslope;
		shadow.add(newtime, newval);
	    }
	    // An early stop means a shifted point passed end, so no further copy is made.
	    if (count < s.getItemCount()) {
		break;
	    }
	    timeoffset += delta;
	    if (override != null && !override.equals(Double.NaN)) {
		// shadowoffset is already one ahead when this runs, so the k-th copy is raised by
		// override·k. Without an override the rise is slope times the total shift.
		curslope = override.doubleValue() * shadowoffset;
	    } else {
                curslope = slope * timeoffset;
            }
	}

	return new Series(shadow);
    }

    // Calculate the trend line
    private Series addTrend(Map context, Date start, Date end,
			    double slope, Double override, double orratio,
			    double intercept, String name)
    throws EvaluationException
    {
        double value;
        long interval;
        Calendar c;

        if (name == null) {
            name = "trend";
        }
	XYSeries trend = new XYSeries(name, true, false);

	// Determine whether to add a full trend, or only show projected values
	boolean projectedValue = getPropBoolean(PROJECTED_VALUE, context);
	// projected-value mode replaces the three-point line with one point at end, and that point
	// always comes from the fitted line, even when an override is set.
	if (!projectedValue) {		

            // Add the first element
            c = Calendar.getInstance();
            c.setTime(start);
            interval = c.getTimeInMillis();
            // The fitted line is evaluated at the start time in milliseconds, and this value
            // anchors the override-based points below.
            double firstvalue =  slope*(double)interval + intercept;
            trend.add(Long.valueOf(interval), Double.valueOf(firstvalue));
		
            // Add the middle element
            c.setTimeInMillis(start.getTime() +
                              (end.getTime()-start.getTime())/2L);
            interval = c.getTimeInMillis();
            if (override != null && !override.equals(Double.NaN)) {
                // With an override the line rises by override·orratio over the whole span and by
                // half that at the midpoint. Override 100 and orratio 1.5 give first + 75 and
                // first + 150.
                value = firstvalue + (override * orratio) / 2.0;
            } else {
                value = slope*interval + intercept;
            }
            trend.add(Long.valueOf(interval), Double.valueOf(value));

            // Add the end element
            c.setTime(end);
            interval = c.getTimeInMillis();
            if (override != null && !override.equals(Double.NaN)) {
                value = firstvalue + (override * orratio);
            } else {
                value = slope*interval + intercept;
            }
            trend.add(Long.valueOf(interval), Double.valueOf(value));

	// Add the projected value
        } else {
            Calendar et = Calendar.getInstance();
            et.setTime(end);
            interval = et.getTimeInMillis();
            value = slope*interval + intercept;
            trend.add(Long.valueOf(interval), Double.valueOf(value));
        }	    		

        return new Series(trend);
    }

    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String,Object> context)
    {
        // The inherited requirement set is returned unchanged.
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        PropertyDef pd = props.get(PROJECTION);
        if (ret.contains(pd)) {}
        return ret;
    }
}
