/*
 * Shows the first sheet as a grid sized to the sheet's used rows and columns, with one text box
 * per cell; a sheet is created first if the workbook has none. Each box is tagged under "original"
 * with the text it last showed or wrote. render rebuilds every box from the sheet, so each method
 * that changes the size calls applyEdits first, or typed text would be lost. applyEdits writes
 * back only the boxes whose text differs from "original", through setValue, which stores a number,
 * text or a blank.
 */
package com.sl.surveyor.ui.spreadsheet;

import io.keikai.api.model.Book;

import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Textbox;

/**
 * Edits the first sheet of a workbook as a grid of text boxes. Edits reach the workbook on
 * {@link #applyEdits()}: numbers are stored as numbers, everything else as text (dates as
 * "yyyy-MM-dd HH:mm:ss", which the spreadsheet functions read back as dates).
 */
public class SheetEditor extends Grid
{
	private static final long serialVersionUID = 1L;

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final SheetBook book;

	private int rowCount;

	private int columnCount;

	public SheetEditor(SheetBook book)
	{
		this.book = book;
		Sheet sheet = getSheet();
		// getLastRowNum is the index of the last row, so adding 1 gives a count, and the floor of
		// 1 keeps one row for an empty sheet.
		rowCount = Math.max(sheet.getLastRowNum() + 1, 1);
		for (Row row : sheet)
		{
			// getLastCellNum is one past the last cell index, so cells A to C give 3; it is
			// negative for a row with no cells. The widest row sets the column count.
			columnCount = Math.max(columnCount, row.getLastCellNum());
		}
		columnCount = Math.max(columnCount, 1);
		setSpan(true);
		setSizedByContent(true);
		render();
	}

	public Book getBook()
	{
		return book;
	}

	public void addRow()
	{
		// Edits are written before render throws the boxes away.
		applyEdits();
		rowCount++;
		render();
	}

	public void addColumn()
	{
		applyEdits();
		columnCount++;
		render();
	}

	/** Writes the text of every box into its cell. */
	public void applyEdits()
	{
		Sheet sheet = getSheet();
		org.zkoss.zul.Rows rows = getRows();
		// Grid rows and boxes map by index to sheet rows and cells, because render builds them in
		// that same order.
		for (int r = 0; r < rows.getChildren().size(); r++)
		{
			org.zkoss.zul.Row gridRow = (org.zkoss.zul.Row) rows.getChildren().get(r);
			for (int c = 0; c < gridRow.getChildren().size(); c++)
			{
				Textbox tb = (Textbox) gridRow.getChildren().get(c);
				String text = tb.getValue();
				// Unchanged boxes are skipped, so untouched empty boxes create no rows or cells
				// and formulas in untouched cells are kept.
				if (text.equals(tb.getAttribute("original")))
				{
					continue;
				}
				Row row = sheet.getRow(r) != null ? sheet.getRow(r) : sheet.createRow(r);
				Cell cell = row.getCell(c) != null ? row.getCell(c) : row.createCell(c);
				setValue(cell, text);
				// Updating the mark keeps a second call from writing the same text again.
				tb.setAttribute("original", text);
			}
		}
	}

	private Sheet getSheet()
	{
		// Creating a sheet when there is none gives getSheetAt(0) a sheet to return.
		if (book.getWorkbook().getNumberOfSheets() == 0)
		{
			book.getWorkbook().createSheet();
		}
		return book.getWorkbook().getSheetAt(0);
	}

	private void render()
	{
		// Clearing removes the old Columns and Rows, so each call builds the grid anew from the
		// sheet.
		getChildren().clear();
		Columns cols = new Columns();
		cols.setSizable(true);
		cols.setParent(this);
		for (int c = 0; c < columnCount; c++)
		{
			Column col = new Column(columnName(c));
			col.setWidth("120px");
			col.setParent(cols);
		}
		org.zkoss.zul.Rows rows = new org.zkoss.zul.Rows();
		rows.setParent(this);
		Sheet sheet = getSheet();
		for (int r = 0; r < rowCount; r++)
		{
			org.zkoss.zul.Row gridRow = new org.zkoss.zul.Row();
			gridRow.setParent(rows);
			Row row = sheet.getRow(r);
			for (int c = 0; c < columnCount; c++)
			{
				String text = toText(row == null ? null : row.getCell(c));
				Textbox tb = new Textbox(text);
				tb.setHflex("1");
				tb.setAttribute("original", text);
				tb.setParent(gridRow);
			}
		}
	}

	/** A, B, ... Z, AA, AB, ... */
	static String columnName(int index)
	{
		StringBuilder sb = new StringBuilder();
		// Works like base 26 with digits 1 to 26. For index 27, i is 28: (27 % 26) gives 'B', then
		// i becomes 1 and gives 'A', so the result is "AB". Index 25 gives "Z" and index 26 gives
		// "AA".
		for (int i = index + 1; i > 0; i = (i - 1) / 26)
		{
			sb.insert(0, (char) ('A' + (i - 1) % 26));
		}
		return sb.toString();
	}

	static String toText(Cell cell)
	{
		if (cell == null)
		{
			return "";
		}
		// For a formula the cached result type decides, so a formula that gives a date shows as a
		// date.
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		if (type == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell))
		{
			// Dates show in DATE_FORMAT instead of the cell's own format; all other values are
			// formatted by DataFormatter with the cell's format.
			return new SimpleDateFormat(DATE_FORMAT).format(cell.getDateCellValue());
		}
		return new DataFormatter().formatCellValue(cell);
	}

	static void setValue(Cell cell, String text)
	{
		String t = text.trim();
		// Blank or spaces-only text empties the cell.
		if (t.isEmpty())
		{
			cell.setBlank();
			return;
		}
		if (cell.getCellType() == CellType.FORMULA)
		{
			// The formula is removed before the value is set, so typing over a formula cell
			// replaces the formula.
			cell.removeFormula();
		}
		try
		{
			// Parsing uses the trimmed text, so " 12 " is stored as the number 12. Text that is
			// not a number is stored as typed, spaces included.
			double d = Double.parseDouble(t);
			cell.setCellValue(d);
		}
		catch (NumberFormatException e)
		{
			cell.setCellValue(text);
		}
	}
}
