/*
 * Drives ManageViewsWindow's tree handlers without a browser: it wires the components
 * manage_views.zul would give the window and calls the listeners directly with the events a page
 * would send. A proxy web application and a proxy desktop supply just what ZK and the window ask
 * for. Each test builds a fresh window over the shared view store and uses its own category names.
 * The helpers open a category, select a view and click popup items in that order, since selection
 * needs the category's items and the popup acts on the selection.
 */
package com.sl.surveyor.ui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.sl.surveyor.ui.view.ManageViewsWindowTest.schedule;
import static com.sl.surveyor.ui.view.ManageViewsWindowTest.scheduleCategory;
import static com.sl.surveyor.ui.view.ManageViewsWindowTest.storedView;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.TestApp;
import com.sl.surveyor.licensing.ProductEdition;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Pair;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.sys.WebAppsCtrl;
import org.zkoss.zk.ui.util.Configuration;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.East;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.West;

/**
 * The views editor's tree jobs through ManageViewsWindow's own handlers, on the components manage_views.zul gives the
 * window and events sent to their listeners as the page sends them (authoring needs VIEW_AUTHOR). The dialogs the
 * handlers open need a page, so the tests start where a dialog has answered.
 */
class ManageViewsTreeTest
{
	@TempDir
	static Path tmp;

	/**
	 * The application's view store, shared by every test.
	 */
	static ViewStore views;

	@BeforeAll
	static void start() throws Exception
	{
		TestApp.start(tmp);
		views = App.getViews();
		// The SURVEYOR edition gives the VIEW_AUTHOR access the window's authoring needs.
		TestApp.licensing("installEditionForTests", ProductEdition.SURVEYOR);
		// ZK asks the web application's configuration when a component leaves its parent
		Configuration conf = new Configuration();
		// Every call on this proxy web application returns the same Configuration, the only thing
		// ZK asks it for here.
		WebAppsCtrl.setCurrent((WebApp) Proxy.newProxyInstance(WebApp.class.getClassLoader(), new Class<?>[] { WebApp.class },
				(p, m, a) -> conf));
	}

	@AfterAll
	static void stop() throws Exception
	{
		// Clears the proxy web application so it does not outlive these tests.
		WebAppsCtrl.setCurrent(null);
		TestApp.stop();
	}

	/** The window after onCreate in author mode, its desktop holding only the clipboard attribute. */
	static ManageViewsWindow window() throws Exception
	{
		// The proxy desktop stores setAttribute calls in this map and answers every other call by
		// looking up its first argument, which is enough for the clipboard.
		Map<Object, Object> attributes = new HashMap<Object, Object>();
		Desktop desktop = (Desktop) Proxy.newProxyInstance(Desktop.class.getClassLoader(), new Class<?>[] { Desktop.class },
				(p, m, a) -> m.getName().equals("setAttribute") ? attributes.put(a[0], a[1]) : attributes.get(a[0]));
		// An anonymous subclass returns the proxy desktop, since the window has no page to take
		// one from.
		ManageViewsWindow w = new ManageViewsWindow()
		{
			@Override
			public Desktop getDesktop()
			{
				return desktop;
			}
		};
		// These fields are the ones manage_views.zul gives the window; the private ones are set by
		// reflection.
		w.thisWindow = w;
		w.viewTree = new Tree();
		w.rootTC = new Treechildren();
		w.rootTC.setParent(w.viewTree);
		w.propertyEditor = new West();
		w.viewPreviewB = new Toolbarbutton();
		w.viewXmlB = new Toolbarbutton();
		w.deleteB = new Toolbarbutton();
		w.viewPreviewMI = new Menuitem();
		field("problemPanel").set(w, new East());
		field("autoExpandMI").set(w, new Menuitem());
		field("authorMode").set(w, true);
		// Categories are added in the order of UIUtils.VIEW_CATEGORY_COMPARATOR, so the first
		// test's order check works on a sorted tree.
		List<ViewCategory> sorted = new ArrayList<ViewCategory>(views.getCategories());
		sorted.sort(UIUtils.VIEW_CATEGORY_COMPARATOR);
		for (ViewCategory c : sorted)
			w.createCategoryTreeNode(c).setParent(w.rootTC);
		return w;
	}

	/**
	 * Opens a private field of ManageViewsWindow for reflection.
	 */
	static Field field(String name) throws Exception
	{
		Field f = ManageViewsWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Hands the event to the listeners of its target. */
	@SuppressWarnings("unchecked")
	static void send(Event e) throws Exception
	{
		// Calls each listener registered on the target for that event name.
		for (EventListener<? extends Event> l : e.getTarget().getEventListeners(e.getName()))
			((EventListener<Event>) l).onEvent(e);
	}

	/** The first component of that type at or below c, depth first. */
	static <T> T find(Component c, Class<T> type)
	{
		// Returns null when nothing of that type is found below c.
		if (type.isInstance(c))
			return type.cast(c);
		for (Component child : c.getChildren())
		{
			T found = find(child, type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The category's tree item, opened as a click on its toggle opens it. */
	static Treeitem openCategory(ManageViewsWindow w, String name) throws Exception
	{
		// catTI stays null when no category has that name.
		Treeitem catTI = null;
		for (Component c : w.rootTC.getChildren())
			if (((ViewCategory) ((Treeitem) c).getValue()).getName().equals(name))
				catTI = (Treeitem) c;
		// The onOpen listeners run as on a real click; the tests read the view items under the
		// category only after this.
		send(new OpenEvent("onOpen", catTI, true));
		return catTI;
	}

	/** Selects the view's tree item and shows its properties panel, as a click on it does. */
	static ViewInfo select(ManageViewsWindow w, Treeitem catTI, String view)
	{
		// Selects the view item by name, then reads the selection back, so an unknown name fails
		// on the null selection.
		for (Treeitem ti : catTI.getTreechildren().getItems())
			if (((ViewInfo) ti.getValue()).getName().equals(view))
				w.viewTree.selectItem(ti);
		ViewInfo vi = (ViewInfo) w.viewTree.getSelectedItem().getValue();
		// The properties panel must be shown for the name box and Visible checkbox to exist in the
		// property editor.
		w.showPropertiesPanel(vi);
		return vi;
	}

	/** A click on the item of the view tree's popup menu with that label. */
	static void popup(ManageViewsWindow w, String label) throws Exception
	{
		// A fresh popup is built each time, so its items act on the current selection.
		for (Component c : w.createViewTreePopup().getChildren())
			if (c instanceof Menuitem && label.equals(((Menuitem) c).getLabel()))
				send(new Event("onClick", c));
	}

	/** fileNewCategoryClicked once manage_views_newcat.zul gave the name, then the category panel's checkbox. */
	@Test
	void aNewCategoryTakesItsPlaceInTheTreeAndIsHiddenFromEndUsers() throws Exception
	{
		// Beta exists before the window is built; alpha is added afterwards through the handler.
		views.createCategory("Beta");
		ManageViewsWindow w = window();
		ViewCategory vc = views.createCategory("alpha");
		// A case-insensitive order puts "alpha" before "Beta", although 'B' sorts before 'a' in
		// plain character order.
		Treeitem catTI = w.updateTreeWithNewCategory(vc, true);
		List<String> names = new ArrayList<String>();
		for (Component c : w.rootTC.getChildren())
			names.add(((ViewCategory) ((Treeitem) c).getValue()).getName());
		List<String> sorted = new ArrayList<String>(names);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, names);
		assertTrue(names.contains("alpha"));
		assertSame(catTI, w.viewTree.getSelectedItem());

		// The first checkbox in the category panel is the shown-to-end-users box; unchecking it
		// disables the stored category and switches the tree icon.
		Checkbox shown = find(w.propertyEditor, Checkbox.class);
		assertTrue(shown.isChecked());
		send(new CheckEvent("onCheck", shown, false));
		assertFalse(views.getCategory("alpha", false).isEnabled());
		assertEquals(ManageViewsWindow.getCategoryIcon(false), find(catTI, Treecell.class).getImage());
	}

	/** CreateViewWindow's OK, the Save of the new view, then its Visible checkbox. */
	@Test
	void aNewViewIsStoredHiddenAndThenShown() throws Exception
	{
		views.createCategory("Drafts");
		ManageViewsWindow w = window();
		Treeitem catTI = openCategory(w, "Drafts");
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("category", catTI.getValue());
		answer.put("text", "Draft");
		// The map carries the category and the name that CreateViewWindow's OK would pass.
		w.newViewObserver.update(null, answer);
		ViewInfo vi = select(w, catTI, "Draft");
		// Before saving the new view exists only in the window, not in the store.
		assertFalse(vi.isFromViewstore());

		assertTrue(w.saveView(vi));
		ViewInfo stored = views.getView("Drafts", "Draft");
		assertEquals(vi.getId(), stored.getId());
		assertFalse(stored.isEnabled(), "a new view starts hidden");
		assertFalse(vi.isChanged());

		// The Visible checkbox is the first checkbox of the view panel.
		send(new CheckEvent("onCheck", find(w.propertyEditor, Checkbox.class), true));
		assertTrue(views.getView(vi.getId()).isEnabled());
	}

	/** CreateViewWindow's OK, a click closing the category, then the Save of the new view. */
	@Test
	void aNewViewIsStoredWhileItsCategoryIsClosed() throws Exception
	{
		views.createCategory("Folded");
		ManageViewsWindow w = window();
		Treeitem catTI = openCategory(w, "Folded");
		w.newViewObserver.update(null, Map.<String, Object>of("category", catTI.getValue(), "text", "Draft2"));
		ViewInfo vi = select(w, catTI, "Draft2");
		// Closing the category before the save must not stop the view from being stored.
		send(new OpenEvent("onOpen", catTI, false));

		assertTrue(w.saveView(vi));
		assertEquals(vi.getId(), views.getView("Folded", "Draft2").getId());
	}

	/** The name box of the view panel, then the view popup's Revert. */
	@Test
	void aRenamedViewIsRevertedToItsStoredState() throws Exception
	{
		storedView("Reverts", "Before");
		storedView("Reverts", "Other");
		ManageViewsWindow w = window();
		Treeitem catTI = openCategory(w, "Reverts");
		ViewInfo vi = select(w, catTI, "Before");
		// Records where the view sits among the category's items, to check that the revert keeps
		// it there.
		int position = catTI.getTreechildren().getChildren().indexOf(w.viewTree.getSelectedItem());
		Textbox name = find(w.propertyEditor, Textbox.class);
		// An onChanging event on the name box renames the view in memory and takes its lock.
		send(new InputEvent("onChanging", name, "After", "Before"));
		assertEquals("After", vi.getName());
		assertTrue(vi.isChanged());
		assertTrue(views.getLock(vi).isLockedByMe(w), "an edit takes the lock");

		popup(w, "Revert");
		assertEquals("Before", vi.getName());
		assertFalse(vi.isChanged());
		assertNull(views.getLock(vi).getOwner(), "the revert releases the lock");
		// The revert may give the view a new tree item, so it is looked up in treeItemMap and must
		// sit at the old position and stay selected.
		Treeitem viewTI = w.treeItemMap.get(vi);
		assertEquals(position, catTI.getTreechildren().getChildren().indexOf(viewTI));
		assertSame(viewTI, w.viewTree.getSelectedItem());
	}

	/** Another window's update of a view is applied while a category is selected. */
	@Test
	void anUpdateFromAnotherWindowRebuildsTheViewWhileACategoryIsSelected() throws Exception
	{
		ViewInfo vi = storedView("Updated", "Shown");
		ManageViewsWindow w = window();
		Treeitem catTI = openCategory(w, "Updated");
		Treeitem before = (Treeitem) catTI.getTreechildren().getFirstChild();
		// A category is selected, not the view the update will rebuild.
		w.viewTree.selectItem(catTI);
		ViewEvent ve = new ViewEvent(vi, "another window");
		ve.setUpdate(true);

		// The update replaces the view's tree item, while the selection stays on the category.
		w.handleEvent(ve);
		assertNotSame(before, catTI.getTreechildren().getFirstChild());
		assertSame(catTI, w.viewTree.getSelectedItem());
	}

	/** The view popup's Validate lists the problems of the view in the problem panel. */
	@Test
	void validationListsTheProblemsOfTheView() throws Exception
	{
		// A view with only a disabled pass-through get-data is expected to fail validation.
		storedView("Checks", "Incomplete", "<get-data disabled='pass-through'/>");
		ManageViewsWindow w = window();
		ViewInfo vi = select(w, openCategory(w, "Checks"), "Incomplete");
		popup(w, "Validate");
		assertFalse(vi.getValidationResults().isEmpty());
		Listitem problem = find((Component) field("problemPanel").get(w), Listitem.class);
		// The problem's list item carries the view's first input function as its value.
		assertSame(vi.getInputs().get(0), problem.getValue());
	}

	/** The view popup's Copy, the category popup's Paste, then the view popup's Paste over another stored view. */
	@Test
	void aCopiedViewIsPastedIntoACategoryAndOverAnotherView() throws Exception
	{
		storedView("Copies", "Source", "<get-data interval='Yesterday'/>");
		ViewInfo target = storedView("Copies", "Target");
		ManageViewsWindow w = window();
		Treeitem catTI = openCategory(w, "Copies");
		select(w, catTI, "Source");
		popup(w, "Copy");

		w.viewTree.selectItem(catTI);
		// The paste needs a new name, so the copy becomes "Source (2)", hidden, and the category
		// then holds three items.
		w.categoryPasteClicked();
		ViewInfo pasted = views.getView("Copies", "Source (2)");
		assertFalse(pasted.isEnabled(), "a pasted copy starts hidden");
		views.loadView(pasted);
		assertEquals("get-data", pasted.getInputs().get(0).getName());
		assertEquals(3, catTI.getTreechildren().getItemCount());

		// A paste over a stored view keeps the target's name but takes the copied input.
		select(w, catTI, "Target");
		popup(w, "Paste");
		ViewInfo overwritten = views.getView(target.getId());
		views.loadView(overwritten);
		assertEquals("Target", overwritten.getName());
		assertEquals("get-data", overwritten.getInputs().get(0).getName());
	}

	/**
	 * The view panel's rename, then Save, of a view a schedule uses: with its inputs unchanged it is saved at once and
	 * its role grants follow the name; a function that prompts for a new input makes the check ask first
	 * (save_referenced_view.zul).
	 */
	@Test
	void aViewAScheduleUsesIsSavedAtOnceWhileItsInputsStayTheSame() throws Exception
	{
		storedView("Scheduled", "Report", "<get-data interval='prompt:Yesterday'/>");
		Roles roles = Roles.getInstance();
		// The reader role is granted the view by category and name, so the rename must move the
		// grant.
		roles.setViewsToRole("reader", Set.of(new Pair<String, String>("Scheduled", "Report")));
		ManageViewsWindow w = window();
		Treeitem catTI = openCategory(w, "Scheduled");
		ViewInfo vi = select(w, catTI, "Report");
		// A schedule now uses the view, which is what the save's check looks for.
		schedule(scheduleCategory("Saves"), "weekly", vi);
		send(new InputEvent("onChanging", find(w.propertyEditor, Textbox.class), "Weekly Report", "Report"));

		// With the inputs unchanged the save goes through at once and the grant follows the new
		// name.
		assertTrue(w.saveView(vi));
		assertEquals("Weekly Report", views.getView(vi.getId()).getName());
		assertTrue(roles.isPriviledgeView(List.of("reader"), "Scheduled", "Weekly Report"));
		assertFalse(roles.isPriviledgeView(List.of("reader"), "Scheduled", "Report"));

		// A function prompting for x is added, so the view's required properties change.
		w.addFunctionToView(FunctionUtils.getOuterFunction("<get-data label='prompt:x'/>"), w.viewTree.getSelectedItem(), false);
		Method inSchedule = ManageViewsWindow.class.getDeclaredMethod("existInSchedule", ViewInfo.class);
		inSchedule.setAccessible(true);
		// existInSchedule is private and is called by reflection; it still finds the schedule
		// after the rename.
		assertTrue((Boolean) inSchedule.invoke(w, vi));
		// The stored required properties differ from those built now, which is the change that
		// makes the save ask first.
		assertNotEquals(vi.getRequiredProperties(), FunctionUtils.buildRequiredProps(vi, new HashMap<String, String>()));
	}
}
