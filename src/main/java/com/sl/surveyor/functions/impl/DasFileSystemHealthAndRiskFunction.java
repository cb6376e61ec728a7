/*
 * Computes disk-space health and risk figures for file systems, in one of two modes chosen by the
 * function_result property. In the days-to-full mode it evaluates its inputs for hourly used-space
 * and total-space series arrays and passes both through four validation steps that drop thin
 * series, thin days and inconsistent capacity readings, averaging each day along the way. It then
 * fits a straight line to each file system's used space and projects the day that line reaches the
 * latest total space. The other modes read a days-to-full series array under the same metric path
 * that the first mode stamps on its output. They map each file system's latest value through
 * piecewise formulas for health, risk, a seven-month risk projection or days to risk, per file
 * system or reduced to the worst file system. Validation failures are written to the view logger
 * and, while the static logToDatabase flag allows it, to a work log through DASUtilsProxy, and end
 * in a NoDataException.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.DASUtilsProxy;
import com.sl.surveyor.utils.DASUtilsProxyImpl;
import com.sl.surveyor.utils.MathUtils;
import com.sl.surveyor.utils.SurveyorAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * The child functions in inputs are evaluated inside evaluateEx, and the function_result property
 * picks which of the nine result types in TYPES_ALL is returned.
 */
public class DasFileSystemHealthAndRiskFunction extends SimpleFunction {
    public static final String NAME = "das-filesystem-health-and-risk";

    private final Logger logger = DASUtils.getLogger();

    /**
     * Static, so it is shared by every instance; evaluateEx sets it to false when the context has
     * a group but no service, and nothing here sets it back to true, so once cleared, work-log
     * writes from any instance stop.
     */
    private static Boolean logToDatabase = true;
    /**
     * Number of date changes a series must show in stepFourValidation to be kept; after
     * stepTwoValidation each point is one day, so this is effectively a count of days.
     */
    private int minimumDatesRequired = 23;
    /**
     * Days-to-full reported when used space is not growing, or when the projected date falls more
     * than two calendar years ahead; any value above 180 already yields health 100 and risk 0.
     */
    private int maximumDaysToFull = 400;

    /**
     * Handed explicitly to logMessage and the validation steps, whose only use of it is the
     * work-log write.
     */
    private DASUtilsProxy dasUtilsProxy = new DASUtilsProxyImpl();

    public static final String PROP_DEF_FUNCTION_RESULT = "function_result";
    public static final String PROP_DEF_RUN_ID = "run_id";
    public static final String PROP_DEF_WORK_ID = "work_id";
    public static final String PROP_DEF_GROWTH = "growth";
    public static final String PROP_DEF_SERVICE = "service";
    public static final String PROP_DEF_EFFICIENCY_THRESHOLD = "efficiency_threshold";

    public static final String TYPE_HEALTH_SCORE = "Health Score";
    public static final String TYPE_HEALTH_SCORE_BY_FILE_SYSTEM = "Health Score by File System";
    public static final String TYPE_RISK_SCORE = "Risk Score";
    public static final String TYPE_RISK_SCORE_BY_FILE_SYSTEM = "Risk Score by File System";
    public static final String TYPE_DAYS_TO_RISK = "Days to Risk";
    public static final String TYPE_DAYS_TO_RISK_BY_FILE_SYSTEM = "Days to Risk by File System";
    public static final String TYPE_RISK_PROJECTION = "Risk Projection";
    public static final String TYPE_RISK_PROJECTION_BY_FILE_SYSTEM= "Risk Projection by File System";
    public static final String TYPE_DAYS_TO_FULL_BY_FILE_SYSTEM= "Days To Full by File System";

    /**
     * The nine values that evaluateEx compares the function_result property against.
     */
    public static final String[] TYPES_ALL = {
            TYPE_HEALTH_SCORE,
            TYPE_HEALTH_SCORE_BY_FILE_SYSTEM,
            TYPE_RISK_SCORE,
            TYPE_RISK_SCORE_BY_FILE_SYSTEM,
            TYPE_DAYS_TO_RISK,
            TYPE_DAYS_TO_RISK_BY_FILE_SYSTEM,
            TYPE_RISK_PROJECTION,
            TYPE_RISK_PROJECTION_BY_FILE_SYSTEM,
            TYPE_DAYS_TO_FULL_BY_FILE_SYSTEM
    };


    /**
     * Stamped onto the days-to-full result, and also the only input path the analytical result
     * types accept, so those types consume what the days-to-full mode produced.
     */
    private static final String daysToFullMetricPath = "/AutoCalc/Filesystem/Days To Full by File System";
    /**
     * Input data is recognised by exact equality of its metric path with this or the total-space
     * path; inputs under any other path are evaluated and then ignored.
     */
    private static final String usedSpaceMetricPath = "/DAS/Disk Space/by File System/Used";
    private static final String totalSpaceMetricPath = "/DAS/Disk Space/by File System/Total";

    public DasFileSystemHealthAndRiskFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    /**
     * Left empty, so any inputs are accepted here; a missing required metric is only detected in
     * evaluateEx, which throws an EvaluationException naming the path.
     */
    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        // The capability check runs before any input is evaluated, so a refused call does no work
        // and writes nothing to the work log.
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);

        // run_id and work_id default to 0 when absent and are used only to tag work-log messages.
        Integer run_id = 0;
        if (null != evalContext.get(PROP_DEF_RUN_ID)) {
            run_id = (Integer)evalContext.get(PROP_DEF_RUN_ID);
        }
        getViewLogger().debug("run_id: " + run_id);

        Integer work_id = 0;
        if (null != evalContext.get(PROP_DEF_WORK_ID)) {
            work_id = (Integer)evalContext.get(PROP_DEF_WORK_ID);
        }
        getViewLogger().debug("work_id: " + work_id);

        // view only prefixes log messages; hours is parsed later into the service-hour window that
        // sets the validation minimums.
        String view = (String)evalContext.get("view");
        getViewLogger().debug("view: " + view);

        String hours = (String)evalContext.get("hours");
        getViewLogger().debug("hours: " + hours);

        // An explicit service value wins; otherwise the group's name is used and database logging
        // is switched off for every instance through the static flag.
        String service = "";
        if (null != evalContext.get(PROP_DEF_SERVICE)) {
            service = (String)evalContext.get(PROP_DEF_SERVICE);
        } else if (null != evalContext.get("group")) {
            AnGroup anGroup = (AnGroup)evalContext.get("group");
            service = anGroup.getName();
            logToDatabase = false;
        }
        getViewLogger().debug("service: " + service);

        Data result = null;

        // The same property is compared against each type in turn; a value matching none of the
        // nine leaves result null, and null is returned.
        if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_DAYS_TO_FULL_BY_FILE_SYSTEM)) { //Calculate the number of days to full for all disks on all filesystems

            //Build a function array to grab data from the metric
            SeriesArray seriesArrayTotalSpace = null;
            SeriesArray seriesArrayUsedSpace = null;

            // Each input is evaluated once and kept only by metric path; if two inputs share a
            // path, the later one replaces the earlier.
            for (Function input : this.inputs) {
                try {
                    Data data = input.evaluate(evalContext, getViewLogger());
                    Metric metric = data.getMetric();
                    if (metric.getPath().equals(usedSpaceMetricPath)) {
                        seriesArrayUsedSpace = (SeriesArray) data;
                    } else if (metric.getPath().equals(totalSpaceMetricPath)) {
                        seriesArrayTotalSpace = (SeriesArray) data;
                    }
                } catch (EvaluationException ee) {
                    // The property value, or "input stream" when it is null, stands in for the
                    // metric name in the logged message; the original exception is then rethrown
                    // unchanged.
                    Object functionType = this.getPropertyValue("function_result");
                    String functionTypeName = "input stream";
                    if (null != functionType) {
                        functionTypeName = functionType.toString();
                    }
                    logMessage(run_id, work_id, view, functionTypeName, ee.getMessage(), this.dasUtilsProxy);
                    throw ee;
                }
            }

            // Both arrays are required; the check follows the loop so that every input is
            // evaluated, and any evaluation failure logged, before a missing metric is reported.
            if (seriesArrayUsedSpace == null) {
                throw new EvaluationException(this, "The function " + getName() + " requires the metric " + usedSpaceMetricPath);
            }

            if (seriesArrayTotalSpace == null) {
                throw new EvaluationException(this, "The function " + getName() + " requires the metric " + totalSpaceMetricPath);
            }

            //Use serviceHourStart and serviceHourEnd to set serviceHourRange
            int serviceHourStart = getServiceHourStart(hours);
            // For hours "8..17" start is 8, end is 17 and the range is 9; a null or unparsable
            // value falls back to 0 and 24, giving a range of 24.
            int serviceHourEnd = getServiceHourEnd(hours);
            int serviceHourRange = serviceHourEnd - serviceHourStart;
            getViewLogger().debug("serviceHourRange: " + serviceHourRange);

            //Step 1 Validation: Checks for enough points in each series after slicing the day
            seriesArrayUsedSpace = stepOneValidation(seriesArrayUsedSpace, serviceHourRange, view, run_id, work_id, this.dasUtilsProxy);
            if (!seriesArrayUsedSpace.hasData()) {
                String error = logMessage(run_id, work_id, view, seriesArrayUsedSpace.getMetric().getName(), "(Step 1 Validation) Total number hourly points in each slice", this.dasUtilsProxy);
                throw new NoDataException(this, error, seriesArrayUsedSpace.getDataInterval(), seriesArrayUsedSpace.getMetric(), seriesArrayUsedSpace.getObject());
            }

            seriesArrayTotalSpace = stepOneValidation(seriesArrayTotalSpace, serviceHourRange, view, run_id, work_id, this.dasUtilsProxy);
            if (!seriesArrayTotalSpace.hasData()) {
                String error = logMessage(run_id, work_id, view, seriesArrayTotalSpace.getMetric().getName(),  "(Step 1 Validation) Total number hourly points in each slice", this.dasUtilsProxy);
                throw new NoDataException(this, error, seriesArrayTotalSpace.getDataInterval(), seriesArrayTotalSpace.getMetric(), seriesArrayTotalSpace.getObject());
            }

            //Step 2 Validation: Checks each series for days that do not have enought data.  Removes those days and performs daily aggregation.
            seriesArrayUsedSpace = stepTwoValidation(seriesArrayUsedSpace, serviceHourRange, view, run_id, work_id, this.dasUtilsProxy);
            if (!seriesArrayUsedSpace.hasData()) {
                String error = logMessage(run_id, work_id, view, seriesArrayUsedSpace.getMetric().getName(), "(Step 2 Validation) Total number of hourly points each day", this.dasUtilsProxy);
                throw new NoDataException(this, error, seriesArrayUsedSpace.getDataInterval(), seriesArrayUsedSpace.getMetric(), seriesArrayUsedSpace.getObject());
            }

            seriesArrayTotalSpace = stepTwoValidation(seriesArrayTotalSpace, serviceHourRange, view, run_id, work_id, this.dasUtilsProxy);
            if (!seriesArrayTotalSpace.hasData()) {
                String error = logMessage(run_id, work_id, view, seriesArrayTotalSpace.getMetric().getName(), "(Step 2 Validation) Total number of hourly points each day", this.dasUtilsProxy);
                throw new NoDataException(this, error, seriesArrayTotalSpace.getDataInterval(), seriesArrayTotalSpace.getMetric(), seriesArrayTotalSpace.getObject());
            }

            //Step 3 Validation: Checks for a drop in available Total Space for each Series.  Throws out that point and anyfuture points.
            seriesArrayTotalSpace = stepThreeValidation(seriesArrayTotalSpace, seriesArrayUsedSpace);
            if (!seriesArrayTotalSpace.hasData()) {
                String error = logMessage(run_id, work_id, view, seriesArrayTotalSpace.getMetric().getName(), "(Step 3 Validation) Consistent Total Space", this.dasUtilsProxy);
                throw new NoDataException(this, error, seriesArrayTotalSpace.getDataInterval(), seriesArrayTotalSpace.getMetric(), seriesArrayTotalSpace.getObject());
            }

            //Step 4 Validation:  Checks each series for the number of days, if it is less than the minimum number of dates it removes the series
            seriesArrayUsedSpace = stepFourValidation(seriesArrayUsedSpace);
            if (!seriesArrayUsedSpace.hasData()) {
                String error = logMessage(run_id, work_id, view, seriesArrayUsedSpace.getMetric().getName(), "(Step 4 Validation) Total number daily points for each file system", this.dasUtilsProxy);
                throw new NoDataException(this, error, seriesArrayUsedSpace.getDataInterval(), seriesArrayUsedSpace.getMetric(), seriesArrayUsedSpace.getObject());
            }

            seriesArrayTotalSpace = stepFourValidation(seriesArrayTotalSpace);
            if (!seriesArrayTotalSpace.hasData()) {
                String error = logMessage(run_id, work_id, view, seriesArrayTotalSpace.getMetric().getName(), "(Step 4 Validation) Total number daily points for each file system", this.dasUtilsProxy);
                throw new NoDataException(this, error, seriesArrayTotalSpace.getDataInterval(), seriesArrayTotalSpace.getMetric(), seriesArrayTotalSpace.getObject());
            }

            //Step 5: calculate the days to full
            Date date = new DateTime().minusDays(1).withTimeAtStartOfDay().toDate();
            result = getDaysToFullByFileSystem(seriesArrayUsedSpace, seriesArrayTotalSpace, date);
            //Now that we have calculated metric we need to set the attributes based on the metric path provided.

            SurveyorAPI api = new SurveyorAPI();
            // The computed array carries the attributes of the used-space input, so the registered
            // days-to-full metric is looked up and set to make downstream consumers find it under
            // daysToFullMetricPath.
            result.setMetric(api.getMetric(daysToFullMetricPath));

        } else {

            //Need to grab part 1 days to full data
            //Generate *analytical* results based on the days to full data

            //Build a function array to grab data from the metric
            SeriesArray seriesArrayDaysToFull = null;
            // Same input matching as the first branch, but only the days-to-full path is kept.
            for (Function input : this.inputs) {
                try {


                    Data data = input.evaluate(evalContext, getViewLogger());
                    Metric metric = data.getMetric();
                    if (metric.getPath().equals(daysToFullMetricPath)) {
                        seriesArrayDaysToFull = (SeriesArray) data;
                    }
                } catch (EvaluationException ee) {
                    Object functionType = this.getPropertyValue("function_result");
                    String functionTypeName = "input stream";
                    if (null != functionType) {
                        functionTypeName = functionType.toString();
                    }
                    logMessage(run_id, work_id, view, functionTypeName, ee.getMessage(), this.dasUtilsProxy);
                    throw ee;
                }
            }

            if (seriesArrayDaysToFull == null) {
                throw new EvaluationException(this, "The function " + getName() + " requires the metric " + daysToFullMetricPath);
            }

            // Each of the eight analytical types reads only the last point of each file system's
            // days-to-full series.
            if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_HEALTH_SCORE_BY_FILE_SYSTEM)) {
                result = getHealthScorebyFileSystem(seriesArrayDaysToFull);

            } else if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_HEALTH_SCORE)) {
                result = getHealthScore(seriesArrayDaysToFull);

            } else if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_RISK_SCORE_BY_FILE_SYSTEM)) {
                result = getRiskScoreByFileSystem(seriesArrayDaysToFull);

            } else if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_RISK_SCORE)) {
                result = getRiskScore(seriesArrayDaysToFull);

            } else if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_RISK_PROJECTION_BY_FILE_SYSTEM)) {
                result = getRiskProjectionByFileSystem(seriesArrayDaysToFull);

            } else if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_RISK_PROJECTION)) {
                result = getRiskProjection(seriesArrayDaysToFull);

            } else if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_DAYS_TO_RISK_BY_FILE_SYSTEM)) {
                result = getDaysToRiskByFileSystem(seriesArrayDaysToFull);

            } else if (getPropertyValue(PROP_DEF_FUNCTION_RESULT).equals(TYPE_DAYS_TO_RISK)) {
                result = getDaysToRisk(seriesArrayDaysToFull);
            }
        }

        return result;
    }

    /**
     * Builds one single-point series per file system, named after the used-space series and with
     * an instance object of that name, holding the projected whole days until full.
     */
    public SeriesArray getDaysToFullByFileSystem(SeriesArray seriesArrayUsedSpace, SeriesArray seriesArrayTotalSpace, Date date) {
        SeriesArray result = new SeriesArray("DaysToFullByFileSystem");
        result.setAttributes(seriesArrayUsedSpace);
        for (int index = 0; index < seriesArrayUsedSpace.getSize(); index++) {
            Series usedSpaceSeries = (Series)seriesArrayUsedSpace.getAt(index);
            String fileSystem = usedSpaceSeries.getName();
            // Starts at the cap, so a flat or shrinking file system reports 400 without any
            // regression or total-space lookup.
            int daysToFull = this.maximumDaysToFull;
            if (usedSpaceSeries.getSlope() > 0) {
                Series totalSpaceSeries = (Series) seriesArrayTotalSpace.getAt(fileSystem);
                // A growing file system with no total-space series of the same name is left out of
                // the result entirely rather than reported at the cap.
                if (totalSpaceSeries == null) {
                    continue;
                }
                // The target is the latest remaining total-space value, which after step three is
                // the capacity at the last kept day.
                double x = getProjectedDate(usedSpaceSeries, totalSpaceSeries.getLast().getValue());
                daysToFull = getDaysToFull(new DateTime().withTimeAtStartOfDay(), x);
            }

            Series newSeries = new Series(fileSystem);
            newSeries.setAttributes(seriesArrayUsedSpace);
            newSeries.setObject(new AnObject(fileSystem, ObjectType.INSTANCE));
            newSeries.leftShift(new DataPoint(date, daysToFull));
            result.leftShift(newSeries);
        }
        return result;
    }

    /**
     * Converts each file system's latest days-to-full into a health score, keeping that point's
     * date; for example 20 days gives ((20 - 10) / 20) * 10 + 45 = 50.
     */
    public SeriesArray getHealthScorebyFileSystem(SeriesArray seriesArrayDaysToFull) {
        SeriesArray result = new SeriesArray("HealthScoreByFileSystem");
        result.setAttributes(seriesArrayDaysToFull);
        //Calculate the required information for each file system.
        for (int index = 0; index < seriesArrayDaysToFull.getSize(); index++) {
            Series seriesDaysToFull = (Series)seriesArrayDaysToFull.getAt(index);
            String fileSystem = seriesDaysToFull.getName();
            double daysToFullValue = seriesDaysToFull.getLast().getValue();
            Date daysToFullDate = seriesDaysToFull.getLast().getDate();
            double healthScore = calculateHealthScore(daysToFullValue);
            Series newSeries = new Series(fileSystem);
            newSeries.setAttributes(seriesArrayDaysToFull);
            newSeries.setObject(new AnObject(fileSystem, ObjectType.INSTANCE));
            newSeries.leftShift(new DataPoint(daysToFullDate, healthScore));
            result.leftShift(newSeries);
        }
        return result;
    }

    /**
     * Scans every point of every series and returns a copy of the series that holds the strictly
     * greatest value, so on a tie the first series found wins. With no points at all the result is
     * the empty series named "" carrying the array's attributes. When useSeriesArrayName is true
     * the copy is renamed to the array's name, and in all cases it takes the array's object.
     */
    public Series getMaxValue(SeriesArray sa, boolean useSeriesArrayName) {
        Series result = new Series("");
        result.setAttributes(sa);
        double value = Double.NEGATIVE_INFINITY;
        for (int i=0; i < sa.getSize(); i++) {
            Series s = sa.getSeries(i);
            for (int j=0; j < s.getSize(); j++) {
                DataPoint dp = s.getAt(j);
                if (dp.getValue() > value) {
                    value = dp.getValue();
                    // Copying keeps the winning series intact for the caller, and its name
                    // identifies the file system or projection month that won.
                    result = s.copy();
                }
            }
        }
        if (useSeriesArrayName) {
            result.setName(sa.getName());
        }
        result.setObject(sa.getObject());
        return result;
    }

    /**
     * Mirror of getMaxValue that keeps the series holding the strictly smallest value, again
     * preferring the first on ties.
     */
    public Series getMinValue(SeriesArray sa, boolean useSeriesArrayName) {
        Series result = new Series("");
        result.setAttributes(sa);
        double value = Double.POSITIVE_INFINITY;
        for (int i=0; i < sa.getSize(); i++) {
            Series s = sa.getSeries(i);
            for (int j=0; j < s.getSize(); j++) {
                DataPoint dp = s.getAt(j);
                if (dp.getValue() < value) {
                    value = dp.getValue();
                    result = s.copy();
                }
            }
        }
        if (useSeriesArrayName) {
            result.setName(sa.getName());
        }
        result.setObject(sa.getObject());
        return result;
    }

    /**
     * Overall health is the worst file system's health; the returned series keeps that file
     * system's name because the array name is not applied.
     */
    public Series getHealthScore(SeriesArray seriesArrayDaysToFull) {
        SeriesArray healthScoreByFileSystem = getHealthScorebyFileSystem(seriesArrayDaysToFull);
        return getMinValue(healthScoreByFileSystem, false);
    }

    /**
     * For each file system, picks the highest of its seven monthly risk values and renames that
     * month's series to the file system. Because risk never rises as days-to-full grows and each
     * month subtracts 30 days, the maximum is the last month's value, or an earlier month when
     * they tie.
     */
    public SeriesArray getRiskScoreByFileSystem(SeriesArray seriesArrayDaysToFull) {
        SeriesArray result = new SeriesArray("RiskScoreByFileSystem");
        result.setAttributes(seriesArrayDaysToFull);

        //Gets highest risk score from this projection
        MultiSeriesArray msa = getRiskProjectionByFileSystem(seriesArrayDaysToFull);

        for (int index = 0; index < msa.getSize(); index++) {
            SeriesArray sa = (SeriesArray)msa.getAt(index);
            String fileSystem = sa.getName();
            // Passing true renames the winning month series, which is named "0" to "6", to the
            // file system name held by the inner array.
            Series s = getMaxValue(sa, true);
            s.setObject(new AnObject(fileSystem, ObjectType.INSTANCE));
            result.leftShift(s);
        }

        return result;
    }

    /**
     * Overall risk is the highest per-file-system risk; the returned series is named after the
     * riskiest file system, which getRiskProjection and getDaysToRisk use as a lookup key.
     */
    public Series getRiskScore(SeriesArray seriesArrayDaysToFull) {
        SeriesArray riskScoreByFileSystem = getRiskScoreByFileSystem(seriesArrayDaysToFull);
        return getMaxValue(riskScoreByFileSystem, false);
    }

    /**
     * The projection month index as a decimal string, so month 3 is named "3".
     */
    public String getRiskProjectionSeriesName(int i) {
        return Integer.toString(i);
    }

    /**
     * Returns one inner series array per file system, named after it, holding seven single-point
     * series, one per month offset, all dated at the latest days-to-full date.
     */
    public MultiSeriesArray getRiskProjectionByFileSystem(SeriesArray seriesArrayDaysToFull) {
        MultiSeriesArray result = new MultiSeriesArray("RiskProjectionByFileSystem");
        result.setAttributes(seriesArrayDaysToFull);

        for (int index = 0; index < seriesArrayDaysToFull.getSize(); index++) {
            Series seriesDaysToFull = (Series)seriesArrayDaysToFull.getAt(index);
            String fileSystem = seriesDaysToFull.getName();
            double daysToFullValue = seriesDaysToFull.getLast().getValue();
            Date daysToFullDate = seriesDaysToFull.getLast().getDate();
            // For 100 days to full the months see 100, 70, 40, 10, -20, -50 and -80 days, giving
            // risks 24, 33, 42, 55, 100, 100 and 100.
            double[] riskProjection = calculateRiskPrediction(daysToFullValue);

            SeriesArray sa = new SeriesArray(fileSystem);
            sa.setAttributes(seriesArrayDaysToFull);
            for (int i = 0; i < riskProjection.length; i++) {
                double riskProjectionPoint = riskProjection[i];
                String name = getRiskProjectionSeriesName(i);
                Series s = new Series(name);
                s.setAttributes(seriesArrayDaysToFull);
                s.setObject(new AnObject(name, ObjectType.INSTANCE));
                s.leftShift(new DataPoint(daysToFullDate, riskProjectionPoint));
                sa.leftShift(s);
            }
            result.leftShift(sa);
        }
        return result;
    }

    /**
     * Computes the projection for every file system and returns only the inner array of the file
     * system that getRiskScore ranks highest.
     */
    public SeriesArray getRiskProjection(SeriesArray seriesArrayDaysToFull) {
        //Get the filesystem with greatest risk score
        MultiSeriesArray riskProjectionByFileSystem = getRiskProjectionByFileSystem(seriesArrayDaysToFull);
        Series riskScore = getRiskScore(seriesArrayDaysToFull);
        // The lookup relies on the risk score series carrying the file system name given to it in
        // getRiskScoreByFileSystem.
        return (SeriesArray)riskProjectionByFileSystem.getBy(riskScore.getName());
    }


    /**
     * Converts each file system's latest days-to-full into days to risk, keeping that point's
     * date; 100 days to full gives 71.
     */
    public SeriesArray getDaysToRiskByFileSystem(SeriesArray seriesArrayDaysToFull) {
        SeriesArray result = new SeriesArray("DaysToRiskByFileSystem");
        result.setAttributes(seriesArrayDaysToFull);
        //Calculate the required information for each file system.
        for (int index = 0; index < seriesArrayDaysToFull.getSize(); index++) {
            Series seriesDaysToFull = (Series)seriesArrayDaysToFull.getAt(index);
            String fileSystem = seriesDaysToFull.getName();
            double daysToFullValue = seriesDaysToFull.getLast().getValue();
            Date daysToFullDate = seriesDaysToFull.getLast().getDate();
            double daysToRisk = calculateDaysToRisk(daysToFullValue);
            Series newSeries = new Series(fileSystem);
            newSeries.setAttributes(seriesArrayDaysToFull);
            newSeries.setObject(new AnObject(fileSystem, ObjectType.INSTANCE));
            newSeries.leftShift(new DataPoint(daysToFullDate, daysToRisk));
            result.leftShift(newSeries);
        }

        return result;
    }

    /**
     * Reports days to risk for the file system with the highest risk score, relabelled with the
     * input array's object instead of the file system's.
     */
    public Series getDaysToRisk(SeriesArray seriesArrayDaysToFull)  {
        SeriesArray daysToRiskByFileSystem = getDaysToRiskByFileSystem(seriesArrayDaysToFull);
        Series riskScore = getRiskScore(seriesArrayDaysToFull);
        // Found by name, so this depends on getRiskScore returning a series named after an
        // existing file system.
        Series s= daysToRiskByFileSystem.getSeries(riskScore.getName());
        s.setObject(seriesArrayDaysToFull.getObject());
        return s;
    }



    /**
     * Reads the text before the separator as an integer; any failure, including a null hours
     * value, is logged and yields 0.
     */
    public int getServiceHourStart(String hours) {
        int serviceHourStart = 0;

        //Extract the serviceHourStart from the hours value.
        try {
            // The regex is a literal dot followed by any single character, so "8..17" splits into
            // "8" and "17".
            String[] hourArray = hours.split("\\..");
            serviceHourStart = Integer.parseInt(hourArray[0]);
        } catch (Exception e) {
            String message = "Couldn't set serviceHourStart.  Using the default value of " + serviceHourStart;
            getViewLogger().error(message);
        }
        return serviceHourStart;
    }

    /**
     * Reads the text after the separator as an integer; a null, unparsable or separator-less value
     * is logged and yields 24.
     */
    public int getServiceHourEnd(String hours) {
        int serviceHourEnd = 24;

        //Extract the serviceHourEnd from the hours value.
        try {
            String[] hourArray = hours.split("\\..");
            serviceHourEnd = Integer.parseInt(hourArray[1]);
        } catch (Exception e) {
            String message = "Couldn't set serviceHourEnd.  Using the default value of " + serviceHourEnd;
            getViewLogger().error(message);
        }
        return serviceHourEnd;
    }

    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
        // Adds no requirements of its own beyond those of SimpleFunction.
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        return ret;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Piecewise linear from 0 days to 0 points, 10 days to 45, 30 days to 55 and 180 days to 100,
     * then flat at 100. Negative input is clamped to 0, and NaN matches no branch and gives 0. For
     * example 100 days gives ((100 - 30) / 150) * 45 + 55 = 76.
     */
    public double calculateHealthScore(double daysToFull) {
        double healthScore = 0.0;
        if (daysToFull < 0.0) {
            daysToFull = 0.0;
        }
        if (daysToFull <= 10) {
            healthScore = (daysToFull / 10.0) * 45.0;
        } else if (daysToFull <= 30) {
            healthScore = ((daysToFull - 10.0) / 20.0) * 10.0 + 45.0;
        } else if (daysToFull <= 180) {
            healthScore = ((daysToFull - 30.0) / 150.0) * 45.0 + 55.0;
        } else if (daysToFull > 180) {
            healthScore = 100.0;
        }
        return healthScore;
    }

    /**
     * The same breakpoints mirrored, so for every input this equals 100 minus
     * calculateHealthScore: 100 days gives ((180 - 100) / 150) * 45 = 24. Zero or fewer days gives
     * 100, and NaN matches no branch and keeps the starting 100.
     */
    public double calculateRiskScore(double daysToFull) {
        double riskScore = 100.0;
        if (daysToFull <= 0.0) {
            riskScore = 100.0;
        } else if (daysToFull <= 10) {
            riskScore = ((10.0 - daysToFull) / 10.0) * 45.0 + 55.0;
        } else if (daysToFull <= 30) {
            riskScore = ((30.0 - daysToFull) / 20.0) * 10.0 + 45.0;
        } else if (daysToFull <= 180) {
            riskScore = ((180.0 - daysToFull) / 150.0) * 45.0;
        } else if (daysToFull > 180) {
            riskScore = 0.0;
        }
        return riskScore;
    }

    /**
     * Risk now and at each of the next six 30-day months, found by subtracting 30 days per month
     * before scoring; index 0 is the current risk.
     */
    public double[] calculateRiskPrediction(double daysToFull)
    {
        double[] riskScores = new double[7];
        for (int monthNumber=0; monthNumber<riskScores.length; monthNumber++) {
            double daysToFullThisMonth = daysToFull - monthNumber*30;
            riskScores[monthNumber] = calculateRiskScore(daysToFullThisMonth);
        }
        return riskScores;
    }

    /**
     * Days to full minus 29, clamped to the range 0 to 179, for inputs below 210; 100 gives 71, 20
     * gives 0, 209 gives 179. Inputs of 210 or more give NaN, while a NaN input matches neither
     * branch and gives 0.
     */
    public double calculateDaysToRisk(double daysToFull) {
        double daysToRisk = 0.0;
        if (daysToFull < 210.0) {
            daysToRisk = Math.min(179.0, Math.max(daysToFull - 29.0, 0.0));
        } else if (daysToFull >= 210.0) {
            daysToRisk = Double.NaN;
        }
        return daysToRisk;
    }

    /**
     * Builds the message that NoDataException callers reuse as their error text, always logs it as
     * an error, and returns it even if the work-log write fails.
     */
    private String logMessage(Integer run_id, Integer work_id, String view, String metricName, String message, DASUtilsProxy dasUtilsProxy) {

        String m = view + " : Error creating Disk Space score for metric " + metricName + " because " + message;
        try {
            getViewLogger().error(m);
            // The work-log write happens only while the shared flag is set and the view logger is
            // not in debug mode.
            if (logToDatabase && !getViewLogger().isDebugEnabled()) {
                dasUtilsProxy.logWorkMessage(run_id, work_id, m);
            }
        } catch (InterruptedException e) {
            // Thread.interrupted() clears the thread's interrupt status; the failure is only
            // warned about and the message is still returned.
            Thread.interrupted();
            logger.warn("Unable to log message to the das_work_log table.");
        }

        return m;
    }

    /**
     * Keeps series whose raw point count reaches a minimum derived from the service-hour window,
     * and logs to the work log when any series is dropped.
     */
    public SeriesArray stepOneValidation(SeriesArray seriesArray, Integer serviceHourRange, String view, Integer run_id, Integer work_id, DASUtilsProxy dasUtilsProxy) {
        SeriesArray result = new SeriesArray("");
        result.setAttributes(seriesArray);

        // A window of 1 hour needs 23 points, shorter windows need (range - 1) * 23, and 24 hours
        // or more need 21 * 23 = 483; for the range 9 from "8..17" that is 8 * 23 = 184.
        int minNumberPoints = 0;
        if (serviceHourRange < 24) {
            if (1 == serviceHourRange) {
                minNumberPoints = 23;
            } else {
                minNumberPoints = (serviceHourRange - 1) * 23;
            }
        } else {
            minNumberPoints = 21* 23;
        }

        for (int index = 0; index < seriesArray.getSize(); index++) {
            Series series = (Series)seriesArray.getAt(index);
            int totalPoints = series.getSize();

            if (totalPoints >= minNumberPoints) {
                result.leftShift(series);
            } else {
                String fileSystemName = series.getName();
                String metricName = seriesArray.getMetric().toString();
                // Each dropped series is named only in the debug log; the work log gets just the
                // before and after counts.
                getViewLogger().debug("Step 1 Validation -> Removed " + fileSystemName + " from " + seriesArray.getObject().getName() + " for " + metricName + " because it has " + totalPoints + " total points but requires " + minNumberPoints);
            }
        }

        //Log when series were removed
        int beforeCount = seriesArray.getCount();
        int afterCount = result.getCount();
        if (afterCount < beforeCount) {
            String message = "Step 1 Validation" + " - before " + beforeCount + " after " + afterCount;
            logMessage(run_id, work_id, view, seriesArray.getMetric().getName(), message, dasUtilsProxy);
        }

        return result;
    }

    /**
     * Groups each series' points by calendar day, drops days with too few points and replaces
     * every remaining day by the mean of its values. Series left with no days are omitted from the
     * result, and the drop is logged to the work log.
     */
    public SeriesArray stepTwoValidation(SeriesArray seriesArray, Integer serviceHourRange, String view, Integer run_id, Integer work_id, DASUtilsProxy dasUtilsProxy) {
        SeriesArray result = new SeriesArray("");
        result.setAttributes(seriesArray);

        Map<String, Map<String, List<Map.Entry<Date, Number>>>> seriesArrayMap = new HashMap<String, Map<String, List<Map.Entry<Date, Number>>>>();
        // Day keys come from this formatter in the default time zone; the format is only used as a
        // grouping key, never parsed back.
        DateFormat df = new SimpleDateFormat("M-d-yy");

        for (int index = 0; index < seriesArray.getSize(); index++) {
            Series series = (Series)seriesArray.getAt(index);
            Map<Date, Number> valueMap = series.getValueMap();

            //Map <String dateAsString, List <Entry<Date, Value>>>
            Map<String, List<Map.Entry<Date, Number>>> seriesMap = new HashMap<String, List<Map.Entry<Date, Number>>>();
            for (Map.Entry<Date, Number> entry : valueMap.entrySet()) {
                String dateAsString = df.format(entry.getKey());
                List<Map.Entry<Date, Number>> dataPointEntryList = seriesMap.get(dateAsString);
                if (null == dataPointEntryList) {
                    dataPointEntryList = new ArrayList<Map.Entry<Date, Number>>();
                    seriesMap.put(dateAsString, dataPointEntryList);
                }
                dataPointEntryList.add(entry);
            }
            seriesArrayMap.put(series.getName(), seriesMap);
        }
        int minNumberPoints;
        // Per-day minimum: 1 point for a 1-hour window, range - 1 points for shorter windows and
        // 21 for a full day; the range 9 from "8..17" needs 8 points each day.
        if (serviceHourRange < 24) {
            if (serviceHourRange == 1) {
                minNumberPoints = serviceHourRange;
            } else {
                minNumberPoints = (serviceHourRange - 1);
            }
        } else { //24 hours
            minNumberPoints = 21;
        }

        for (Map.Entry<String, Map<String, List<Map.Entry<Date, Number>>>> fsEntry : seriesArrayMap.entrySet()) {
            String fileSystem = fsEntry.getKey();
            Series newSeries = new Series(fileSystem);
            // The new series copies the attributes of the input series of the same name.
            newSeries.setAttributes(seriesArray.getSeries(fileSystem));
            Map<String, List<Map.Entry<Date, Number>>> dailyPointsMap = fsEntry.getValue();

            // Days are visited in HashMap order, so averaged points are added to the new series in
            // no particular date order.
            for (Map.Entry<String, List<Map.Entry<Date, Number>>> dailyPointsEntry : dailyPointsMap.entrySet()) {
                String stringDate = dailyPointsEntry.getKey();
                List<Map.Entry<Date, Number>> dataPoints = dailyPointsEntry.getValue();
                if (dataPoints.size() < minNumberPoints) {
                    String message = "Step 2 Validation -> Remove "+fileSystem+" date "+stringDate+" has "+dataPoints.size()+" points and needs "+minNumberPoints;
                    getViewLogger().debug(message);
                    continue;
                }
                else {
                    double sum = 0.0;
                    for (Map.Entry<Date, Number> point : dataPoints) {
                        sum += point.getValue().doubleValue();
                    }
                    double dailyAvg = sum / dataPoints.size();
                    // The averaged point takes the date of the first point grouped for that day,
                    // in the value map's iteration order; for nine values 10 through 18 it holds
                    // 14.
                    newSeries.leftShift(new DataPoint(dataPoints.get(0).getKey(), dailyAvg));

                }
            }
            if (! newSeries.isEmpty()) result.leftShift(newSeries);
        }

        //Log when series were removed
        int beforeCount = seriesArray.getCount();
        int afterCount = result.getCount();
        if (afterCount < beforeCount) {
            String message = "Step 2 Validation" + " - before " + beforeCount + " after " + afterCount;
            logMessage(run_id, work_id, view, seriesArray.getMetric().getName(), message, dasUtilsProxy);
        }
        return result;
    }

    /**
     * Works in place: for each total-space series whose last value is at least 5 percent (rounded)
     * below its first, it removes every point from the first one at or above 105 percent of the
     * last value onward, skipping the first point. The same dates are removed from the used-space
     * series of that name, and the original array is returned.
     */
    public SeriesArray stepThreeValidation(SeriesArray seriesArrayTotalSpace, SeriesArray seriesArrayUsedSpace) {
        long ValidPercentChange = 5;
        double ThresholdPercent = 1.05;
        for (int index = 0; index < seriesArrayTotalSpace.getSize(); index++) {
            Series seriesTotalSpace = (Series)seriesArrayTotalSpace.getAt(index);
            Series seriesUsedSpace = seriesArrayUsedSpace.getSeries(seriesTotalSpace.getName());
            double firstValue = seriesTotalSpace.getFirst().getValue();
            double lastValue = seriesTotalSpace.getLast().getValue();
            // Only a net drop in total space triggers removal; a series that grows or stays level
            // is left untouched.
            if (firstValue > lastValue) {
                double changeInValue = firstValue - lastValue;
                // For a first value of 100 and a last value of 90 the change is 10 percent, so the
                // threshold becomes 94.5.
                long percentChangeInValue = Math.round((changeInValue / firstValue) * 100);
                if (percentChangeInValue >= ValidPercentChange) { //Need to get rid of invalid data
                    double lowestThresholdValue = lastValue * ThresholdPercent;
                    boolean foundThresholdDate = false;
                    Map <Date, Number> valueMap = seriesTotalSpace.getValueMap(false); //non modifiable version
                    ArrayList<Date> datesToRemove = new ArrayList<Date>();
                    Iterator<Map.Entry<Date, Number>> iterator = valueMap.entrySet().iterator();
                    // The first point is never removed, so a qualifying series always keeps at
                    // least one point.
                    iterator.next(); //skip the first value
                    while (iterator.hasNext()) {
                        Map.Entry<Date, Number> entry = iterator.next();
                        if (entry.getValue().doubleValue() >= lowestThresholdValue) {
                            foundThresholdDate = true;
                        }
                        // Once the threshold is met the flag stays set, so all later points go
                        // regardless of value; with values 100, 100, 90, 90 and threshold 94.5,
                        // everything after the first point is removed.
                        if (foundThresholdDate) {
                            datesToRemove.add(entry.getKey());
                        }
                    }
                    // Dates are collected during iteration and removed afterwards through the
                    // series, so the map being iterated is never changed while its iterator is in
                    // use.
                    for (Date date : datesToRemove) {
                        seriesTotalSpace.remove(date);
                        if (seriesUsedSpace != null) {
                            seriesUsedSpace.remove(date);
                        }
                        String message = "Step 3 Validation -> " + seriesTotalSpace.getName() + "removing data point " + date;
                        getViewLogger().debug(message);
                    }
                }
            }
        }
        return seriesArrayTotalSpace;
    }

    public int getMinimumDatesRequired() {
        return this.minimumDatesRequired;
    }

    /**
     * Keeps series with at least minimumDatesRequired date changes between consecutive points; the
     * returned array takes the input's name and attributes, and dropped series appear only in the
     * debug log.
     */
    public SeriesArray stepFourValidation(SeriesArray sa) {
        //remove series that do not have enough different dates
        SeriesArray returnArray = new SeriesArray(sa.getName());
        returnArray.setAttributes(sa);
        for (int i=0; i < sa.getCount(); i++) {
            Series s = sa.getSeries(i);
            Date date = null;
            int numberOfDates = 0;
            for (int j=0; j < s.getCount(); j++) {
                DataPoint data = s.getAt(j);
                // Counts a new date each time a point's date differs from the previous point's, so
                // repeated dates that are not adjacent would be counted again.
                if (date == null || ! date.equals(data.getDate())) {
                    date = data.getDate();
                    numberOfDates++;
                }
            }
            if (numberOfDates >= this.minimumDatesRequired) {
                returnArray.add(s);
            }
            else {
                String message ="Disk " + s.getName() + " does not have enough days of data (" + numberOfDates + "/" + this.minimumDatesRequired + "), removing it from consideration";
                getViewLogger().debug(message);
            }
        }
        return returnArray;
    }

    /**
     * Fits a least-squares line to the series values via commons-math SimpleRegression and solves
     * it for the x at which the line reaches y. The result is read as epoch milliseconds by
     * getDaysToFull; for an intercept of 100, a slope of 2 and a target of 300 it returns 100.
     */
    public double getProjectedDate(Series series, double y) {
        //Calculate and return the projectedDateInMillis
        SimpleRegression sr = new SimpleRegression();
        sr.addData(MathUtils.getSeriesValues(series.getValues()));
        double b = sr.getIntercept();
        double m = sr.getSlope();
        // A regression slope of zero would make this division infinite or undefined, which the
        // caller avoids only through the series' own slope check.
        double x = (y - b) / m;
        return x;
    }

    //Count the days from start to the projected date
    public int getDaysToFull(DateTime start, double x) {
        // The projected x is truncated to whole milliseconds before being turned into a date.
        Date projectedDate = new Date((long)x);
        DateTime end = new DateTime(projectedDate);
        // Compares calendar years only, so a projection three years later reports the cap even if
        // it is under 400 days away, and one two years later is counted exactly.
        int years = end.getYear() - start.getYear();
        // When today is in daylight time but the projected date is not, an hour is added so the
        // one-hour shift does not make daysBetween count a full day short.
        if (TimeZone.getDefault().inDaylightTime(start.toDate()) && !TimeZone.getDefault().inDaylightTime(projectedDate)) {
            //daylight saving time ends before the projected date
            end = end.plusHours(1);
        }

        int daysToFull =  this.maximumDaysToFull;
        // Projections in the past give a negative day count, which is clamped to 0 so an
        // already-exceeded capacity reads as full today.
        if (years <= 2) {
            daysToFull = Days.daysBetween(start, end).getDays();
            if (daysToFull < 0) {
                daysToFull = 0;
            }
        }
        return daysToFull;
    }

}
