/*
 * Wraps an Apache POI workbook as a book of the spreadsheet component, paired with the name it is
 * known by. open reads a library file, or starts a blank workbook when there is none. createNew
 * starts a typed template, and save writes the workbook out. The same workbook object is changed
 * in place, so edits made through getWorkbook are what save writes.
 */
package com.sl.surveyor.ui.spreadsheet;

import io.keikai.api.model.Book;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * A workbook of the spreadsheet library, held in memory; its book name is its library path.
 */
public class SheetBook implements Book
{
	private final String bookName;

	private final Workbook workbook;

	public SheetBook(String bookName, Workbook workbook)
	{
		this.bookName = bookName;
		this.workbook = workbook;
	}

	/** The workbook at the library path; an empty one when there is no such file. */
	public static SheetBook open(String path) throws IOException
	{
		File f = SpreadsheetUtils.getFile(path);
		// A missing file gives a new one-sheet xlsx workbook, and so does a folder, such as the
		// library folder that a blank path resolves to. Nothing is written until save.
		if (!f.isFile())
		{
			Workbook wb = new XSSFWorkbook();
			wb.createSheet();
			return new SheetBook(path, wb);
		}
		try (InputStream in = new FileInputStream(f))
		{
			// WorkbookFactory picks the format from the stream's content, so both .xls and .xlsx
			// files open; the stream closes once the workbook is read.
			return new SheetBook(path, WorkbookFactory.create(in));
		}
	}

	/**
	 * A new workbook for the sheet type, not yet saved: a sheet whose first row names the
	 * columns (the time and one object, the time and one metric, or one table column).
	 */
	static SheetBook createNew(String sheetType)
	{
		// Every type except "table" gets the "Time" header, and only "single-object" changes the
		// second header to "Metric 1". An unknown type is therefore laid out like "multi-object".
		String type = sheetType == null ? "multi-object" : sheetType;
		Workbook wb = new XSSFWorkbook();
		Sheet sheet = wb.createSheet(type);
		Row header = sheet.createRow(0);
		if (type.equals("table"))
		{
			header.createCell(0).setCellValue("Column 1");
		}
		else
		{
			header.createCell(0).setCellValue("Time");
			header.createCell(1).setCellValue(type.equals("single-object") ? "Metric 1" : "Object 1");
		}
		// The book name is the type plus ".xlsx", for example "table.xlsx", and not a library
		// path, since the book has no file yet.
		return new SheetBook(type + ".xlsx", wb);
	}

	@Override
	public String getBookName()
	{
		return bookName;
	}

	public Workbook getWorkbook()
	{
		return workbook;
	}

	/** Writes the workbook to the file, creating its folder when needed. */
	public void save(File f) throws IOException
	{
		File dir = f.getParentFile();
		// mkdirs is tried only when the folder is missing; a null parent means a bare file name,
		// which is written relative to the working folder.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Unable to create " + dir.getAbsolutePath());
		}
		// FileOutputStream replaces any content the file already has.
		try (OutputStream out = new FileOutputStream(f))
		{
			workbook.write(out);
		}
	}

	@Override
	public String toString()
	{
		return bookName;
	}
}
