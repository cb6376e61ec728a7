/*
 * Builds forecasts from time series with the OpenForecast library and returns them either as
 * series data or as a table of model accuracy values. evaluateEx reads the accuracy-indicators
 * property, resets the per-run indicator map and evaluates the first input, then processData sends
 * each Series to processSeries. processSeries turns the series' points into an indexed DataSet,
 * sometimes counting time gaps as missing indices, and builds the model named by the
 * forecasting-model property. It then fills an output DataSet covering the data plus the
 * projection and maps its indices back to timestamps. The indicator map, filled per series, is put
 * into the context; when the property names indicators, a CategoryData of the chosen values
 * replaces the series output.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.interval.ReportIntervalDefinition;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;
import net.sourceforge.openforecast.Forecaster;
import net.sourceforge.openforecast.ForecastingModel;
import net.sourceforge.openforecast.Observation;
import net.sourceforge.openforecast.models.DoubleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.MovingAverageModel;
import net.sourceforge.openforecast.models.PolynomialRegressionModel;
import net.sourceforge.openforecast.models.RegressionModel;
import net.sourceforge.openforecast.models.SimpleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.TripleExponentialSmoothingModel;
import net.sourceforge.openforecast.models.WeightedMovingAverageModel;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * BaseForecastFunction supplies point-size types, timestamp alignment, gap counting and projection
 * length. The two instance fields carry per-evaluation state from evaluateEx into processData and
 * processSeries, so those rely on evaluateEx having set them first.
 */
public class ForecastingFunction extends BaseForecastFunction {
	
	/**
	 * Function name returned by getName.
	 */
	public static final String NAME = "forecasting";

	/**
	 * Property names read through the getProp* helpers; PROJECTION is a number of days that
	 * getProjectionSizePoints converts to points.
	 */
	public static final String PROJECTION = "projection";
	public static final String MODEL_TYPE = "forecasting-model";
	public static final String ACCURACY_INDICATORS = "accuracy-indicators";
	public static final String PERIOD = "period";
	public static final String WEIGHTS = "weights";
	public static final String POLYNOMIAL_ORDER = "polynomial-order";
	public static final String EXPONENTIAL_BEST_FIT = "exponential-best-fit";
	public static final String EXPONENTIAL_ALPHA = "alpha";
	public static final String EXPONENTIAL_BETA = "beta";
	public static final String EXPONENTIAL_GAMMA = "gamma";
	public static final String SIMPLE_EXP_APPROACH = "approach";
    public static final String SEASONALITY_POINTS = "seasonality-points";
    public static final String DISPLAY_DATA = "display-data";
    public static final String PROJECTED_VALUE = "projected-value";
	
	/**
	 * Only these exact, case-sensitive values are accepted for the approach property;
	 * getSimpleExpApproach maps them to 1 and 2.
	 */
	public static final String SIMPLE_EXP_HUNTER = "Hunter";
	public static final String SIMPLE_EXP_ROBERTS = "Roberts";

    /**
     * Name of the single independent variable on every DataPoint; its value is the point's
     * position index, not a timestamp.
     */
    private static final String TIME_VARIABLE = "time";
    
	/**
	 * Model names compared against the forecasting-model property. DEFAULT_MODEL lets Forecaster
	 * pick a model; it and the two regression types are the only ones whose input keeps time gaps
	 * as missing indices.
	 */
	public static final String DEFAULT_MODEL = "Polynomial Best Fit";
	private static final String MOVING_AVERAGE = "Moving Average";
	private static final String POLYNOMIAL_REGRESSION = "Polynomial Regression";
    private static final String REGRESSION = "Regression";
	private static final String WEIGHTED_MOVING_AVERAGE = "Weighted Moving Average";
	private static final String SIMPLE_EXPONENTIAL = "Simple Exponential";
	private static final String DOUBLE_EXPONENTIAL = "Double Exponential";
	private static final String TRIPLE_EXPONENTIAL = "Triple Exponential";
	
	/**
	 * Every name processSeries accepts; any other forecasting-model value ends in an
	 * EvaluationException.
	 */
	public static final String[] MODEL_TYPES = {
		DEFAULT_MODEL,
		MOVING_AVERAGE,
        REGRESSION,
		POLYNOMIAL_REGRESSION,
		SIMPLE_EXPONENTIAL,
		DOUBLE_EXPONENTIAL,
		TRIPLE_EXPONENTIAL,
		WEIGHTED_MOVING_AVERAGE
	};
	
	// Model Accuracy Indicators
	private static final String ACCURACY_AIC = "aic"; // Akaike Information Criterion
	private static final String ACCURACY_BIAS = "bias"; // Mean Error
	private static final String ACCURACY_MAD = "mad"; // Mean Absolute Deviation
	private static final String ACCURACY_MAPE = "mape"; // Mean Absolute Percentage Error
	private static final String ACCURACY_MSE = "mse"; // Mean Squared Error
	private static final String ACCURACY_SMSE = "smse"; // Square root of Mean Squared Error;
	private static final String ACCURACY_SAE = "sae"; // Sum of Absolute Error
	
	/**
	 * The same seven keys that getAccuracyIndicatorMap fills for each forecast series.
	 */
	public static final String[] ACCURACY_INDICATOR_TYPES = new String[] {
		ACCURACY_AIC,
		ACCURACY_BIAS,
		ACCURACY_MAD,
		ACCURACY_MAPE,
		ACCURACY_MSE,
        ACCURACY_SMSE,
		ACCURACY_SAE
	};
	
	/**
	 * Maps each forecast series name, the input name plus "(forecast)", to its indicator values.
	 * Keys are sorted by TreeMap, and a second series with the same name overwrites the first.
	 */
	private  Map<String, Map<String, Double>> accuracyIndicatorMaps = null;

	/**
	 * Trimmed accuracy-indicators property, or null when absent or blank; a non-null value
	 * switches output from series to the indicator table.
	 */
	private String accuracyIndicatorsPropertyValue = null;
	
	public ForecastingFunction(List<Function> inputs, Map<String, PropertyDef> property, FunctionDef def) {
		super(inputs, property, def);
	}
	
	@Override
	public Data evaluateEx(Map context) throws EvaluationException {
		ViewCapabilityPolicy.requireFunctionExecution(this, context);
		
		// Blank text is turned into null so that a single null test later decides between series
		// and indicator output.
		accuracyIndicatorsPropertyValue = getPropString(ACCURACY_INDICATORS, context);
		if (null != accuracyIndicatorsPropertyValue) {
			accuracyIndicatorsPropertyValue = accuracyIndicatorsPropertyValue.trim();
			if (accuracyIndicatorsPropertyValue.isEmpty()) {
				accuracyIndicatorsPropertyValue = null;
			}
		}
		
		// A fresh map per evaluation keeps indicators from earlier runs out of what is put into
		// the context.
		accuracyIndicatorMaps = new TreeMap<String, Map<String, Double>>();
		
		// Only the first input is forecast.
		Data data = inputs.get(0).evaluate(context, this.getViewLogger());
		
		return processData(context, data);
	}

	@Override
	public Data processData(Map context, Data data) throws EvaluationException {
		ViewCapabilityPolicy.requireFunctionExecution(this, context);
		Data result = null;

		// An empty Series yields an empty SeriesArray, not an error. A short series inside a
		// SeriesArray makes processSeries throw and stops the whole evaluation.
		if (data instanceof Series) {
			if (data.hasData()) {
				result = processSeries(context, null, (Series) data);
			} else {
				result = new SeriesArray(data.getName());
			}
		} else if (data instanceof SeriesArray) {
			result = new SeriesArray(data.getName());

			// Each item is cast to Series and appended to the same result array, so output order
			// follows input order.
			for (Data series : ((SeriesArray)data).getItems()) {
				processSeries(context, (SeriesArray)result, (Series) series);
			}
			result.setAttributes(data);
		} else {
			throw new EvaluationException(this, "Unsupported input type: " + data.getClass().getSimpleName());
		}

		result.setAttributes(data);

        // The full indicator map goes into the context under the accuracy-indicators key, even
        // when series output is returned.
        context.put(ACCURACY_INDICATORS, accuracyIndicatorMaps);
        logAccuracyIndicatorMaps();

        getViewLogger().debug("accuracy-indicators Property: " + (accuracyIndicatorsPropertyValue == null ? "" : accuracyIndicatorsPropertyValue));

        // The property is a comma-separated list such as "mse, mape"; names are trimmed, and names
        // that match no indicator add nothing.
        if (null != accuracyIndicatorsPropertyValue) {
            Set<String> indicatorSet = new HashSet<>();
            String[] indicators = accuracyIndicatorsPropertyValue.split(",");
            for (int index = 0; index < indicators.length; index++) {
                String indicator = indicators[index].trim();
                indicatorSet.add(indicator);
            }
            CategoryData cd = new CategoryData("accuracy indicators");
            cd.setAttributes(data);
            for (String dataSeriesName:accuracyIndicatorMaps.keySet()) {
                Map<String, Double> indicatorMap = accuracyIndicatorMaps.get(dataSeriesName);
                for (String indicator:indicatorMap.keySet()) {
                    if (indicatorSet.contains(indicator)) {
                        Double value = indicatorMap.get(indicator);
                        // NaN, infinite and values above 1,000,000 are added as null, so a MAPE of
                        // 2.5E6 becomes an empty cell.
                        if (value.isNaN() || value.isInfinite() || value > 1.0E6 ) {
                            value = null;
                        }
                        cd.add(value, dataSeriesName, indicator);
                    }
                }
            }
            // The indicator table replaces the series result; it carries the attributes copied
            // from the input data, not the series array itself.
            result = cd;
        }

		return result;
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Gets the point size to use in creating the output data series
	 * 
	 * @param context
	 * @return point size (in milliseconds)
	 * @throws EvaluationException
	 */
	private long getPointSize(Map context) throws EvaluationException {
		ViewLogger vl = this.getViewLogger();
		String summary = getPropString("summary-type", context);
		vl.debug("summary-type" + ": " + summary);

		if (null == summary) {
            throw new EvaluationException(this, "Unable to determine point size required to generate time-based data series of forecasted values.");
		}

		// summary-type is required. The only non-numeric value accepted is "false", which keeps
		// this default of one hour, 3,600,000 ms; any other unparsable text throws.
		long pointSize = 60*60*1000;
		try {
			// Summary type is in seconds and the fraction is dropped. Example: "300" gives 300,000
			// ms and "1.5" gives 1,000 ms.
			pointSize = (long) Double.parseDouble(summary);
			pointSize *= 1000;
		} catch(Exception e) {
			if (!"false".equals(summary)) {
				throw new EvaluationException(this, "Unable to determine point size. Invalid summary-type: " + summary);
			}
		}

		vl.debug("Point Size: " + pointSize);

		return pointSize;
	}

	/**
	 * Gets the moving average period property value
	 * 
	 * @param inputDataSetSize
	 * @param context
	 * @return
	 * @throws EvaluationException
	 */
	private int getMovingAveragePeriod(int inputDataSetSize, Map context) throws EvaluationException {
		ViewLogger vl = this.getViewLogger();
		Integer period = getPropInteger(PERIOD, context);
		// With no period set, the average spans every input point, e.g. 12 points give a period of
		// 12. An explicit value must be 2 or more and has no upper check here.
		if (null == period) {
			period = inputDataSetSize; // Period is default to number of data points
			vl.debug("\"" + MOVING_AVERAGE + "\" period defaulting to: " + period);
		} else {
			vl.debug("\"" + MOVING_AVERAGE + "\" period: " + period);
			if (period < 2) {
				throw new EvaluationException(this, "\"" + MOVING_AVERAGE + "\" forecasting model: Input period value must be at least 2" );
			}
		}
		
		return period;
	}

	/**
	 * Gets the weighted moving average weights value
	 * 
	 * @param inputDataSetSize
	 * @param context
	 * @return
	 * @throws EvaluationException
	 */
	private double[] getWeightedMovingAverageWeights(int inputDataSetSize, Map context) throws EvaluationException {
		ViewLogger vl = this.getViewLogger();
		double[] weights = null;
		
		String weightsString = getPropString(WEIGHTS, context);
		if (null == weightsString) {
			// Default weights
			// ((n+1-i)/(n*(n+1)/2))  For i = 1 to n
			double denominator = 0.0;		
			// The loop sums 1 through n, giving n(n+1)/2, so the weights add to 1 and fall from
			// first to last. For n = 3 the sum is 6 and the weights are 3/6, 2/6 and 1/6.
			for (int index = 1; index <= inputDataSetSize; index++) {
				denominator += index;			
			}
			
			vl.debug("\"" + WEIGHTED_MOVING_AVERAGE + "\" weights: Generating default");
			vl.debug("\"" + WEIGHTED_MOVING_AVERAGE + "\" weights denominator: " + denominator);
			weights = new double[inputDataSetSize];
			int index2 = 1; // 1 based index for equation
			for (int index = 0; index < inputDataSetSize; index++) {
				weights[index] = (inputDataSetSize + 1 - index2)/denominator;
				index2++;
			}			
		} else {
			vl.debug("\"" + WEIGHTED_MOVING_AVERAGE + "\" weights: " + weightsString);
			// The -1 limit keeps trailing empty fields, so "0.5,0.5," gives three entries and the
			// empty one fails parsing instead of being dropped.
			List<String> ws = Arrays.asList(weightsString.split(",", -1));
			if (ws.size() < 2) {
				throw new EvaluationException(this, "\"" + WEIGHTED_MOVING_AVERAGE + "\" forecasting model requires at least two input weight values: " + weightsString);
			}
			
			weights = new double[ws.size()];
			int index = 0;
			// index advances only after a successful parse; a bad entry throws, so the loop cannot
			// stall.
			while (index < ws.size()) {
				try {
					weights[index] = Double.parseDouble(ws.get(index));
					index++;
				}
				catch (Exception e) {
					throw new EvaluationException(this, "\"" + WEIGHTED_MOVING_AVERAGE + "\" forecasting model: Invalid input weight values: " + weightsString);
				}
			}
		}
		
		return weights;
	}

	/**
	 * Gets the Polynomial Regression polynomial order
	 * 
	 * @param context
	 * @return
	 * @throws EvaluationException
	 */
	private int getPolynomialOrder(Map context) throws EvaluationException {
		Integer order = getPropInteger(POLYNOMIAL_ORDER, context);
		if (null == order) {
			throw new EvaluationException(this, "\"" + POLYNOMIAL_REGRESSION + "\" forecasting model: Missing input: " + POLYNOMIAL_ORDER);
		}
		
		getViewLogger().debug("\"" + POLYNOMIAL_REGRESSION + "\" " + POLYNOMIAL_ORDER + ": " + order);

		// Order 0 is allowed. The caller passes order + 1 as the coefficient count, so order 2
		// gives three coefficients.
		if (order<0) {
			throw new EvaluationException(this, "\"" + POLYNOMIAL_REGRESSION + "\" forecasting model: Input " + POLYNOMIAL_ORDER + " value must be at least 0" );
		}
		
		return order;
	}

	/**
	 * Get Simple/Double/Triple a Best-Fit Model instance
	 * 
	 * @param modelType
	 * @param dataSet
	 * @param context
	 * @return Exponential Smoothing Model
	 * @throws EvaluationException
	 */
	private ForecastingModel getExpBestFitModel(String modelType, DataSet dataSet, Map context) throws EvaluationException {
		Boolean generateModel = getPropBoolean(EXPONENTIAL_BEST_FIT, context);
		if (null == generateModel) {
			throw new EvaluationException(this, "Missing Exponential Model input: " + EXPONENTIAL_BEST_FIT);
		}
		
		ViewLogger vl = getViewLogger();
		vl.debug("Exponential Model " + EXPONENTIAL_BEST_FIT + ": " + generateModel);
		
        ForecastingModel m = null;
        // When best fit is false the method returns null, and the caller builds the model from
        // explicit smoothing constants. The model type is only checked on the best-fit path.
        if (generateModel) {
			if (SIMPLE_EXPONENTIAL.equals(modelType)) {
				m = SimpleExponentialSmoothingModel.getBestFitModel(dataSet);
				vl.debug("Simple Exponential alpha: " + ((SimpleExponentialSmoothingModel)m).getAlpha());
			}
			else if (DOUBLE_EXPONENTIAL.equals(modelType)) {
				m = DoubleExponentialSmoothingModel.getBestFitModel(dataSet);
				vl.debug("Double Exponential alpha: " + ((DoubleExponentialSmoothingModel)m).getAlpha());
				vl.debug("Double Exponential gamma: " + ((DoubleExponentialSmoothingModel)m).getGamma());
			}
			else if (TRIPLE_EXPONENTIAL.equals(modelType)) {
				m = TripleExponentialSmoothingModel.getBestFitModel(dataSet);
				vl.debug("Triple Exponential alpha: " + ((TripleExponentialSmoothingModel)m).getAlpha());
				vl.debug("Triple Exponential beta: " + ((TripleExponentialSmoothingModel)m).getBeta());
				vl.debug("Triple Exponential gamma: " + ((TripleExponentialSmoothingModel)m).getGamma());
			}
			else {
				throw new EvaluationException(this, "Invalid Exponential Model Type: " + modelType);
			}
		}
		
		return m;
	}

	/**
	 * Gets the Simple Exponential approach property
	 *  
	 * @param context
	 * @return Approach value
	 * @throws EvaluationException
	 */
	private int getSimpleExpApproach(Map context) throws EvaluationException {
		int approach;
		
		String approachString = getPropString(SIMPLE_EXP_APPROACH, context);
		if (null == approachString) {
			throw new EvaluationException(this, "\"" + SIMPLE_EXPONENTIAL + "\" forecasting model: Missing input: " + SIMPLE_EXP_APPROACH);
		}
		
		getViewLogger().debug("\"" + SIMPLE_EXPONENTIAL + "\" " + SIMPLE_EXP_APPROACH + ": " + approachString);
		
		// contentEquals makes the match exact and case-sensitive, so "hunter" is rejected; the
		// resulting 1 or 2 is passed unchanged to the SimpleExponentialSmoothingModel constructor.
		if (SIMPLE_EXP_HUNTER.contentEquals(approachString)) {
			approach = 1; // Hunter
		}
		else if (SIMPLE_EXP_ROBERTS.contentEquals(approachString)) {
			approach = 2; // Roberts
		}
		else {
			throw new EvaluationException(this, "\"" + SIMPLE_EXPONENTIAL + "\" forecasting model: Input " + SIMPLE_EXP_APPROACH + " is not valid: " + approachString);
		}
		
		return approach;
	}

	/**
	 * Gets the smoothing constant value
	 * 
	 * @param model type of exponential model
	 * @param smoothingConstant name of smoothing constant
	 * @param context
	 * @return smoothing constant value
	 * @throws EvaluationException
	 */
	private double getExpSmoothingConstantValue(String model, String smoothingConstant, Map context) throws EvaluationException {
		Double value = getPropDouble(smoothingConstant, context);
		if (null == value) {
			throw new EvaluationException(this, "\"" + model + "\" forecasting model: Missing input: " + smoothingConstant );
		}
		
		getViewLogger().debug("\"" + model + "\" " + smoothingConstant + ": " + value);

		// Both ends are inclusive, so 0.0 and 1.0 pass and 1.01 is rejected.
		if (value < 0.0 || value > 1.0) {
			throw new EvaluationException(this, "\"" + model + "\" forecasting model: Input " + smoothingConstant + " value must be in the range 0.0 to 1.0" );
		}
		
		return value;
	}
	
	/**
	 * Get the number seasonality data points of the input time series
	 * 
	 * @param inputDataSetSize
	 * @return seasonality points value
	 */
	private int getSeasonalityPoints(int inputDataSetSize, Map context) throws EvaluationException {
		int seasonality;

		ViewLogger vl = this.getViewLogger();
		// Integer division halves the input size, with a floor of 1: 7 points give a limit of 3,
		// and 1 point gives 1.
		int pointsLimit = Integer.max(1, inputDataSetSize/2);
		
		Integer value = getPropInteger(SEASONALITY_POINTS, context);
		vl.debug("\"" + TRIPLE_EXPONENTIAL + "\" seasonality-points limit: " + pointsLimit);
		if (null == value) {
			value = pointsLimit;
			vl.debug("\"" + TRIPLE_EXPONENTIAL + "\" seasonality-points defaulting to: " + value);
		} else {
			vl.debug("\"" + TRIPLE_EXPONENTIAL + "\" seasonality-points: " + value);
			// Out-of-range values are clamped to the limit rather than rejected. With 8 input
			// points, 10 becomes 4, and so does 0.
			if (value < 1 || value > pointsLimit) {
				value = pointsLimit;
				vl.debug("\"" + TRIPLE_EXPONENTIAL + "\" seasonality-points: adjusted value: " + value);
			}
		}
		
		seasonality = value;
		
		return seasonality;
	}
	
	/**
	 * Add a data point to a DataSet. Note: Maps "time" to the index.
	 * 
	 * @param dataSet
	 * @param timeIndex
	 * @param value
	 */
	private void addDataPoint(DataSet dataSet, int timeIndex, double value) {
	
		// The observation is the dependent value and the time index is the only independent value,
		// so gaps appear as skipped indices, not as timestamps.
		DataPoint dp = new Observation(value);
		dp.setIndependentValue(TIME_VARIABLE, timeIndex);
		dataSet.add(dp);
	}
	
	private void logAccuracyIndicatorMaps() {
		ViewLogger vl = getViewLogger();
		vl.debug("Accuracy Indicator Values:");
		
		for (String dataSeriesName:accuracyIndicatorMaps.keySet()) {
			vl.debug("  " + dataSeriesName + ":");
			
			Map<String, Double> indicatorMap = accuracyIndicatorMaps.get(dataSeriesName);
			for (String indicator:indicatorMap.keySet()) {
				Double value = indicatorMap.get(indicator);
				// Series names and indicator keys come out in TreeMap sort order.
				vl.debug("    " + indicator + ": " + String.format("%e", value));
			}
		}
	}
	
	/**
	 * Gets the model accuracy indicator map
	 * 
	 * @param model
	 * @return Accuracy Indicator Map
	 */
	private Map<String, Double> getAccuracyIndicatorMap(ForecastingModel model) {
		Map<String, Double> indicatorMap = new TreeMap<String, Double>();
		
		// processSeries calls this only after model.init and model.forecast, so the library values
		// describe the fitted model.
		indicatorMap.put(ACCURACY_AIC, model.getAIC());
		indicatorMap.put(ACCURACY_BIAS, model.getBias());
		indicatorMap.put(ACCURACY_MAD, model.getMAD());
		indicatorMap.put(ACCURACY_MAPE, model.getMAPE());
		Double mse = model.getMSE();
		indicatorMap.put(ACCURACY_MSE, mse);
		// The root is taken only when MSE is a number; a NaN MSE is stored as NaN. An MSE of 4.0
		// gives 2.0.
		Double smse = mse;
		if (!mse.isNaN()) {
			smse = Math.sqrt(mse);
		}
		indicatorMap.put(ACCURACY_SMSE, smse);
		indicatorMap.put(ACCURACY_SAE, model.getSAE());
		
		return indicatorMap;
	}
	
	/**
	 * Convert the input series into a forecasted series and insert into the affected output series array or just return a
	 * new series array if the param result is null.
	 * 
	 * @param context
	 * @param result
	 * @param series
	 * @return
	 * @throws EvaluationException
	 */
	
	private SeriesArray processSeries(Map context, final SeriesArray result, Series series) throws EvaluationException {

		ViewLogger vl = getViewLogger();

		// Fewer than two points throws here.
		if (series.size() < 2) {
			throw new EvaluationException(this, "Not enough data points to generate forecast (min = 2)");
		}
		
		SeriesArray resultSeries = result;
		
		// With no shared array, a new one named after the input series is returned. Otherwise
		// output is appended to the caller's array, and that same array is returned.
		if (null == resultSeries) {
			resultSeries = new SeriesArray(series.getName());
		}
		
		// set up resultSeries according to the display data, projection data & accuracy-indicators properties.
		
		if (null == accuracyIndicatorsPropertyValue) {
		    // In series mode the input itself is added ahead of its forecast only when
		    // display-data is true and projected-value is false.
		    boolean displayData = getPropBoolean(DISPLAY_DATA, context);
		    boolean projectedValue = getPropBoolean(PROJECTED_VALUE, context);
		    if (displayData && !projectedValue) {
                resultSeries.setAttributes(series);
                resultSeries.add(series);
            }
        }

		// point size is in milliseconds
		long pointSize = getPointSize(context);
		String pointSizeProperty = getProjectionPointSizeProperty();
		// pointSizeType, from the base class, controls how incrementTimeStamp steps; DEFAULT skips
		// the alignment below.
		POINT_SIZE_TYPE pointSizeType = getProjectedPointSizeType(pointSizeProperty, pointSize);
		
		// The context must hold a ReportIntervalDefinition under "interval". Its start and end
		// bound the leading and trailing gaps and the first output timestamp.
		ReportIntervalDefinition reportInterval = (ReportIntervalDefinition)context.get("interval");		
		long start = reportInterval.getStart().getTime();
		long end = reportInterval.getEnd().getTime();
		if (vl.isDebugEnabled()) {
			vl.debug("Start: " + new Date(start));
			vl.debug("End: " + new Date(end));
		}

		if (POINT_SIZE_TYPE.DEFAULT != pointSizeType) {
			// Align start and end timestamps to point size type
			start = getAlignedTimeStamp(start, pointSizeType, true);
			end = getAlignedTimeStamp(end, pointSizeType, false);
			if (vl.isDebugEnabled()) {
				vl.debug("Aligned Start: " + new Date(start));
				vl.debug("Aligned End: " + new Date(end));
			}
		}

		String modelType = getPropString(MODEL_TYPE, context);
		if (null == modelType) {
			throw new EvaluationException(this, "Missing input forecasting model type");
		}
		
		// Create Input DataSet; data gaps are included only for the polynomial and regression model types
		
		List<Pair<Integer, Integer>> gaps = new ArrayList<Pair<Integer, Integer>>();
		
		boolean includeGapsInInputData = false;
		// Only these three models get gaps as extra indices. The others see the points back to
		// back, though their interior gaps are still recorded in gaps for placing output
		// timestamps.
		if (DEFAULT_MODEL.equals(modelType) || POLYNOMIAL_REGRESSION.equals(modelType) || REGRESSION.equals(modelType)) {
			includeGapsInInputData = true;
		}
		
		DataSet inputDataSet = new DataSet();
		XYSeries values = series.getValues();
		XYDataItem item = values.getDataItem(0);
		final long firstDataPointTime = item.getX().longValue();
		long timeStamp = firstDataPointTime;
		int totalGapSize = 0;
		// A leading gap from the interval start to the first point shifts that point's time index:
		// if addDataGap counts three missing points, the first point gets index 3.
		if (includeGapsInInputData && start < firstDataPointTime) {
			totalGapSize = addDataGap(gaps, 0, pointSize, pointSizeType, start, firstDataPointTime);
		}
		vl.debug("First DataPoint: " + new Date(firstDataPointTime));
		addDataPoint(inputDataSet, totalGapSize, item.getY().doubleValue());

		// timeStamp is the expected time of each point, one step after the previous expected time.
		// A point later than that reveals a gap; a point at or before it is taken as is.
		for (int index=1; index<values.getItemCount(); index++) {
			timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
			item = values.getDataItem(index);
			
			// The gap is recorded for every model, keyed by the index of the point after it, but
			// adds to totalGapSize only for gap-including models. With hourly points at 0h, 1h and
			// 4h, the third is expected at 2h. If the gap counts two points, the expected time
			// moves to 4h, and that point gets time index 4 instead of 2.
			if (timeStamp < item.getX().longValue()) {
				// Check for data gap
				int gapSize = addDataGap(gaps, index, pointSize, pointSizeType, timeStamp, item.getX().longValue());
				if (includeGapsInInputData) {
					totalGapSize += gapSize;
				}
				// Sync calculated timeStamp with the actual timeStamp of the data point
				for (int gapIndex=0; gapIndex<gapSize; gapIndex++) {
					timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
				}
			}
			
			addDataPoint(inputDataSet, index+totalGapSize, item.getY().doubleValue());
		}
		
		if (includeGapsInInputData) {
			// item still holds the last point here, so the trailing gap runs from one step after
			// it to the interval end. It adds output indices but no input points.
			long nextTimeStamp = incrementTimeStamp(item.getX().longValue(), pointSize, pointSizeType);
			if (nextTimeStamp < end) {
				int gapSize = addDataGap(gaps, values.getItemCount(), pointSize, pointSizeType, nextTimeStamp, end);
				totalGapSize += gapSize;
			}
		}
		
		vl.debug("Input Points: " + inputDataSet.size());
		vl.debug("Total Gap Size: " + totalGapSize);
		
		// Generate Model by selected type and gather sufficient parameters
		
		ForecastingModel model = null;
		int seasonality = 0;
		
		// Each branch either leaves model non-null or throws; errors from getBestForecast are
		// rethrown as EvaluationException.
		if (DEFAULT_MODEL.equals(modelType)) {
			try {
				model = Forecaster.getBestForecast(inputDataSet);
			} catch(Exception e) {
		    	throw new EvaluationException(this, "Forecasting library exception: " + e);
		    }
		} else if (MOVING_AVERAGE.equals(modelType)) {
			int period = getMovingAveragePeriod(inputDataSet.size(), context);
			model = new MovingAverageModel(period);
		} else if (WEIGHTED_MOVING_AVERAGE.equals(modelType)) {
			double[] weights = getWeightedMovingAverageWeights(inputDataSet.size(), context);
			model = new WeightedMovingAverageModel(weights);
		} else if (REGRESSION.equals(modelType)) {
			model = new RegressionModel(TIME_VARIABLE);
		} else if (POLYNOMIAL_REGRESSION.equals(modelType)) {
			int polynomialOrder = getPolynomialOrder(context);
			model = new PolynomialRegressionModel(TIME_VARIABLE, polynomialOrder + 1); // # coefficients = order + 1
		} else if (SIMPLE_EXPONENTIAL.equals(modelType)) {
			model = getExpBestFitModel(SIMPLE_EXPONENTIAL, inputDataSet, context);
			if (null == model) {
				int approach = getSimpleExpApproach(context);
				double alpha = getExpSmoothingConstantValue(SIMPLE_EXPONENTIAL, EXPONENTIAL_ALPHA, context);
				model = new SimpleExponentialSmoothingModel(alpha, approach);			
			}
		} else if (DOUBLE_EXPONENTIAL.equals(modelType)) {
			model = getExpBestFitModel(DOUBLE_EXPONENTIAL, inputDataSet, context);
			if (null == model) {
				double alpha = getExpSmoothingConstantValue(DOUBLE_EXPONENTIAL, EXPONENTIAL_ALPHA, context);
				double gamma = getExpSmoothingConstantValue(DOUBLE_EXPONENTIAL, EXPONENTIAL_GAMMA, context);
				model = new DoubleExponentialSmoothingModel(alpha, gamma);
			}
		} else if (TRIPLE_EXPONENTIAL.equals(modelType)) {
			// seasonality is set only in this branch and stays 0 for every other model. The time
			// variable and periods per year are set on the input before the best-fit search, so it
			// fits with that season length.
			seasonality = getSeasonalityPoints(inputDataSet.size(), context);
			
			inputDataSet.setTimeVariable(TIME_VARIABLE);
		    inputDataSet.setPeriodsPerYear(seasonality);
			
			model = getExpBestFitModel(TRIPLE_EXPONENTIAL, inputDataSet, context);
			
			if (null == model) {
				double alpha = getExpSmoothingConstantValue(DOUBLE_EXPONENTIAL, EXPONENTIAL_ALPHA, context);
				double beta = getExpSmoothingConstantValue(DOUBLE_EXPONENTIAL, EXPONENTIAL_BETA, context);
				double gamma = getExpSmoothingConstantValue(DOUBLE_EXPONENTIAL, EXPONENTIAL_GAMMA, context);
				model = new TripleExponentialSmoothingModel(alpha, beta, gamma);
			}
		} else {
			throw new EvaluationException(this, "Unsupported input forecasting model type: " + modelType);
		}
		
		vl.debug("Selected Forecasting Model: " + model.getForecastType());
		
		// Create Output data set and generate Forecasted series
		
		double days = getPropDouble(PROJECTION, context);
		// The base class turns the projection days into a count of points.
		vl.debug("Projection Days: " + days);
		long projectionSizePoints = getProjectionSizePoints(days, pointSize, pointSizeType);
		vl.debug("Projection Points: " + projectionSizePoints);
		// For triple smoothing the projection is capped at one season, e.g. 30 projected points
		// with seasonality 7 become 7.
		if (seasonality > 0 && seasonality < projectionSizePoints) {
			projectionSizePoints = seasonality;
			vl.debug("\"" + TRIPLE_EXPONENTIAL + "\"" + " projection limited to " + seasonality + " points");
		}

		// Output indices cover the input points and the projection. For gap-including models they
		// also cover every leading, interior and trailing gap index, so they line up with the
		// input's time indices.
		long totalPoints = inputDataSet.size() + projectionSizePoints;
		if (includeGapsInInputData) {
			totalPoints += totalGapSize;
		}
		
		vl.debug("Output Points: " + totalPoints);
		// Every output point starts at 0.0 with time index 0 to totalPoints - 1. After init fits
		// the model to the input, model.forecast replaces the values.
		DataSet outputDataSet = new DataSet();
		for (int index=0; index < totalPoints; index++) {
			addDataPoint(outputDataSet, index, 0.0);  
		}
			
		model.init(inputDataSet);
		model.forecast(outputDataSet);

		// Update accuracy indicator maps
		String forecastSeriesName = series.getName() + "(forecast)";
		// Indicators are recorded whether series or indicator output is returned.
		accuracyIndicatorMaps.put(forecastSeriesName, getAccuracyIndicatorMap(model));

		// Create forecast series after filling in any data gaps if not requesting indicators
		if (null == accuracyIndicatorsPropertyValue) {
			// For gap-including models nextGap stays null, because their gaps are already indices
			// in the output. Other models step over each recorded gap by timestamp only.
			Pair<Integer, Integer> nextGap = null;
			ListIterator<Pair<Integer, Integer>> gapIterator = gaps.listIterator();
			
			// Get first gap
			if (!includeGapsInInputData) {
				if (gapIterator.hasNext()) {
					nextGap = gapIterator.next();
				}
			}
			
			Series forecastSeries = new Series(forecastSeriesName);
			forecastSeries.setAttributes(series); // copy tags
			forecastSeries.setProperty("trend", "trend"); // Indicate this is a synthetic or filled in data series
			Iterator<DataPoint> it = outputDataSet.iterator();
			// Gap-including output starts at index 0 of the leading gap, which is the earlier of
			// the interval start and the first point. Other models start at the later of the two.
			if (includeGapsInInputData) {
				timeStamp = Math.min(start, firstDataPointTime);
			} else {
				timeStamp = Math.max(start, firstDataPointTime);
			}
			
			for (int index=0; index<totalPoints && it.hasNext(); index++) {
				// A gap is keyed by the index of the point after it, so the timestamp jumps by the
				// gap size just before that point is placed.
				if ((null != nextGap) && index == nextGap.getFirst()) {
					// Skip over the gap by incrementing timeStamp
					int gapSize = nextGap.getSecond();
					vl.debug("Creating gap of " + gapSize + " Points starting at: " + new Date(timeStamp));
					for (int gapIndex=0; gapIndex<gapSize; gapIndex++) {
						timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
					}
					
					// Get next gap
					if (!gapIterator.hasNext()) {
						nextGap = null; // No more gaps
					}
					else {
						nextGap = gapIterator.next();
					}
				}

				// For triple smoothing the first seasonality indices add no point, but the
				// timestamp still advances. addOrUpdate replaces any point already on the same
				// date.
				if (seasonality <=0 || index >= seasonality) {
					// Add data point
					DataPoint dp = it.next();
					Date date = new Date(timeStamp);
					double value = dp.getDependentValue();
					
					forecastSeries.addOrUpdate(date, value);
				}
				
				timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
			} // for

			boolean displayData = getPropBoolean(DISPLAY_DATA, context);
			boolean projectedValue = getPropBoolean(PROJECTED_VALUE, context);
			// projected-value reduces the forecast to its last point, the furthest projected
			// value; otherwise the whole forecast series is added.
			if (projectedValue) {
			    Series fs = new Series(forecastSeriesName);
			    // keep only the last forecasted data point
                fs.addOrUpdate(forecastSeries.getLast().getDate(),forecastSeries.getLast().getValue());
                resultSeries.add(fs);
            } else resultSeries.add(forecastSeries);
		}
		
		return resultSeries;
	}
}
