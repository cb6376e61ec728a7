/*
 * Builds a resizable editing window around a SheetEditor and saves the result as a per-user copy.
 * Construction only records the book or the path; onCreate opens the book, lays out the editor
 * above four buttons and wires them. Save applies the editor's edits and writes the workbook to
 * the copy's file. On success it leaves the copy in the "sheet" attribute and closes the window.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.ui.spreadsheet.SheetBook;
import com.sl.surveyor.ui.spreadsheet.SheetEditor;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;

import io.keikai.api.model.Book;

import java.io.File;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Vbox;

/**
 * Lets the user of a view change the content of a spreadsheet input for that view. The library
 * workbook is not changed: the edited content is saved as the user's own copy, under a hidden
 * folder of the library, and the "sheet" attribute is set to that copy's book when it is saved.
 * The content is built in {@link #onCreate()}.
 */
public class EndUserSpreadsheetWindow extends SurveyorWindow
{
	private static final long serialVersionUID = 1L;

	/** The library folder of the users' copies. */
	static final String USER_COPIES = ".users";

	/**
	 * Null when the window was built from a path; onCreate then opens the book by that path.
	 */
	private final Book book;

	/**
	 * Library path shown in the title and used to open the book when no SheetBook was given. It
	 * may be null, and the title then has no suffix.
	 */
	private final String path;

	private SheetEditor editor;

	public EndUserSpreadsheetWindow(Book book)
	{
		super("Edit Spreadsheet", "normal", true);
		this.book = book;
		this.path = book.getBookName();
	}

	public EndUserSpreadsheetWindow(String path)
	{
		super("Edit Spreadsheet", "normal", true);
		this.book = null;
		this.path = path;
	}

	@Override
	public void onCreate() throws Exception
	{
		super.onCreate();
		setTitle("Edit Spreadsheet" + (path == null ? "" : " - " + path));
		setWidth("800px");
		setHeight("500px");
		setSizable(true);
		setPosition("center");

		// A given book that is already a SheetBook is edited as it is; any other book is reopened
		// from its name.
		SheetBook sheetBook = book instanceof SheetBook ? (SheetBook) book : SheetBook.open(path);
		editor = new SheetEditor(sheetBook);

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setVflex("1");
		vb.setParent(this);
		// The scrolling div takes the flexible space with overflow:auto, so a large sheet scrolls
		// inside it while the button row stays below.
		Div scroll = new Div();
		scroll.setHflex("1");
		scroll.setVflex("1");
		scroll.setStyle("overflow:auto");
		scroll.setParent(vb);
		editor.setParent(scroll);

		Hbox buttons = new Hbox();
		buttons.setParent(vb);
		button(buttons, "Add Row", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				editor.addRow();
			}
		});
		button(buttons, "Add Column", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				editor.addColumn();
			}
		});
		button(buttons, "Save", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				save();
			}
		});
		// Cancel closes without setting the sheet attribute.
		button(buttons, "Cancel", new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				onClose();
			}
		});
	}

	private static void button(Hbox parent, String label, EventListener<Event> listener)
	{
		Button b = new Button(label);
		b.addEventListener("onClick", listener);
		b.setParent(parent);
	}

	private void save() throws Exception
	{
		// Edits are applied before the book is read and written, so the saved file holds them.
		editor.applyEdits();
		SheetBook edited = (SheetBook) editor.getBook();
		String copyPath = copyPath(edited.getBookName(), ZKUtils.getUserName());
		File f = SpreadsheetUtils.getFile(copyPath);
		try
		{
			edited.save(f);
		}
		catch (Exception e)
		{
			Messagebox.show("The spreadsheet could not be saved: " + e.getMessage(), "Edit Spreadsheet", Messagebox.OK,
					Messagebox.ERROR);
			return;
		}
		// Set before onClose, so whoever reads the attribute after the window closes finds the
		// saved copy, named by its library path.
		setAttribute("sheet", new SheetBook(copyPath, edited.getWorkbook()));
		onClose();
	}

	/**
	 * The library path of the user's copy of a book: the book's file name in the user's folder
	 * of the copies (a copy is saved over itself).
	 */
	static String copyPath(String bookName, String user)
	{
		String name = bookName == null || bookName.trim().isEmpty() ? "spreadsheet.xlsx" : bookName.trim();
		// Only the last path segment is kept. Without a '/', lastIndexOf gives -1, so the
		// substring starts at 0 and the whole name stays.
		name = name.substring(name.lastIndexOf('/') + 1);
		// Every character outside letters, digits, '_', '.', '@' and '-' becomes '_', so one user
		// gives one folder: "j doe" becomes "j_doe" and "a/b" becomes "a_b".
		String userDir = user == null || user.trim().isEmpty() ? "anonymous" : user.trim().replaceAll("[^A-Za-z0-9_.@-]", "_");
		// Example: book "reports/q1.xlsx" for user "j doe" gives ".users/j_doe/q1.xlsx"; a blank
		// book name and a blank user give ".users/anonymous/spreadsheet.xlsx".
		return USER_COPIES + "/" + userDir + "/" + name;
	}
}
