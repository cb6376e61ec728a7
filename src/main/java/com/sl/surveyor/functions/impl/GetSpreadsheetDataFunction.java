package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.ui.spreadsheet.SheetBook;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;

import io.keikai.api.model.Book;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads data from the first sheet of a workbook of the spreadsheet library (the spreadsheet
 * property: a library path, or at run time a book edited for the view, read as it is in memory).
 * The first row holds the column names. By sheet-type:
 * <ul>
 * <li>table: a TableData of the rows, each column typed by its values (Date, Double, Boolean,
 * else String);</li>
 * <li>multi-object: the first column holds timestamps, every other column the values of one
 * object (of object-type, system by default) named by its header; a Series per object with the
 * metric property as metric;</li>
 * <li>single-object: as multi-object, but every other column holds one metric (named by its
 * header) of the object property.</li>
 * </ul>
 * Series are limited to the interval when one is given. Rows whose timestamp cannot be read and
 * cells without a number are skipped.
 */
public class GetSpreadsheetDataFunction extends SimpleFunction
{
	public static final String SPREADSHEET = "spreadsheet";
	public static final String SHEET_TYPE = "sheet-type";
	public static final String OBJECT = "object";
	public static final String METRIC = "metric";
	public static final String MULTI_OBJECT = "multi-object";
	public static final String SINGLE_OBJECT = "single-object";
	public static final String TABLE = "table";
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy" };

	public GetSpreadsheetDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		String sheetType = getPropString(SHEET_TYPE, evalContext);
		if (sheetType == null)
		{
			sheetType = MULTI_OBJECT;
		}
		if (!sheetType.equals(MULTI_OBJECT) && !sheetType.equals(SINGLE_OBJECT) && !sheetType.equals(TABLE))
		{
			throw new EvaluationException(this, "Unknown sheet-type '" + sheetType + "'.");
		}
		Object spreadsheet = getPropObject(SPREADSHEET, evalContext);
		if (spreadsheet instanceof SheetBook)
		{
			// edited for this view and not saved: read as it is in memory
			return read(((SheetBook) spreadsheet).getWorkbook(), spreadsheet.toString(), sheetType, evalContext);
		}
		File file = getFile(spreadsheet);
		try (Workbook wb = WorkbookFactory.create(file, null, true))
		{
			return read(wb, file.getName(), sheetType, evalContext);
		}
		catch (IOException e)
		{
			throw new EvaluationException(this, "Cannot read the spreadsheet '" + file.getName() + "': " + e.getMessage(), e);
		}
		catch (RuntimeException e)
		{
			// POI reports malformed or encrypted files with unchecked exceptions.
			throw new EvaluationException(this, "Cannot read the spreadsheet '" + file.getName() + "': " + e.getMessage(), e);
		}
	}

	private Data read(Workbook wb, String bookName, String sheetType, Map evalContext) throws EvaluationException
	{
		if (wb.getNumberOfSheets() == 0)
		{
			throw new EvaluationException(this, "The spreadsheet '" + bookName + "' has no sheet.");
		}
		Sheet sheet = wb.getSheetAt(0);
		List<List<Object>> rows = readRows(sheet);
		if (rows.isEmpty())
		{
			throw new EvaluationException(this, "The spreadsheet '" + bookName + "' is empty.");
		}
		String name = sheet.getSheetName();
		if (sheetType.equals(TABLE))
		{
			return toTable(name, rows);
		}
		return toSeries(name, rows, sheetType.equals(MULTI_OBJECT), evalContext);
	}

	/** The file of a library path, or of a book by its name (its library path). */
	private File getFile(Object spreadsheet) throws EvaluationException
	{
		String path = spreadsheet instanceof Book ? ((Book) spreadsheet).getBookName()
				: spreadsheet instanceof String ? (String) spreadsheet : null;
		File file = path == null || path.trim().isEmpty() ? null : SpreadsheetUtils.getFile(path.trim());
		if (file == null || !file.isFile())
		{
			throw new EvaluationException(this, "The spreadsheet '" + path + "' does not exist.");
		}
		return file;
	}

	/**
	 * The cell values of the sheet row by row (Date, Double, Boolean, String or null), without
	 * empty rows.
	 */
	private static List<List<Object>> readRows(Sheet sheet)
	{
		List<List<Object>> ret = new ArrayList<List<Object>>();
		for (Row row : sheet)
		{
			List<Object> values = new ArrayList<Object>();
			boolean empty = true;
			for (int c = 0; c < Math.max(row.getLastCellNum(), 0); c++)
			{
				Object v = cellValue(row.getCell(c));
				values.add(v);
				empty &= v == null;
			}
			if (!empty)
			{
				ret.add(values);
			}
		}
		return ret;
	}

	private static Object cellValue(Cell cell)
	{
		if (cell == null)
		{
			return null;
		}
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA)
		{
			type = cell.getCachedFormulaResultType();
		}
		switch (type)
		{
			case NUMERIC:
				return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : Double.valueOf(cell.getNumericCellValue());
			case STRING:
				String s = cell.getStringCellValue().trim();
				return s.isEmpty() ? null : s;
			case BOOLEAN:
				return Boolean.valueOf(cell.getBooleanCellValue());
			default:
				return null;
		}
	}

	private static TableData toTable(String name, List<List<Object>> rows)
	{
		List<Object> header = rows.get(0);
		int columns = header.size();
		for (List<Object> row : rows)
		{
			columns = Math.max(columns, row.size());
		}
		TableData ret = new TableData(name);
		Class<?>[] classes = new Class<?>[columns];
		for (int c = 0; c < columns; c++)
		{
			for (int r = 1; r < rows.size(); r++)
			{
				Object v = c < rows.get(r).size() ? rows.get(r).get(c) : null;
				if (v != null)
				{
					classes[c] = classes[c] == null || classes[c] == v.getClass() ? v.getClass() : String.class;
				}
			}
			Object title = c < header.size() ? header.get(c) : null;
			ret.addColumn(title == null ? "column" + (c + 1) : title.toString(), classes[c] == null ? String.class : classes[c]);
		}
		for (int r = 1; r < rows.size(); r++)
		{
			List<Object> cells = new ArrayList<Object>();
			for (int c = 0; c < columns; c++)
			{
				Object v = c < rows.get(r).size() ? rows.get(r).get(c) : null;
				// a column of mixed values holds text
				cells.add(v != null && classes[c] == String.class && !(v instanceof String) ? v.toString() : v);
			}
			ret.addRow(cells);
		}
		return ret;
	}

	private SeriesArray toSeries(String name, List<List<Object>> rows, boolean multiObject, Map evalContext)
			throws EvaluationException
	{
		ObjectType type = getPropObjectType(OBJECT_TYPE, evalContext);
		if (type == null || type instanceof Unavailable)
		{
			type = ObjectType.SYSTEM;
		}
		Metric metric = getPropMetric(METRIC, evalContext);
		if (metric instanceof Unavailable)
		{
			metric = null;
		}
		AnObject object = multiObject ? null : getPropAnObject(OBJECT, evalContext);
		if (object instanceof Unavailable)
		{
			throw new EvaluationException(this, "The object '" + object.getName() + "' is not available.");
		}
		Interval interval = getPropInterval(INTERVAL, "baseDate", evalContext);

		List<Object> header = rows.get(0);
		List<Series> series = new ArrayList<Series>();
		for (int c = 1; c < header.size(); c++)
		{
			String columnName = header.get(c) == null ? "column" + (c + 1) : header.get(c).toString();
			Series s = new Series(columnName);
			if (multiObject)
			{
				s.setObject(findObject(type, columnName));
				s.setMetric(metric != null ? metric : new Metric(name));
			}
			else
			{
				s.setObject(object);
				s.setMetric(new Metric(columnName));
			}
			series.add(s);
		}
		Date first = null;
		Date last = null;
		for (int r = 1; r < rows.size(); r++)
		{
			List<Object> row = rows.get(r);
			Date date = toDate(row.get(0));
			if (date == null || (interval != null && !interval.contains(date)))
			{
				continue;
			}
			for (int c = 1; c <= series.size() && c < row.size(); c++)
			{
				Double value = toNumber(row.get(c));
				if (value != null)
				{
					series.get(c - 1).addOrUpdate(date, value);
					first = first == null || date.before(first) ? date : first;
					last = last == null || date.after(last) ? date : last;
				}
			}
		}
		Interval dataInterval = interval != null ? interval : first != null ? new Interval(first, last) : null;
		SeriesArray ret = new SeriesArray(name);
		boolean allowEmpty = allowEmptySeries(evalContext);
		for (Series s : series)
		{
			s.setInterval(dataInterval);
			if (allowEmpty || s.hasData())
			{
				ret.add(s);
			}
		}
		ret.setInterval(dataInterval);
		ret.setObject(object);
		ret.setMetric(metric);
		return ret;
	}

	private static AnObject findObject(ObjectType type, String name)
	{
		DataLayer dl = App.getData();
		AnObject o = dl == null ? null : dl.getObject(type, name);
		return o == null || o instanceof Unavailable ? new AnObject(name, type) : o;
	}

	private static Date toDate(Object v)
	{
		if (v instanceof Date)
		{
			return (Date) v;
		}
		if (v instanceof String)
		{
			for (String pattern : DATE_PATTERNS)
			{
				SimpleDateFormat df = new SimpleDateFormat(pattern);
				df.setLenient(false);
				try
				{
					return df.parse((String) v);
				}
				catch (ParseException e)
				{
					// try the next pattern
				}
			}
		}
		return null;
	}

	private static Double toNumber(Object v)
	{
		if (v instanceof Double)
		{
			return (Double) v;
		}
		if (v instanceof String)
		{
			try
			{
				return Double.valueOf(((String) v).replace(",", ""));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return null;
	}

	@Override
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		PropertyDef sheetType = props.get(SHEET_TYPE);
		if (sheetType != null && sheetType.getMode() == PropertyMode.PRESET)
		{
			return Arrays.asList(TABLE.equals(sheetType.getPropertyValue()) ? TableData.class : SeriesArray.class);
		}
		return Arrays.asList(SeriesArray.class, TableData.class);
	}

	@Override
	public String getName()
	{
		return "get-spreadsheet-data";
	}
}
