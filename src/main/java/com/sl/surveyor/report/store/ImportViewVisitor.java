/*
 * Receives the parsed export as a sequence of visits. A category visit sets the target for the
 * view visits that follow it. Each view visit loads the view's functions through the importer,
 * checks for a name clash in the target and hands the view to the store. Outcomes are reported
 * through the inherited addMessage.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.log.EventMessage;
import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * Stores the categories and views that ViewExportImport reads. A category is created when the
 * store has none of that name. A view whose name is taken in its category is skipped, unless
 * overwrite is set, in which case the stored view takes the imported state.
 */
public class ImportViewVisitor extends ViewVisitorAdapter
{
	private final ViewStore store;
	private final ViewExportImport importer;
	private final boolean overwrite;
	private final Collection<Pair<String, String>> importedViews = new ArrayList<Pair<String, String>>();
	/**
	 * The category for the view visits that follow; null before the first category visit.
	 */
	private ViewCategory target;

	public ImportViewVisitor(ViewStore store, ViewExportImport importer, boolean overwrite)
	{
		this.store = store;
		this.importer = importer;
		this.overwrite = overwrite;
	}

	@Override
	public void visit(ViewCategory vc)
	{
		// Cleared first, so views of a category that could not be stored do not land in the one
		// before it.
		target = null;
		// A category found by name is reused as it is, so its stored settings win over the
		// imported ones.
		ViewCategory existing = store.getCategory(vc.getName(), false);
		if (existing == null)
		{
			store.addCategory(vc);
			existing = vc;
		}
		target = existing;
	}

	@Override
	public void visit(ViewInfo vi, ViewCategory vc, Element viewElem)
	{
		if (target == null)
		{
			vi.setCategory(vc);
			addMessage(EventMessage.Type.ERROR, "View '" + vi.getName() + "' was not imported: its category '"
					+ vc.getName() + "' could not be stored.");
			return;
		}
		// Set first, so the view has a category even when a step below fails. The store adds it to
		// the category's views when it creates it.
		vi.setCategory(target);
		// Loading comes before the clash check, so a view that fails to load is reported as such
		// even when its name is taken.
		if (!importer.loadView(vi, viewElem, this))
		{
			addMessage(EventMessage.Type.ERROR, "View '" + vi.getName() + "' could not be loaded.");
			return;
		}
		ViewInfo existing = store.getView(target, vi.getName());
		if (existing != null && !overwrite)
		{
			addMessage(EventMessage.Type.WARN, "View '" + vi.getName() + "' already exists in category '"
					+ target.getName() + "', not imported.");
			return;
		}
		// existing is null for a new name; with overwrite set it is the stored view, which the
		// store updates.
		store.importView(vi, existing, target);
		importedViews.add(new Pair<String, String>(target.getName(), vi.getName()));
		addMessage(EventMessage.Type.INFO, "View '" + vi.getName() + "' imported into category '"
				+ target.getName() + "'.");
	}

	/**
	 * The (category name, view name) pairs of the stored views.
	 */
	public Collection<Pair<String, String>> getImportedViews()
	{
		// The live list, not a copy; later view visits keep appending to it.
		return importedViews;
	}
}
