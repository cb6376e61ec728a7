/*
 * Builds a closable dialog that lists everything below topDir as a tree and lets the user pick one
 * regular file. The whole tree is read at once by addChildren, in one recursive pass. The
 * constructor builds the tree first, then the buttons, and wires OK, double click and Enter to one
 * listener and Cancel and Escape to another. Each tree item carries its File as its value, which
 * the OK listener reads back. A caller reads the "file" attribute after the dialog detaches; it
 * stays unset when the dialog was cancelled or closed.
 */
package com.sl.surveyor.ui.spreadsheet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Picks a file under a folder from a tree of its folders and files (hidden ones, whose names
 * start with ".", left out), opened at the start folder. The "file" attribute is set to the file
 * chosen, only when one is confirmed with OK (or a double click).
 */
public class FileOpenDialog extends Window
{
	private static final long serialVersionUID = 1L;

	private static final String FOLDER_ICON = "/images/Folder Open Flat 16 n p.png";

	private final Tree tree;

	private final String fileIconSrc;

	public FileOpenDialog(File topDir, File startDir, String fileIconSrc)
	{
		// The third argument makes the window closable, and closing it that way leaves "file"
		// unset.
		super("Open", "normal", true);
		this.fileIconSrc = fileIconSrc;
		setWidth("400px");
		setPosition("center");

		Vbox vb = new Vbox();
		vb.setHflex("1");
		vb.setParent(this);
		tree = new Tree();
		tree.setHflex("1");
		tree.setHeight("300px");
		tree.setParent(vb);
		Treechildren root = new Treechildren();
		root.setParent(tree);
		// startDir only decides which folders start open and which item starts selected; if it is
		// not below topDir, nothing is opened or selected.
		addChildren(root, topDir, startDir);

		new Separator().setParent(vb);
		Hbox buttons = new Hbox();
		buttons.setParent(vb);
		Button okB = new Button("OK");
		okB.setParent(buttons);
		Button cancelB = new Button("Cancel");
		cancelB.setParent(buttons);

		EventListener<Event> ok = new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				Treeitem ti = tree.getSelectedItem();
				// A folder or an empty selection is ignored and the dialog stays open, so double
				// clicking a folder does not close it.
				if (ti != null && ((File) ti.getValue()).isFile())
				{
					setAttribute("file", ti.getValue());
					detach();
				}
			}
		};
		EventListener<Event> cancel = new EventListener<Event>()
		{
			@Override
			public void onEvent(Event event) throws Exception
			{
				detach();
			}
		};
		okB.addEventListener("onClick", ok);
		tree.addEventListener("onDoubleClick", ok);
		addEventListener("onOK", ok);
		cancelB.addEventListener("onClick", cancel);
		addEventListener("onCancel", cancel);
	}

	/** The items of the folder's content: folders first, then files, each by name. */
	private void addChildren(Treechildren parent, File dir, File startDir)
	{
		// listFiles gives null when dir cannot be listed as a folder, and that branch then stays
		// empty.
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		Arrays.sort(files, new Comparator<File>()
		{
			@Override
			public int compare(File f1, File f2)
			{
				if (f1.isDirectory() != f2.isDirectory())
				{
					// Folders sort before files whatever their names, so a folder "z" comes before
					// a file "a.xlsx"; within each group, names compare ignoring case.
					return f1.isDirectory() ? -1 : 1;
				}
				return String.CASE_INSENSITIVE_ORDER.compare(f1.getName(), f2.getName());
			}
		});
		for (File f : files)
		{
			// Names starting with "." are left out, together with everything below them.
			if (f.getName().startsWith("."))
			{
				continue;
			}
			Treeitem ti = new Treeitem(f.getName(), f);
			ti.setParent(parent);
			if (f.isDirectory())
			{
				ti.setImage(FOLDER_ICON);
				Treechildren children = new Treechildren();
				children.setParent(ti);
				// Children are read before the open state is set, so every folder below topDir is
				// listed when the dialog is built, however deep it is.
				addChildren(children, f, startDir);
				// A folder opens when it is startDir or one of startDir's ancestors, which expands
				// the path down to it; with startDir a/b, folders a and a/b open and a/b is
				// selected.
				boolean onStartPath = startDir != null && isAncestorOrSelf(f, startDir);
				ti.setOpen(onStartPath);
				if (onStartPath && same(f, startDir))
				{
					ti.setSelected(true);
				}
			}
			else if (fileIconSrc != null)
			{
				ti.setImage(fileIconSrc);
			}
			// A start file is selected as well; the folders above it were opened by the ancestor
			// check.
			if (f.isFile() && startDir != null && same(f, startDir))
			{
				ti.setSelected(true);
			}
		}
	}

	private static boolean isAncestorOrSelf(File dir, File f)
	{
		// Walks up from f through its parents, so the cost grows with the depth of f, and each
		// step compares canonically.
		for (File p = f; p != null; p = p.getParentFile())
		{
			if (same(p, dir))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean same(File f1, File f2)
	{
		try
		{
			// Canonical forms make a/../b and b compare equal; when they cannot be resolved, the
			// absolute paths are compared instead.
			return f1.getCanonicalFile().equals(f2.getCanonicalFile());
		}
		catch (IOException e)
		{
			return f1.getAbsoluteFile().equals(f2.getAbsoluteFile());
		}
	}
}
