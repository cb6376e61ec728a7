package com.sl.surveyor.ui.view;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.impl.ChartFunction;
import com.sl.surveyor.functions.impl.IChartFunction;
import com.sl.surveyor.functions.impl.PropertyFunction;
import com.sl.surveyor.functions.impl.SimpleDataFunction;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Pair;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

/**
 * Editor window that shows view categories, their views and the views' functions as one tree.
 * Views and functions can be looked up in treeItemMap to find their tree items and update their
 * icons.
 */
public class ManageViewsWindow extends SurveyorWindow {
	private static final Logger logger = LoggerFactory
			.getLogger(ManageViewsWindow.class);
	/**
	 * Maps a model object (view or function) to its tree item. When an item is detached, its entry
	 * must be removed here too, or later icon updates will land on the detached item.
	 */
	Map<Object, Treeitem> treeItemMap = new HashMap<Object, Treeitem>();
	Tree viewTree;
	Window thisWindow;
	private boolean authorMode;
	private Menuitem autoExpandMI;

	private void removeAllChildrenFromTreeItemMap(Treeitem ti) {
		if (ti.getTreechildren() != null) {
			for (Treeitem tc : ti.getTreechildren().getItems()) {
				treeItemMap.remove(tc.getValue());
			}
		}
	}

	/**
	 * The view node is opened before the function is added to its inputs. Opening a lazy node
	 * builds a child for every input, so adding first would give the new function two nodes.
	 */
	void addFunctionToView(Function newFunc, Treeitem viewTI,
						   boolean openNewNode) throws IOException {
		ViewInfo vi = (ViewInfo) viewTI.getValue();
		setChanged(vi);
		if (!viewTI.isOpen())
			openViewTreeNodeNow(viewTI);
		vi.getInputs().add(newFunc);

		revalidateView(vi, newFunc);
		addFunctionTreeNode(viewTI, newFunc, openNewNode, vi);
		updateProblemPanelAfterAddingSomething(vi);
	}

	private Treeitem openViewTreeNodeNow(Treeitem ti) throws IOException {
		ViewInfo view = (ViewInfo) ti.getValue();
		boolean wasClosed = false;

		// lazy open: a remaining onOpen listener means the function nodes
		// have not been added yet, so remove the listeners and add them now
		for (Iterator it = ti.getListenerIterator("onOpen"); it.hasNext();) {
			it.next();
			it.remove();
			wasClosed = true;
		}

		if (!view.isLoaded())
			App.getViews().loadView(view);
		setViewIcon(ti, view, isLockedByAnother(view));
		if (wasClosed)
			for (Function f : view.getInputs()) {
				addFunctionTreeNode(ti, f, autoExpandMI.isChecked(), view);
			}
		ti.setOpen(true);
		return ti;
	}

	private void setViewIcon(Treeitem ti, ViewInfo view, boolean isLocked) {
		Treecell viewTCell = getTreeCell(ti);

		// A lock by another user takes precedence over the validation overlay. If the overlay
		// cannot be built, the cell keeps whatever image it had.
		String iconStr = getViewIcon(view.isEnabled());

		if (isLocked) {
			iconStr = "/images/lock.gif";
			viewTCell.setImage(iconStr);
		} else {
			Map<Function, Collection<ValidationMessage>> valResults = view
					.getValidationResults();
			if (valResults.isEmpty()) {
				viewTCell.setImage(iconStr);
			} else {
				BufferedImage mergedIcon = null;
				try {
					mergedIcon = mergeIcons(
							ImageIO.read(new File(App.getWebRoot(), iconStr)),
							"/images/fatal_overlay.png");
				} catch (IOException e) {
					logger.debug("Could not generate icon", e);
				}

				if (mergedIcon != null) {
					viewTCell.setImageContent(mergedIcon);
				}
			}
		}
	}

	private void setCategoryIcon(Treecell tc, ViewCategory category) {
		String iconStr = getCategoryIcon(category.isEnabled());
		tc.setImage(iconStr);
	}

	private void setFunctionIcon(Treeitem ti, ViewInfo vi) throws IOException {
		Treecell tc = getTreeCell(ti);

		Function f = (Function) ti.getValue();

		String iconStr = getFunctionIconStr(f);

		// A function whose "disabled" property is "pass-through" is drawn grayed out.
		boolean disabled = "pass-through".equals(f.getPropertyValue("disabled"));
		boolean commonPropSet = false;
		// These common properties do not count as "set" for the marker. Any other common property
		// in PRESET mode does.
		Collection<String> ignoredCommonProps = Arrays.asList("label", "description", "suppress-validation");
		for (PropertyDef cp : (Collection<PropertyDef>) (Collection) f.getGroupedProperties().get("common")) {
			if (!ignoredCommonProps.contains(cp.getName()) &&
					cp.getMode() == PropertyMode.PRESET) {
				commonPropSet = true;
				break;
			}
		}

		Map<Function, Collection<ValidationMessage>> valResults = vi
				.getValidationResults();
		// The plain image path is used only when there is no error, the function is not disabled
		// and no common property is preset. Otherwise the icon is composed in this order: error
		// overlay, then the "c" marker, then grayscale. Grayscale comes last so it covers the
		// whole result.
		if (!valResults.containsKey(f) && !disabled && !commonPropSet) {
			tc.setImage(iconStr);
		} else {
			BufferedImage image = ImageIO.read(new File(App.getWebRoot(),
					iconStr));

			if (valResults.containsKey(f)) {
				image = mergeIcons(image, "/images/fatal_overlay.png");
			}

			if (commonPropSet) {
				// Widens the icon by 5 pixels to make room for the marker. A 16x16 icon becomes
				// 21x16, and the size-7 "c" is drawn at x=17 with its baseline at y=5.
				BufferedImage biggerIcon = new BufferedImage(image.getWidth() + 5,
						image.getHeight(), image.getType());
				int mWidth = biggerIcon.getWidth();
				int mHeight = biggerIcon.getHeight();
				Graphics2D gfx = biggerIcon.createGraphics();
				gfx.setColor(Color.WHITE);
				gfx.fillRect(0, 0, mWidth + 5, mHeight);
				gfx.drawImage(image, 0, 0, Color.white, null);
				gfx.setColor(Color.BLACK);

				// Draw letter
				Font font = gfx.getFont();
				Font newFont = new Font(font.getName(), font.getStyle(), 7);
				gfx.setFont(newFont);
				gfx.drawString("c", mWidth - 4, 5);
				gfx.dispose();
				image = biggerIcon;
			}

			if (disabled) {
				image = disableIcon(image);
			}

			tc.setImageContent(image);
		}
	}

	/**
	 * The first match wins, so the order of these tests matters. For example, "table-filter" gets
	 * the filter icon, because the "filter" test runs before the "table" prefix test. Names that
	 * match nothing get the generic function icon.
	 */
	private String getFunctionIconStr(Function f) {
		String iconStr = "/images/function 16.png";
		if (f.getName().equals("load")) {
			iconStr = "/images/Filing Cabinet Open 16 n p.png";
		} else if (f.getName().equals("in") || f.getName().equals("do")) {
			iconStr = "/images/blank.png";
		} else if (f.getName().equals("annotation")) {
			iconStr = "/images/Pen 16 n p8.png";
		} else if (f instanceof SimpleDataFunction
				|| f.getName().equals("get-sql-data"))
			iconStr = "/images/run.png";
		else if (f instanceof ChartFunction)
			iconStr = "/images/Line Graph 16 n g.png";
		else if (f instanceof IChartFunction)
			iconStr = "/images/Line Graph 16 n g.png";
		else if (f.getName().indexOf("filter") > -1)
			iconStr = "/images/Filter 16 n p.png";
		else if (f.getName().equals("report"))
			iconStr = "/images/Html 16 n g.gif";
		else if (f.getName().equals("calendar"))
			iconStr = "/images/cal.gif";
		else if (f.getName().startsWith("table"))
			iconStr = "/images/Insert Table 16 n p8.png";
		else if (f.getName().equals("template"))
			iconStr = "/images/Script 16 n p.png";
		else if (f.getName().startsWith("time"))
			iconStr = "/images/Clock 16 n p.png";
		else if (f.getName().equals("for-each"))
			iconStr = "/images/Workflow Horiz Arrows Green 16 n p.png";
		else if (f.getName().equals("loop"))
			iconStr = "/images/Rotate CCW Blue 16 n p.png";
		else if (f.getName().equals("save"))
			iconStr = "/images/Filing Cabinet 16 n p.png";
		else if (f.getName().equals("get-spreadsheet-data"))
			iconStr = "/images/excel_16.png";
		else if (f.getName().equals("email"))
			iconStr = "/images/Email Attachment 16 n p.png";
		return iconStr;
	}

	/**
	 * Loads the view first if needed, because validate works on the loaded inputs. The loop then
	 * refreshes icons from the function's item up through its parent function items. It stops at
	 * the view item, whose value is not a Function, or at once if the function has no tree item.
	 */
	private void revalidateView(ViewInfo vi, Function f) throws IOException {
		if (!vi.isLoaded()) {
			App.getViews().loadView(vi);
		}

		vi.validate();
		//
		// update the icons from the function's item up through its parent
		// function items
		//
		if (f != null) {
			Treeitem funcTI = treeItemMap.get(f);
			while (funcTI != null && funcTI.getValue() instanceof Function) {
				setFunctionIcon(funcTI, vi);
				showProblemsPanel(vi, f);
				funcTI = funcTI.getParentItem();
			}
		}

		Treeitem viewTI = treeItemMap.get(vi);
		if (viewTI != null) {
			setViewIcon(viewTI, vi, isLockedByAnother(vi));
		}
	}

	private void revalidateView(Function f) throws IOException {
		revalidateView(getView(f), f);
	}

	/**
	 * The container must be either a Function or a ViewInfo. Anything else fails the cast.
	 */
	private ViewInfo revalidateView(FunctionContainer fc) throws IOException {
		ViewInfo vi = null;
		if (fc instanceof Function) {
			Function f = (Function) fc;
			vi = getView(f);
			revalidateView(vi, f);
		} else {
			vi = (ViewInfo) fc;
			revalidateView(vi, null);
		}
		return vi;
	}

	/**
	 * Draws the overlay into baseImage itself and returns the same object. The overlay sits at the
	 * bottom-left, 1 pixel in. With a 16-pixel base and a 10-pixel overlay, it is drawn at y=6. If
	 * the overlay cannot be read, the base is returned unchanged.
	 */
	BufferedImage mergeIcons(BufferedImage baseImage, String overlayPath) {
		try {
			BufferedImage overlayImage = ImageIO.read(new File(App.getWebRoot(),
					overlayPath));
			Graphics2D gfx = baseImage.createGraphics();
			gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					1.0f));
			gfx.drawImage(overlayImage, 1, baseImage.getHeight()
							- overlayImage.getHeight(),
					null);
			gfx.dispose();
		} catch (IOException ioe) {
			logger.info(ioe.getMessage());
			logger.debug("", ioe);
		}

		return baseImage;
	}

	/**
	 * Returns a new grayscale image and leaves the input untouched.
	 */
	private BufferedImage disableIcon(BufferedImage img) {
		BufferedImageOp op = new ColorConvertOp(ColorSpace
				.getInstance(ColorSpace.CS_GRAY), null);
		return op.filter(img, null);
	}

	/**
	 * New view nodes start closed with an empty Treechildren so the expand toggle shows. The
	 * onOpen listener added below is the marker openViewTreeNodeNow uses to build the function
	 * children once.
	 */
	Treeitem createViewTreeNode(final ViewInfo view) {
		final Treeitem viewTI = new Treeitem();
		treeItemMap.put(view, viewTI);

		if (authorMode)
			viewTI.setContext("viewTreePopup");
		viewTI.setValue(view);
		viewTI.setOpen(false);
		final Treerow viewTR = new Treerow();
		viewTR.setParent(viewTI);
		final Treecell viewTCell = new Treecell(view.getName());
		viewTCell.setParent(viewTR);
		setViewIcon(viewTI, view, isLockedByAnother(view));
		viewTCell.setStyle("white-space: nowrap");
		if (authorMode)
			viewTCell.setDroppable("function,data-function");
		final Treechildren viewTC = new Treechildren();
		viewTC.setParent(viewTI);
		EventListener viewOpenEventListener = new EventListener() {
			public void onEvent(Event ev) throws UiException, IOException {
				openViewTreeNodeNow(viewTI);
				viewTree.invalidate();
			}
		};
		viewTI.addEventListener("onOpen", viewOpenEventListener);

		viewTCell.addEventListener("onDrop", new EventListener() {
			public void onEvent(Event ev) throws UiException, JDOMException,
					InterruptedException, IOException {
				requireAuthoring();
				DropEvent event = (DropEvent) ev;
				// The dragged item must be a Listitem whose value is the function's XML. Property
				// functions are rejected here.
				String functionXML = (String) ((Listitem) event.getDragged())
						.getValue();
				Function newFunc = FunctionUtils.getOuterFunction(functionXML);
				if (newFunc instanceof PropertyFunction) {
					Messagebox
							.show("Error: property function can only be added to get-*-data");
					return;
				}
				addFunctionToView(newFunc, viewTI, true);
			}
		});

		if (authorMode && view.isChanged()) {
			setChanged(view);
		}

		return viewTI;
	}

	/**
	 * Only views from the viewstore can be locked by another user.
	 */
	private boolean isLockedByAnother(ViewInfo vi) {
		return vi.isFromViewstore()
				&& App.getViews().getLock(vi).isLockedByAnother(this);
	}

	Treeitem addFunctionTreeNode(Treeitem parentTI, Function f,
								 boolean isOpen, ViewInfo view) throws IOException {
		Treechildren tc = parentTI.getTreechildren();
		if (tc == null) {
			tc = new Treechildren();
			tc.setParent(parentTI);
		}
		return addFunctionTreeNode(tc, f, isOpen, view);
	}

	/**
	 * Convenience method for addFunctionTreeNode(Treechildren parent, Function
	 * f, boolean isOpen, int insertPos, ViewInfo view)
	 */
	Treeitem addFunctionTreeNode(final Treechildren parent, Function f,
								 boolean isOpen, ViewInfo view) throws IOException {
		return addFunctionTreeNode(parent, f, isOpen, -1, view);
	}

	/**
	 * An insertPos of -1 appends. A position at or past the child count passes a null reference to
	 * insertBefore, which also appends. Inputs are added recursively with the same open state,
	 * each one appended.
	 */
	Treeitem addFunctionTreeNode(final Treechildren parent, Function f,
								 boolean isOpen, int insertPos, ViewInfo view) throws IOException {
		Treeitem ti = createFunctionTreeitem(f, view, isOpen);

		if (insertPos == -1) {
			ti.setParent(parent);
		} else {
			Component c = null;
			if (insertPos < parent.getChildren().size()) {
				c = (Component) parent.getChildren().get(insertPos);
			}
			parent.insertBefore(ti, c);
		}

		if (!f.getInputs().isEmpty()) {
			Iterator<Function> it = f.getInputs().iterator();
			while (it.hasNext()) {
				Function input = it.next();
				addFunctionTreeNode(ti, input, isOpen, view);
			}
		}

		return ti;
	}

	public void categoryNewViewClicked() throws JDOMException,
			SuspendNotAllowedException, InterruptedException {
		requireAuthoring();

		Window newViewWin = new CreateViewWindow(
				viewTree.getSelectedItem().getValue(), newViewObserver,
				getAvailableCategories());

		newViewWin.setParent(this);
		((Textbox) newViewWin.getFellow("textTB")).focus();
		ZKUtils.doModal(newViewWin);
	}

	public void categoryRenameClicked() throws JDOMException,
			SuspendNotAllowedException, InterruptedException {
		requireAuthoring();

		if (viewTree.getSelectedItem() == null) {
			// nothing selected to rename
			return;
		}

		Window w = new RenameCategoryWindow(viewTree.getSelectedItem()
				.getValue(), renameCategoryObserver, getAvailableCategories());
		w.setParent(this);
		ZKUtils.doModal(w);

		viewTree.focus();
	}

	public void categoryPasteClicked() throws JDOMException,
			InterruptedException, IOException {
		requireAuthoring();
		ViewInfo view = (ViewInfo) getDesktop().getAttribute("clipboard");

		if (!view.isLoaded())
			App.getViews().loadView(view);
		// The view is loaded before copying so the copy includes its inputs. The copy is added
		// disabled.
		view = view.copy(false, false);
		view.setEnabled(false);

		Treeitem catTreeItem = viewTree.getSelectedItem();
		ViewCategory vc = (ViewCategory) catTreeItem.getValue();

		// Original names are collected as well as current names, so a renamed but unsaved view's
		// old name is not handed out again.
		Collection<String> existingNames = new HashSet<String>();
		for (ViewInfo catView : vc.getViews()) {
			existingNames.add(catView.getName());
			existingNames.add(catView.getOriginalName());
		}

		// Make the name unique within the target category
		view.setName(UIUtils.getUniqueName(view.getName(), existingNames, ViewInfo.NAME_MAX_LENGTH));
		view.clearOriginalName();

		// Checks the store as well, because the tree's category may not reflect what has been
		// saved.
		if (App.getViews().getView(vc, view.getName()) != null) {
			Messagebox
					.show("The view "
							+ view.getName()
							+ " already exists.\nThe edit window is out of synch with the saved views.\n"
							+ "Save changes and re-open edit window to refresh views");
			return;
		}

		App.getViews().create(view, vc);

		// A node is added only if the category is already open.
		if (catTreeItem.isOpen()) {
			Treeitem viewTI = createViewTreeNode(view);
			catTreeItem.getTreechildren().appendChild(viewTI);
		}
		removeAnyFunctionProperties();
		showPropertiesPanel(vc);
		ViewEvent copyEvent = new ViewEvent(view, this);
		copyEvent.setCopy(true);
		Events.throwEventAsynch(copyEvent);
	}

	public void categoryDeleteClicked() throws InterruptedException,
			JDOMException {
		requireAuthoring();

		Treeitem treeitemToDelete = viewTree.getSelectedItem();
		ViewCategory cat = (ViewCategory) treeitemToDelete.getValue();
		int numViews = cat.getViews().size();
		boolean deleteSchedules = false;
		boolean deleteOnDisk = false;
		String catName = cat.getName();
		// Confirmation is asked only when the category holds views. Categories used in a schedule
		// get the schedule dialog instead of the plain yes/no box.
		if (numViews > 0) {
			String message = "This will delete all the views within this category.";

			// category is in a schedule, confirm that user wants to
			// delete it
			if (existInSchedule(cat)) {
				Map<String, Object> args = new HashMap<String, Object>(1);
				args.put("catName", catName);
				final Window w = (Window) Executions.createComponents(
						"delete_category.zul", null, args);
				ZKUtils.doModal(w);

				if (ZKUtils.isCancelled(w, "deleteSchedules"))
					return;
				else {
					deleteSchedules = (Boolean) w.getAttributes().get(
							"deleteSchedules");
					deleteOnDisk = (Boolean) w.getAttributes().get(
							"deleteOnDisk");
				}

			} else {
				message += "\nAre you sure?";
				if (Messagebox.show(message, "Delete Category",
						Messagebox.YES | Messagebox.NO,
						"z-messagebox-icon z-messagebox-question") != Messagebox.YES) {
					return;
				}
			}
		}

		Set<ViewInfo> lockedViews = new HashSet<ViewInfo>();
		boolean gotAll = true;
		// A LicenseCapabilityException releases every lock taken so far and aborts. Any other lock
		// failure only clears gotAll, and the loop carries on.
		for (ViewInfo vi : cat.getViews()) {
			try {
				acquireLock(vi);
				lockedViews.add(vi);
			} catch (LicenseCapabilityException e) {
				// If we already got some locks, free them before re-throwing
				for (ViewInfo lockedView : lockedViews) {
					clearLock(lockedView);
				}
				throw e;
			} catch (Exception e) {
				gotAll = false;
			}
		}

		Roles roles = Roles.getInstance();

		ScheduleAdministrationPolicy.MutationPermit scheduleMutationPermit;
		try {
			// Kept inside the try so that a LicenseCapabilityException from either call releases
			// the locks taken above. The permit is obtained before anything is deleted.
			requireAuthoring();
			scheduleMutationPermit = admitScheduleMutationForReferencedViews(cat.getViews());
		} catch (LicenseCapabilityException e) {
			for (ViewInfo lockedView : lockedViews) {
				clearLock(lockedView);
			}
			throw e;
		}

		// If every view was locked, the whole category is deleted. Otherwise only the views locked
		// here are deleted, and the category stays.
		if (gotAll) {
			App.getViews().deleteCategory(cat);
			treeitemToDelete.setParent(null);
			removeAnyFunctionProperties();
			CategoryEvent ce = new CategoryEvent(cat, thisWindow);
			ce.setDelete(true);
			roles.deleteCategory(catName);
			Events.throwEventAsynch(ce);
			for (ViewInfo vi : cat.getViews()) {
				handleSchedulesOnViewDelete(deleteSchedules, deleteOnDisk, vi, scheduleMutationPermit);
			}

		} else {
			for (ViewInfo vi : lockedViews) {
				String viewName = vi.getName();
				App.getViews().deleteView(vi);
				Treeitem viewTI = treeItemMap.remove(vi);
				if(viewTI != null) {
					viewTI.setParent(null);
				}				
				Pair<String, String> deleted = new Pair<String, String>(catName,
						viewName);
				roles.deleteView(deleted);
				
				handleSchedulesOnViewDelete(deleteSchedules, deleteOnDisk, vi, scheduleMutationPermit);
			}

			Messagebox
					.show("Some views could not be deleted because they are locked");
		}

		ZKUtils.logUserAction("delete category", catName);
	}

	/**
	 *
	 * @param viewTI A bound Treeitem pertaining to a view
	 * @param deleteSchedules A boolean, denoting whether to delete the schedule, if exists
	 * @param deleteOnDisk A boolean, passed on when handling the view's schedules
	 * @return the removed view
     */
	public ViewInfo removeView(Treeitem viewTI, boolean deleteSchedules, boolean deleteOnDisk) {
		// Views from the viewstore are locked, and they get a schedule permit before deletion; if
		// the permit fails, the lock is released. Other views are only removed from their category
		// in memory, with no event and no log entry.
		requireAuthoring();

		Treeitem catTI = viewTI.getParentItem();
		ViewCategory vc = (ViewCategory) catTI.getValue();
		ViewInfo viewToRemove = (ViewInfo) viewTI.getValue();
		if (viewToRemove.isFromViewstore()) {
			acquireLock(viewToRemove);
			ScheduleAdministrationPolicy.MutationPermit scheduleMutationPermit;
			try {
				scheduleMutationPermit = admitScheduleMutationIfReferenced(viewToRemove);
			} catch (LicenseCapabilityException e) {
				clearLock(viewToRemove);
				throw e;
			}

			App.getViews().deleteView(viewToRemove);

			ViewEvent ve = new ViewEvent(viewToRemove, this);
			ve.setDelete(true);
			Events.throwEventAsynch(ve);
			ZKUtils.logUserAction("remove view", vc.getName() + "/"
					+ viewToRemove.getName());
			handleSchedulesOnViewDelete(deleteSchedules, deleteOnDisk, viewToRemove, scheduleMutationPermit);
		} else {
			vc.remove(viewToRemove.getName());
		}

		// Only the item's direct child items are visited here.
		removeAllChildrenFromTreeItemMap(viewTI);

		viewTI.setParent(null);
		this.removeAnyFunctionProperties();
		return viewToRemove;
	}
}
