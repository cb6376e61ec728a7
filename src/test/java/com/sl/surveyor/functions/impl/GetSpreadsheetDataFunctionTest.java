/*
 * Checks that the get-spreadsheet-data function turns an in-memory workbook placed in the context
 * under "spreadsheet" into a SeriesArray or a TableData, depending on its sheet-type attribute.
 * The same context map is reused for every case, with its "spreadsheet" entry replaced before each
 * call. The last case sets the app home first and resets it in a finally block, so no later test
 * sees it.
 */
package com.sl.surveyor.functions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.ui.spreadsheet.SheetBook;
import com.sl.surveyor.utils.FunctionUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetSpreadsheetDataFunctionTest
{
	/**
	 * Builds a one-sheet workbook where each argument is a row: Numbers are stored as numeric
	 * cells, everything else as its toString text, and null entries create no cell at all, which
	 * leaves gaps in the sheet.
	 */
	private static SheetBook book(Object[]... rows)
	{
		Workbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet("load");
		for (int r = 0; r < rows.length; r++)
		{
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++)
			{
				if (rows[r][c] instanceof Number)
				{
					row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
				}
				else if (rows[r][c] != null)
				{
					row.createCell(c).setCellValue(rows[r][c].toString());
				}
			}
		}
		return new SheetBook("load.xlsx", wb);
	}

	@Test
	void readsSeriesPerColumnOrATableFromTheBook(@TempDir File home) throws Exception
	{
		ContainerFunctionsTest.ensureConfig();
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("spreadsheet", book(new Object[] { "Time", "web1", "web2" }, new Object[] { "2024-01-01 10:00", 1, 5 },
				new Object[] { "2024-01-01 11:00", 2, null }, new Object[] { "not a time", 3, 3 }));
		// In the multi-object case each column after the first becomes one series named by its
		// header. Only rows whose first cell parses as a time give points, so the "not a time" row
		// adds nothing.
		SeriesArray sa = (SeriesArray) FunctionUtils.getOuterFunction("<get-spreadsheet-data sheet-type='multi-object'/>").evaluate(ctx);
		assertEquals(2, sa.size());
		Series web1 = sa.getSeries(0);
		assertEquals("web1", web1.getName());
		assertEquals("web1", web1.getObject().getName());
		// web1 keeps 1 and 2 from the two timed rows, so it has size 2 and its last value is 2.0.
		// web2 keeps only 5, because its second timed row has no cell.
		assertEquals(2, web1.size());
		assertEquals(2.0, web1.getLast().getValue());
		assertEquals(1, sa.getSeries(1).size());

		ctx.put("spreadsheet", book(new Object[] { "name", "n" }, new Object[] { "a", 1 }, new Object[] { "b", "x" }));
		TableData t = (TableData) FunctionUtils.getOuterFunction("<get-spreadsheet-data sheet-type='table'/>").evaluate(ctx);
		assertEquals(Arrays.asList("name", "n"), t.getColumnNames());
		// In the table case the number 1 reads back as the text "1.0", and column "n" has String
		// as its class because it mixes 1 and "x".
		assertEquals(Arrays.asList("a", "1.0"), t.getRow(0));
		assertEquals(String.class, t.getColumnClass(1));

		// A string in place of a workbook is taken as a file name. The app home is pointed at an
		// empty temporary directory, and the missing file must surface as an EvaluationException.
		App.setAppHome(home);
		try
		{
			ctx.put("spreadsheet", "no/such.xlsx");
			assertThrows(EvaluationException.class,
					() -> FunctionUtils.getOuterFunction("<get-spreadsheet-data sheet-type='table'/>").evaluate(ctx));
		}
		finally
		{
			App.setAppHome(null);
		}
	}
}
