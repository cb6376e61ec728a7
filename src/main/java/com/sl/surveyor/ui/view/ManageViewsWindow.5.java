package com.sl.surveyor.ui.view;
import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.JobStats;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.TimeFormatter;
import com.sl.util.Utils;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Bandbox;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.LayoutRegion;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;

public class ManageViewsWindow extends SurveyorWindow {
	private static final Logger logger = LoggerFactory.getLogger(ManageViewsWindow.class);
	
	Menuitem viewPreviewMI;
	Toolbarbutton viewPreviewB;
	Toolbarbutton viewXmlB;
	Toolbarbutton deleteB;
	Tree viewTree;
	LayoutRegion propertyEditor;
	Window thisWindow;
	private Label lastModifiedL;
	private Label lastRunL;
	private Label runCountL;
	private Label minimumL;
	private Label averageL;
	private Label maximumL;
	private LayoutRegion problemPanel;
	
	/**
	 * Marks the function changed, then copies the value for text, decimal and integer boxes.
	 * Revalidation and the label refresh run for any input type.
	 */
	protected void inputBoxChanged(PropertyDef pd, InputElement target) throws IOException {
		Function f = pd.getFunction();
		setChanged(f);
		
		if (target instanceof Textbox) {
			pd.setPropertyValue(((Textbox)target).getValue());
		} else if (target instanceof Doublebox) {
			pd.setPropertyValue(((Doublebox)target).getValue());
		} else if (target instanceof Intbox) {
			pd.setPropertyValue(((Intbox)target).getValue());
		}
		revalidateView(f);
		showProblemsPanel(pd.getFunction());
		updateSelectedTreeitemLabel(getFunctionTreeLabel(f));
	}
	
	/**
	 * Joins the selected labels with commas; an empty selection gives "". The property is stored
	 * and revalidated only when isSet() is true, but the bandbox text always shows the selection.
	 */
	private void updateBandboxPropValue(Bandbox bb, Listbox listbox, PropertyDef pd,
			boolean user) throws IOException {
		String newVal = "";
		for (Listitem l : listbox.getSelectedItems()) {
			if (newVal.length() == 0)
				newVal = l.getLabel();
			else
				newVal += "," + l.getLabel();
		}
		if (pd.isSet()) {
			pd.setPropertyValue(newVal);
			
			updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
			
			revalidateView(pd.getFunction());
			showProblemsPanel(pd.getFunction());
		}
		
		bb.setValue(newVal);
	}
	
	/**
	 * Stores the selected Datasource objects as a set, and the comma-joined labels only as the
	 * bandbox text. The property is written only when isPreset() is true.
	 */
	private void updateBandboxPropValueDatasource(Bandbox bb, Listbox listbox, PropertyDef pd) throws IOException {
		String newVal = "";
		Set<Datasource> dss = new HashSet<Datasource>();
		for (Listitem l : listbox.getSelectedItems()) {
			if (newVal.length() == 0)
				newVal = l.getLabel();
			else
				newVal += "," + l.getLabel();
			dss.add((Datasource)l.getValue());
		}
		if (pd.isPreset()) {
			pd.setPropertyValue(dss);
			
			updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
			
			revalidateView(pd.getFunction());
			showProblemsPanel(pd.getFunction());
		}
		
		bb.setValue(newVal);
	}
	
	/**
	 * Does nothing when authoring is off. Any function property editor is removed before the
	 * view's grid is added.
	 */
	void showPropertiesPanel(final ViewInfo view) {
		if (!isAuthoringEnabled()) {
			return;
		}
		removeAnyFunctionProperties();
		
		viewPreviewB.setDisabled(false);
		// The XML button follows the preview button's state.
		viewXmlB.setDisabled(viewPreviewB.isDisabled());
		viewPreviewMI.setDisabled(false);

		deleteB.setDisabled(false);
		
		final Grid grid = new Grid();
		grid.setWidth("99%");
		grid.setVflex(true);
		Rows gRows = new Rows();
		gRows.setParent(grid);
		
		Row row = new Row();
		row.setParent(gRows);
		new Label("Name:").setParent(row);
		Hbox hb = new Hbox();
		hb.setAlign("center");
		hb.setParent(row);
		Textbox nameTB = new Textbox(view.getName());
		nameTB.setCols(30);
		nameTB.setMaxlength(99);
		nameTB.setParent(hb);
		nameTB.addEventListener("onChanging", new EventListener() {
			@Override
			public void onEvent(Event ev) {
				InputEvent event = (InputEvent)ev;
				// Checks run on the trimmed text on every keystroke. A WrongValueException rejects
				// the value and leaves the view name unchanged. Names must be 1 to 99 characters,
				// which matches the textbox maxlength.
				String newName = event.getValue().trim();
				if (newName.length() == 0) {
					throw new WrongValueException(event.getTarget(), "Enter a valid name");
				}
				if (newName.length() >= 100) {
					throw new WrongValueException(event.getTarget(), "Name must be less than 100 characters");
				}
				if ((newName.contains("\\")) || (newName.contains("/"))) {
					throw new WrongValueException(event.getTarget(), "View name cannot contain '/' or '\\'. Enter a valid name");
				}
				if (newName.contains("..")) {
					throw new WrongValueException(event.getTarget(), "View name cannot contain '..'. Enter a valid name");
				}
				for (String s : new String[] {",", "/", ">", "<", ":", "\\", "\"", "?", "|", "*", "\t"}) {
					if (newName.contains(s)) {
						if (s.equals("\t")) s = "<tab>";
						throw new WrongValueException(event.getTarget(), "Invalid character: " + s);
					}
				}
				
				// Names must be unique among the other views in the category shown as the tree
				// parent. If that parent has no value, the view's own category is used.
				ViewCategory vc = (ViewCategory)viewTree.getSelectedItem().getParentItem().getValue();
				if (vc == null)
					vc = view.getCategory();
				for (ViewInfo catView : vc.getViews()) {
					if (catView == view)
						continue;
					if (catView.getName().equals(newName)) {
				        throw new WrongValueException(ev.getTarget(), "The name must be unique");
					}
					// Also blocks a name another view had before being renamed, so the old and new
					// names can't clash when saved.
					if (catView.getOriginalName().equals(newName)) {
				        throw new WrongValueException(ev.getTarget(), "The name is the same as a renamed view");
					}
				}
				
				setChanged(view);
				view.setName(newName);
				// The trailing "*" marks the view as unsaved in the tree.
				updateSelectedTreeitemLabel(view.getName() + "*");
				((Textbox)ev.getTarget()).clearErrorMessage();
			}
		});
		Checkbox enabledCB = new Checkbox("Visible");
		enabledCB.setTooltiptext("This view will be available to the end-user");
		enabledCB.setChecked(view.isEnabled());
		enabledCB.setParent(hb);
		
		ViewCategory vc = (ViewCategory)viewTree.getSelectedItem().getParentItem().getValue();
		// The checkbox carries its view and category for handleViewOnCheckEvent.
		enabledCB.setAttribute("view", view);
		enabledCB.setAttribute("view-category", vc);
		enabledCB.addEventListener("onCheck", new EventListener() {
			@Override
			public void onEvent(Event e) throws Exception {
				handleViewOnCheckEvent((CheckEvent)e);
			}
		});
		
		Row row1 = new Row();
		row1.setParent(gRows);
		new Label("Statistics:").setParent(row1);
		if (view.isFromViewstore()) {
			Hbox statBox = new Hbox();
			statBox.setParent(row1);
			
			Long average = App.getJobStore().getJobAverage(view.getId());
			// A missing or non-positive average means the view has never run, so "N/A" is shown.
			String runTime = ((average == null) || (average <= 0)) ? "N/A" : TimeFormatter.millisToString(average);
				
			new Label("Average Run Time: " + runTime).setParent(statBox);
			
			Image infoImage = new Image("/images/info.gif");
			infoImage.setTooltip("viewStats");
			infoImage.setParent(statBox);
		} else {
			new Label("N/A").setParent(row1);
		}
		
		Row row2 = new Row();
		row2.setParent(gRows);
		new Label("Description:").setParent(row2);
		Button editB = new Button("Edit...");
		editB.setParent(row2);
		
		Row row21 = new Row();
		row21.setSpans("2");
		row21.setParent(gRows);
		
		final Html html = new Html();
		html.setContent(view.getDescription());
		html.setParent(row21);
		
		editB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				String origDesc = view.getDescription();
				String newDesc = ZKUtils.buildTextEditor(origDesc);
				// A null result means the editor was cancelled. An unchanged text leaves the view
				// unmarked, so no save is needed.
				if ((newDesc != null) && (!Utils.equals(origDesc, newDesc))) {
					setChanged(view);
					view.setDescription(newDesc);
					html.setContent(newDesc);
				}
			}
		});
		
		grid.setParent(propertyEditor);
		
		showProblemsPanel(view, null);
	}

	private void populateViewStats(Object treeObj) {
		// Other tree objects, and views not from the view store, leave the labels as they were.
		if (treeObj instanceof ViewInfo) {
			ViewInfo view = (ViewInfo)treeObj;	
			
			if (view.isFromViewstore()) {
				DateFormat formatter = DateFormat.getDateTimeInstance(); // Object used to format the date
				Date lastModified = view.getLastModified();
				if (lastModified == null) {
					lastModifiedL.setValue("Never");
				} else {
					lastModifiedL.setValue(formatter.format(lastModified));
				}
				// Set up the stats
				JobStats jobStats = App.getJobStore().getJobStats(view.getId());
				// A view with no recorded runs clears the time labels, so stats from a previously
				// shown view don't linger.
				if ((jobStats == null) || (jobStats.getRunCount() < 1)) {
					lastRunL.setValue("Never");
					// Clear the stats
					runCountL.setValue("0");
					minimumL.setValue(null);
					averageL.setValue(null);
					maximumL.setValue(null);
				} else {
					lastRunL.setValue(formatter.format(new Date(jobStats.getLastRun())));
					
					// Set statistics
					runCountL.setValue(Long.toString(jobStats.getRunCount()));
					minimumL.setValue(TimeFormatter.millisToString(jobStats.getMinimum()));
					averageL.setValue(TimeFormatter.millisToString(jobStats.getAverage()));
					maximumL.setValue(TimeFormatter.millisToString(jobStats.getMaximum()));
				}
			}
		}
	}

	/**
	 * Lists every validation problem across all views in the category. Each item keeps the
	 * function as its value and the view as an attribute for navigation.
	 */
	private void showProblemsPanel(ViewCategory viewCat) {
		if (problemPanel.getChildren().size() > 0) {
			problemPanel.getFirstChild().setParent(null);
		}
		
		problemPanel.setAttribute("object", viewCat);
		
		// Go through all of the views to find any problems
		Listbox lb = new Listbox();
		for (ViewInfo vi : viewCat.getViews()) {
			Map<Function, Collection<ValidationMessage>> results = vi.getValidationResults();
			for (Map.Entry<Function, Collection<ValidationMessage>> e : results.entrySet()) {
				for (ValidationMessage vm : e.getValue()) {
					Listitem li = new Listitem();
					li.setParent(lb);
					li.setValue(e.getKey());
					li.setAttribute("view", vi);
					Listcell lc = new Listcell();
					lc.setParent(li);
					if (vm.getType() == EventMessage.Type.INFO) {
						lc.setImage("/images/info.gif");
					} else if (vm.getType() == EventMessage.Type.WARN) {
						lc.setImage("/images/Alert or Warning 1 16 n p.png");
					} else {
						lc.setImage("/images/fatal.gif");
					}
					Listcell lc1 = new Listcell(vi.getName());
					lc1.setParent(li);
					
					Listcell lc2 = new Listcell(e.getKey().getName());
					lc2.setParent(li);
					
					Listcell lc3 = new Listcell(vm.getMessage());
					lc3.setParent(li);
					
					lc1.setSclass("link");
					lc2.setSclass("link");
					lc3.setSclass("link");
				}
			}
		}
		// The "no problems" entry gets no select listener, so clicking it does nothing.
		if (lb.getItemCount() == 0) {
			Listitem li = new Listitem();
			Listcell lc = new Listcell("No problems can be found in this category");
			lc.setParent(li);
			li.setParent(lb);
			lb.setParent(problemPanel);
		} else {
			lb.setParent(problemPanel);
			lb.addEventListener("onSelect", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					SelectEvent e = (SelectEvent)event;
					Listitem li = (Listitem)e.getSelectedItems().iterator().next();
					ViewInfo view = (ViewInfo)li.getAttribute("view");
					navigateTo((Function)li.getValue(), view, view.getCategory());
				}
			});
		}
	}
	
	/**
	 * Reuses the listbox already in the panel by clearing its items, so the panel never holds two
	 * lists.
	 */
	private void showProblemsPanel(final ViewInfo vi, Function f) {
		Listbox problemsPanelLB;
		if (problemPanel.getChildren().isEmpty()) {
			problemsPanelLB = new Listbox();
			problemsPanelLB.setParent(problemPanel);
			problemsPanelLB.setVflex(true);
			problemsPanelLB.setMultiple(true);
		} else {
			problemsPanelLB = (Listbox)problemPanel.getFirstChild();
			problemsPanelLB.getItems().clear();
		}
		if (f != null) {
			problemPanel.setAttribute("object", f);
		} else {
			problemPanel.setAttribute("object", vi);
		}
		
		Map<Function, Collection<ValidationMessage>> results = vi.getValidationResults();
		if (results.isEmpty()) {
			Listitem li = new Listitem();
			Listcell lc = new Listcell("No problems can be found in this view");
			lc.setParent(li);
			li.setParent(problemsPanelLB);
		} else {
			for (Map.Entry<Function, Collection<ValidationMessage>> e : results.entrySet()) {
				for (ValidationMessage vm : e.getValue()) {
					Listitem li = new Listitem();
					li.setValue(e.getKey());
					Listcell lc1 = new Listcell();
					lc1.setParent(li);
					if (vm.getType() == EventMessage.Type.INFO) {
						lc1.setImage("/images/info.gif");
					} else if (vm.getType() == EventMessage.Type.WARN) {
						lc1.setImage("/images/Alert or Warning 1 16 n p.png");
					} else {
						lc1.setImage("/images/fatal.gif");
					}
					
					Listcell lc2 = new Listcell(e.getKey().getName());
					Listcell lc3 = new Listcell(vm.getMessage());
					lc2.setParent(li);
					lc3.setParent(li);
					
					// Problems of the function being edited go to the top and are selected.
					// Problems of other functions are styled as links to jump to.
					if (f == e.getKey()) {
						problemsPanelLB.getItems().add(0, li);
						li.setSelected(true);
					} else {
						lc2.setSclass("link");
						lc3.setSclass("link");
					}
					
					li.setParent(problemsPanelLB);
				}
			}
			problemsPanelLB.addEventListener("onSelect", new EventListener() {
				@Override
				public void onEvent(Event event) throws Exception {
					SelectEvent e = (SelectEvent)event;
					navigateTo((Function)((Listitem)e.getSelectedItems().iterator().next()).getValue(), vi, vi.getCategory());
				}
			});
		}
	}
	
	/**
	 * Maps each ViewInfo, ViewCategory and Function to its Treeitem. It holds only items already
	 * built by opening tree nodes.
	 */
	Map<Object, Treeitem> treeItemMap = new HashMap<Object, Treeitem>();
	
	/**
	 * Tree items are created only when their parent opens, so a view or function may have no entry
	 * in treeItemMap yet. Opening the category fills in the view items, and opening the view fills
	 * in its functions. The method returns quietly if either item still can't be found.
	 */
	private void navigateTo(Function f, ViewInfo inView, ViewCategory inCat) throws IOException {
		// Open view's category (if not already open)
		Treeitem viewTI = treeItemMap.get(inView);
		if (viewTI == null) {
			Treeitem catTI = treeItemMap.get(inCat);
			// sendEvent runs the category's onOpen handler at once, so the view's item can be
			// looked up right after.
			org.zkoss.zk.ui.event.Events.sendEvent(catTI, new OpenEvent("onOpen", catTI, true));
			catTI.setOpen(true);
			viewTI = treeItemMap.get(inView);
			if (viewTI != null) {
				openViewTreeNodeNow(viewTI);
			}
		} else {
			if (!viewTI.isOpen()) {
				openViewTreeNodeNow(viewTI);
			}
		}
		
		if (viewTI == null)
			return;
		
		Treeitem funcTI = treeItemMap.get(f);
		if (funcTI == null) {
			logger.warn("FUNC TI IS STILL NULL!!!!!!!!!!!!!!!");
			return;
		}
		Treeitem ti = funcTI;
		// Opens every ancestor between the function and its view so the selected function is
		// visible in the tree.
		while (ti != viewTI) {
			ti.setOpen(true);
			ti = ti.getParentItem();
		}
		
		funcTI.setSelected(true);
		// Posted rather than sent, so the tree's own selection handling runs after this handler
		// finishes and shows the function's properties.
		org.zkoss.zk.ui.event.Events.postEvent("onSelect", viewTree, null);
	}
	
	/**
	 * Does nothing for a function that belongs to no view.
	 */
	private void showProblemsPanel(Function f) {
		ViewInfo view = getView(f);
		if (view == null)
			return;
		
		showProblemsPanel(view, f);
	}
	
	void handleViewOnCheckEvent(CheckEvent e) throws InterruptedException, JDOMException, IOException {
		requireAuthoring();
		Checkbox cb = (Checkbox)e.getTarget();
		ViewInfo vi = (ViewInfo)cb.getAttribute("view");
		// A view with unsaved changes cannot be made visible, though it can always be hidden. The
		// checkbox is reset to match.
		if ((e.isChecked()) && (vi.isChanged())) {
			Messagebox.show("Error: Changes must be saved before a view can be shown.");
			cb.setChecked(false);
			return;
		}
		vi.setEnabled(e.isChecked());
		if (treeItemMap.get(vi) != null) {
			setViewIcon(treeItemMap.get(vi), vi, isLockedByAnother(vi));
		}
		// Only views from the view store are saved and announced to other listeners.
		if (vi.isFromViewstore()) {
			App.getViews().updateView(vi);
			
			ViewEvent ve = new ViewEvent(vi, this);
			ve.setStatusChange(true);
			Events.throwEventAsynch(ve);
		}
	}
	
	Component showPropertiesPanel(final ViewCategory vc) {
		if (!isAuthoringEnabled()) {
			return null;
		}
		removeAnyFunctionProperties();
		
		deleteB.setDisabled(false);
		
		Vbox box = new Vbox();
		
		String categoryName = vc.getName();
		// A disabled dashboard category can't be shown. Its checkboxes, and those of its views,
		// are forced off and get no listeners.
		boolean disabledCategory = App.isDisabledDashboardCategory(categoryName);
		
		Checkbox catCB = new Checkbox("Show this view-category to the end-user");
		catCB.setId("category_cb_" + categoryName);
		if (disabledCategory) {
			catCB.setChecked(false);
			catCB.setDisabled(true);
		} else {
			catCB.setChecked(vc.isEnabled());
			catCB.addEventListener("onCheck", new EventListener() {
				@Override
				public void onEvent(Event arg0) throws Exception {
					requireAuthoring();
					CheckEvent e = (CheckEvent)arg0;
					vc.setEnabled(e.isChecked());
					App.getViews().updateCategory(vc);
					setCategoryIcon(getTreeCell(treeItemMap.get(vc)), vc);
					
					CategoryEvent ce = new CategoryEvent(vc, thisWindow);
					ce.setStatusChange(true);
					Events.throwEventAsynch(ce);
				}
			});
		}
		box.appendChild(catCB);
		box.appendChild(new Separator());
		
		if (vc.getViews().isEmpty()) {
			Label l = new Label("There are no views in this category");
			l.setStyle("font-weight:bold");
			box.appendChild(l);
		} else {
			{
				Label l = new Label("Show / hide views in this category");
				l.setStyle("font-weight:bold");
				box.appendChild(l);
			}
			Hbox hb = new Hbox();
			hb.setParent(box);
			
			// Splits the checkboxes into at most three columns. With 7 views, each column holds
			// 7/3+1 = 3 (3, 3, 1). With 6 views, each holds 3, giving only two columns.
			int itemsPerColumn = (vc.getViews().size() / 3) + 1;
			//Show the checkboxes in 3 columns
			Vbox vb;
			int i = 0;
			vb = new Vbox();
			for (ViewInfo vi : vc.getViews()) {
				// The first view (i = 0) always starts a new column, so the Vbox made above is
				// never used.
				if (i % itemsPerColumn == 0) {
					vb = new Vbox();
					hb.appendChild(vb);
				}
				Checkbox cb = new Checkbox(vi.getName());
				// A bold label with "*" marks a view with unsaved changes.
				if (vi.isChanged()) {
					cb.setLabel(cb.getLabel() + "*");
					cb.setStyle("font-weight: bold");
				}
				if (disabledCategory) {
					cb.setChecked(false);
					cb.setDisabled(true);
				} else {
					cb.setChecked(vi.isEnabled());
					cb.addEventListener("onCheck", new EventListener() {
						@Override
						public void onEvent(Event e) throws Exception {
							handleViewOnCheckEvent((CheckEvent)e);
						}
					});
				}
				cb.setAttribute("view", vi); // Store for later
				cb.setAttribute("view-category", vc); // Store for later
				vb.appendChild(cb);
				i++;
			}
			hb.appendChild(vb);
		}
		
		box.setParent(propertyEditor);
		
		showProblemsPanel(vc);
		
		return box;
	}
	
	private Treecell getTreeCell(Treeitem ti) {
		// The first cell of a tree row holds the label and icon.
		return (Treecell)ti.getTreerow().getChildren().get(0);
	}

	/**
	 * Does nothing when no tree item is selected. Function items also get their style refreshed to
	 * match the new label.
	 */
	void updateSelectedTreeitemLabel(String newLabel) {
		Treeitem viewTI = viewTree.getSelectedItem();
		if (viewTI != null) {
			Treecell tc = getTreeCell(viewTI);
			tc.setLabel(newLabel);
			if (viewTI.getValue() instanceof Function) {
				setFunctionTreeitemStyle((Function)viewTI.getValue(), tc);
			}
		}
	}
}
