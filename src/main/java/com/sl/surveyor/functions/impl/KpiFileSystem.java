package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.utils.MathUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * This Analytics function provides methods to perform validation on the raw data 
 * used in calculating fields with Health, Risk, and Days to Full.
 * 
 * It also provides method calculation of these fields.
 *
 */
public class KpiFileSystem { 
	private double healthLowThreshold = 33.4;
	private double healthHighThreshold = 50;
	private double riskLowThreshold = 50;
	private double riskHighThreshold = 66.6;
	
	public KpiFileSystem() {
        String kpiDatasourceName   = App.getConfig().getKpiDatasourceName();	
		Datasource kpiDatasource = App.getData().getDatasourceByName(kpiDatasourceName);
		Map<String, Object> dynamicProperties = kpiDatasource.getDynamicProperties();
		// Thresholds come from the KPI datasource's dynamic properties as maps keyed "low" and
		// "high". A missing map or key keeps the default above, so each bound can be overridden
		// alone.
		HashMap<String, Double> health = this.getThresholdMap(dynamicProperties.get("healthThreshold"));
		if (null != health.get("low")) this.healthLowThreshold = health.get("low");
		if (null != health.get("high")) this.healthHighThreshold = health.get("high");
		HashMap<String, Double> risk = this.getThresholdMap(dynamicProperties.get("riskThreshold"));
		if (null != risk.get("low")) this.riskLowThreshold = risk.get("low");
		if (null != risk.get("high")) this.riskHighThreshold = risk.get("high");
	}
	
	/**
	 * Takes fixed thresholds without reading the configured datasource.
	 */
	KpiFileSystem(double healthLowThreshold, double healthHighThreshold, double riskLowThreshold, double riskHighThreshold) {
		this.healthLowThreshold = healthLowThreshold;
		this.healthHighThreshold = healthHighThreshold;
		this.riskLowThreshold = riskLowThreshold;
		this.riskHighThreshold = riskHighThreshold;
	}

	/**
	 * This map returns the health or risk thresholds set in the ui.
	 * A hash of strings will be return with the values mapped to 
	 * low and high
	 */
	private HashMap<String, Double> getThresholdMap(Object obj) {
		// Anything that is not a HashMap, including null, yields an empty map, so the defaults
		// stay.
		if(null != obj && obj instanceof HashMap) {
			return (HashMap<String, Double>)obj;
		}	

		return new HashMap<String, Double>();
	}

	/**
	 * Step 1 validation on series array to verify series has enough points to 
	 * calculate KPIs. Points required is dependent on service hour range. Number 
	 * of points required is service hour range minus one times 23 (23 for a range
	 * of 1), and 483 for a range of 24 or more.
	 * 
	 * @param seriesArray
	 * @param serviceHourRange
	 * @return SeriesArray
	 */
	public SeriesArray stepOneValidation(SeriesArray seriesArray, Integer serviceHourRange) {
		SeriesArray result = new SeriesArray("");	
		result.setAttributes(seriesArray);
		int minNumberPoints = 0;

		//Determine number of points required
		if(serviceHourRange < 24) {
			if(1 == serviceHourRange) {			
				minNumberPoints = 23;
			} else {
				// For example, a range of 12 needs 11 * 23 = 253 points. A range of 2 needs 23,
				// the same as a range of 1. A range below 1 gives a non-positive minimum, so every
				// series passes.
				minNumberPoints = (serviceHourRange - 1) * 23;
			}
		} else {
			// 483 is 21 * 23, the same as a range of 22.
			minNumberPoints = 483;	
		}

		//Functionality to remove any series which does not have enough points
		for(int index = 0; index < seriesArray.getSize(); index++) {
			Series series = (Series) seriesArray.getAt(index);					
			//check for Enough series data.  if it does not..				
			int totalPoints = series.getSize();					
			if (totalPoints >= minNumberPoints) {
				result.leftShift(series);
			} else {									 
			    String fileSystemName = series.getName();
				String metricName = seriesArray.getMetric().toString();
			    getViewLogger().debug("FileSystem Step 1 Validation -> Removed " + fileSystemName + " from "
			    		+ seriesArray.getObject().getName() +  " for " + metricName + " because it has " + totalPoints + " total points but requires " + minNumberPoints);
			}	
		}		
		int beforeCount = seriesArray.getCount();
		int afterCount = result.getCount();
		if (afterCount < beforeCount) {							
		    getViewLogger().debug("FileSystem Step 1 Validation - before " + beforeCount + " after " + afterCount);
		}	
		
		return result;
	}

	/**
	 * Step 2 validation on series array to remove any daily data with too few points
	 * to calculate KPIs, and to reduce each remaining day to its average. Points
	 * required is dependent on service hour range: service hour range minus 1
	 * (1 for a range of 1), and 21 for a range of 24 or more.
	 * @param seriesArray
	 * @param serviceHourRange
	 * @return SeriesArray
	 */
	public SeriesArray stepTwoValidation(SeriesArray seriesArray, Integer serviceHourRange) {		
		SeriesArray result = new SeriesArray("");	
		result.setAttributes(seriesArray);
		
		//create map of all series and points for each series by date as string
		//will be used to verify all dates have required numbr of points
		Map<String,Map<String, List<Entry<Date, Number>>>> seriesArrayMap = new HashMap<String,Map<String, List<Entry<Date, Number>>>>();
		DateFormat df = new SimpleDateFormat("M-d-yy");		
		
		//create maps for each series in the series array
		for(int index = 0; index < seriesArray.getSize(); index++) {	
			Series series = (Series) seriesArray.getAt(index);
			Map<Date, Number> valueMap = series.getValueMap();		
			
			Map<String, List<Entry<Date, Number>>> seriesMap = new HashMap<String, List<Entry<Date, Number>>>();		
	   		
			//for each point in the series, add it to a list for each day in a map
			for(Entry<Date, Number> entry : valueMap.entrySet()) {
				// Points are grouped by calendar day in the JVM default time zone.
				String dateAsString = df.format(entry.getKey());
	   			List<Entry<Date, Number>> dataPointEntryList = seriesMap.get(dateAsString);
	   			if(null == dataPointEntryList) {
	   				dataPointEntryList = new ArrayList<Entry<Date, Number>>();
	   				seriesMap.put(dateAsString, dataPointEntryList);
	   			}
	   			dataPointEntryList.add(entry);
	   		}	 
			
	   		//put the series(s)'s map of list (of points in data) into another map
	   		seriesArrayMap.put(series.getName(), seriesMap);		                
		}
						
		//determine number of points required
		int minNumberPoints = 0;
				
		if(serviceHourRange < 24) {
			if(serviceHourRange == 1) {
				minNumberPoints = 1;
			} else {
				// For example, a range of 12 needs 11 points per day. Ranges of 1 and 2 both need
				// 1.
				minNumberPoints = serviceHourRange - 1;
			}
		} else {
			minNumberPoints = 21;
		}
		
		//Loop through list for each day, if number of points on that day is less than required,
		//skip that day. If there are sufficient points, add a single point at the day's first
		//date holding the average value, and add the series to the result if it has any points
		for (Entry<String, Map<String, List<Entry<Date, Number>>>> fsEntry : seriesArrayMap.entrySet()) {			
			String fileSystem = fsEntry.getKey();
			Series newSeries = new Series(fileSystem);
			newSeries.setAttributes(seriesArray.getSeries(fileSystem));

			Map<String, List<Entry<Date, Number>>> dailyPointsMap = fsEntry.getValue();		  		
			// Days are visited in hash order, not date order. Each kept day becomes one point at
			// the first entry met for that day, holding the mean. For example, 10, 20 and 30 give
			// 20.
			for (Entry<String, List<Entry<Date, Number>>> dailyPointsEntry : dailyPointsMap.entrySet()) {
				String stringDate = dailyPointsEntry.getKey();
				List<Entry<Date, Number>> dataPoints = dailyPointsEntry.getValue();
				if (dataPoints.size() < minNumberPoints) {							
				    String message = "FileSystem Step 2 Validation -> Remove " + fileSystem + " date " + stringDate +
				    		" has " + dataPoints.size() + " points and needs " + minNumberPoints;
				    getViewLogger().debug(message);
				} else {		
					double sum = 0;
					for (Entry<Date, Number> point : dataPoints) {
						sum += point.getValue().doubleValue();
					}
					double dailyAvg = sum / dataPoints.size();
					newSeries.leftShift(new DataPoint(dataPoints.get(0).getKey(), dailyAvg));
				}
			}
			// A series whose days were all too sparse is dropped entirely.
			if(! newSeries.isEmpty()) {
				result.leftShift(newSeries);
			}			
		}					
		
		int beforeCount = seriesArray.getCount();
		int afterCount = result.getCount();
		if (afterCount < beforeCount) {							
		    getViewLogger().debug("FileSystem Step 2 Validation - before " + beforeCount + " after " + afterCount);
		}
		

		return result;
	}

	/**
	 * Step 3 validation on series array: if the total space of a series decreased 
	 * by 5 percent or more from its first to its last point, every point after the 
	 * first that is at least 5% above the last value, and all points following it, 
	 * are removed from both series arrays.
	 * @param seriesArrayTotalSpace
	 * @param seriesArrayUsedSpace
	 * @return SeriesArray
	 */
	public SeriesArray stepThreeValidation(SeriesArray seriesArrayTotalSpace, SeriesArray seriesArrayUsedSpace) {   
		long ValidPercentChange = 5;
		double ThresholdPercent = 1.05;
		
		for(int index = 0; index < seriesArrayTotalSpace.getSize(); index++) {	
			Series seriesTotalSpace = (Series) seriesArrayTotalSpace.getAt(index);
			Series seriesUsedSpace = seriesArrayUsedSpace.getSeries(seriesTotalSpace.getName());
			
			double firstValue = seriesTotalSpace.getFirst().getValue();
			double lastValue = seriesTotalSpace.getLast().getValue();
			
			/* 
			Any fileSystems containing only one record will have a first value equal 
					to their last value and are left unchanged
			*/
			if (firstValue > lastValue) {
				double changeInValue = firstValue-lastValue;
				// The percentage is rounded before the comparison, so a drop of 4.5% already
				// counts as 5.
				long percentChangeInValue = Math.round((changeInValue/firstValue) * 100);
				if (percentChangeInValue >= ValidPercentChange) {
					double lowestThresholdValue = lastValue * ThresholdPercent;
					boolean foundThresholdDate = false;
					Map<Date, Number> valueMap = seriesTotalSpace.getValueMap(false);
					ArrayList<Date> datesToRemove = new ArrayList<Date>();
					
					//Iterate, skipping over the first value
					Iterator<Entry<Date, Number>> iterator = valueMap.entrySet().iterator();
					// Skipping the first point cannot fail here, because first > last means the
					// series has at least two points.
					iterator.next();
					while(iterator.hasNext()) {
						Entry<Date, Number> entry = iterator.next(); 
						// Once any later point reaches 105% of the last value, that point and
						// every point after it are flagged, including the last one. For example,
						// first 100 and last 95 is a 5% drop with a threshold of 99.75, so the
						// first later point at 99.75 or more starts the cut.
						if (entry.getValue().doubleValue() >= lowestThresholdValue) {
						    foundThresholdDate = true;
						}
						if (foundThresholdDate) {
							datesToRemove.add(entry.getKey());
						}						
					}
							
					// Removal waits until iteration ends so the value map is not changed while it
					// is iterated. A used-space series under the same name loses the same dates. Both
					// arrays are changed in place, and the total-space array is returned.
					for (Date date : datesToRemove) {
						seriesTotalSpace.remove(date);
						if (seriesUsedSpace != null) {
							seriesUsedSpace.remove(date);
						}
					    String message = "FileSystem Step 3 Validation -> " + seriesTotalSpace.getName() +  "removing data point " + date;
					    getViewLogger().debug(message);											
					}
				}
			}
		}
		
		return seriesArrayTotalSpace;
	}


	/**
	 * Step 4 validation of series array to remove any series without the 
	 * minimum number of required dates
	 *
	 * @param sa
	 * @param minimumDatesRequired
	 * @return SeriesArray
	 */
	public SeriesArray stepFourValidation(SeriesArray sa, int minimumDatesRequired) {
		SeriesArray returnArray = new SeriesArray(sa.getName());
		returnArray.setAttributes(sa);
		for (int i = 0; i < sa.getCount(); i++) {
			Series s = sa.getSeries(i);
			Date date = null;
			int numberOfDates = 0;
			for (int j = 0; j < s.getCount(); j++) {
				DataPoint data = s.getAt(j);
				// This counts changes between consecutive timestamps, not calendar days.
				// Date.equals compares milliseconds, so the count equals days only for series with
				// one point per day, such as those built by stepTwoValidation. An empty series
				// counts 0.
				if (date == null || !date.equals(data.getDate())) {
					date = data.getDate();
					numberOfDates++;
				}
			}
			if (numberOfDates >= minimumDatesRequired) {
				returnArray.add(s);
			} else {
		         String message = "FileSystem " + s.getName() + " does not have enough days of data (" + numberOfDates + "/" + minimumDatesRequired +"), removing it from consideration";
			     getViewLogger().debug(message);
			}
		}
		return returnArray;
	}

	/**
	 * Returns days to full per file system
	 * @param seriesArrayUsedSpace
	 * @param seriesArrayTotalSpace
	 * @param date
	 * @param maximumDaysToFull
	 * @return SeriesArray
	 */
	public SeriesArray getDaysToFullByFileSystem(SeriesArray seriesArrayUsedSpace, SeriesArray seriesArrayTotalSpace, Date date, int maximumDaysToFull) {
		requireRiskCapability();

		SeriesArray result = new SeriesArray("DaysToFullByFileSystem");
		result.setAttributes(seriesArrayUsedSpace);	

		for(int index = 0; index < seriesArrayUsedSpace.getSize(); index++) {
			Series usedSpaceSeries = (Series) seriesArrayUsedSpace.getAt(index);
			String fileSystem = usedSpaceSeries.getName();
			int daysToFull = maximumDaysToFull;	
			
			// A flat or shrinking used-space series never fills, so it keeps maximumDaysToFull.
			// The total-space series is looked up by the same name, and its last value is taken as
			// the capacity.
			if (usedSpaceSeries.getSlope() > 0) { 
				Series totalSpaceSeries = (Series) seriesArrayTotalSpace.getAt(fileSystem);	
				if (totalSpaceSeries == null) {
					continue;
				}
				//time at which the used space projection reaches the latest total space
				double x = this.getProjectedDate(usedSpaceSeries, (totalSpaceSeries.getLast().getValue()));
				//days are counted from the start of today
				DateTime start = new DateTime().withTimeAtStartOfDay();
				daysToFull = getDaysToFull(start, x, maximumDaysToFull);
			}							
			Series newSeries = new Series(fileSystem);
			newSeries.setAttributes(seriesArrayUsedSpace);									
			
			newSeries.setObject(new AnObject (fileSystem, ObjectType.INSTANCE));										
			// The point carries the caller's date, while the day count itself runs from the start
			// of today.
			newSeries.leftShift( new DataPoint(date, daysToFull ) );
			result.leftShift(newSeries);
		}
		return result;
	}

	/**
	 * Creates the linear projection line and returns the x value at which it
	 * reaches y. In mostly flat data (a small slope), this can project hundred of years
	 * @param series
	 * @param y
	 * @return double
	 */
	public double getProjectedDate(Series series, double y) {	    
		    SimpleRegression sr = new SimpleRegression(); 
		    sr.addData(MathUtils.getSeriesValues(series.getValues()));
		    double b = sr.getIntercept();
		    double m = sr.getSlope();
		    // Solves y = m*x + b for x. For example, b = 100, m = 2 and y = 200 give x = 50. A
		    // zero slope divides by zero, which is why the caller projects only when the slope is
		    // positive.
		    double x = (y-b)/m;
		    return x;		
	}
	/**
	 * Calculates the days between start and the projected date of total capacity.
	 * Projections more than two years ahead return the maximum.
	 * @param start, when record is captured (NOT a future projection)
	 * @param x the expected point of total capacity based on a slope
	 * @param maximumDaysToFull
	 * @return days to full, never negative, or the maximum
	 */
	public int getDaysToFull(DateTime start, double x, int maximumDaysToFull) {
		// x is read as milliseconds since the epoch, so the regression in getProjectedDate must be
		// fed epoch-millisecond x values for this day count to mean anything.
		Date projectedDate = new Date((long)x);
		DateTime end = new DateTime(projectedDate);

		// This compares calendar years, not elapsed time. A projection almost three years out
		// still gets a real day count when its year is only two past the start year. An end in an
		// earlier year gives negative days, which become 0 below.
		int years = end.getYear() - start.getYear();
		//when going from daylight saving to standard time add an hour so the day count has full days
		if ((TimeZone.getDefault().inDaylightTime(start.toDate())) 
				&& (!TimeZone.getDefault().inDaylightTime(projectedDate))) {

			end = end.plusHours(1);	   	    	
		}

		int daysToFull = maximumDaysToFull; 
		if (years <= 2) {
			// The check above and this count both use the JVM default zone. A projected date that
			// has already passed is clamped to 0, and anything over the year limit keeps the
			// maximum.
			daysToFull= Days.daysBetween(start, end).getDays(); 
			if(daysToFull < 0)  {
				//the projected date has already passed
				daysToFull = 0;
			}
		} 		
		return daysToFull;
	}
	
	/**
	 * Returns the lowest health score of all file systems
	 * @param seriesArrayDaysToFull, days to full per fs
	 * @return Series -- HealthScore
	 */

	public Series getHealthScore(SeriesArray seriesArrayDaysToFull)  {
		requireHealthCapability();
		SeriesArray healthScoreByFileSystem = this.getHealthScorebyFileSystem(seriesArrayDaysToFull);
		
		// The lowest score marks the file system closest to full.
		return getMinValue(healthScoreByFileSystem, false);
	}
	
	/**
	 * given an array with a list of points per series, it will find the
	 * the minimum based on the point value and return it with it being
	 * within a series with the date attached
	 * @param sa
	 * @param useSeriesArrayName
	 */	
	public Series getMinValue(SeriesArray sa, boolean useSeriesArrayName) {
		Series result = new Series("");	
        result.setAttributes(sa);
		double value = Double.POSITIVE_INFINITY;
		for (int i = 0; i < sa.getSize(); i++) {
			Series s = sa.getSeries(i);
			for (int j = 0; j < s.getSize(); j++) {
				DataPoint dp = s.getAt(j);
				// The strict comparison keeps the first series on ties, and NaN values never win.
				// The whole series is copied, not just the minimal point. An empty array returns
				// the blank series named "".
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
	 * First sorts through data by file system and and then calculated health score
	 * for each file system. 
	 * @param seriesArrayDaysToFull
	 * @return seriesArrayHealthScore
	 */
	public SeriesArray getHealthScorebyFileSystem(SeriesArray seriesArrayDaysToFull) {
		requireHealthCapability();

		SeriesArray result = new SeriesArray("HealthScoreByFileSystem");
		result.setAttributes(seriesArrayDaysToFull);

		for(int index = 0; index < seriesArrayDaysToFull.getSize(); index++) {
			Series seriesDaysToFull = (Series) seriesArrayDaysToFull.getAt(index);
			String fileSystem = seriesDaysToFull.getName();				
			// Only the last days-to-full point of each file system is scored.
			double daysToFullValue = seriesDaysToFull.getLast().getValue();
			Date daysToFullDate = seriesDaysToFull.getLast().getDate();				
			double healthScore = this.calculateHealthScore(daysToFullValue);	
			//one last creation of a healthscore series
			Series newSeries = new Series(fileSystem) ;
			newSeries.setAttributes(seriesArrayDaysToFull);
			newSeries.setObject(new AnObject(fileSystem, ObjectType.INSTANCE));
			newSeries.leftShift(new DataPoint(daysToFullDate, healthScore));
			result.leftShift(newSeries);
		}		
		
		return result;
	}
	
	private ViewLogger getViewLogger() {
		return ViewLogger.get();
	}


	/**
	 * Get the risk projections of the file system with the highest risk score
	 * @param seriesArrayDaysToFull
	 * @return SeriesArray
	 */
	public SeriesArray getRiskProjection(SeriesArray seriesArrayDaysToFull) {
		requireRiskCapability();

		MultiSeriesArray riskProjectionByFileSystem = this.getRiskProjectionByFileSystem(seriesArrayDaysToFull);	
		//this will find the file system with the highest risk score
		Series riskScore = this.getRiskScore(seriesArrayDaysToFull);
		//using the riskScore name, to choose which file system's projections to return
		return (SeriesArray) riskProjectionByFileSystem.getBy(riskScore.getName());
	}

	/**
	 * Given by all the File Systems, this will return the file system based on having
	 * the highest risk.  The return is a series with a date, value point that has the
	 * file system attached to it by an object
	 * @param seriesArrayDaysToFull
	 * @return Series
	 */
	public Series getRiskScore(SeriesArray seriesArrayDaysToFull) {
		requireRiskCapability();
			
		SeriesArray riskScoreByFileSystem = this.getRiskScoreByFileSystem(seriesArrayDaysToFull);		
		//we will look at the most biggest riskScore value and return that item in a series
		return getMaxValue(riskScoreByFileSystem, false);			
	}

	/**
	 * For each file system, takes the highest of its risk projections as its risk score.
	 * The returned series are named after the file system.
	 * @param seriesArrayDaysToFull
	 * @return SeriesArray
	 */
	public SeriesArray getRiskScoreByFileSystem(SeriesArray seriesArrayDaysToFull) {
		requireRiskCapability();

		SeriesArray result = new SeriesArray("RiskScoreByFileSystem");
		result.setAttributes(seriesArrayDaysToFull);

		MultiSeriesArray msa = this.getRiskProjectionByFileSystem(seriesArrayDaysToFull);
		for(int index = 0; index < msa.getSize(); index++) {
			SeriesArray sa = (SeriesArray) msa.getAt(index);
			String fileSystem = sa.getName();
			// Naming the result after the array makes each risk score series carry the file system
			// name, which getRiskProjection and getDaysToRisk use for their lookups.
			Series s = getMaxValue(sa, true);
			s.setObject(new AnObject(fileSystem, ObjectType.INSTANCE));
			result.leftShift(s);
		}
		return result;
	}

	/**
	 * Similar to getMinValue, this finds the Maximum value in a point in a series
	 * It attaches this information circularly to the point in which it was found
	 * @param sa, a series array with a list of series with points
	 * @param useSeriesArrayName
	 */
	public Series getMaxValue(SeriesArray sa, boolean useSeriesArrayName) {
		Series result = new Series("");	
        result.setAttributes(sa);
		double value = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < sa.getSize(); i++) {
			Series s = sa.getSeries(i);
			for (int j = 0; j < s.getSize(); j++) {
				DataPoint dp = s.getAt(j);
				// Same rules as getMinValue, but for the maximum.
				if (dp.getValue() > value) {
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
	 * When first sorting data by fileSystem, this function goes through
	 * and retrieves risk scores 
	 * Each filesysytem will have a result contain 7 projections in the future
	 * This return, a multiSeriesArray which is a seriesArray of seriesArrays
	 * There are two nested iteration to create seriesArray and the 
	 * series in it.
	 * @param seriesArrayDaysToFull
	 * @return MultiSeriesArray with 7 series in each seriesArray about 
	 * the prediction for each about of 30 day unit 
	 */
	public MultiSeriesArray getRiskProjectionByFileSystem(SeriesArray seriesArrayDaysToFull) {
		requireRiskCapability();

		//a multiSeries array, which is a series array of series array
		MultiSeriesArray result = new MultiSeriesArray("RiskProjectionByFileSystem");
		result.setAttributes(seriesArrayDaysToFull);

		//iterating over the set of series, which  at the outer later should be the different file systems
		for(int index = 0; index < seriesArrayDaysToFull.getSize(); index++) {
			Series seriesDaysToFull = (Series) seriesArrayDaysToFull.getAt(index);
			String fileSystem = seriesDaysToFull.getName();				
			double daysToFullValue = seriesDaysToFull.getLast().getValue();
			Date daysToFullDate = seriesDaysToFull.getLast().getDate();	
			//based on the previous, we return riskProjection meaning 7 risk against days of points to return
			double[] riskProjection = this.calculateRiskPrediction(daysToFullValue);
			
			//each file system will have a series array of 7 values in it as the result
			SeriesArray sa = new SeriesArray(fileSystem);
			sa.setAttributes(seriesArrayDaysToFull);
			
			//creating a series array of seven series per each file system
			for( int i = 0; i < riskProjection.length; i++){
				double riskProjectionPoint = riskProjection[i];
				String name = this.getRiskProjectionSeriesName(i);
				Series s = new Series(name);
				s.setAttributes(seriesArrayDaysToFull);
				s.setObject(new AnObject(name, ObjectType.INSTANCE));
				//takes the date of the latest and places a value of the risk projection based on the known
				//days.
				s.leftShift(new DataPoint(daysToFullDate, riskProjectionPoint));
				sa.leftShift(s);
			}
			result.leftShift(sa);
		}		
		return result;
	}
		
	/**
	 * calculate 7 risk scores. One for current month, six for next six months
	 * @param daysToFull
	 * @return double[]
	 */
	public double[] calculateRiskPrediction(double daysToFull) {
		requireRiskCapability();
		
		double[] riskScores = new double[7];
		//for each of the seven values, a value of risk is created
		for (int monthNumber = 0; monthNumber < riskScores.length; monthNumber++) {
			//so the daysToFull is calculated at 30 day increments for each month
			double daysToFullThisMonth = (daysToFull - (monthNumber * 30));				
			riskScores[monthNumber] = this.calculateRiskScore(daysToFullThisMonth);
		}		
		//array of projections for risk score given a month
		return riskScores;
	}
		
	/** Returns the projection index as the series name.
	 * @param i
	 * @return name
	 */
	public String getRiskProjectionSeriesName(int i) {
	     // Projection series are named "0" to "6", one per month offset.
	     String name = Integer.toString(i);
	     return name;
	}

	/**
	 * Returns the days to risk of the file system with the highest risk score,
	 * with the object of the given series array attached.
	 * @param seriesArrayDaysToFull
	 * @return Series -- days to risk of the file system with the highest risk
	 */
	public Series getDaysToRisk(SeriesArray seriesArrayDaysToFull) {
		requireRiskCapability();

		SeriesArray daysToRiskByFileSystem = this.getDaysToRiskByFileSystem(seriesArrayDaysToFull);		
		//file system with the highest risk score
		Series riskScore = this.getRiskScore(seriesArrayDaysToFull);
		Series s = daysToRiskByFileSystem.getSeries(riskScore.getName());
		s.setObject(seriesArrayDaysToFull.getObject());
		return s;								
	}		
	
	/**
	 * For a given set of file systems, I go through each of them to find the "assumed risk for
	 * it" (0 to 179 days, NaN if not applicable). Returned series
	 * is per file system with an object having them.  A way to create a date and value point 
	 * with file system as an object
	 * @param seriesArrayDaysToFull
	 * @return SeriesArray -- of days to risk, which is a series of 1 item with an object telling which file system
	 */
	public SeriesArray getDaysToRiskByFileSystem(SeriesArray seriesArrayDaysToFull) {
		requireRiskCapability();

		SeriesArray result = new SeriesArray("DaysToRiskByFileSystem");
		result.setAttributes(seriesArrayDaysToFull);

		for(int index = 0; index < seriesArrayDaysToFull.getSize(); index++) {
			Series seriesDaysToFull = (Series) seriesArrayDaysToFull.getAt(index);
			String fileSystem = seriesDaysToFull.getName();				
			double daysToFullValue = seriesDaysToFull.getLast().getValue();
			Date daysToFullDate = seriesDaysToFull.getLast().getDate();
			double daysToRisk = this.calculateDaysToRisk(daysToFullValue);										
			Series newSeries = new Series(fileSystem) ;
			newSeries.setAttributes(seriesArrayDaysToFull);
			newSeries.setObject(new AnObject(fileSystem, ObjectType.INSTANCE));
			newSeries.leftShift(new DataPoint(daysToFullDate, daysToRisk));
			result.leftShift(newSeries);

		}			
		return result;
	}
	
	/**
	 * Calculates the days until risk from the days to full. Below 210 days to full
	 * this is days to full minus 29, kept between 0 and 179; otherwise it is not
	 * applicable and the IEEE value "NaN" is returned.
	 * @param daysToFull
	 * @return double --> assumed risk as far as days goes
	 */
	public double calculateDaysToRisk(double daysToFull) {
	   requireRiskCapability();
		
		double daysToRisk = 0;
		// A NaN input matches neither branch and returns 0.
		if (daysToFull < 210) { 
			//we make sure that is within a safe range
			daysToRisk = Math.min(179, Math.max((daysToFull - 29), 0));			

		} else if (daysToFull >= 210) { //we are saying, as far as months go, anything beyond the 6th will do
			daysToRisk = Double.NaN;
		} 
		
		return daysToRisk;
		
	}


	/**
	 * Calculates the health score from the days to full. It rises linearly from 0 to
	 * the low threshold over the first 10 days, to the high threshold at 30 days and
	 * to 100 at 180 days; beyond 180 days it is 100.
	 * @param daysToFull
	 * @return double
	 */
	public double  calculateHealthScore(double daysToFull) {
		
		requireHealthCapability();
		double healthScore = 0D;
		
		// This is a separate if rather than part of the chain below, so a negative value is
		// clamped first and then scored as 0. A NaN input matches no branch and scores 0.
		if (daysToFull < 0) {
			//negative days to full are treated as already full
			daysToFull = 0;	        	
		}  if (daysToFull <= 10) {
			healthScore = (daysToFull / 10) * this.healthLowThreshold;
		} else if (daysToFull <= 30) {
			// The pieces meet at 10, 30 and 180 days. With defaults, 20 days gives 33.4 + 0.5 *
			// 16.6 = 41.7, and 105 days gives 50 + 0.5 * 50 = 75.
			healthScore = ((daysToFull - 10) / 20) * (this.healthHighThreshold - this.healthLowThreshold) + this.healthLowThreshold;
		} else if (daysToFull <= 180) {
			healthScore = ((daysToFull - 30)/150) * (100 - this.healthHighThreshold) + this.healthHighThreshold;
		} else if (daysToFull > 180) {
			healthScore = 100;
		} 
		return healthScore;
		
	}
	
    /**
     * Calculates the risk score from the days to full. It is 100 when full, falls
     * to the high threshold at 10 days, to the low threshold at 30 days and to 0
     * at 180 days; beyond 180 days it is 0.
     * @param daysToFull
     * @return double
     */
	     public double calculateRiskScore(double daysToFull) {
	    	  
	    	requireRiskCapability();

	    	// The initial value also covers NaN, which matches no branch and so scores 100.
	    	double riskScore = 100D;
	    	
	      	if (daysToFull <= 0 ) {
	        	riskScore = 100;
	        } else if (daysToFull <= 10) {
	        	riskScore = ((10 - daysToFull) / 10) * (100 - this.riskHighThreshold) + this.riskHighThreshold;
	        } else if (daysToFull <= 30) {
	        	// With defaults, 20 days gives 0.5 * 16.6 + 50 = 58.3.
	        	riskScore = ((30 - daysToFull) / 20) * (this.riskHighThreshold - this.riskLowThreshold) + this.riskLowThreshold;
	        } else if (daysToFull <= 180) {
	        	riskScore = ((180 - daysToFull)/150) * this.riskLowThreshold;	       	
	        } else if (daysToFull > 180) {
	        	riskScore = 0;
	        } 
	 		return riskScore; 
	     }     


		/**
		 * Every public health or risk entry point calls this before doing any work, including
		 * calls nested inside other entry points.
		 */
		private static void requireHealthCapability() {
			LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.KPI_HEALTH);
		}

		private static void requireRiskCapability() {
			LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.KPI_RISK);
		}

}
