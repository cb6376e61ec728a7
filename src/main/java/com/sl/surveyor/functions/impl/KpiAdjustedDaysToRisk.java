package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableRow;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * KPI function to get adjusted days to risk from a table
 */
public class KpiAdjustedDaysToRisk {
	
	private static final Logger logger = Logger.getLogger(KpiAdjustedDaysToRisk.class);	
	
	private static final String columnNameTime               = "Time";
	private static final String columnNameDaysToRisk         = "DaysToRisk";
	private static final String columnNameRiskProjection     = "RiskProjection";
	private static final String columnNameAdjustedDaysToRisk = "AdjustedDaysToRisk";
	private static final String columnNameRiskScore          = "RiskScore";
	private static final String columnNameTimePeakDailyMax   = "TimePeakDailyMax";
	private static final String columnNameGrowthRate         = "GrowthRate";

	/**
	 * Start of yesterday, fixed when the instance is created. Every day count below is measured
	 * from it, so a row dated yesterday has daysBack 0, and a reused instance keeps the same
	 * reference day.
	 */
	private DateTime requestDate = new DateTime().withTimeAtStartOfDay().minusDays(1);
	
	/**
	 * Takes the table input, adds a column "AdjustedDaysToRisk" and
	 * returns a table with the worse Adjusted Days to Risk and Risk Projection
	 * @param inputTableData a date ordered with the PeakDailyMax table data 
	 * 			with Adjusted Days to Risk and Risk Projection columns
	 * @return a table of 1 row with the PeakDailyMax table data relevant
	 * 			to the worst Adjusted Days to Risk and worst Risk Projection
	 * @throws Exception
	 */	
	@SuppressWarnings("null")
	public TableRow getWorst(TableData inputTableData) throws Exception {
		
		// License: assure KPI is licensed.
		LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.KPI_RISK);
		
		// Exit if no data in table
		if ( !inputTableData.hasData() ) {
			// An empty table is rejected before any column is moved or copied.
			String message = "Table input requires data";
			logger.error(message); 
			throw new Exception(message);
		}
		
		// Move the TimePeakDailyMax column to the first column
		inputTableData.moveColumn(inputTableData.getColumnNum(columnNameTimePeakDailyMax), 0);
		
		// Move the GrowthRate column to the first column
		inputTableData.moveColumn(inputTableData.getColumnNum(columnNameGrowthRate), 0);
		
		// Copy the peak daily max result table to output data
		TableData outputTableData = new TableData(inputTableData, false);
		
		// Add columns to hold the adjusted days to risk and risk score
		outputTableData.addColumn(columnNameAdjustedDaysToRisk, Double.class);
		// These two columns are appended last and in this order. Each row below must add its
		// adjusted days and then its risk score to match.
		outputTableData.addColumn(columnNameRiskScore,          Double.class);
		
		// Copy the peak daily max result table to worst tableData
		TableData worstTableData = new TableData(outputTableData, false);
		
		// Is the input table is in the valid format for processing?
		isValidTable(outputTableData);
		
		// Loop over all table rows from the peak daily max table
		// and adjust the columnNameDaysToRisk days and copy risk score to columnNameAdjustedDaysToRisk column 
		boolean        today           = false;
		boolean        weeklySameDay   = false;
		DateTime       lastWeekDay     = null;
		
		// Counts zero-risk rows dated at most 7 days before requestDate. Rows dated after it have
		// a negative daysBack and count too. adjustForWeeklySameWeek runs only when this reaches
		// 2.
		int            weeklySameWeek  = 0;
		
		boolean        monthly         = false;
		
		// This pass only computes per-row values and sets the flags. The adjustments run
		// afterwards in a fixed order: today, weekly same day, weekly same week, then monthly.
		// Each one that picks a row replaces the single held row, so the last one to pick decides
		// the result.
		Iterator<List<?>> it = inputTableData.iterator();		
		while ( it.hasNext() ) {			
			
			TableRow tableRow = (TableRow) it.next();
			
			// Get the table row's relevant data
			DateTime tableRowDate       = new DateTime( ( Long ) tableRow.getAt( columnNameTime ) );
			Double   tableRowDaysToRisk = ( Double ) tableRow.getAt( columnNameDaysToRisk  );
			
			// Get risk score from the projection
			Double   riskScore = getRiskFromProjection( (Array) tableRow.getAt( columnNameRiskProjection ) );
					
			// Rows whose DaysToRisk is NaN keep NaN and never set a flag. Otherwise the value is
			// moved back by daysBack and floored at 0: DaysToRisk 10 on a row 3 days back gives 7,
			// and DaysToRisk 2 on a row 5 days back gives 0.
			Double   adjustedDaysToRisk = Double.NaN;
			
			if ( !Double.isNaN(tableRowDaysToRisk) ) {
				
				// Get a count of the number of days back this row is from our requestDate
				int daysBack = Days.daysBetween(tableRowDate, requestDate).getDays();
				
				// Get one month ago from our requestDate
				DateTime requestDateOneMonthAgo = requestDate.withTimeAtStartOfDay().minusMonths(1);
				
				// Special handling for 0 (risk today)
				if (tableRowDaysToRisk == 0) {
					
					// 2nd Adjust case.  The row's date is the requestDate.
					// Day zero indicates we are in trouble today
					if (daysBack == 0) today = true;
					
					// 3rd Adjust case.  The row's date is one month ago from the requestDate
					if ( tableRowDate.withTimeAtStartOfDay().isEqual( requestDateOneMonthAgo ) ) monthly = true;
					
					// 4th Adjust case.  Count risks within the last week and look for a
					// risk on the same day of week one week apart
					if ( daysBack <= 7 ) weeklySameWeek++;
					// Only the first zero-risk row seen becomes the anchor, and it is never moved
					// afterwards.
					if ( lastWeekDay == null ) {
						lastWeekDay = tableRowDate.withTimeAtStartOfDay();
					} else {
						// days since the first risk day
						int weekDaysBack = Days.daysBetween(tableRowDate.withTimeAtStartOfDay(), lastWeekDay).getDays();
						// Set only when a later zero-risk row is exactly 7 days before the anchor,
						// e.g. anchor on day 14 and row on day 7. A 14-day gap does not count.
						if ( weekDaysBack == 7 ) weeklySameDay = true;
					}
				}
								
				// first adjust case.
				// If the row's data indicates it's daysToRisk is not zero, but it actually happened
				// xx days back according to this row, reduce the columnNameDaysToRisk number so that it reflects the 
				// correct number to the nearest risk date from the request date.
				adjustedDaysToRisk = Math.max(tableRowDaysToRisk - daysBack,0);

			}
			
			// Add the new adjusted daysToRisk to the end of the row
			tableRow.add(Double.valueOf(adjustedDaysToRisk));
			
			// Add the new riskScore to the end of the row
			tableRow.add(riskScore);
			
			// Add the row to the outputTableData
			outputTableData.addRow(tableRow);
				
		}
		
		// 2nd adjust case. Set the adjusted days to risk to zero for the newest row.
		if (today)           worstTableData = adjustForToday(outputTableData, worstTableData);
		
		// Adjust for a risk on the same day of week
		if (weeklySameDay)   worstTableData = adjustForWeeklySameDay(outputTableData, worstTableData);
		
		// Get worst score within the last week
		if (weeklySameWeek >= 2)  worstTableData = adjustForWeeklySameWeek(outputTableData, worstTableData);
		
		// Adjust for every month
		if (monthly)         worstTableData = adjustMonth(outputTableData, worstTableData);
		
		// Turn invalid results into valid results
		worstTableData = getAdjustedDaysToRiskValidRange(outputTableData, worstTableData);
		
		// Return the table row with the worstTableData
		return getWorstTableRow(worstTableData);	
	}
	
	/**
	 * Verify that the input table meets the required table format and data requirements
	 * @param tableData (Required column:  Time, DaysToRisk, RiskProjection)
	 * @throws Exception
	 */
	private void isValidTable( TableData tableData ) throws Exception {
	
		String message;
		
		// Exit if Time column doesn't have the right header 'Time' and data type 'Long'
		if( !columnExists(tableData, columnNameTime, Long.class)) {
			message = "Table input requires column " + columnNameTime + " as type Long";
			logger.error(message); 
			throw new Exception(message);
		}

		// Exit if DaysToRisk column doesn't exist or is not a Double column
		if( !columnExists(tableData, columnNameDaysToRisk, Double.class) ) {
			message = "Requires column "+ columnNameDaysToRisk +" as type Double";
			logger.error(message); 
			throw new Exception(message);
		}
		// Exit if RiskProjection column doesn't exist or is not an Array column
		if( !columnExists(tableData, columnNameRiskProjection, Array.class) ) {
			message = "Requires column "+ columnNameRiskProjection +" as type Array";
			logger.error(message); 
			throw new Exception(message);
		}
	}
	
	/**
	 * Get a special format of values from the PostgreSQL array
	 * @param Reference to a PostgreSQL array column
	 * @return a single data point from the PostgreSQL array 
	 * @throws Exception
	 */
	private Double getRiskFromProjection(Array riskProjectionPgArray) throws Exception {
		
		String message;
		
		// Get the Array value(s)
		Double   risk            = Double.NaN;
		
		// Only SQLException is wrapped here. A ClassCastException from an array that is not
		// Double[] reaches the caller unchanged.
		try {
			// Get the PostgreSQL array to look like a Java simple double array
			Double[] riskProjectionDoubleArray = (Double[]) riskProjectionPgArray.getArray();
	
			// Copy the array to an ArrayList
			ArrayList<Double> riskProjection = new ArrayList<Double>(Arrays.asList(riskProjectionDoubleArray));
			
			// Get the Risk from the ArrayList
			risk = getRiskFromRiskProjection(riskProjection);

			return risk;

		} catch (SQLException e) {
			message = "Unable to get a Risk value from " + columnNameRiskProjection;
			logger.error(message, e);
			// The SQLException goes only to the log; the thrown Exception carries the message
			// alone.
			throw new Exception(message);			
		}
	}
	
	/**
	 * Removes the working columns and returns the row with the worst scores.
	 * @param worstTableData is the tableData with 1 of the worst (best) risk row inside of it
	 * @return 1 row of table data with the worst risk
	 */
	private TableRow getWorstTableRow( TableData worstTableData ) {
		
		// Get a copy of the tableData to return
		TableData tableData = new TableData(worstTableData, true);
		
		// Remove the working columns
		tableData.removeColumn( columnNameDaysToRisk );
		// The raw DaysToRisk column is removed before the rename so the adjusted column can take
		// its name.
		tableData.removeColumn( columnNameRiskScore  );
		
		// Rename the 'Adjusted Days to Risk' to 'Days to Risk'
		tableData.renameColumn(columnNameAdjustedDaysToRisk, columnNameDaysToRisk);
		
		// Rearrange the columns
		tableData.moveColumn(tableData.getColumnNum( columnNameTimePeakDailyMax ), -1); 
		tableData.moveColumn(tableData.getColumnNum( columnNameGrowthRate       ), -1);

		// Return a table row with best/smallest 'Adjusted Days to Risk'
		return new TableRow(tableData.getColumnNames(), tableData.getRow(0));
	}
	
	/**
	 * put valid values in adjusted days to risk column
	 * @param outputTableData to which adjusted days to risk and risk score are added to
	 * @param worstTableData is the tableData with 1 of the worst (best) risk row inside of it
	 * @return 1 row of table data with the worst risk
	 */
	private TableData getAdjustedDaysToRiskValidRange( TableData outputTableData, TableData worstTableData ) {
		// Handling for case when there are no values
		if (worstTableData.hasData() == false) {
			// Get the column's number to sort table
			int columnAdjustedDaysToRisk = outputTableData.getColumnNum(columnNameAdjustedDaysToRisk)+1;
			
			// Get the column's number to sort table
			int columnRiskScore          = outputTableData.getColumnNum(columnNameRiskScore)         +1;

			// Sort by smallest adjusted days to risk, then greatest risk score
			String sortOrder             = columnAdjustedDaysToRisk+"A,"+columnRiskScore+"D";
			
			// Sort strings use getColumnNum plus one with an A or D suffix, so column numbers 5
			// and 6 give "6A,7D". The sort reorders outputTableData in place, leaving the smallest
			// adjusted days at row 0, ties going to the highest risk score.
			outputTableData.sort(sortOrder);
			
			// Add worst
			addWorstRow(worstTableData, outputTableData.getRow(0));
		}
		
		// worstTableData was copied from outputTableData's columns, so the same index applies to
		// both.
		int indexAdjustedDaysToRisk = outputTableData.getColumnNum(columnNameAdjustedDaysToRisk);
		
		// Days more than a year out are treated as no risk
		if ((double)worstTableData.getAt(0, indexAdjustedDaysToRisk) > (double)365) {
			// Values above 365 become NaN. A NaN already here fails both comparisons and is
			// returned unchanged, as is anything from 0 to 365.
			worstTableData.setCell(0, columnNameAdjustedDaysToRisk, Double.NaN);
			return worstTableData;
		}

		// Should never be negative
		if ((double)worstTableData.getAt(0, indexAdjustedDaysToRisk) < 0.0) {
			worstTableData.setCell(0, columnNameAdjustedDaysToRisk, 0.0);
			return worstTableData;
		}

		return worstTableData;
	}
	
	/**
	 * Keeps the newest row and sets the adjusted days to risk value to zero
	 * meaning there is a risk today.
	 * @param outputTableData to which adjusted days to risk and risk score are added to
	 * @param worstTableData is the tableData with 1 of the worst (best) risk row inside of it
	 * @return table with the worst columnNameDaysToRisk and sets the adjusted columnNameDaysToRisk to zero
	 */
	private TableData adjustForToday( TableData outputTableData, TableData worstTableData ) {

		// Get time column's column number to sort table
		int columnTime = outputTableData.getColumnNum(columnNameTime)+1;

		// Sort order of the time column, descending
		String sortOrder = columnTime+"D";
		
		// Sort by newest to oldest
		outputTableData.sort(sortOrder);
		
		// Always the newest row, whichever row carried today's risk, and its adjusted days are
		// forced to 0.
		addWorstRow(worstTableData, outputTableData.getRow(0));
		
		// the worst/worst row
		worstTableData.setCell(0, columnNameAdjustedDaysToRisk, 0.0);
		
		return worstTableData;
	}
	
	/**
	 * Find the worst risk week day and find how many days until there is
	 * a risk again in a week
	 * @param outputTableData to which adjusted days to risk and risk score are added to
	 * @param worstTableData is the tableData with 1 of the worst (best) risk row inside of it
	 * @return table with the worst columnNameDaysToRisk set for the next risk week day
	 */
	private TableData adjustForWeeklySameDay( TableData outputTableData, TableData worstTableData ) {

		// Get Risk Score column's column number to sort table
		int columnRiskScore = outputTableData.getColumnNum(columnNameRiskScore)+1;
		
		// Get Adjusted DaysToRisk column's column number to sort table
		int columnAdjustedDaysToRisk = outputTableData.getColumnNum(columnNameAdjustedDaysToRisk)+1;

		// Sort order by risk score and adjusted days to risk, descending
		String sortOrder = columnRiskScore+"D,"+columnAdjustedDaysToRisk+"D";
		
		// Sort by greatest to least risk to find the worst risk day first
		outputTableData.sort(sortOrder);
		
		// Get the first week day with a risk today
		DateTime weekDay       = null;
		TableRow weekDayColumn = null;
		
		// Rows are sorted by risk score, then adjusted days, both descending, and the first row
		// with adjusted days 0 is kept. This reads the adjusted column, so any row whose
		// DaysToRisk did not exceed its daysBack qualifies, not only raw zeros.
		Iterator<List<?>> it = outputTableData.iterator();		
		while ( it.hasNext() ) {
			TableRow tableRow = (TableRow) it.next();
			
			// Get the table row's relevant data
			DateTime tableRowDate = new DateTime( ( Long ) tableRow.getAt( columnNameTime ) );
			Double   tableRowDaysToRisk   = ( Double ) tableRow.getAt( columnNameAdjustedDaysToRisk  );
			
			// Take the first weekDay with a risk, since the table is sorted worst first
			if ( tableRowDaysToRisk == 0 && weekDay == null ) {
				// get the worst weekday
				weekDay = tableRowDate.withTimeAtStartOfDay();
				weekDayColumn = tableRow;
			}
		}
		if ( weekDay != null ) {
			// Add weekday to worst table
			addWorstRow(worstTableData, weekDayColumn);
			
			// increment weekDay until weekDay is greater than or equal to requestDate
			while (weekDay.isBefore(requestDate)) {
				// Steps forward in whole weeks until the day is on or after requestDate; 10 days
				// before becomes 4 days after.
				weekDay = weekDay.plusWeeks(1);
			}
			
			// Get number of days between days
			int daysToNextWeekDay = Days.daysBetween(requestDate,  weekDay.withTimeAtStartOfDay()).getDays() - 1; // one before weekDay
			
			// One day before that next same weekday, so 4 days after gives 3. Landing exactly on
			// requestDate gives -1, which getAdjustedDaysToRiskValidRange later raises to 0.
			Double adjustedDays = (double) daysToNextWeekDay;
			
			// the worst/worst row
			worstTableData.setCell(0, columnNameAdjustedDaysToRisk, adjustedDays.doubleValue());
		}
		
		return worstTableData;
	}
	
	/**
	 * Keeps the risk day within the last week with the highest risk score.
	 * @param outputTableData to which adjusted days to risk and risk score are added to
	 * @param worstTableData is returned with the worst
	 * @return table with the worst risk within the last week
	 */
	private TableData adjustForWeeklySameWeek( TableData outputTableData, TableData worstTableData ) {

		// Get Time column's column number 
		int columnTime = outputTableData.getColumnNum(columnNameTime)+1;
		
		// Sort order of the time column, descending
		String sortOrder = columnTime+"D";
		
		// Sort by newest to oldest
		outputTableData.sort(sortOrder);

		// Get column indexes
		int indexRiskScore          = outputTableData.getColumnNum(columnNameRiskScore);
		
		// Walked newest first, so among rows with equal risk score the newest is kept.
		Iterator<List<?>> it = outputTableData.iterator();		
		while ( it.hasNext() ) {
			TableRow tableRow = (TableRow) it.next();
			
			// Get the table row's relevant data
			DateTime tableRowDate = new DateTime( ( Long ) tableRow.getAt( columnNameTime ) );
			Double   adjustedDaysToRisk   = ( Double ) tableRow.getAt( columnNameAdjustedDaysToRisk  );
			
			// Get a count of the number of days back this row is from our requestDate
			int daysBack = Days.daysBetween(tableRowDate, requestDate).getDays();
			
			// Check for risks within the last week
			if ( adjustedDaysToRisk == 0 && daysBack <= 7) {
				// get the worst weekday
				if (!worstTableData.hasData()) {
					addWorstRow(worstTableData, tableRow);
				} else if ( (double)tableRow.getAt(columnNameRiskScore) > (double)worstTableData.getAt(0, indexRiskScore)) {
					// Only a strictly higher score replaces the held row. A row held from an
					// earlier adjustment is the score to beat.
					addWorstRow(worstTableData, tableRow);
				}
			}
		}
		
		// Applies to whatever row is held, including one kept from an earlier adjustment when no
		// row here beat it.
		if ( worstTableData.hasData() ) {
			// the worst/worst row
			worstTableData.setCell(0, columnNameAdjustedDaysToRisk, 0.0);
		}
		return worstTableData;
	}
	
	/**
	 * Month adjustment.  Rows with a risk today get the number of days
	 * from one month before the request date to the row's date.
	 * @param outputTableData to which adjusted days to risk and risk score are added to
	 * @param worstTableData is the tableData with 1 of the worst (best) risk row inside of it
	 * @return table with the worst columnNameDaysToRisk and sets the adjusted columnNameDaysToRisk to
	 * the number of days to when there is a risk 
	 */
	private TableData adjustMonth( TableData outputTableData, TableData worstTableData ) {

		// Cycle through all values in the table
		int row = 0;

		// Get column number for the days to risk
		int indexAdjustedDaysToRisk = outputTableData.getColumnNum(columnNameAdjustedDaysToRisk);
		
		// Step through all rows and adjust the daysToRisk
		Iterator<List<?>> it = outputTableData.iterator();		
		// The row counter assumes the iterator visits rows in index order, so setCell writes to
		// the row just read.
		while ( it.hasNext() ) {

			// TODO: Re-factor to reduce duplicate code in getWorst
			
			TableRow tableRow = (TableRow) it.next();
			
			// Get the table row's relevant data
			DateTime tableRowDate       = new DateTime( ( Long ) tableRow.getAt( columnNameTime ) );
			// Reads the raw DaysToRisk, not the adjusted value, so only rows that were zero
			// originally are changed.
			Double   daysToRisk = ( Double ) tableRow.getAt( columnNameDaysToRisk  );
			
			// Look for all zeroes
			if ( ( double ) daysToRisk == 0) {
				
				// Get one month ago from our requestDate
				DateTime requestDateOneMonthAgo = requestDate.withTimeAtStartOfDay().minusMonths(1);
				
				// Get how many days from requestDateOneMonthAgo to tableRowDate
				int daysBetween = Days.daysBetween(requestDateOneMonthAgo, tableRowDate).getDays();
				// Counted from one month before requestDate, less one, floored at 0. A row 10 days
				// after that point gives 9; a row on or before it gives 0.
				daysBetween = Math.max(daysBetween-1,0);
				
				// Set new days to risk
				outputTableData.setCell(row, indexAdjustedDaysToRisk, (double)daysBetween);
			}
			row++;
		}
		
		// Get Adjusted DaysToRisk column's column number to sort table
		int columnAdjustedDaysToRisk = outputTableData.getColumnNum(columnNameAdjustedDaysToRisk)+1;
		
		// Get Risk Score column's column number to sort table
		int columnRiskScore          = outputTableData.getColumnNum(columnNameRiskScore)         +1;

		// Sort by smallest adjusted days to risk, then greatest risk score
		String sortOrder             = columnAdjustedDaysToRisk+"A,"+columnRiskScore+"D";
		
		// Unlike the earlier adjustments, the held row is replaced unconditionally with the top of
		// this sort.
		outputTableData.sort(sortOrder);
		
		addWorstRow(worstTableData, outputTableData.getRow(0));		// Get top row (worst)
		
		return worstTableData;
	}
	
	/**
	 * Removes all the rows then adds the single row to the table
	 * @param tableData from which rows must be removed
	 * @param row adds this row to the tableData
	 */
	private void addWorstRow( TableData tableData, List row ) {
		// Clears every held row first, so the table never holds more than the row passed in.
		tableData.removeRows(0,-1);
		tableData.addRow(row);
	}
	
	
	/**
	 * Get the first element of the risk projection
	 * @param riskProjection values of the risk projection
	 * @returns the 1st element of the ArrayList
	 */
	private double getRiskFromRiskProjection( ArrayList<Double> riskProjection ) {
		
		// An empty projection throws IndexOutOfBoundsException, and a null first element throws
		// NullPointerException on unboxing.
		return riskProjection.get(0);
	}
	/**
	 * Search the table for the columnName's Class, if found return true.
	 * @param columnName looking to find
	 * @param columnClass looking to find in the table
	 * @return true if the column exists
	 */
	private boolean columnExists( TableData tableData, String columnName, Class<?> columnClass ) {
		// TODO: re-factor this method
		
		boolean exist = false;
		int columnNumber;
		
		// Get that table's column number for the column name
		columnNumber = tableData.getColumnNum(columnName);

		// Skip if the column cannot be found in the table
		if ( columnNumber != -1 ) {

			// Only true if the column is the desired type
			if( tableData.getColumnClass(columnNumber).equals(columnClass) )  {
				// The class must match exactly; a subclass of the expected type does not count.
				exist = true;
			}
		}
		
		return exist;	
	}
}
