// Stand-in for io.keikai.api.model.Book (Keikai spreadsheet workbook, not served): the one member the callers use.
package io.keikai.api.model;

public interface Book
{
	String getBookName();
}
