package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jep.Interpreter;
import jep.SharedInterpreter;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Generates a Prophet time series forecast for each time series in the input.
 * The length of the forecast is defined by the function input @ref #PROJECTION .
 */
public class ProphetFunction extends BaseForecastFunction {


	public static final String NAME = "prophet";

	/**
	 * Days to project into the future.
	 */
	public static final String PROJECTION = "projection";

	/**
	 * Valid values are : auto, True, False or a positive integer value.
	 * See Prophet function, library descriptions for valid value definition
	 */
	public static final String DAILY_SEASONALITY = "daily_seasonality";

	/**
	 * (optional) Allows a user to define their own Python Script (advanced operation)
	 */
	public static final String SCRIPT_TEXT = "script_text";
	
	/**
	 * Add the time series data used to the returned time series 
	 * points definition.  (Optional)
	 */
	public static final String DISPLAY_DATA = "display-data";

	/**
	 * Include only the forecast value, not the time series of
	 * forecast points.
	 */
	public static final String PROJECTED_VALUE = "projected-value";
	
	/** The python script variable holding the returned table */
	private static final String RETURN_VAR_NAME = "ret";

	private Long projection = null;

	/** Point size in milliseconds used to space the future periods */
	private long pointSizeMillis = 60 * 60000;

	private String daily_seasonality = null;
	
	/** values for python script level string based parameters */
	public static final String AUTO = "auto";
	public static final String TRUE = "True";	 
	public static final String FALSE = "False";

	/** Int argument for projection time period to project into the future */
	public static final int PROJECTION_DEFAULT = 1;
	
	
	/** Privileged evaluation Context	 */
	private Map evalContext = null;
	
	/**
	 * Constructor.
	 */
	public ProphetFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
		this.evalContext = evalContext;
		Data data = inputs.get(0).evaluate(evalContext, getViewLogger());
		return processData(data);
	}

	public Data processData(Data data) throws EvaluationException {
		Data result = null;

		ViewCapabilityPolicy.requireFunctionExecution(this, null);
		
		if (data instanceof Series) {
			if (((Series) data).hasData()) {
				result = processSeries(null, (Series)data);
			}
			else {
				result = new SeriesArray(data.getName());
			}
		}
		else if (data instanceof SeriesArray) {
			result = new SeriesArray(data.getName());
			Data d = null;
			Series series = null;
			ListIterator<Data> seriesListIterator = ((SeriesArray) data).getItems().listIterator();
			while (seriesListIterator.hasNext()) {
				d = seriesListIterator.next();
				series = (Series) d;
				processSeries((SeriesArray)result, series);
			}
			
			result.setAttributes(data);
		}
		else {
			throw new EvaluationException(this, "Unsupported input type.");
		}
		
		//copy attributes over from input data object 
		result.setAttributes(data);		

		return result;
	}


	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Get point size represented in milliseconds.
	 * Point size is defined as a long term time range value for all points.
	 * numeric (in seconds) or "false" are supported values
	 * @return number of milliseconds between data points in the series
	 * @throws EvaluationException if point size cannot be determined.
	 */
	private long getPointSize() throws EvaluationException {
		ViewLogger vl = getViewLogger();
		String summary = getPropString("summary-type", evalContext);
		vl.debug("summary-type" + ": " + summary);
		if (null == summary) {
			throw new EvaluationException(this, "Unable to determine point size required to generate time-based data series of forecasted values.");
		}
		long pointSize = 60 * 60000;
		try {
			pointSize = (long) Double.parseDouble(summary);
			pointSize *= 1000; // in milliseconds
		}
		catch (Exception e) {
			if (!"false".equals(summary)) {
				throw new EvaluationException(this, "Unable to determine point size. Invalid "+"summary-type"+": " + summary);
			}
			//ok to be false. use default value
		}
		vl.debug("Point Size: " + pointSize);
		return pointSize;
	}


	/**
	 * @return value to assign to fit parameter daily_seasonality
	 * @throws EvaluationException if daily_seasonality value is invalid
	 */
	private String getDailySeasonality() throws EvaluationException {
		String value = getPropString(DAILY_SEASONALITY, evalContext);
		if (null == value) {
			throw new EvaluationException(this, "Missing Prophet function input: "+DAILY_SEASONALITY);
		}

		value = value.trim();
		ViewLogger vl = getViewLogger();
		vl.debug("daily_seasonality: " + value);
		boolean isValid = false;
		if (AUTO.contentEquals(value) || TRUE.equals(value) || FALSE.equals(value)) {
			isValid = true;
		}
		else {
			try {
				int intValue = Integer.parseInt(value);
				isValid = (intValue > 0);
			}
			catch (NumberFormatException nfe) {}
		}

		if (!isValid) {
			throw new EvaluationException(this, "Prophet function input: "+DAILY_SEASONALITY+" must be "+
					TRUE + ", " + FALSE + ", " + AUTO + " or a positive integer " +
					"representing the Fourier terms to generate.");
		}

		// format for python script
		if (AUTO.contentEquals(value)) {
			value = "'" + value + "'";
		}
		
		return value;
	}


	/**
	 * Get any user defined script to override the default generated script
	 * @return the users script or null if not provided
	 * @throws EvaluationException 
	 */
	private String getUserScript() throws EvaluationException {
		String value = getPropString(SCRIPT_TEXT, evalContext);
		if (null == value) {
			throw new EvaluationException(this, "Missing Prophet function input: "+SCRIPT_TEXT);
		}

		value = value.trim();
		if (value.isEmpty()) {
			value = null;
		}
		
		return value;
	}
	
	
	/**
	 * Verify and set function inputs
	 * @throws EvaluationException 
	 */
	private void setFunctionInputs() throws EvaluationException {
		daily_seasonality = DAILY_SEASONALITY + "=" + getDailySeasonality();
	}

	
	/**
	 * @return the python script to compute the forecasting value
	 */
	private String getProphetScript() {
		final String RET_ST;
		RET_ST =
				"import pandas as pd\n" +
				"import datetime\n" +
				"from prophet import Prophet\n" +
				"\n" +
				"# Create a data list from the input data series\n" +
				"dataList = []\n" +
				"for item in data:\n" +
					"  t  = item.getDate().getTime()  # milliseconds\n" +
					"  dt = datetime.datetime.fromtimestamp(float(t)/1000.)\n" +
					"  v  = item.getValue()\n" +
					"  #logger.debug(\"Row: \" + str(dt) + \" - \" + str(t) + \" : \" + str(v))\n" +
					"  dataList.append([dt, float(v)])\n" +
					"\n" +
				"# create a dataframe from the list\n" +
				"df = pd.DataFrame(dataList, columns=['ds','y'])\n" +
				"\n" +
				"logger.debug(\"Run model\")\n" +
				"\n" +
				"# Run the Prophet forecast\n" +
				"m = Prophet(" + daily_seasonality + ")\n" +
				"logger.debug(\"Run model.\")\n" +
				"m.fit(df)\n" +
				"logger.debug(\"Run model..\")\n" +
				"future = m.make_future_dataframe(periods=" + projection + ", freq=pd.Timedelta(milliseconds=" + pointSizeMillis + "))\n" +
				"logger.debug(\"Run model...\")\n" +
				"forecast = m.predict(future)\n" +
				"logger.debug(\"Run model...Complete\")\n" +
				"\n" +
				"#logger.debug(forecast)\n" +
				"#logger.debug(forecast[['ds', 'yhat']].tail())\n" +
				"\n" +
				"# Convert input data to an AA table, removing time column and all rows, but keeping the value column\n" +
				"tbl = data.toTable()\n" +
				"tbl.removeColumn(0)\n" +
				"tbl.removeRows(0, -1)\n" +
				"\n" +
				"# Add in the forecasted points\n" +
				"for row in forecast.iterrows():\n" +
					"  tbl.addRow([row[1]['yhat']])\n" +
					"\n" +
				"logger.debug(\"Exiting python\")\n" +
				"\n" + RETURN_VAR_NAME + " = tbl"
				;
		
		return RET_ST;
				
	}
	
	/**
	 * Run the python script.
	 * The following variables will be available in the script : 
	 * <pre>
	 * _context : the evaluation context, plus its entries as separate variables.
	 * data : The input Series to forecast on.
	 * logger : assign debugging output to logger.debug(msg).
	 * RETURN_VAR_NAME : the value returned from the python script will be referenced
	 *   by this name.  
	 * </pre>
	 * @param interp The python interpreter
	 * @param series the series data
	 * @return TableData the result of the python script
	 */
	@SuppressWarnings({ "unchecked" })
	private TableData runScript(Interpreter interp, Series series) throws Exception {
		ViewLogger vl = getViewLogger();
		vl.debug("runScript()...");
		
		// make the evalContext available to the python script 
		interp.set("_context", evalContext);
		{
			Map<String, Object> mapContext = new HashMap<String, Object>();
			FunctionUtils.putEvalContextIntoMap(evalContext, mapContext, true);
			Map.Entry<String, Object> entry = null;
			Iterator<Map.Entry<String, Object>> entryIter = mapContext.entrySet().iterator();
			while (entryIter.hasNext()) {
				entry = entryIter.next();
				interp.set(entry.getKey(), entry.getValue());
			}
		}

		// logging for the python script
		interp.set("logger", vl);

		// we currently support one series input for forecasting
		interp.set("data", series);  
		
		// Run the Prophet forecast script
		String script = getUserScript();
		if (null != script) {
			vl.debug("Overridding default Python Script");
		}
		else {
			script = getProphetScript();
		}
		vl.trace("SCRIPT: " + script);
		
		interp.exec(script);

		vl.debug("runScript()...Complete");
		return (TableData) interp.getValue(RETURN_VAR_NAME);		
	}
	
	/**
	 * Process a single Series adding generated forecast if
	 * configured accordingly.
	 * Note that this algorithm needs to insure that gaps in the input
	 * data series are processed into the output series.  Since the 
	 * Prophet library requires a complete time series to calculate future
	 * values accurate to the implicit data point size, we have to determine
	 * gaps in the input series and extract those times while forwarding 
	 * the input series to the Prophet library.  We also have to project
	 * the gaps into any returned Prophet projected data point.
	 * @param result SeriesArray that forecasted series are added to.
	 * @param series Series containing time stamped values.
	 * @return original series plus forecast series.
	 * @throws EvaluationException on errors.
	 */
	private SeriesArray processSeries(SeriesArray result, Series series) throws EvaluationException {
		ViewLogger vl = getViewLogger();
		
		int inputSeriesSize = series.size(); 
		if (inputSeriesSize < 2) {
			throw new EvaluationException(this, "Not enough data points to generate forecast (min = 2)");
		}
		
		if (null == result) {
			result = new SeriesArray(series.getName());
		}

		// If configured to display the time series data
		// add it to SeriesArray as forecast
		boolean displayData = getPropBoolean(DISPLAY_DATA, evalContext);
		boolean projectedValue = getPropBoolean(PROJECTED_VALUE, evalContext);
		if (displayData && !projectedValue) {
			result.setAttributes(series);
			result.add(series);
		}
		
		// Collect and process gaps in the input series
		long pointSize = getPointSize();
		String pointSizeProperty = getProjectionPointSizeProperty();
		POINT_SIZE_TYPE pointSizeType = getProjectedPointSizeType(pointSizeProperty, pointSize);

		int totalGapSize = 0;
		int gapSize = 0;
		List<Pair<Integer,Integer>> gaps = new ArrayList<Pair<Integer,Integer>>();

		XYSeries values = series.getValues();

		XYDataItem item = values.getDataItem(0);
		long firstDataPointTime = item.getX().longValue();
		long timeStamp = firstDataPointTime;
		
		for (int i = 1; i < values.getItemCount(); i++) {
			timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
			
			item = values.getDataItem(i);
			if (timeStamp < item.getX().longValue()) {
				gapSize = addDataGap(gaps, i, pointSize, pointSizeType, timeStamp, item.getX().longValue());
				totalGapSize += gapSize;
				for (int j = 0; j < gapSize; j++) {
					timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
				}
			}
		}
		
		vl.debug("Input Points: " + values.getItemCount());
		vl.debug("Total Gap Size: " + totalGapSize);

		// Process input series with no gaps
		Series seriesWithNoGaps = series;
		if (gaps.size() > 0) {
			// there are gaps, create series with no gaps
			timeStamp = firstDataPointTime;
			seriesWithNoGaps = new Series(series.getName());
			for (int i = 0; i < values.getItemCount(); i++) {
				Date date = new Date(timeStamp);
				item  = values.getDataItem(i);
				seriesWithNoGaps.addOrUpdate(date, item.getY().doubleValue());
				timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
			}
		}
		
		// calculate projection size
		double days = getPropDouble(PROJECTION, evalContext);
		vl.debug("Projection Days: " + days);
		projection = getProjectionSizePoints(days, pointSize, pointSizeType);
		pointSizeMillis = pointSize;
				
		setFunctionInputs();
		
		Interpreter interp = null;
		try {
			TableData tbl = null;
			try {
				// setup jepLibraryPath to find the Jep shared object library
				App.setJepLibraryPath();

				interp = new SharedInterpreter();
				tbl = runScript(interp, seriesWithNoGaps);
			}
			catch (Exception e) {
				throw new EvaluationException(this, e.toString());
			}

			Pair<Integer,Integer> nextGap = null;
			ListIterator<Pair<Integer,Integer>> gapIterator = gaps.listIterator();
			if (gapIterator.hasNext()) {
				nextGap = gapIterator.next();
			}
			
			Series forecastSeries = new Series(series.getName() + "(forecast)");
			forecastSeries.setProperty("trend", "trend");
			
			// Insert all prophet projections with gaps.
			totalGapSize = 0;
			timeStamp = firstDataPointTime;
			for (int i = 0; i < tbl.size(); i++) {
				
				if (null != nextGap && i == nextGap.getFirst().intValue()) {
					gapSize = nextGap.getSecond().intValue();
					vl.debug("Creating gap of " + gapSize + " Points starting at: " + new Date(timeStamp));

					totalGapSize += gapSize;
					for (int j = 0; j < gapSize; j++) {
						timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
					}
					
					if (!gapIterator.hasNext()) {
						nextGap = null;
					}
					else {
						nextGap = gapIterator.next();
					}
				}

				Date date = new Date(timeStamp);
				double value = ((Double)tbl.getCell(i, 0)).doubleValue();
				forecastSeries.addOrUpdate(date, value);
				timeStamp = incrementTimeStamp(timeStamp, pointSize, pointSizeType);
			}
			
			// add forecast series to return series
			if (!projectedValue) {
				result.add(forecastSeries);
			}
			else {
				// only return last point value in result 			
				Series fs = new Series(forecastSeries.getName());
				DataPoint lastPoint = forecastSeries.getLast();
				fs.addOrUpdate(lastPoint.getDate(), lastPoint.getValue());
				result.add(fs);
			}

		}
		finally {
			if (null != interp) {
				try {
					interp.close();	
				}
				catch (Exception e) {
					vl.error(e.toString());
				}
			}
		}

		return result;
	}

}
