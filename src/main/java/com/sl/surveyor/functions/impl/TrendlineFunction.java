/*
 * Fits regression trend curves to time series and returns each input series grouped with its
 * fitted curves, optionally extended past the data by a projection. process sorts inputs by shape:
 * a single Series becomes one SeriesArray, and a SeriesArray becomes a MultiSeriesArray with one
 * SeriesArray per non-empty member. processSeries computes every requested regression over the
 * same XYSeries, picks one shared sampling step, and samples all curves on that common grid. Each
 * output series is tagged under TREND_TYPE so later consumers can tell the original data from each
 * curve kind. Every entry point checks ViewCapabilityPolicy before any work.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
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
import com.sl.surveyor.utils.math.ExponentialRegression;
import com.sl.surveyor.utils.math.LinearRegression;
import com.sl.surveyor.utils.math.LogarithmicRegression;
import com.sl.surveyor.utils.math.PowerRegression;
import com.sl.surveyor.utils.math.Regression;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.XYSeries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrendlineFunction extends SimpleFunction
{
    private static final Logger logger = LoggerFactory.getLogger(TrendlineFunction.class);

    public static final String NAME = "trendline";

    /**
     * Property key whose string value lists the regressions to compute.
     */
    public static final String TYPE = "regression-type";

    /**
     * Property key written onto every output series, naming the curve kind or ORIG_DATA for the
     * source series.
     */
    public static final String TREND_TYPE = "trend";

    /**
     * Property key for how many days the sampling end is pushed past the series interval end.
     */
    public static final String PROJECTION = "projection";

    public static final String ORIG_DATA = "data";

    public static final String REGRESSION_LINEAR = "linear";

    public static final String REGRESSION_POWER = "power";

    protected static final String REGRESSION_EXP = "exponential";

    public static final String REGRESSION_EXP_SHORT = "exp";

    protected static final String REGRESSION_LOG = "logarithmic";

    public static final String REGRESSION_LOG_SHORT = "log";

    protected static final String[] REGRESSION_ALL = { REGRESSION_LINEAR, REGRESSION_POWER, REGRESSION_EXP,
        REGRESSION_LOG };

    public TrendlineFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
    {
        super(inputs, props, def);
    }

    @Override
    public Data evaluateEx(Map context) throws EvaluationException
    {
        ViewCapabilityPolicy.requireFunctionExecution(this, context);
        return super.evaluateEx(context);
    }

    @Override
    public Data processData(Map context, Data data) throws EvaluationException
    {
        // process repeats the same capability check, so callers that reach process directly are
        // also covered.
        ViewCapabilityPolicy.requireFunctionExecution(this, context);
        return process(context, data);
    }

    @Override
    public String getName()
    {
        return NAME;
    }


    @Override
    public Data process(Map context, Data data) throws EvaluationException
    {
        ViewCapabilityPolicy.requireFunctionExecution(this, context);
        Array result;
        if (data instanceof Series)
        {
            // An empty Series yields an empty SeriesArray rather than an error; the attributes are
            // still copied below.
            if (data.hasData())
                result = processSeries(context, (Series) data, false);
            else
                result = new SeriesArray(data.getName());
        }
        else if (data instanceof SeriesArray)
        {
            result = new MultiSeriesArray(data.getName());

            // Members without data are skipped entirely, so the result can hold fewer arrays than
            // the input; each member is cast to Series.
            for (Data series : ((Array) data).getItems())
            {
                if (series.hasData())
                {
                    result.addItem(processSeries(context, (Series) series, true));
                }
            }

        }
        else
        {
            throw new EvaluationException(this, "Unsupported input type - requires Series or SeriesArray");
        }
        result.setAttributes(data);
        return result;
    }

    private SeriesArray processSeries(Map context, Series series, boolean isMS)
    {
        // The original series is always the first member, and it stays there even if trend
        // generation fails later.
        SeriesArray tempMS = new SeriesArray(series.getName());
        tempMS.setAttributes(series);
        tempMS.add(series);
        // This tags the caller's Series object itself, not a copy.
        series.setProperty(TREND_TYPE, ORIG_DATA);

        double days = 0D;
        try
        {
            // A missing or unreadable projection leaves days at 0, so sampling stops at the
            // interval end.
            days = this.getPropDouble(PROJECTION, context);
        }
        catch (Exception ee)
        {
        }

        //extend the end date by the projection days

        Interval interval = series.getInterval();
        Date start = interval.getStart();
        Date end = interval.getEnd();
        if (days > 0)
        {
            Calendar c = Calendar.getInstance();
            c.setTime(interval.getEnd());
            // The fraction is dropped: a projection of 7.9 extends the end by 7 days, and values
            // at or below 0 never reach this branch.
            c.add(Calendar.DATE, (int) days);
            end = c.getTime();
        }

        String type_list = (String) this.getPropertyValue(TYPE);

        XYSeries s = series.getValues();

        Regression power = null;
        Regression log = null;
        Regression exp = null;
        Regression linear = null;


        XYSeries pow_values = null;
        XYSeries log_values = null;
        XYSeries exp_values = null;
        XYSeries lin_values = null;

        XYSeries pow_plus = null;
        XYSeries pow_minus = null;

        double interval_size = Double.MAX_VALUE;

        //generate requested regression types - select interval size to be smallest among requested datasets

        if (type_list.contains(REGRESSION_POWER))
        {
            power = new PowerRegression();
            power.compute(s);
            // Points are appended in rising x order by the loop below, so no sorting is needed;
            // the second false rejects duplicate x values.
            pow_values = new XYSeries(s.getKey() + " (power)", false, false);

            // The step taken is the smallest size among the chosen regressions. If one reports
            // 3600000 and another 60000, all curves are sampled every 60000 units of xval.
            double x = power.getIvlSize();
            if (x < interval_size)
                interval_size = x;
        }

        if (type_list.contains(REGRESSION_LOG))
        {
            log = new LogarithmicRegression();
            log.compute(s);
            log_values = new XYSeries(s.getKey() + " (log)", false, false);

            double x = log.getIvlSize();
            if (x < interval_size)
                interval_size = x;
        }

        if (type_list.contains(REGRESSION_EXP))
        {
            exp = new ExponentialRegression();
            exp.compute(s);
            exp_values = new XYSeries(s.getKey() + " (exp)", false, false);

            double x = exp.getIvlSize();
            if (x < interval_size)
                interval_size = x;
        }

        if (type_list.contains(REGRESSION_LINEAR))
        {
            linear = new LinearRegression();
            linear.compute(s);
            lin_values = new XYSeries(s.getKey() + " (linear)", false, false);

            double x = linear.getIvlSize();
            if (x < interval_size)
                interval_size = x;
        }


        try
        {
            // xval is epoch milliseconds, starting at the interval start rather than the first
            // data point. If no type matched, the step stays Double.MAX_VALUE, so the loop ends
            // after one pass that adds nothing.
            double xval = series.getInterval().getStart().getTime();
            while (xval < end.getTime())
            {

                if (power != null)
                {
                    Number pv = power.getValue(xval);
                    // Points where a curve is undefined come back as NaN and are left out, so
                    // curves can have fewer points than others.
                    if (!Double.isNaN(pv.doubleValue()))
                        pow_values.add(xval, pv);
                }

                if (log != null)
                {
                    Number logv = log.getValue(xval);
                    if (!Double.isNaN(logv.doubleValue()))
                        log_values.add(xval, logv);
                }

                if (exp != null)
                {
                    Number ev = exp.getValue(xval);
                    if (!Double.isNaN(ev.doubleValue()))
                        exp_values.add(xval, ev);
                }

                if (linear != null)
                {
                    Number liv = linear.getValue(xval);
                    if (!Double.isNaN(liv.doubleValue()))
                        lin_values.add(xval, liv);
                }

                xval += interval_size;

            }

            if (power != null)
            {
                Series pow_series = new Series(series.getName() + " (power)");
                pow_series.setAttributes(series);
                pow_series.setSeries(pow_values);
                // Power and linear are tagged with their full names, while log and exp below use
                // the short constants.
                pow_series.setProperty(TREND_TYPE, REGRESSION_POWER);
                tempMS.add(pow_series);
            }

            if (log != null)
            {
                Series log_series = new Series(series.getName() + " (log)");
                log_series.setAttributes(series);
                log_series.setSeries(log_values);
                log_series.setProperty(TREND_TYPE, REGRESSION_LOG_SHORT);
                tempMS.add(log_series);
            }

            if (exp != null)
            {
                Series exp_series = new Series(series.getName() + " (exp)");
                exp_series.setAttributes(series);
                exp_series.setSeries(exp_values);
                exp_series.setProperty(TREND_TYPE, REGRESSION_EXP_SHORT);
                tempMS.add(exp_series);
            }

            if (linear != null)
            {
                Series lin_series = new Series(series.getName() + " (linear)");
                lin_series.setAttributes(series);
                lin_series.setSeries(lin_values);
                lin_series.setProperty(TREND_TYPE, REGRESSION_LINEAR);
                tempMS.add(lin_series);
            }


        }
        catch (IllegalArgumentException ee)
        {
            System.out.println("Error");
        }
        catch (Exception gen)
        {
            logger.warn(gen.getMessage());
            if (logger.isDebugEnabled())
            {
                logger.debug("Error generating trendline - ", gen);
            }
        }

        // If the loop or the building step throws, the array still holds the original series plus
        // any trend series added before the exception.
        return tempMS;
    }

    /**
     * Returns the parent's requirement set as is; looking up the PROJECTION definition does not
     * change it.
     */
    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context)
    {
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);

        PropertyDef pd = props.get(PROJECTION);
        if (ret.contains(pd))
        {
        }

        return ret;
    }
}
