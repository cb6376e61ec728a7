/*
 * Runs a find-and-replace over property values stored in views, driven from a ZK window.
 * doAfterCompose builds the lookup tables and fills the type and category lists. Selection events
 * then cascade: category refreshes views, views refresh functions, and functions refresh
 * properties. onClick$findB walks the chosen views and fills resultsLB with rows that carry the
 * matching PropertyDef and its view. onClick$replaceB groups the selected rows by view, locks each
 * view, rewrites or removes the values and saves the view. Both actions share the two AutoComplete
 * boxes and the regex and case checkboxes through getSearchPattern and checkForMatch.
 */
package com.sl.surveyor.ui.findreplace;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.InvalidPropertyException;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.FunFactory;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.AutoComplete;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Comboitem;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Space;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;

public class FindObjectsWindow extends SurveyorForwardComposer {
	/**
	 * Sentinel with two uses. It is the typeLB value of "[Any Other Value]", and it is the
	 * TYPE_TO_PROPERTY_NAMES key that collects every property type outside INCLUDED_TYPES. In this
	 * mode a replacement is free text converted per property rather than an object picked from the
	 * dictionary.
	 */
	private static final int ANY_OTHER_VALUE = -1;
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(FindObjectsWindow.class);

	/**
	 * These sentinel list values are compared by identity (== and !=) in the handlers, so each
	 * must stay one shared instance.
	 */
	private static final ViewCategory ALL_CATEGORIES = new ViewCategory("all_categories", true);
	private static final ViewInfo ALL_VIEWS = new ViewInfo();
	private static final FunctionDef ALL_FUNCTIONS = new AllFunctionsDef();
	/**
	 * Values of placeholder items in propLB; onClick$findB and the find handler compare against
	 * them with ==, so the items must hold these exact constants.
	 */
	private static final String ALL_PROPERTIES = "all_properties";
	private static final String NO_PROPERTIES = "no_properties";
	
	// property type codes that hold object references
	private static final Set<Integer> PD_OBJECT_TYPES = new HashSet<Integer>(Arrays.asList(
			12,
			45,
			6,
			4,
			15
			));

	private static final String REGEX_TOOLTIP = "Enter regular expression name search";
	private static final String NORMAL_TOOLTIP = "Enter name of item to search for";
	
	/**
	 * Per-window tables filled in doAfterCompose; FUNCTION_MAP is sorted by name and also holds
	 * the "[All Functions]" entry.
	 */
	private Map<String, FunctionDef> FUNCTION_MAP;
	private Collection<Integer> INCLUDED_TYPES;
	/**
	 * Maps a type code, or ANY_OTHER_VALUE, to the sorted names of all known function properties
	 * of that type; find and populatePropLB filter property names through it.
	 */
	private Map<Integer, Collection<String>> TYPE_TO_PROPERTY_NAMES;
	
	private Listbox typeLB;
	
	private Space replaceS;
	private Button replaceB;
	private Listbox catLB;
	private Listbox viewLB;
	private Listbox funcLB;
	private Listbox propLB;
	
	private Space findS;
	private Button findB;
	private Label resultCountL;
	private Listbox resultsLB;
	private Checkbox caseCB;
	private Checkbox regexCB;

	private AutoComplete searchCB;
	private AutoComplete replaceCB;
	
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);
		// Privilege and license are both checked before anything is built.
		ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);
		Licensing.requireCapability(LicenseCapability.VIEW_AUTHOR);
		
		FUNCTION_MAP = new TreeMap<String, FunctionDef>(FunFactory.functions);
		FUNCTION_MAP.put("[All Functions]", ALL_FUNCTIONS);
		
		List<String> typeNames = new ArrayList<String>();
		INCLUDED_TYPES = new HashSet<Integer>(Arrays.asList(
				12,
				45,
				6,
				15,
				4,
				28,
				30
		));
		TYPE_TO_PROPERTY_NAMES = new HashMap<Integer, Collection<String>>();
		// Buckets every property name by type; a property whose type code is not in INCLUDED_TYPES
		// is filed under -1, so the "[Any Other Value]" item sees it.
		for(FunctionDef fd: FunFactory.functions.values()) {
			for(PropertyDef pd: fd.getProperties()) {
				Integer type = pd.getType();
				if(!INCLUDED_TYPES.contains(type)) {
					type = ANY_OTHER_VALUE;
				}
				Collection<String> names = TYPE_TO_PROPERTY_NAMES.get(type);
				if(names == null) {
					names = new TreeSet<String>();
					TYPE_TO_PROPERTY_NAMES.put(type, names);
				}
				names.add(pd.getName());
			}
		}
		// Opening arguments are optional, but when present "type" must be set, because unboxing a
		// null Integer at the cast throws NullPointerException.
		Map<String, Object> args = (Map<String, Object>) Executions.getCurrent().getArg();
		// -10 equals no list item value, so with no arguments nothing is preselected and the
		// fallback below picks the first item.
		int presetType = -10;
		ObjectType presetOT = null;
		String presetValue = "";
		if(!args.isEmpty()) {
			presetType = (Integer)args.get("type");
			presetOT = (ObjectType)args.get("object-type");
			presetValue = (String)args.get("value");
		}
		searchCB = new AutoComplete("", Collections.<String> emptyList(), Collections.<String, Object> emptyMap(), 30);
		searchCB.setAutodrop(true);
		searchCB.setAutocomplete(false);
		searchCB.setHflex("true");
		searchCB.setTooltiptext(NORMAL_TOOLTIP);
		
		// An empty value always passes. In regex mode the text is compiled with the current case
		// flag so a syntax error shows as a field error. onCheck$regexCB reruns this check by hand
		// when the checkbox changes.
		searchCB.setConstraint(new Constraint() {
			@Override
			public void validate(Component comp, Object value) throws WrongValueException {
				((InputElement) comp).clearErrorMessage();
				if (StringUtils.isEmpty(value.toString()))
					return;

				if (regexCB.isChecked()) {
					int patFlag = caseCB.isChecked() ? 0 : Pattern.CASE_INSENSITIVE;
					try {
						Pattern.compile(value.toString().trim(), patFlag);
					} catch (PatternSyntaxException e) {
						throw new WrongValueException(comp, e.getMessage());
					}
				} else {
					int searchType = (Integer) typeLB.getSelectedItem().getValue();
					if (searchType != ANY_OTHER_VALUE && value == null)
						throw new WrongValueException(comp, "No Matching Object.");
				}
			}
		});
		// findS and replaceS are placeholders in the page that mark where the dynamically built
		// combos are inserted.
		findS.getParent().insertBefore(searchCB, findS);

		replaceCB = new AutoComplete("", Collections.<String> emptyList(), Collections.<String, Object> emptyMap(), 30);
		replaceCB.setAutodrop(true);
		replaceCB.setHflex("true");
		// Selecting all text on focus lets typing overwrite the previous replacement.
		replaceCB.addEventListener("onFocus", new EventListener() {
			public void onEvent(Event event) throws Exception {
				replaceCB.setSelectionRange(0, replaceCB.getText().length());
			}
		});
		// An empty replacement means remove, so the button label follows the text: "Remove" when
		// empty, "Replace" otherwise.
		replaceCB.addEventListener("onChanging", new EventListener() {
			public void onEvent(Event ev) throws Exception {
				InputEvent event = (InputEvent) ev;
				replaceB.setLabel(StringUtils.isEmpty(event.getValue()) ? "Remove" : "Replace");
			}
		});
		replaceCB.addEventListener("onSelect", new EventListener() {
			public void onEvent(Event ev) throws Exception {
				Comboitem item = replaceCB.getSelectedItem();
				replaceB.setLabel(item == null || StringUtils.isEmpty(item.getLabel()) ? "Remove" : "Replace");
			}
		});
		replaceS.getParent().insertBefore(replaceCB, replaceS);

		// Parallel arrays: strs[i] is the label for vals[i].
		String[] strs = new String[] { "Group", "Interval", "Script Reference", "Template Reference", "[Any Other Value]" };
		Integer[] vals = new Integer[] { 12, 4, 28, 30, ANY_OTHER_VALUE };
		// Three passes add one item per object type for each of the value codes 45, 6 and 15, each
		// tagged with "object-type" for getTypeObjectType. Only the 6 and 15 passes honour a
		// preset object type.
		for (ObjectType ot : App.getData().getObjectTypes()) {
			Listitem li = new Listitem(StringUtils.capitalize(ot.getName()), 45);
			li.setAttribute("object-type", ot);
			li.setParent(typeLB);
		}
		for (ObjectType ot : App.getData().getObjectTypes()) {
			Listitem li = new Listitem(StringUtils.capitalize(ot.getName()) + " Metric", 6);
			li.setAttribute("object-type", ot);
			if (Utils.equals(ot, presetOT) && presetType == 6)
				li.setSelected(true);
			li.setParent(typeLB);
		}
		for (ObjectType ot : App.getData().getObjectTypes()) {
			Listitem li = new Listitem(StringUtils.capitalize(ot.getName()) + " Instance-Metric", 15);
			li.setAttribute("object-type", ot);
			if (Utils.equals(ot, presetOT) && presetType == 15)
				li.setSelected(true);
			li.setParent(typeLB);
		}
		for (int i = 0; i < strs.length; i++) {
			Listitem li = new Listitem(strs[i], vals[i]);
			li.setSelected(vals[i].intValue() == presetType);
			li.setParent(typeLB);
		}
		// When no preset matched, the first item is chosen. onSelect is posted, so onSelect$typeLB
		// runs only after this method returns.
		if (typeLB.getSelectedIndex() < 0) {
			typeLB.setSelectedIndex(0);
			Events.postEvent("onSelect", typeLB, null);
		}
		
		// Called directly because the posted onSelect has not run yet; this fills both combos now.
		populateReplaceCB();

		Collection<ViewCategory> categories = App.getViews().getCategories();
		new Listitem("[All Categories]", ALL_CATEGORIES).setParent(catLB);
		// The TreeSet orders the categories by their natural ordering after the fixed "[All
		// Categories]" entry.
		for(ViewCategory cat: new TreeSet<ViewCategory>(categories)) {
			new Listitem(cat.getName(), cat).setParent(catLB);
		}
		catLB.setSelectedIndex(0);
		// sendEvent runs onSelect$catLB immediately. That posts viewLB's onSelect, which in turn
		// drives the function and property lists.
		Events.sendEvent("onSelect", catLB, null);

		// Read even when args is empty; get on an empty map returns null, which leaves the
		// checkbox unchanged.
		Boolean regexSet = (Boolean)args.get("regex");
		if(regexSet != null) {
			regexCB.setChecked(regexSet);
			replaceCB.clearErrorMessage();
		}
		// Applies the dictionary and tooltip for the current checkbox state and validates whatever
		// text is present.
		onCheck$regexCB(null);
		
		searchCB.setText(presetValue);
		// Priority -1 queues the click behind the default-priority onSelect events posted above,
		// so the lists are settled before the preset search runs.
		if(presetValue.length() > 0)
			Events.postEvent(-1, "onClick", findB, null);
	}
	
	/**
	 * Regex mode drops all suggestions; literal mode reloads the items of the selected type.
	 * Either way the current raw text is then revalidated, so a pattern error is raised or cleared
	 * at once.
	 */
	public void onCheck$regexCB(Event e) {
		if(regexCB.isChecked()) {
			searchCB.setDict(Collections.<String> emptyList(), Collections.<String, Object> emptyMap());
			searchCB.setTooltiptext(REGEX_TOOLTIP);
		}
		else {
			updateSearchDict(getItemsOfType((Integer)typeLB.getSelectedItem().getValue(), getTypeObjectType()));
			searchCB.setTooltiptext(NORMAL_TOOLTIP);
		}
		searchCB.getConstraint().validate(searchCB, searchCB.getRawText());
	}
	
	/**
	 * Only the per-object-type items carry the attribute; the fixed items such as "Group" return
	 * null here.
	 */
	private ObjectType getTypeObjectType() {
		if (typeLB.getSelectedItem() == null)
			return null;
		return (ObjectType) typeLB.getSelectedItem().getAttribute("object-type");
	}
	
	/**
	 * "[All Views]" is always index 0, and getSearchScopeFromUI treats index 0 as "all views of
	 * the scope".
	 */
	public void onSelect$catLB(Event e) {
		viewLB.getItems().clear();
		ViewCategory cat = (ViewCategory)catLB.getSelectedItem().getValue();

		new Listitem("[All Views]", ALL_VIEWS).setParent(viewLB);
		if(cat != ALL_CATEGORIES) {
			List<ViewInfo> sortedViews = new ArrayList<ViewInfo>(cat.getViews());
			Collections.sort(sortedViews);
			for(ViewInfo v: sortedViews) {
				new Listitem(v.getName(), v).setParent(viewLB);
			}
		}
		viewLB.setSelectedIndex(0);
		Events.postEvent("onSelect", viewLB, null);
	}

	public void onSelect$viewLB(Event e) {
		populateFuncLB();
	}

	public void onSelect$funcLB(Event e) {
		populatePropLB();
	}
	
	/**
	 * Forces a redraw of the results grid after the window is resized.
	 */
	public void onSize$findObjectsWin(Event e) {
		resultsLB.invalidate();
	}
	
	/**
	 * Results found for the previous type are discarded, then both dictionaries and the property
	 * list are rebuilt for the new type.
	 */
	public void onSelect$typeLB(Event e) {
		resultsLB.getItems().clear();
		populateReplaceCB();
		populatePropLB();
	}
	
	/**
	 * Replace is enabled only while at least one result row is selected.
	 */
	public void onSelect$resultsLB(Event event) {
		replaceB.setDisabled(resultsLB.getSelectedCount() == 0);
	}
	
	/**
	 * Builds a name-to-object map, sorted by name, that feeds the combo dictionaries. Groups,
	 * objects and intervals also get a "$iterator" placeholder entry. Instance metrics keep only
	 * keys containing "/instances". Any unlisted code, such as ANY_OTHER_VALUE, yields an empty
	 * map and therefore no suggestions.
	 */
	private Map<String, Object> getItemsOfType(int selType, ObjectType ot) {
		Map<String, Object> ret = new TreeMap<String, Object>();
		switch(selType) {
		case PropertyDef.TYPE_GROUP:
			ret.put("$iterator", new AnGroupImpl(-1, "$iterator"));
			AnGroup rootGroup = App.getGroups().getRootGroup();
			for(AnGroup g: App.getGroups().getGroups()) {
				// Exclusion groups and the root group are never offered.
				if(!g.isExclusion() && g != rootGroup)
					ret.put(g.getName(), g);
			}
			break;
		case PropertyDef.TYPE_OBJECT:
			ret.put("$iterator", new AnObject("$iterator"));
			for(AnObject sys: App.getData().getTopLevelObjects(ot)) {
				ret.put(sys.getName(), sys);
			}
			break;
		case PropertyDef.TYPE_LIBRARY_TEMPLATE:
			populateReferences(SurveyorLibrary.LibraryType.template, ret);
			break;
		case PropertyDef.TYPE_LIBRARY_SCRIPT:
			populateReferences(SurveyorLibrary.LibraryType.script, ret);
			break;
		case PropertyDef.TYPE_INSTANCE_METRIC:
			for (Map.Entry<String, Metric> entry: DataUtils.getMetrics(App.getData().getMetrics(ot)).entrySet()) {
				if(entry.getKey().contains("/instances"))
					ret.put(entry.getKey(), entry.getValue());
			}
			break;
		case PropertyDef.TYPE_INTERVAL:
			ret.put("$iterator", new IntervalDefinition(null, "$iterator", new Date(), new Date(), true));
			for(IntervalDefinition ivl: App.getIntervals().getAllIntervals().values()) {
				ret.put(ivl.getName(), ivl);
			}
			break;
		case PropertyDef.TYPE_METRIC:
			ret.putAll(DataUtils.getMetrics(App.getData().getMetrics(ot)));
			break;
		default:
			
		}
		return ret;
	}

	/**
	 * Collects the leaf libraries of the given kind and keys each by its path.
	 */
	private void populateReferences(SurveyorLibrary.LibraryType type, Map<String, Object> ret) {
		Collection<SurveyorLibrary> references = new ArrayList<SurveyorLibrary>();
		SurveyorLibrary.getLeafNodes(App.getSurveyorLibraries().getLibraries(), type, references);
		for (SurveyorLibrary ref : references) {
			ret.put(ref.getPath(), ref);
		}
	}
	
	/**
	 * Both combos share one item map. The posted onSelect on replaceCB resets replaceB's Remove or
	 * Replace label.
	 */
	private void populateReplaceCB() {
		ObjectType ot = getTypeObjectType();
		Map<String, Object> itemMap = getItemsOfType((Integer) typeLB.getSelectedItem().getValue(), ot);
		updateSearchDict(itemMap);
		replaceCB.setDict(new ArrayList<String>(itemMap.keySet()), itemMap);
		Events.postEvent("onSelect", replaceCB, null);
	}
	
	/**
	 * Remembers the current FunctionDef by identity and rebuilds the list, either from all
	 * functions or from the function tree of the chosen view. If the remembered function is still
	 * present it is reselected and no onSelect is posted. Otherwise the first item is chosen and
	 * onSelect is posted so propLB refreshes.
	 */
	private void populateFuncLB() {
		ViewInfo selectedView = (ViewInfo)viewLB.getSelectedItem().getValue();
		Object prevFD = funcLB.getSelectedItem() == null ? null : funcLB.getSelectedItem().getValue();
		funcLB.getItems().clear();
		Map<String, FunctionDef> funcMap;
		if(selectedView == ALL_VIEWS)
			funcMap = FUNCTION_MAP;
		else {
			funcMap = new TreeMap<String, FunctionDef>();
			funcMap.put("[All Functions]", ALL_FUNCTIONS);
			
			// The view is loaded only for the walk and unloaded straight after; only the collected
			// definitions are kept.
			App.getViews().loadView(selectedView);
			buildFunctionDefMap(selectedView, funcMap);
			selectedView.unload();
		}
		
		for(Map.Entry<String, FunctionDef> entry: funcMap.entrySet()) {
			Listitem li = new Listitem(entry.getKey(), entry.getValue());
			li.setParent(funcLB);
			if(li.getValue() == prevFD)
				li.setSelected(true);
		}
		if(funcLB.getSelectedIndex() < 0) {
			if(funcLB.getItemCount() > 0)
				funcLB.setSelectedIndex(0);
			Events.postEvent("onSelect", funcLB, null);
		}
	}
	
	/**
	 * Recurses through nested functions; when two functions share a name, the one visited later
	 * overwrites the earlier entry.
	 */
	private void buildFunctionDefMap(FunctionContainer container, Map<String, FunctionDef> funcMap) {
		for(Function func: container.getInputs()) {
			funcMap.put(func.getName(), func.getDefinition());
			buildFunctionDefMap(func, funcMap);
		}
	}

	/**
	 * Lists the property names of the selected type, narrowed to the selected function's
	 * properties unless all functions are chosen. For example, type names {a,b,c} and function
	 * properties {b,c,d} give "[All Properties]", b, c. A single name gets no "[All Properties]"
	 * entry; no names gives only "[No Matching Properties]". The previous selection is kept by
	 * label when it survives.
	 */
	private void populatePropLB() {
		Integer selectedType = (Integer) typeLB.getSelectedItem().getValue();

		String previousLabel = propLB.getSelectedItem() == null ? null : propLB.getSelectedItem().getLabel();
		propLB.getItems().clear();
		Collection<String> propNames;
		Collection<String> typePropNames = TYPE_TO_PROPERTY_NAMES.get(selectedType);
		FunctionDef selectedFunction = (funcLB.getSelectedItem() == null) ? null : (FunctionDef)funcLB.getSelectedItem().getValue();
		if(selectedFunction == null || selectedFunction == ALL_FUNCTIONS)
			propNames = typePropNames;
		else {
			propNames = new TreeSet<String>();
			for(PropertyDef pd: selectedFunction.getProperties()) {
				if(typePropNames.contains(pd.getName()))
					propNames.add(pd.getName());
			}
		}
		if(propNames.isEmpty())
			new Listitem("[No Matching Properties]", NO_PROPERTIES).setParent(propLB);
		else if(propNames.size() > 1)
			new Listitem("[All Properties]", ALL_PROPERTIES).setParent(propLB);

		for(String prop: propNames) {
			Listitem li = new Listitem(prop, prop);
			li.setParent(propLB);
			if(li.getLabel().equals(previousLabel))
				li.setSelected(true);
		}

		if(propLB.getSelectedIndex() < 0 && propLB.getItemCount() > 0)
			propLB.setSelectedIndex(0);
	}

	protected boolean isObject(int type) {
		return PD_OBJECT_TYPES.contains(type);
	}
	
	/**
	 * In regex mode the suggestion list is empty, but the item map is still handed over.
	 */
	private void updateSearchDict(Map<String, Object> itemMap) {
		if(regexCB.isChecked())
			searchCB.setDict(Collections.<String>emptyList(), itemMap);
		else
			searchCB.setDict(new ArrayList<String>(itemMap.keySet()), itemMap);
	}
		
	/**
	 * An empty replacement leaves replaceVal null, which means remove. In "[Any Other Value]" mode
	 * the raw text is the value. Otherwise the text must resolve to a combo item holding a value,
	 * or the click stops with an alert.
	 */
	public void onClick$replaceB(Event event) throws InterruptedException {
		Licensing.requireCapability(LicenseCapability.VIEW_AUTHOR);
		int type = (Integer) typeLB.getSelectedItem().getValue();
		String replaceStr = replaceCB.getText().trim();
		Object replaceVal = null;
		if (replaceStr.length() > 0) {
			if(type == ANY_OTHER_VALUE)
				replaceVal = replaceStr;
			else {
				replaceCB.updateText(replaceCB.getText());
				Comboitem selectedItem = replaceCB.getSelectedItem();
				if (selectedItem == null || selectedItem.getValue() == null) {
					alert(replaceStr + " does not match any existing item.");
					return;
				}
				replaceVal = selectedItem.getValue();
			}
		}

		Map<ViewInfo, Set<PropertyDef>> viewPropMap = new HashMap<ViewInfo, Set<PropertyDef>>();
		// Copied because replaced rows are detached from resultsLB further down.
		Collection<Listitem> selectedItems = new HashSet<Listitem>(resultsLB.getSelectedItems());
		for(Listitem li: selectedItems) {
			ViewInfo v = (ViewInfo)li.getAttribute("view");
			Set<PropertyDef> props = viewPropMap.get(v);
			if(props == null) {
				props = new HashSet<PropertyDef>();
				viewPropMap.put(v, props);
			}
			props.add((PropertyDef)li.getValue());
		}
		try{
			int propsSelected = selectedItems.size();
			Set<PropertyDef> propsReplaced = new HashSet<PropertyDef>();
			// failFast is set only when a single row is selected; its InvalidPropertyException
			// then escapes and is reported in the error box below.
			Collection<ViewInfo> failedViews = replaceReferences(viewPropMap, replaceVal, type, propsReplaced, propsSelected == 1);

			for(Listitem li: selectedItems) {
				if(propsReplaced.contains(li.getValue()))
					li.setParent(null);
			}

			// A lock failure message takes precedence over the partial-replacement message.
			if(failedViews.size() > 0) {
				String str = null;
				for(ViewInfo v: failedViews) {
					if(str == null)
						str = v.getName();
					else
						str += ", " + v.getName();
				}
				Messagebox.show("'" + str + "' could not be locked for modification! Please try again later", "Replace", Messagebox.OK, Messagebox.EXCLAMATION);
			}
			else if(propsReplaced.size() != propsSelected) {
				Messagebox.show("Some properties could not be replaced! ", "Replace", Messagebox.OK, Messagebox.EXCLAMATION);
			}
		}catch(Exception e) {
			// InterruptedException is rethrown rather than shown as a replace error.
			if(e instanceof InterruptedException)
				throw (InterruptedException)e;
			Messagebox.show("There was an error during replace. " + e.getMessage(), "Replace", Messagebox.OK, Messagebox.EXCLAMATION);
		}
		// Refreshes replaceB's enabled state now that replaced rows are gone.
		Events.postEvent("onSelect", resultsLB, null);
	}
	
	/**
	 * For each view it takes the view lock, skipping and recording the view when the lock is
	 * refused. It then applies the replacement to that view's selected properties. The finally
	 * block always releases the lock, and if anything changed it stamps the time, stores the view
	 * and fires an asynchronous update event, even when a fail-fast exception is passing through.
	 * Returns the views that could not be locked.
	 */
	private Collection<ViewInfo> replaceReferences(Map<ViewInfo, Set<PropertyDef>> viewPropMap, Object replaceVal, int type, Set<PropertyDef> propsReplaced, boolean failFast) {
		Collection<ViewInfo> failedLockViews = new ArrayList<ViewInfo>();
		for(Map.Entry<ViewInfo, Set<PropertyDef>> entry: viewPropMap.entrySet()) {
			ViewInfo v = entry.getKey();
			
			WindowLock lock = App.getViews().getLock(v);
			if(!lock.tryLock(window, ZKUtils.getUserName())) {
				failedLockViews.add(v);
				continue;
			}
			boolean viewChanged = false;
			// The pattern is rebuilt from the current search text, not the text used when the
			// results were found.
			Pattern searchPattern = getSearchPattern(searchCB.getText().trim());
			try {
				for(PropertyDef pd: entry.getValue()) {
					try {
						if(replacePropDefValue(pd, type, replaceVal, searchPattern)) {
							propsReplaced.add(pd);
							viewChanged = true;
						}
					} catch (InvalidPropertyException e) {
						logger.warn("Could not convert value to " + PropertyDef.getString(pd.getType()));
						if(failFast)
							throw e;
						logger.warn("Could not replace property " + pd.getName() + "with value " + replaceVal + ": " + e.getMessage());
					}
				}
			} finally {
				lock.unlock();
				if(viewChanged) {
					v.setLastModified(new Date());
					App.getViews().updateView(v);
					
					ViewEvent ve = new ViewEvent(v, (Window)self);
					ve.setUpdate(true);
					com.sl.surveyor.event.Events.throwEventAsynch(ve);
				}
			}
		}
		return failedLockViews;
	}

	/**
	 * Returns true when the property counts as replaced. With no search text, an enum value is
	 * left alone and false is returned. That early return is why every later enum branch has a
	 * non-null searchPattern.
	 */
	private boolean replacePropDefValue(PropertyDef pd, int type, Object replaceVal, Pattern searchPattern) {
		Object replaceValue = null;
		Object origValue = pd.getPropertyValue();
		if(searchPattern == null && origValue instanceof PropEnum)
			return false;
		if(type != ANY_OTHER_VALUE) {
			replaceValue = replaceVal;
		} else if(replaceVal != null) {
			if(origValue == null)
				replaceValue = PropertyUtils.toObject(pd, replaceVal.toString());
			else {
				String replaceStr = (String)replaceVal;
				String origStr =  origValue instanceof PropEnum ? ((PropEnum)origValue).toEnumString() : PropertyUtils.toString("", pd.getType(), origValue);
				if(searchPattern != null && !regexCB.isChecked())
					replaceStr = searchPattern.matcher(origStr).replaceAll(replaceStr);
				
				replaceValue = origValue instanceof PropEnum ? PropEnum.createEnum(pd, replaceStr) : PropertyUtils.toObject(pd, replaceStr);
			}
		}
		// The object picked in the search combo, or null when the text matched no item or regex
		// mode is on.
		Object searchVal = searchCB.getSelectedItem() == null ? null : searchCB.getSelectedItem().getValue();
		if(replaceValue != null) {
			PropEnum origEnum;
			// An unset or user-mode property is moved to PRESET carrying the new value.
			if(pd.getMode() == PropertyMode.UNSET || pd.getMode() == PropertyMode.USER)
				pd.moveToMode(PropertyMode.PRESET, replaceValue);
			else {
				if(type == ANY_OTHER_VALUE || !(origValue instanceof PropEnum))
					pd.setPropertyValue(replaceValue);
				else {
					// Typed replacement inside an enum. With a picked search object, only the
					// first equal entry is replaced. Otherwise the first pattern-matching entry is
					// replaced and all later matching entries are removed.
					origEnum = (PropEnum)origValue;
					boolean foundPatternMatch = false;
					Iterator<Map.Entry<String, Object>> iter = origEnum.getValues().entrySet().iterator();
					Pair<String, Object> replaceEntry = null;
					
					while(iter.hasNext()) {
						Map.Entry<String, Object> entry = iter.next();
						String valStr = PropertyUtils.toString("", type, entry.getValue());
						
						if(searchVal == null) {
							if(checkForMatch(valStr, searchPattern)) {
								if(!foundPatternMatch) {
									// When the key is the value's own string form, the key must
									// change too. The entry is removed now and re-added after the
									// loop, since adding during iteration would break the
									// iterator.
									if(valStr.equals(entry.getKey())) {
										replaceEntry = new Pair<String, Object>(PropertyUtils.toString("", pd.getType(), replaceValue), replaceValue);
										iter.remove();
									} else {
										entry.setValue(replaceValue);
									}
									foundPatternMatch = true;
								} else {
									iter.remove();
								}
							}
						} else if(entry.getValue().equals(searchVal)) {
							if(valStr.equals(entry.getKey())) {
								iter.remove();
								// Adding here is tolerated only because the loop breaks
								// immediately afterwards.
								origEnum.getValues().put(PropertyUtils.toString("", type, replaceValue), replaceValue);
							} else {
								entry.setValue(replaceValue);
							}
							break;
						}
					}
					
					if(replaceEntry != null)
						origEnum.getValues().put(replaceEntry.getFirst(), replaceEntry.getSecond());
				}
			}
		} else {
			// Removal from an enum: with a picked object only its first equal entry goes;
			// otherwise every pattern-matching entry goes. True is returned even if nothing was
			// removed.
			if(origValue instanceof PropEnum) {
				PropEnum origEnum = (PropEnum)origValue;
				
				for(Iterator<Map.Entry<String, Object>> iter = origEnum.getValues().entrySet().iterator(); iter.hasNext(); ) {
					Map.Entry<String, Object> entry = iter.next();
					if(searchVal != null) {
						if(entry.getValue().equals(searchVal)) {
							iter.remove();
							return true;
						}
					} else if(checkForMatch(PropertyUtils.toString(pd.getName(), type, entry.getValue()), searchPattern)) {
						iter.remove();
					}
				}
				return true;
			}
			
			// A null result from moveToNoValueMode means the value could not be cleared, so the
			// property is not counted.
			if(pd.moveToNoValueMode() == null) {
				logger.warn("Unable to unset value from PropertyDef " + pd.getName());
				return false;
			}
		}			
		return true;
	}
	
	/**
	 * Searches the views in scope for properties that pass four filters: a name of the selected
	 * type, the chosen property, the chosen function, and the same object type. Matching rows go
	 * into resultsLB. An empty search matches every such property.
	 */
	public void onClick$findB(Event e) throws InterruptedException {
		resultsLB.getItems().clear();
		
		final String propName = (String)propLB.getSelectedItem().getValue();
		if(propName == NO_PROPERTIES)
			return;

		replaceB.setDisabled(true);
		
		String searchStr = searchCB.getText().trim();
		
		if(searchStr.length() > 0) searchCB.updateText(searchStr);
			
		final Pattern searchPattern = getSearchPattern(searchStr);

		int type = (Integer)typeLB.getSelectedItem().getValue();
		
		final Collection<String> typePropNames = TYPE_TO_PROPERTY_NAMES.get(type);

		final int finalType = type;
		final FunctionDef funcDef = (FunctionDef)funcLB.getSelectedItem().getValue();

		final Map<ViewInfo, Set<PropertyDef>> viewPropMap = new HashMap<ViewInfo, Set<PropertyDef>>();
		
		Collection<ViewInfo> viewsToSearch = getSearchScopeFromUI();

		try{
			UIUtils.processViews(null, viewsToSearch, new UIUtils.PropertyHandler() {
				@Override
				public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd) {
					if(typePropNames.contains(pd.getName())
							&& (
									propName == ALL_PROPERTIES || 
									pd.getName().equals(propName)) 
									&& (funcDef == ALL_FUNCTIONS || funcDef == pd.getFunction().getDefinition()
							))
					{
						boolean match = false;
						String objName = null;
						Object val = pd.getPropertyValue();
						ObjectType ot = getTypeObjectType();
						// Compared by reference; for fixed types such as "Group" the selected
						// object type is null, so only properties with a null object type pass.
						if(ot != pd.getObjectType())
							return;

						if (searchPattern == null) {
							match = true;
							if (val != null) {
								if (val instanceof PropEnum) {
									PropEnum propEnum = (PropEnum) val;
									if (propEnum.getName() == null)
										objName = propEnum.toEnumString();
								} else {
									objName = PropertyUtils.toString(pd.getName(), finalType, val);
								}
							}
						} else if (val != null) {
							// Only unnamed enums are searched inside, and they match if any member
							// value matches; a named enum never matches a non-empty search.
							if (val instanceof PropEnum) {
								PropEnum propEnum = (PropEnum) val;
								if (propEnum.getName() == null) {
									for(Object innerVal: propEnum.getValues().values()) {
										if(checkForMatch(PropertyUtils.toString(pd.getName(), finalType, innerVal), searchPattern)) {
											match = true;
											objName = propEnum.toEnumString();
											break;
										}
									}
								}
							} else {
								objName = PropertyUtils.toString(pd.getName(), finalType, val);
								match = checkForMatch(objName, searchPattern);
							}
						}

						if(match) {
							// Aborts after 500 rows or more than 100 matched views. The catch
							// below reports it, and rows already added stay.
							if(resultsLB.getItemCount() >= 500 || viewPropMap.size() > 100)
								throw new IllegalStateException("Too many search results.");
							// Names are prepended, so funcPath [A, B] gives "B.A." and the tooltip
							// "B.A".
							String usedPath = "";
							for(Function f: funcPath)
							 usedPath = f.getName() + "." + usedPath;

							Set<PropertyDef> viewPropsUsed = viewPropMap.get(v);
							if(viewPropsUsed == null) {
								viewPropsUsed = new HashSet<PropertyDef>();
								viewPropMap.put(v, viewPropsUsed);
							}
							viewPropsUsed.add(pd);
							
							Listitem li = new Listitem();
							li.setValue(pd);
							li.setTooltiptext(usedPath.substring(0, usedPath.length() - 1));
							li.setParent(resultsLB);
							li.setAttribute("view", v);
							new Listcell(v.getCategory().getName()).setParent(li);
							new Listcell(v.getName()).setParent(li);
							new Listcell(pd.getName()).setParent(li);
							// Unset values show as "[Not Set]", and long values are cut to 100
							// characters plus "...".
							if(objName == null)
								objName = "[Not Set]";
							else if(objName.length() > 100)
								objName = objName.substring(0, 100) + "...";
							new Listcell(PropertyDef.getString(pd.getType())).setParent(li);
							new Listcell(objName).setParent(li);
						}
					}
				}
			});
		} catch (IllegalStateException ise) {
			Messagebox.show(ise.getMessage() + " Please constrain your search parameters.", "Find" , Messagebox.OK, Messagebox.EXCLAMATION);
		} finally {
			if(resultsLB.getItemCount() > 0)
				resultsLB.invalidate();
			resultCountL.setValue(resultsLB.getItemCount() + " items");
			
			// Views without matches are unloaded; views with matches stay loaded, since the result
			// rows hold their PropertyDef objects.
			for(ViewInfo vi: viewsToSearch) {
				if(!viewPropMap.containsKey(vi))
					vi.unload();
			}
		}
	}
	
	/**
	 * Returns null for empty text. Literal text is quoted; regex text is used as is. When an
	 * object type is selected its path and ":" are prefixed, so path P and text web1 give
	 * "P:\Qweb1\E". The case checkbox picks the flag.
	 */
	private Pattern getSearchPattern(String searchStr) {
		if(searchStr.length() > 0) {
			if(regexCB.isChecked()) {
				if(getTypeObjectType() != null)
					searchStr = getTypeObjectType().getPath() + ":" + searchStr;
			} else {
				searchStr = Pattern.quote(searchStr);
				if(getTypeObjectType() != null)
					searchStr = getTypeObjectType().getPath() + ":" + searchStr;
			}
			return Pattern.compile(searchStr, caseCB.isChecked() ? 0 : Pattern.CASE_INSENSITIVE);
		}
		return null;
	}

	/**
	 * Null text never matches. Regex mode requires the whole string to match, while literal mode
	 * accepts any substring.
	 */
	private boolean checkForMatch(String objMatch, Pattern searchPattern) {
		if(objMatch == null)
			return false;
		Matcher matcher = searchPattern.matcher(objMatch);
		return regexCB.isChecked() ? matcher.matches() : matcher.find();
	}
	
	/**
	 * A specific view wins, then a specific category. Otherwise a specific function narrows the
	 * scope to views found by the XPath "//" plus its label, and failing that, the views of every
	 * catLB item are gathered, the placeholder item included.
	 */
	private Collection<ViewInfo> getSearchScopeFromUI() {
		if(viewLB.getSelectedIndex() > 0)
			return Collections.singleton((ViewInfo)viewLB.getSelectedItem().getValue());
		if(catLB.getSelectedIndex() > 0)
			return ((ViewCategory)catLB.getSelectedItem().getValue()).getViews();
		ViewStore vs = App.getViews();
		Listitem funcItem = funcLB.getSelectedItem();
		if(funcItem.getValue() != ALL_FUNCTIONS) {
			return vs.getViews(vs.findCatsAndViewsByXPath("//" + funcItem.getLabel(), false));
		}

		Collection<ViewInfo> all_views = new ArrayList<ViewInfo>();
		for(Listitem item: catLB.getItems())
			all_views.addAll(((ViewCategory)item.getValue()).getViews());
		
		return all_views;
	}
}
