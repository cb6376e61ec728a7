package com.sl.surveyor.ui.view;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.impl.InFunction;
import com.sl.surveyor.functions.impl.LoadFunction;
import com.sl.surveyor.functions.impl.SaveFunction;
import com.sl.surveyor.functions.impl.ScriptingFunction;
import com.sl.surveyor.functions.impl.SimpleDataFunction;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.LicenseCapabilityException;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.LibrarySelector;
import com.sl.surveyor.ui.MetricSelector;
import com.sl.surveyor.ui.ObjectTypeSelector;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.ui.spreadsheet.FileOpenDialog;
import com.sl.surveyor.ui.spreadsheet.SpreadsheetUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Bandbox;
import org.zkoss.zul.Bandpopup;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.SimpleConstraint;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;
import org.zkoss.zul.impl.NumberInputElement;

public class ManageViewsWindow extends SurveyorWindow {

	private static final Logger logger = LoggerFactory.getLogger(ManageViewsWindow.class);

	Tree viewTree;


	/**
	 * Builds the editor component for one property and wires its listeners. An edit marks the
	 * function changed, stores the value, refreshes the tree label, revalidates the view and shows
	 * problems. This method may itself change pd's mode, options or value before building.
	 */
	HtmlBasedComponent createPropertyEditorCell(final PropertyDef pd) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		// This check runs before pd is changed below.
		requireAuthoring();
		HtmlBasedComponent widget = null;
		// a required property that is neither preset nor promptable is switched to preset mode
		if ( ( ! pd.isPreset() ) && ( ! pd.isPromptable() ) && pd.isRequired()) pd.moveToMode(PropertyMode.PRESET);

		// an "instance" property offering "<discover>" gets its options cleared
		if (pd.getName().equalsIgnoreCase("instance") && pd.getOptions()!=null && pd.getOptions().contains("<discover>")) {
			pd.unsetOptions();
		}


		
		Object cell;
		// An unset property gets an empty Hbox and no editor, whatever its type.
		if (pd.isUnset()) {
			cell = new Hbox();			
		} else {
			if (pd.getType() == 17) {
				final PropEnum summEnum = PropertyDef.getEnum("__summary");
				final Map<String, Object> summEnumValues = summEnum.getValues();
				// A type 17 property gets a select box only when set. Otherwise it gets an empty
				// Hbox.
				if (pd.isSet()) {
					cell = getPropertySelectBox(pd, new ArrayList<String>(summEnumValues.keySet()), new ArrayList<Object>(summEnumValues.values()), null);
					final Object value = pd.getPropertyValue();
					if (! summEnum.containsValue(value)) {
						// a value outside the known summary values gets its own selected item
						final Listitem li = new Listitem(App.getProperties().getProperty("summary.tag." + value, value.toString()), value);
						li.setParent((Component)cell);
						li.setSelected(true);
					}
				} else {
					cell = new Hbox();
				}
			} else if (pd.isPicklist()) {
				cell = getEnumCell(pd);
			} else if (((pd.getType() == 13) || (pd.getType() == 50)) && pd.getOptions() != null) {
				List<String> names = new ArrayList<String>(pd.getOptions());
				List<?> values = new ArrayList<Object>(pd.getOptions());
				cell = getPropertySelectBox(pd, names, values, null);
			} else if (pd.getType() == 32) {
				Hbox hb = new Hbox();
				final Textbox tb = new Textbox((String)pd.getPropertyValue());
				tb.setHflex("true");
				tb.setParent(hb);
				tb.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event e2) throws IOException {
						inputBoxChanged(pd, (InputElement)e2.getTarget());
					};
				});
				Button fileButton = new Button("", "/images/Folder Open Flat 16 n p.png");
				fileButton.setSclass("imageButton");
				fileButton.setStyle("padding-bottom:2px;");
				fileButton.setTooltiptext("Select a spreadsheet from the filesystem");
				fileButton.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event event) throws Exception {
						Window w = new FileOpenDialog(SpreadsheetUtils.getTopDir(), null, "/images/Insert Table 16 n p8.png");
						w.setPage(getPage());
						ZKUtils.doModal(w);
						File f = (File)w.getAttribute("file");
						if (f != null) {
							String path = SpreadsheetUtils.toPath(f);
							if (!path.equals(tb.getValue())) {
								tb.setValue(path);
								// setValue does not fire onChange by itself. The event is posted
								// so the textbox listener above stores the path, and it is posted
								// only when the path really changed.
								org.zkoss.zk.ui.event.Events.postEvent("onChange", tb, null);
							}
						}
					}
				});
				fileButton.setParent(hb);
				cell = hb;
			} else if ((pd.getType() == 28) || (pd.getType() == 30)) {
				// Type 28 lists script libraries and type 30 lists template libraries.
				final SurveyorLibrary.LibraryType libType = (pd.getType() == 28 ? SurveyorLibrary.LibraryType.script : SurveyorLibrary.LibraryType.template);
				final SurveyorLibrary rootLib = App.getSurveyorLibraries().getLibraries();
				final LibrarySelector libSel = new LibrarySelector((SurveyorLibrary)pd.getPropertyValue(), rootLib, libType);
				libSel.init();
				libSel.setParent(widget);
				libSel.setWidth("200px");
				libSel.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {
					@Override
					public void onEvent(Event event) throws IOException {
						// Dependent properties are updated before revalidation, so validation sees
						// the values that follow from the new selection.
						setChanged(pd.getFunction());
						pd.setPropertyValue(libSel.getSelectedObject());
						try {
							updateDependentProperties(pd);
							updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						} catch (ClassNotFoundException e) {
							ManageViewsWindow.logger.warn("Problem in library selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						} catch (InstantiationException e) {
							ManageViewsWindow.logger.warn("Problem in library selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						} catch (IllegalAccessException e) {
							ManageViewsWindow.logger.warn("Problem in library selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						}
					}
				});
				cell = libSel;
			} else if ((pd.getType() == 8)) {
				final List<String> names = new ArrayList<String>();
				final List<Boolean> vals = new ArrayList<Boolean>();
				names.add("true");
				vals.add(Boolean.TRUE);
				names.add("false");
				vals.add(Boolean.FALSE);
				cell = getPropertySelectBox(pd, names, vals, null);
			} else if (pd.getType() == 11) {
				cell = new Hbox();			
				Button b = new Button("Edit...");
				b.setParent((Component)cell);
				b.addEventListener("onClick", new EventListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onEvent(Event e) throws InterruptedException, IOException {
						final String propVal = (String)pd.getPropertyValue();
						final String text = ZKUtils.buildTextEditor(propVal);
						// A null result or unchanged text leaves both the property and the changed
						// flag untouched.
						if ((text != null) && (!Utils.equals(propVal, text))) {
							setChanged(pd.getFunction());
							pd.setPropertyValue(text);
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						}
					}
				});
			} else if (pd.getType() == 1 || (pd.getType() == 2)) {
				NumberInputElement input = null;
				InputElement element;
				if (pd.getType() == 1) {
					element = new Intbox();
				} else {
					element = new Doublebox();
				}
				cell = element;
				// Only a set value is shown. An unset property leaves the box empty.
				if (pd.isSet()) {
					((NumberInputElement)element).setRawValue(pd.getPropertyValue());
				}				
				((NumberInputElement)element).addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event e2) throws IOException {
						inputBoxChanged(pd, (InputElement)e2.getTarget());
					};
				});
			} else if ((pd.getType() == 18)) {
				cell = new Hbox();			
				final Datebox datebox = new Datebox();
				// Both boxes start from the same Date. The shared listener combines both into one
				// value when either one changes.
				datebox.setValue((Date)pd.getPropertyValue());
				final Timebox timebox = new Timebox();
				timebox.setValue((Date)pd.getPropertyValue());
				datebox.setParent((Component)cell);
				timebox.setParent((Component)cell);
				EventListener changeEL = new EventListener(){
					public void onEvent(Event e) throws IOException {
						setChanged(pd.getFunction());
						pd.setPropertyValue(ZKUtils.combineDate(datebox, timebox));
						updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
						revalidateView(pd.getFunction());
						showProblemsPanel(pd.getFunction());
					};
				};
				datebox.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, changeEL);
				timebox.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, changeEL);
			} else if (pd.getType() == 4) {
				final List<String> names = new ArrayList<String>();
				final List<IntervalDefinition> vals = new ArrayList<IntervalDefinition>();
				for (IntervalDefinition ivl: UIUtils.getSortedIntervals()) {
					names.add(ivl.getName());
					vals.add(ivl);
				}
				cell = getPropertySelectBox(pd, names, vals, new IntervalDefinition("interval_iterator", "$iterator", new Date(), new Date(), true));
			} else if (pd.getType() == 12) {
				final List<String> names = new ArrayList<String>();
				final List<AnGroup> vals = new ArrayList<AnGroup>();
				Groups groups = App.getGroups();
				Boolean showMixedObj = (Boolean)pd.getFunction().getPropertyValue("show-mixed-groups"); 
				// A missing "show-mixed-groups" value counts as true. Groups are sorted, and the
				// root and exclusion groups are never offered.
				final boolean showMixed = (showMixedObj != null ? showMixedObj : true);
				for (AnGroup g : new TreeSet<AnGroup>(groups.getGroups())) {
					if ((g == groups.getRootGroup()) || g.isExclusion()) continue;
					if ((!showMixed) && (g.getMemberType() == ObjectType.MIXED)) continue;
					// only mixed groups and groups whose member type matches the property's object type
					if ((g.getMemberType() != ObjectType.MIXED) && (!g.getMemberType().equals(pd.getObjectType()))) continue;

					names.add(g.getName());
					vals.add(g);
				}
				cell = getPropertySelectBox(pd, names, vals, new AnGroupImpl(-1, "$iterator"));
			} else if ((pd.getType() == 14) && (pd.getOptions() != null)) {
				Bandbox bb = new Bandbox();
				bb.setHflex("true");
				bb.setButtonVisible(false);
				if (pd.isSet()) bb.setValue((String)pd.getPropertyValue());

				Bandpopup bp = new Bandpopup();
				bp.setHeight("150px");
				bp.setWidth("250px");
				bp.setParent(bb);			
				final Listbox lb = new Listbox();
				lb.setParent(bp);
				lb.setMultiple(true);
				lb.setCheckmark(true);

				// Matching is case-insensitive. For example, the value "CPU,Disk" selects the
				// items shown as "cpu" and "disk".
				String[] selectedOptsStrings = bb.getValue().split(",");
				List<String> selectedOpts = new ArrayList<String>(selectedOptsStrings.length);
				for (String s: selectedOptsStrings) selectedOpts.add(s.toLowerCase());

				// Options are always listed in lowercase, whatever their stored case.
				for (String optValue: (Set<String>)(Set)pd.getOptions()) {
					Listitem li = new Listitem(optValue.toLowerCase());
					li.setParent(lb);
					if (selectedOpts.contains(optValue.toLowerCase())) li.setSelected(true);
				}

				bb.addEventListener(org.zkoss.zk.ui.event.Events.ON_FOCUS, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						((Bandbox)e.getTarget()).open();
					}
				});
				bb.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						((Bandbox)e.getTarget()).setValue((String)pd.getPropertyValue());						
					}
				});
				lb.addEventListener(org.zkoss.zk.ui.event.Events.ON_SELECT, new EventListener() {					
					@Override
					public void onEvent(Event e) throws IOException {						
						setChanged(pd.getFunction());
						updateBandboxPropValue(bb, lb, pd, true);
					}
				});
				// "All" selects or clears every item, then writes the value in one update.
				Checkbox allCB = new Checkbox("All");
				allCB.setParent(bp);
				allCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {					
					@Override
					public void onEvent(Event ev) throws IOException {
						setChanged(pd.getFunction());
						CheckEvent event = (CheckEvent)ev;
						for (Listitem li : lb.getItems()) {
							li.setSelected(event.isChecked());
						}
						updateBandboxPropValue(bb, lb, pd, true);						
					}
				});

				Hbox hb = new Hbox();
				hb.setSpacing("0px");
				hb.setPack("start");
				Image image = new Image("/images/edit.gif");
				image.setParent(hb);
				image.setTooltiptext("Select Options");
				image.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						bb.open();						
					}
				});				
				bb.setParent(hb);
				cell = hb;
			} else if ((pd.getType() == 9) || (pd.getType() == 10) || (pd.getType() == 36)) {
				cell = new Vbox();	
				((HtmlBasedComponent)cell).setHflex("true");
				final Textbox inputTB = new Textbox();
				inputTB.setHflex("true");
				inputTB.setParent((Component)cell);
				ZKUtils.setPlainTextContent(inputTB, pd.getPropertyValue().toString());
				inputTB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event ee) throws InterruptedException {
						InputEvent e2 = (InputEvent)ee;
						try {
							String propVal = (String)pd.getPropertyValue();
							String str = inputTB.getValue();
							if ((str != null) && (!Utils.equals(propVal, str))) {
								// Rows are the newline count plus one, capped at 6, then one fewer
								// outside Internet Explorer. For example, 3 newlines give 4 rows
								// in IE and 3 elsewhere, while a single line outside IE gives 0
								// and the row count is left as it was.
								int newlineCount = org.apache.commons.lang.StringUtils.countMatches(str, "\n");
								int tbRows = newlineCount + 1;
								if (tbRows > 6) tbRows = 6;
								if (!Executions.getCurrent().isExplorer()) tbRows--;
								if ((tbRows != inputTB.getRows()) && (tbRows > 0)) {
									inputTB.setRows(tbRows);
								}
								setChanged(pd.getFunction());
								pd.setPropertyValue(str);
								updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
								revalidateView(pd.getFunction());
								showProblemsPanel(pd.getFunction());
							}
						} catch (LicenseCapabilityException ex) {
							throw ex;
						} catch (Exception ex) {
							Messagebox.show("Invalid property value:" + e2.getValue());
						}
					}
				});
				Hbox hb = new Hbox();
				hb.setParent((Component)cell);
				
				Button b = new Button("Edit...");
				b.setParent(hb);
				b.addEventListener("onClick", new EventListener() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void onEvent(Event e) throws InterruptedException, IOException {
						final String propVal = (String)pd.getPropertyValue();
						final String text;
						if (pd.getType() == 36) {
							text = ZKUtils.buildSQLEditor(propVal);
						} else {
							if ((pd.getType() == 10) && (pd.getName()=="template") && Executions.getCurrent().isExplorer()) {
								// Declining the rich text editor opens the raw text editor on the
								// same value instead.
								if (Messagebox.show("Using the rich text editor in Internet Explorer may cause Velocity code in templates to be lost. Would you still like to open the rich text editor?",
										"Open in Rich Text Editor?", Messagebox.YES | Messagebox.NO, "z-messagebox-icon z-messagebox-error") != Messagebox.YES) {
									text = ZKUtils.buildRawTextEditor(propVal, false);
								} else {
									text = ZKUtils.buildTextEditor(propVal);	
								}
							} else if (pd.getType() == 9) {
								// The third argument is true only for the "code" property of a
								// ScriptingFunction.
								text = ZKUtils.buildGroovyEditor(propVal, false, (pd.getFunction() instanceof ScriptingFunction) && pd.getName().equals("code"));
							} else {
								text = ZKUtils.buildTextEditor(propVal);
							}

						}
						if ((text != null) && (!Utils.equals(propVal, text))) {
							setChanged(pd.getFunction());
							pd.setPropertyValue(text);
							// Setting the text from the server does not raise onChange, so the
							// property is not stored twice.
							inputTB.setValue(text);
							updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
							// A changed description also refreshes the HTML tooltip of the
							// selected tree item.
							if ((pd.getType() == 10) && (pd.getName() == "description")) {
								setHtmlTooltip(viewTree.getSelectedItem(), text);
							}
						}
					}
				});
				
				// Without EDIT_LIBRARIES, type 9 text can only be viewed. The editor opens with
				// its second argument set to true, and its result is ignored.
				if ((pd.getType() == 9) && !ZKUtils.isAllowed(UserPrivileges.Privilege.EDIT_LIBRARIES)) {
					inputTB.setDisabled(true);
					b.setDisabled(true);
					Button viewB = new Button("View...");
					viewB.setParent(hb);
					viewB.addEventListener("onClick", new EventListener() {

						@Override
						public void onEvent(Event event) throws Exception {
							ZKUtils.buildGroovyEditor((String)pd.getPropertyValue(), true, (pd.getFunction() instanceof ScriptingFunction) && pd.getName().equals("code"));							
						}
					});
				}
			} else if ((pd.getType() == 6) || (pd.getType() == 15) || (pd.getType() == 26)) {
				final Function func = pd.getFunction();
				ObjectType objType = pd.getObjectType();
				// Without an object type the SYSTEM type is used. Otherwise the type is looked up
				// again by path, so the selector works on the current instance.
				if (objType == null) {
					objType = App.getData().getObjectTypes().get(ObjectType.SYSTEM.getName());
				} else {
					objType = App.getData().getObjectTypes().getByPath(objType.getPath());
				}
				// No selector is built for a missing or unavailable type, so the metric cannot be
				// edited until the type resolves.
				if ((objType == null) || (objType instanceof Unavailable)) {
					cell = new Label(pd.getObjectType()==null ? "Select a valid object-type" : (pd.getObjectType().getName()+" type is unavailable"));
				} else {
					final Metric initialMetric = (Metric)pd.getPropertyValue();
					final MetricSelector ms = new MetricSelector(null, objType, initialMetric, pd.getType(), null, null);
					ms.init();
					ms.setParent(widget);
					ms.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {
						@Override
						public void onEvent(Event event) throws IOException {
							setChanged(pd.getFunction());
							pd.setPropertyValue(ms.getSelectedMetric());
							updateSelectedTreeitemLabel(getFunctionTreeLabel(func));
							revalidateView(func);
							showProblemsPanel(func);
						}
					});
					cell = ms;
				}
			} else if (pd.getType() == 22) {
				final ObjectTypeSelector objSel = new ObjectTypeSelector((ObjectType)pd.getPropertyValue(), Arrays.asList(new ObjectType[] {App.getData().getObjectTypes()}));
				objSel.setParent(widget);
				objSel.setWidth("200px");
				objSel.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {
					@Override
					public void onEvent(Event event) throws IOException {
						ManageViewsWindow.logger.debug("{}", objSel.getSelectedObject());
						setChanged(pd.getFunction());
						pd.setPropertyValue(objSel.getSelectedObject());
						try {
							updateDependentProperties(pd);
						} catch (ClassNotFoundException e) {
							ManageViewsWindow.logger.warn("Problem in object type selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						} catch (InstantiationException e) {
							ManageViewsWindow.logger.warn("Problem in object type selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						} catch (IllegalAccessException e) {
							ManageViewsWindow.logger.warn("Problem in object type selector: {}", e.getMessage());
							ManageViewsWindow.logger.debug("", e);
						}
						// These run even when updateDependentProperties failed above, unlike the
						// library selector.
						updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
						revalidateView(pd.getFunction());
						showProblemsPanel(pd.getFunction());
					}
				});
				cell = objSel;
			} else if (pd.getType() == 24) {
				final Function f = pd.getFunction();
				ObjectType type = (ObjectType)f.getPropertyValue("object-type");
				Collection<AnObjectInterface> currVal = (Collection)pd.getPropertyValue();
				// The object type comes from the function's "object-type" property, not from pd.
				// The fourth argument is false only for an InFunction.
				final ObjectSelector objSel = new ObjectSelector(currVal, type, null, !(f instanceof InFunction), null, null, null, null);
				objSel.setParent(widget);
				objSel.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {
					@Override
					public void onEvent(Event event) throws IOException {
						// The function is marked changed only when the selection differs from the
						// stored collection.
						boolean changed = !Utils.equals(pd.getPropertyValue(), objSel.getSelectedObjects());
						if (changed) {
							setChanged(f);
							pd.setPropertyValue(objSel.getSelectedObjects());
							updateSelectedTreeitemLabel(getFunctionTreeLabel(f));
							revalidateView(f);
							showProblemsPanel(f);
						}
					}
				});
				objSel.init();
				cell = objSel;
			} else if (pd.getType() == 7) {				
				// Building the cell can change the property: a stored object other than
				// "$iterator" is looked up again by name, and if a different instance comes back
				// the property is replaced and the view revalidated before any user edit.
				Set<AnObject> allComps = new TreeSet<AnObject>(DataUtils.getIncludedObjects(ObjectType.SYSTEM));
				AnObject val = null;
				if (pd.isSet()) {
					val = (AnObject)pd.getPropertyValue();
					if (!val.getName().equals("$iterator")) {
						AnObject newVal = App.getData().getObject(ObjectType.SYSTEM, val.getName());
						if (val != newVal) {
							val = newVal;
							pd.setPropertyValue(newVal);
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						}
					}
				}
				boolean unavailable = val instanceof UnavailableAnObject;
				// An unavailable value is added to the options so the box can still show it as
				// selected.
				if (unavailable) allComps.add(val);
				List<String> names = new ArrayList<String>();
				List<AnObject> vals = new ArrayList<AnObject>();
				for (AnObject comp: allComps) {
					names.add(comp.getName());
					vals.add(comp);
				}				
				cell = getPropertySelectBox(pd, names, vals, AnObject.ITERATOR);
			} else if (pd.getType() == 45) {
				ObjectType ot = pd.getObjectType();
				// With no object type on pd, the type of the current value is used instead.
				if ( (ot==null) && (pd.getPropertyValue()!=null) ) {
					AnObject obj = (AnObject)pd.getPropertyValue();
					ot = obj.getType(); 
				}
				Set<AnObject> allObjects = new TreeSet<AnObject>(DataUtils.getIncludedObjects(App.getData().getTopLevelObjects(ot)));
				AnObject val = null;
				if (pd.isSet()) {
					val = (AnObject)pd.getPropertyValue();
					if (!val.getName().equals("$iterator")) {
						// Same rule as the system-object branch: re-resolve by name, replace the
						// value and revalidate if the instance differs.
						AnObject newVal = App.getData().getObject(ot, val.getName());
						if (val != newVal) {
							val = newVal;
							pd.setPropertyValue(newVal);
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						}
					}
				}

				boolean unavailable = val instanceof UnavailableAnObject;
				if (unavailable) allObjects.add(val);
				List<String> names = new ArrayList<String>();
				List<AnObject> vals = new ArrayList<AnObject>();
				for (AnObject comp: allObjects) {
					names.add(comp.getName());
					vals.add(comp);
				}
				cell = getPropertySelectBox(pd, names, vals, AnObject.ITERATOR);
			} else if (pd.getType() == 23) {
				final List<String> names = new ArrayList<String>();
				final List<ObjectType> vals = new ArrayList<ObjectType>();
				ObjectType selectedType = null;
				boolean foundMatch = false;
				// A property that is neither preset nor prompt shows its default value. Otherwise
				// it shows its current value.
				if ((!pd.isPreset()) && (!pd.isPrompt())) {
					if (pd.getDefaultValue() != null) {
						selectedType = (ObjectType)pd.getDefaultValue();
					}
				} else {
					selectedType = (ObjectType)pd.getPropertyValue();
				}

				for (ObjectType t: App.getData().getObjectTypes()) {
					if (t.isPersistent()) {
						if (selectedType != null && t.equals(selectedType)) {
							foundMatch = true;
						}
						names.add(t.getName());
						vals.add(t);
					}
				}
				// A selected type that is not persistent, or no longer listed, is appended so the
				// box can still show it.
				if (selectedType != null && !foundMatch) {
					names.add(selectedType.getName());
					vals.add(selectedType);
				}
				cell = getPropertySelectBox(pd, names, vals, null);
			} else if (pd.getType() == 40) {
				Bandbox bb = new Bandbox();
				bb.setHflex("true");
				bb.setButtonVisible(false);
				if (pd.isSet()) {
					bb.setValue(PropertyUtils.toString("", 40, pd.getPropertyValue()));
				}

				Bandpopup bp = new Bandpopup();
				bp.setHeight("150px");
				bp.setWidth("250px");
				bp.setParent(bb);			
				final Listbox lb = new Listbox();
				lb.setParent(bp);
				lb.setMultiple(true);
				lb.setCheckmark(true);

				// The list is filled here and filled again on every click of the edit image, but
				// not when the box opens on focus.
				populateDatsourceListbox(pd, lb);

				bb.addEventListener(org.zkoss.zk.ui.event.Events.ON_FOCUS, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						((Bandbox)e.getTarget()).open();
					}
				});
				bb.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						((Bandbox)e.getTarget()).setValue(PropertyUtils.toString("", 40, pd.getPropertyValue()));						
					}
				});
				lb.addEventListener(org.zkoss.zk.ui.event.Events.ON_SELECT, new EventListener() {					
					@Override
					public void onEvent(Event e) throws IOException {
						setChanged(pd.getFunction());
						updateBandboxPropValueDatasource(bb, lb, pd);
					}
				});
				Checkbox allCB = new Checkbox("All");
				allCB.setParent(bp);
				allCB.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHECK, new EventListener() {					
					@Override
					public void onEvent(Event ev) throws IOException {
						setChanged(pd.getFunction());
						CheckEvent event = (CheckEvent)ev;
						for (Listitem li : lb.getItems()) {
							li.setSelected(event.isChecked());
						}
						updateBandboxPropValueDatasource(bb, lb, pd);						
					}
				});

				Hbox hb = new Hbox();
				hb.setSpacing("0px");
				hb.setPack("start");
				Image image = new Image("/images/edit.gif");
				image.setParent(hb);
				image.setTooltiptext("Select Options");
				image.addEventListener(org.zkoss.zk.ui.event.Events.ON_CLICK, new EventListener() {					
					@Override
					public void onEvent(Event e) {
						populateDatsourceListbox(pd, lb);
						bb.open();						
					}
				});				
				bb.setParent(hb);
				cell = hb;
			} else if (!((pd.getFunction() instanceof LoadFunction || pd.getFunction() instanceof SaveFunction) && pd.getName().equals("key"))) {
				final Textbox input = new Textbox();
				cell = input;
				((HtmlBasedComponent)cell).addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event ee) throws InterruptedException {
						InputEvent e2 = (InputEvent)ee;
						try {
							// The function is marked changed before conversion, so it stays marked
							// even when the value is rejected.
							setChanged(pd.getFunction());
							String str = (String)PropertyUtils.toObject(pd, input.getValue());
							if (pd.getName()=="summary-type") {
								// The typed tag is stored as its id, while the box shows the
								// "summary.tag.<id>" text, as set below.
								str = SimpleDataFunction.convertTagToId(str);
							}
							pd.setPropertyValue(str);
							updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						} catch (LicenseCapabilityException ex) {
							throw ex;
						} catch (Exception ex) {
							Messagebox.show("Invalid property value:" + e2.getValue());
						}
					}
				});

				String pval = "";
				if (pd.getPropertyValue()!=null) pval = pd.getPropertyValue().toString();
				// A summary-type is shown by its tag text rather than its stored id.
				if (pd.getName()=="summary-type")
					input.setValue(App.getProperties().getProperty("summary.tag." + pval));
				else
					input.setValue(pval);
				// The "id" rule replaces any pattern constraint on pd. The value is trimmed before
				// checking, and any failure is shown on the box.
				if (pd.getName().equals("id")) {
					input.setConstraint(new Constraint(){
						@Override
						public void validate(Component comp, Object value) throws WrongValueException {
							String s = value.toString().trim();
							try {
								StringUtils.validateIdentifier(s, " -");
							} catch (Exception e) {
								throw new WrongValueException(comp, e.getMessage());
							}
						}
					});
				} else if (pd.getConstraints() != null) {
					// The pattern of pd's constraints is applied as a regular expression.
					input.setConstraint(new SimpleConstraint(pd.getConstraints().pattern(), "Value does not match required format."));
				}
			} else { 
				// the "key" of a load or save function offers the keys already used in the view
				@SuppressWarnings("deprecation")
				final Combobox cb = new Combobox((String)pd.getPropertyValue());
				cb.setAutodrop(true);
				// The view holding this function is wrapped in a temporary category, so the walk
				// below sees only this view's properties.
				ViewInfo vi = getView(pd.getFunction()); 
				ViewCategory vc = new ViewCategory("temp", true);
				vc.getLiveViews().add(vi);
				// A HashSet collapses duplicate keys, so the dropdown order is not fixed. Null and
				// blank keys are skipped, and the rest are trimmed.
				final Collection<String> keys = new HashSet<String>();
				UIUtils.processAllProperties(Collections.singleton(vc), new UIUtils.PropertyHandler(){
					@Override
					public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef p) {
						final Function f = p.getFunction();
						if ((f instanceof LoadFunction || f instanceof SaveFunction) && p.getName().equals("key")) { 
							String key = (String) p.getPropertyValue();
							if (key != null) {
								key = key.trim();
								if (key.length() > 0) {
									keys.add(key);
								}
							}
						}
					};
				});

				ListModel model = new ListModelList(keys);
				cb.setModel(model);				
				cb.addEventListener(org.zkoss.zk.ui.event.Events.ON_CHANGE, new EventListener(){
					public void onEvent(Event ee) throws InterruptedException {
						InputEvent e2 = (InputEvent)ee;
						try {
							setChanged(pd.getFunction());
							// The key is stored trimmed, matching how existing keys are collected
							// above.
							pd.setPropertyValue(cb.getValue().trim());
							updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
							revalidateView(pd.getFunction());
							showProblemsPanel(pd.getFunction());
						} catch (LicenseCapabilityException ex) {
							throw ex;
						} catch (Exception ex) {
							Messagebox.show("Invalid property value:" + e2.getValue());
						}
					}
				});
				cell = cb;
			}
		}
		
		((HtmlBasedComponent)cell).setAttribute("property", pd);		// back-link
		return (HtmlBasedComponent)cell;
	}
	
}
