package com.sl.surveyor.ui.view;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.ZKUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

public class ManageViewsWindow extends SurveyorWindow {

	/* Mode tooltips */
	static private Map<PropertyMode, String> modeTips = new HashMap<PropertyMode, String>();

	/* I18N resources for property descs */
	ResourceBundle propsBundle = ResourceBundle.getBundle("functionProperties");

	private List<Row> functionPropertyRows;

	Row createPropertyEditorRow(final PropertyDef pd) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		requireAuthoring();

		Row row = new Row();

		row.setValue(pd);

		/* Name */
		Hbox nameBox = new Hbox();
		nameBox.setAlign("center");
		String pdName = pd.getName();
		// Handle rename from "summary-type" to "point-size"
		if (pdName.equalsIgnoreCase("summary-type")) {
			pdName = "point-size";
		}
		Label propLabel = new Label(pdName);
		if (pd.isRequired()) {
			propLabel.setStyle("font-weight:bold");
		}
		propLabel.setParent(nameBox);
		String desc = UIUtils.getPropertyDesc(pd, propsBundle);
		if (desc != null) {
			// Tooltip popups are looked up by this id string, so it pairs function name and
			// property name, e.g. "chart:point-size".
			String popupId = pd.getFunction().getName() + ":" + pdName;
			Popup popup = new Popup();
			popup.setWidth("400px");
			popup.setStyle("background:lightyellow");
			popup.setId(popupId);
			Html html = new Html(desc);
			html.setParent(popup);
			Label label = new Label();
			label.setTooltip(popup);
			propLabel.setTooltip(popupId);
			popup.setParent(nameBox);
		}
		if (pd.isRequired()) {
			Label l = new Label("+");
			l.setTooltiptext("This is a required property.");
			l.setParent(nameBox);
		}
		nameBox.setParent(row);

		/* Value/editor */
		Component widget = createPropertyEditorCell(pd);
		widget.setParent(row);

		/* Property mode */
		Hbox modeHB = new Hbox();
		modeHB.setAlign("center");
		modeHB.setParent(row);
		modeHB.setWidth("97%");
		Label typeL = new Label(pd.getMode().getDisplayName());
		typeL.setTooltiptext(modeTips.get(pd.getMode()));
		if (!pd.isPromptable() && pd.isRequired()) {
			// Not promptable and required, can't change mode
			// Just make an empty label to fill up the row
			new Label("").setParent(modeHB);
		} else {
			Button typeB = new Button("", "/images/recycle.png");
			typeB.setParent(modeHB);
			typeB.setTooltiptext("Change property mode");
			typeB.setSclass("imageButton");
			typeB.setStyle("padding-bottom:2px;");
			Collection<PropertyMode> validModes = pd.getValidModes();
			// One valid mode gives no button, two give a toggle, and more give a menu of the other
			// modes.
			if (validModes.size() == 1) {
				// No options available, remove button
				typeB.setParent(null);
			} else if (validModes.size() == 2) {
				// Two possible options - just toggle button
				typeB.setTooltiptext("Change to a " + getNextModeDisplayName(pd) + " input");
				typeB.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event ev) throws Exception {
						changePropertyMode(pd, row, typeL, typeB, pd.getNextValidMode());
					}
				});
			} else {
				// Multitude of property mode options... display menu of entries
				rebuildPropertyChangePopup(pd, row, modeHB, typeL, typeB, validModes);
			}
		}
		// Added after the button so the label sits to its right.
		typeL.setParent(modeHB);

		/* Unique-id indicator */
		Checkbox unqCB = new Checkbox("");
		unqCB.setChecked(!pd.isShared());
		if (pd.isShared()) {
			unqCB.setTooltiptext("This property may be shared with other properties of the same name");
		} else {
			unqCB.setTooltiptext("This property will never be shared with other function properties of the same name");
		}
		if (pdName.equals("id")) // id is always unique
			unqCB.setDisabled(true); 
		unqCB.addEventListener("onCheck", new EventListener() {
			@Override
			public void onEvent(Event ev) throws Exception {
				CheckEvent event = (CheckEvent)ev;
				setChanged(pd.getFunction());
				pd.setShared(!event.isChecked());
				
				PropertyDef idProp = (PropertyDef)pd.getFunction().getProperties().get("id");
				// Checking "unique" on any property forces an unset id to PRESET with a generated
				// id, so the function can be told apart from others of the same name.
				if (event.isChecked() && (idProp.getMode() == PropertyMode.UNSET)) {
					idProp.moveToMode(PropertyMode.PRESET, generateUniqueFunctionId(pd.getFunction()));

					// Rebuild the id row in place
					Rows rowsParent = null;
					// Iterate over a copy because the loop removes from and adds to
					// functionPropertyRows; break after the first match.
					for (Row propRow: new ArrayList<Row>(functionPropertyRows)) {
						if (propRow.getAttribute("prop") == idProp) {
							rowsParent = (Rows)propRow.getParent();
							int rowIndex = rowsParent.getChildren().indexOf(propRow);
							propRow.setParent(null);
							functionPropertyRows.remove(propRow);
							Row newRow = createPropertyEditorRow(idProp);
							functionPropertyRows.add(newRow);
							// After the old row is removed, rowIndex points at the row that
							// followed it, so inserting before that keeps the id row in place.
							if (rowIndex <= rowsParent.getChildren().size()-1) {
								rowsParent.insertBefore(newRow, (Component)rowsParent.getChildren().get(rowIndex));
							} else {
								rowsParent.insertBefore(newRow, (Component)rowsParent.getChildren().get(0));
							}
							break;
						}
					}
				}
			}
		});
		unqCB.setParent(row);

		Checkbox varCB = new Checkbox("");
		varCB.setChecked(pd.isVariable());
		varCB.setTooltiptext("Whether this property will be available as a report variable");
		varCB.addEventListener("onCheck", new EventListener() {
			@Override
			public void onEvent(Event ev) throws Exception {
				CheckEvent event = (CheckEvent)ev;
				setChanged(pd.getFunction());
				pd.setVariable(event.isChecked());
			}
		});
		varCB.setParent(row);

		// The id-row rebuild finds rows by identity on this attribute, so every row must carry its
		// PropertyDef here.
		row.setAttribute("prop", pd);
		return row;
	}

	private void rebuildPropertyChangePopup(final PropertyDef pd, final Row row, Hbox modeHB, 
			final Label typeL, final Button typeB, Collection<PropertyMode> validModes) {

		// Drop any earlier menu so rebuilding after a mode change does not stack popups.
		if (typeB.getAttribute("popup") != null) {
			((Component)typeB.getAttribute("popup")).setParent(null);
		}

		if (validModes.size() <= 2)
			return;

		// Add menu
		Menupopup popup = new Menupopup();
		popup.setParent(modeHB);
		typeB.setPopup(popup);
		typeB.setAttribute("popup", popup);

		// Add menu items
		for (final PropertyMode pm: validModes) {
			if (pm != pd.getMode()) {
				Menuitem mi = new Menuitem(pm.getDisplayName());
				mi.setParent(popup);
				// Stored as text and parsed back with valueOf, so pm + "" must give the constant
				// name.
				mi.setValue(pm + "");
				mi.addEventListener("onClick", new EventListener() {
					@Override
					public void onEvent(Event ev) throws Exception {
						String newModeStr = ((Menuitem)ev.getTarget()).getValue();
						PropertyMode newMode = PropertyMode.valueOf(newModeStr);
						changePropertyMode(pd, row, typeL, typeB, newMode);
					}
				});
			}
		}
	}

	private String getNextModeDisplayName(PropertyDef pd) {
		return pd.getNextValidMode().getDisplayName().toLowerCase();
	}

	/**
	 * Walks the input tree depth-first and adds every non-null "id" into ret, which is also
	 * returned.
	 */
	Set<String> findIds(Object funcParent, Set<String> ret) {
		Iterator<Function> it = null;
		if (funcParent instanceof ViewInfo) {
			it = ((ViewInfo)funcParent).getInputs().iterator();
		} else {
			it = ((Function)funcParent).getInputs().iterator();
		}
		while (it.hasNext()) {
			Function f = it.next();
			String funcId = (String)f.getPropertyValue("id");
			if (funcId != null)
				ret.add(funcId);
			findIds(f, ret);
		}
		return ret;
	}

	/**
	 * Makes an id not used anywhere in the function's view, e.g. " Top N-List " gives
	 * "Top_N_List", or "Top_N_List2", "Top_N_List3" and so on if that is taken.
	 */
	String generateUniqueFunctionId(Function f) {
		// Get avoid list
		Set<String> ids = findIds(getView(f), new HashSet<String>());

		String FunctionName = f.getName();
		// Trim and replace spaces and dashes by underscores
		FunctionName = FunctionName.trim();
		FunctionName = FunctionName.replaceAll(" ", "_");
		FunctionName = FunctionName.replaceAll("-", "_");

		if (!ids.contains(FunctionName)) {
			return FunctionName;
		}

		//  Add counter to it
		int count = 2;
		String genName = FunctionName + count;
		while (ids.contains(genName)) {
			count++;
			genName = FunctionName + count;
		}

		return genName;
	}

	HtmlBasedComponent getEnumCell(final PropertyDef pd) {
		Hbox ret = new Hbox();

		// Pick list name or values
		Textbox enumTB = new Textbox();
		enumTB.setParent(ret);
		// Read-only; the pick list is changed only through the Edit button.
		enumTB.setDisabled(true);
		PropEnum propEnum = (PropEnum)pd.getPropertyValue();
		if (propEnum.getName() != null) {
			enumTB.setValue(propEnum.getName());
		} else {
			enumTB.setValue(propEnum.toEnumString());
		}

		Space space = new Space();
		space.setWidth("1px");
		space.setParent(ret);

		// Add edit button for the pick list
		Button enumB = new Button("Edit");
		enumB.setParent(ret);
		enumB.addEventListener("onClick", new EventListener() {
			@Override
			public void onEvent(Event e) throws SuspendNotAllowedException, InterruptedException, IOException {
				requireAuthoring();
				Map<String, Object> vars = new HashMap<String, Object>();
				// When the function has an object-type property, it must be preset so the pick
				// list can be tied to that type.
				PropertyDef otPD = pd.getFunction().getProperty("object-type");
				if (otPD != null) {
					if (otPD.isPreset()) {
						vars.put("object-type", otPD.getPropertyValue());
					} else {
						// Pick list not allowed here
						Messagebox.show("object-type must be preset if pick-lists are required", "Error changing mode", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
						return;
					}
				}
				PropEnum pe = (PropEnum)pd.getPropertyValue();
				if (otPD != null)
					pe.setObjectType((ObjectType)otPD.getPropertyValue());
				vars.put("enum", pe);
				vars.put("edit-global", Boolean.FALSE);
				vars.put("title", "Define a Pick List for the property: " + pd.getName());
				vars.put("type", pd.getType());
				vars.put("options", pd.getOptions());
				Window enumWindow = (Window)Executions.createComponents("manage_enums_edit.zul", 
						null, vars);
				ZKUtils.doModal(enumWindow);
				if (!ZKUtils.isCancelled(enumWindow, "enum")) {
					// Checked again because authoring rights may have changed while the modal was
					// open.
					requireAuthoring();
					pd.moveToMode(PropertyMode.PICK_LIST, enumWindow.getAttribute("enum"));

					// Set text box
					Object obj = pd.getPropertyValue();
					String newVal = null;
					if (obj instanceof IntervalDefinition) {
						newVal = ((IntervalDefinition)obj).getName();
					} else if (obj instanceof Metric) {
						newVal = ((Metric)obj).getName();
					} else if (obj instanceof AnObject) {
						newVal = ((AnObject)obj).getName();
					} else if (obj instanceof PropEnum) {
						if (((PropEnum)obj).getName() != null) {
							newVal = ((PropEnum)obj).getName();
						} else {
							newVal = ((PropEnum)obj).toEnumString();
							// Removes a backslash before a comma and any following whitespace,
							// e.g. "a\, b" becomes "a,b".
							newVal = newVal.replaceAll("[\\\\],[\\s]*", ",");
						}
					}

					// Mark changed and revalidate only when the shown text really differs.
					if ((enumTB.getValue() != null) && (!enumTB.getValue().equals(newVal))) {
						setChanged(pd.getFunction());
						enumTB.setValue(newVal);
						revalidateView(pd.getFunction());
						showProblemsPanel(pd.getFunction());
					}
				}
			}
		});
		// Open the editor straight away for an undefined pick list
		if ((propEnum.getValues().size() == 1) && ((String)propEnum.getValues().keySet().iterator().next()).equals("_Undefined")) {
			org.zkoss.zk.ui.event.Events.postEvent("onClick", enumB, null);
		}

		return ret;
	}
}
