package com.sl.surveyor.ui.module;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PlatformInheritenceEvent;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.PlatformsFile;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.South;
import org.zkoss.zul.Space;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treecol;
import org.zkoss.zul.Treecols;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.West;

/**
 * Window for managing metrics per object type and how platforms inherit metric support.
 */
public class ManageMetricsWindow extends SurveyorWindow implements Observer {

	Tree metricTree;
	
	private void addPlatformTabpanel(Tabpanel p, Tabbox platformTB) {	
		p.setStyle("padding:5px; border:0px");
		p.setParent(platformTB.getTabpanels());

	}
	
	/**
	 * Builds the panel for editing which platforms the selected platform inherits metric support
	 * from, and in what order. Each move is stored immediately, and Revert restores the platform
	 * through the platforms file.
	 */
	private Tabpanel createPlatformMetricSupportPanel(final ObjectType type, final Module m, final Tree platformTree) {
		Tabpanel ret = new Tabpanel();
		ret.setWidth("100%");
		ret.setHeight("100%");
		
		Borderlayout bl = new Borderlayout();
		bl.setParent(ret);
		bl.setWidth("100%");
		bl.setHeight("100%");
		
		
		Center center = new Center();
		center.setParent(bl);
		
		South south = new South();
		south.setParent(bl);
		south.setSize("30px");

		center.setBorder("none");
		south.setBorder("none");

		
		m.getQueryFile();
		
		Vlayout centerVB = new Vlayout();
		centerVB.setParent(center);
		centerVB.setVflex("true");
		centerVB.setStyle("text-align:left");

		new Label("Metric inheritence can be customized by moving platforms to the left.").setParent(centerVB);
		new Label("Inherited platforms are processed in the order in which they appear.")
			.setParent(centerVB);
		
		Hlayout hb = new Hlayout();
		hb.setStyle("margin:0px");
		hb.setParent(centerVB);
		hb.setVflex("true");

		// available/selected

		Vlayout selectedVB = new Vlayout();
		selectedVB.setParent(hb);
		selectedVB.setVflex("true");

		final Listbox selectedLB = new Listbox();
		selectedLB.invalidate();
		addSelectedLBHeader(selectedLB);
		selectedLB.setWidth("200px");
		selectedLB.setVflex("true");
		selectedLB.setParent(selectedVB);

		Hlayout upDownHB = new Hlayout();
		upDownHB.setParent(selectedVB);
		Button moveUpB = new Button("Move Up");
		moveUpB.setParent(upDownHB);
		Button moveDownB = new Button("Move Down");
		moveDownB.setParent(upDownHB);
		moveUpB.setWidth("80px");
		moveDownB.setWidth("80px");
		moveUpB.setTooltiptext("When fetching data, the top-most platform will be used first");
		moveDownB.setTooltiptext("When fetching data, the top-most platform will be used first");
		
		Vlayout buttonVB = new Vlayout();
		buttonVB.setParent(hb);
		Button moveLeftB = new Button("<-");
		moveLeftB.setParent(buttonVB);
		Button moveRightB = new Button("->");
		moveRightB.setParent(buttonVB);

		Vlayout availableVB = new Vlayout();
		availableVB.setParent(hb);
		availableVB.setVflex("true");

		final Listbox availableLB = new Listbox();
		availableLB.setWidth("200px");
		availableLB.setVflex("true");
		addAvailableLBHeader(availableLB);
		availableLB.getListhead().setHflex("true");
		availableLB.setParent(availableVB);
		
		// Multiple selection lets one click move several platforms.
		availableLB.setMultiple(true);
		selectedLB.setMultiple(true);
		
		
		Hlayout okCancelHB = new Hlayout();
		okCancelHB.setParent(south);
	
		Button revertB = new Button("Revert");
		revertB.setParent(okCancelHB);
				
		new Space().setParent(centerVB);
		
		moveLeftB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				if(availableLB.getSelectedCount() == 0) return;
							
				// Cleared so that only the items arriving now can be selected in the target list.
				selectedLB.clearSelection();
				// Copy the selection first: moving an item to the other listbox changes the
				// selected set while it is being iterated.
				for(Listitem li: new ArrayList<Listitem>(availableLB.getSelectedItems())){
					li.setParent(selectedLB);
				}
				
				updatePlatformMetricSupport(m.getPlatformsFile(), type, (Platform)platformTree.getSelectedItem().getValue(), selectedLB);
				
				showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
			}
		});
		
		moveRightB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				if(selectedLB.getSelectedCount() == 0) return;
			
				availableLB.clearSelection();
				String msg = null;
				for(Listitem li: new ArrayList<Listitem>(selectedLB.getSelectedItems())){
					// Only items built from the platform's own list carry a Platform value; items
					// that came from the available list have none, so they never match the parent
					// here. The parent therefore stays in the inherited list.
					if(li.getValue() == ((Platform)platformTree.getSelectedItem().getValue()).getParent()){
						msg = "The inherited parent platform cannot be removed.";
						continue;
					}
					li.setParent(availableLB);
				}
				
				if(msg != null){
					Messagebox.show(msg, "Platform Inheritence", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
				}
				
				updatePlatformMetricSupport(m.getPlatformsFile(), type, (Platform)platformTree.getSelectedItem().getValue(), selectedLB);
				
				// An empty inherited list means default inheritance. Reposting onSelect rebuilds
				// both lists, which puts the parent back as the sole entry.
				if(selectedLB.getItemCount() == 0) {
					Events.postEvent("onSelect", platformTree, null);
				}
				
				showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
			}
		});
		
		moveUpB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				if(selectedLB.getSelectedCount() == 0) return;
				// A single item has nowhere to move.
				if(selectedLB.getItemCount() == 1) return;
				for(Listitem li: new ArrayList<Listitem>(selectedLB.getSelectedItems())){
					int pos = selectedLB.getIndexOfItem(li);
					if(pos > 0){
						// Remove first, then insert before the item now at pos-1. For example,
						// with A,B,C and B selected, removing index 1 gives A,C, and inserting
						// before A gives B,A,C.
						selectedLB.getItems().remove(pos);
						selectedLB.insertBefore(li, selectedLB.getItemAtIndex(pos-1));
					}
				}
				
				updatePlatformMetricSupport(m.getPlatformsFile(), type, (Platform)platformTree.getSelectedItem().getValue(), selectedLB);
				showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
			}
		});

		moveDownB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				if(selectedLB.getSelectedCount() == 0) return;
				for(Listitem li: new ArrayList<Listitem>(selectedLB.getSelectedItems())){
					int pos = selectedLB.getIndexOfItem(li);
					if(pos < selectedLB.getItemCount()-1){
						// After removal, the item at pos+1 is the one that was two places down.
						// For example, with A,B,C and A selected, removing index 0 gives B,C, and
						// inserting before C gives B,A,C.
						selectedLB.getItems().remove(pos);
						selectedLB.insertBefore(li, selectedLB.getItemAtIndex(pos+1));
					}
				}
				
				updatePlatformMetricSupport(m.getPlatformsFile(), type, (Platform)platformTree.getSelectedItem().getValue(), selectedLB);
				
				showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
			
			}
		});

		// Editing stays off until a platform other than "all" is selected.
		setDisabledStateOfPlatformMetricSupportButtons(true, revertB, moveUpB, moveDownB, moveLeftB, moveRightB);
		
		platformTree.addEventListener("onSelect", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				availableLB.getItems().clear();
				selectedLB.getItems().clear();
				
				// With no selection, or with the "all" node selected, both lists stay empty and
				// editing is disabled.
				if(ti == null || ti.getLabel().equals("all")) {
					setDisabledStateOfPlatformMetricSupportButtons(true, revertB, moveUpB, moveDownB, moveLeftB, moveRightB);
					revertB.setVisible(false);
				} else {
					Platform p = (Platform)ti.getValue();

					List<String> availablePlatforms = new ArrayList<String>();
					// Only platforms below depth 1 can be offered for inheritance.
					for(Platform p2: ((Platform)p.getRoot()).getAllNodes()){					
						if(p2.getDepth() > 1) availablePlatforms.add(p2.getName());
					}
					
					List<String> selectedPlatforms = new ArrayList<String>();
					selectedPlatforms.addAll(p.getMetricSupport());
					
					// Empty metric support means the platform inherits from its parent by default.
					// The parent is shown explicitly unless it sits at depth 1.
					if(selectedPlatforms.isEmpty()){
						Platform parent = p.getParent();
						if(parent.getDepth() != 1){
							selectedPlatforms.add(parent.getName());
							availablePlatforms.remove(parent.getName());
						}
					}
					
					Collections.sort(availablePlatforms);
					// The platform itself, "all" and the platforms already inherited are removed
					// after sorting, so the list stays alphabetical.
					availablePlatforms.remove(p.getName());
					availablePlatforms.remove("all");
					availablePlatforms.removeAll(p.getMetricSupport());
					
					for(String s: availablePlatforms){
						Listitem li = new Listitem(s);
						li.setParent(availableLB);
					}
					for(String s: selectedPlatforms){
						// The value is the Platform found by name, so the parent check below and
						// the move-right check can compare references.
						Listitem li = new Listitem(s, (Platform)m.getPlatformsFile().getPlatforms(type).find(s));
						if((Platform)li.getValue() == p.getParent()) {
							((Listcell)li.getFirstChild()).setStyle("font-style:italic");
							li.setTooltiptext("The parent cannot be removed from this list");
						}
						li.setParent(selectedLB);
					}
					
					setDisabledStateOfPlatformMetricSupportButtons(false, revertB, moveUpB, moveDownB, moveLeftB, moveRightB);
					

					showRevertButtonForPlatform(revertB, m.getPlatformsFile(), p, type);
				}
			}
		});
		
		revertB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				Treeitem ti = platformTree.getSelectedItem();
				Platform p = (Platform)ti.getValue();
				
				PlatformsFile platformsFile = m.getPlatformsFile();
				platformsFile.revertPlatform(type, p);
				
				// Reposting onSelect rebuilds both lists from the reverted data.
				Events.postEvent("onSelect", platformTree, null);
				showRevertButtonForPlatform(revertB, platformsFile, p, type);
			}
		});
		
		return ret;
	}

	
	private void addAvailableLBHeader(Listbox availableLB) {
		new Listhead().setParent(availableLB);
		new Listheader("Available Platforms").setParent(availableLB.getListhead());
	}

	private void addSelectedLBHeader(Listbox selectedLB) {
		new Listhead().setParent(selectedLB);
		new Listheader("Inherited Platforms").setParent(selectedLB.getListhead());
	}

	private void setDisabledStateOfPlatformMetricSupportButtons(boolean b, Button revertB,
			Button moveUpB, Button moveDownB, Button moveLeftB,
			Button moveRightB) {

		
		revertB.setDisabled(b);
		moveUpB.setDisabled(b);
		moveDownB.setDisabled(b);
		moveLeftB.setDisabled(b);
		moveRightB.setDisabled(b);
	}

	
	/**
	 * The new metric-support list is taken from the labels in display order, because that order is
	 * the order in which platforms are used.
	 */
	private void updatePlatformMetricSupport(PlatformsFile pf, ObjectType type, Platform p, Listbox selectedLB) {
		
		List<String> newMS = new ArrayList<String>();
		for(Listitem li: selectedLB.getItems()){
			newMS.add(li.getLabel());
		}
		
		// inheriting only from the parent is the default and needs no explicit entry
		if(newMS.size() == 1 && newMS.get(0).equals(p.getParent().getName())) newMS.clear();
	
		// Nothing is written, announced or logged unless the list actually differs. For example, a
		// list holding only the parent becomes empty, and that equals an empty stored list.
		if(!newMS.equals(p.getMetricSupport())){
			pf.updatePlatform(type,
					p,
					p.getName(),
					p.getDescription(),
					newMS);
		
			com.sl.surveyor.event.Events.throwEventAsynch(new PlatformInheritenceEvent(p));
			
			ZKUtils.logUserAction("updated platform metric-support inheritence", p.getMetricSupport() + " for " + p.getName());
		}
	}


	/**
	 * Builds the metrics tab for one object type: a splittable metric tree on the left, and
	 * definition, query and filter tabs on the right that follow the tree's selection.
	 */
	private Tabpanel createMetricsTabpanel(ObjectType type) {
		Tabpanel ret = new Tabpanel();
		ret.setStyle("padding:0px");
		
		final Module module = type.getModule();
		
        Borderlayout bl = new Borderlayout();
		bl.setParent(ret);

		West west = new West();
		west.setSize("200px");
		west.setMinsize(100);
		west.setMaxsize(300);
		west.setSplittable(true);
		west.setParent(bl);
		west.setAutoscroll(true);
		
		Center center = new Center();
		center.setParent(bl);
						
		metricTree = new Tree();
		metricTree.setParent(west);
        Treechildren tc = new Treechildren();
        tc.setParent(metricTree);
		metricTree.setWidth("99%");
		metricTree.setHeight("99%");
		metricTree.setVflex(true);
		metricTree.setSpan("true");
        Treecols treecols = new Treecols();
        treecols.setParent(metricTree);
        Treecol treecol = new Treecol();
        treecol.setParent(treecols);
        treecol.setHflex("min");
        Treeitem allTI = addMetricTreeNode(module.getMetrics(type), metricTree.getTreechildren(), module.getQueryFile());
        allTI.setOpen(true);
        
        // The popups find the tree through this attribute.
        getFellow("MM_typeMetricPopup").setAttribute("typeMetricTree", metricTree);
        getFellow("MM_typeMetricFolderPopup").setAttribute("typeMetricTree", metricTree);
		
        Tabbox metricTB = new Tabbox();
		metricTB.setWidth("100%");
		metricTB.setHeight("100%");
		if(Executions.getCurrent().isExplorer()) metricTB.setWidth("99%");
		
		metricTB.setParent(center);
		
		
		(new Tabs()).setParent(metricTB);
		(new Tab("Definition")).setParent(metricTB.getTabs());
		(new Tab("Queries" )).setParent(metricTB.getTabs());
		(new Tabpanels()).setParent(metricTB);

		createTypeMetricDependentDefinitionTabpanel(metricTree, type).setParent(metricTB.getTabpanels());
	    createMetricDependentQueryTabpanel(module, metricTree, "Metric", true).setParent(metricTB.getTabpanels());
	    
	    metricTree.addEventListener("onChange", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
	    		// If the change leaves nothing selected, the first top-level node is selected
	    		// again. An onSelect is posted so that the dependent tabs refresh.
	    		Treeitem ti = metricTree.getSelectedItem();
	    		if(ti == null) {
	    			Treeitem allTI = (Treeitem)metricTree.getTreechildren().getFirstChild();
	    			allTI.setSelected(true);
	    			Events.postEvent("onSelect", metricTree, null);
	    		}
			}
	    });

		Tab filterTab = new Tab("Filters");
		filterTab.setParent(metricTB.getTabs());
		
		Tabpanel filterTP = createFilterTabpanel(metricTree, type, type.getModule().getMetrics(type));
		filterTP.setHflex("true");
		filterTP.setParent(metricTB.getTabpanels());
		
		return ret;
	}

}
