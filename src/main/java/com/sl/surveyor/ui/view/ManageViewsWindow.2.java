package com.sl.surveyor.ui.view;
import com.sl.surveyor.App;
import com.sl.surveyor.Named;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.impl.AnnotateFunctionDef;
import com.sl.surveyor.functions.impl.AppendFunctionDef;
import com.sl.surveyor.functions.impl.ClauseGeneratorFunctionDef;
import com.sl.surveyor.functions.impl.DasStartDailyRunFunctionDef;
import com.sl.surveyor.functions.impl.DoFunctionDef;
import com.sl.surveyor.functions.impl.ElseFunctionDef;
import com.sl.surveyor.functions.impl.ElseIfFunctionDef;
import com.sl.surveyor.functions.impl.GetDataFunctionDef;
import com.sl.surveyor.functions.impl.GetGroupDataFunctionDef;
import com.sl.surveyor.functions.impl.GetInstanceDataFunctionDef;
import com.sl.surveyor.functions.impl.GetSpreadsheetDataFunctionDef;
import com.sl.surveyor.functions.impl.IfFunctionDef;
import com.sl.surveyor.functions.impl.InFunctionDef;
import com.sl.surveyor.functions.impl.LoopFunctionDef;
import com.sl.surveyor.functions.impl.PropertyFunctionDef;
import com.sl.surveyor.functions.impl.ScriptingFunction;
import com.sl.surveyor.functions.impl.SimpleDataFunctionDef;
import com.sl.surveyor.functions.impl.ThenFunctionDef;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.report.store.FunFactory;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Html;
import org.zkoss.zul.LayoutRegion;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Radio;
import org.zkoss.zul.Radiogroup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Vbox;

public class ManageViewsWindow extends SurveyorWindow
{
    Menuitem viewPreviewMI;

    Toolbarbutton viewPreviewB;
    Toolbarbutton viewXmlB;
    Toolbarbutton deleteB;

    LayoutRegion propertyEditor;

    Radiogroup northRG;
    Listbox addFuncLB;
    Html funcHtml;

    private Column functionPropertyNameColumn;
    private String reviewMode = "full";
    private List<Row> functionPropertyRows;
    private LayoutRegion problemPanel;

    /**
     * Refills the add-function list from the selected filter radio.
     */
    public void showFilteredFunctions()
    {
        // Empties the list before refilling, so repeated filtering never duplicates items.
        while (addFuncLB.getItemCount() > 0)
            addFuncLB.removeItemAt(0);

        Radio filterItem = northRG.getSelectedItem();

        // The "Scripting" filter lists library scripts instead of function definitions.
        if (filterItem.getLabel().equals("Scripting"))
        {
            buildScriptLI(App.getSurveyorLibraries().getLibraries());
            return;
        }

        Map<String, FunctionDef> funcMap = FunFactory.functions;

        String radioValue = (String) filterItem.getValue();
        // The radio value is a comma-separated list of filters.
        Collection<String> matches = filterFunctions(radioValue.split(","));

        for (String funcName : matches)
        {
            FunctionDef funcDef = funcMap.get(funcName);

            // don't offer starting a daily run when running as surveyor, nor the nested clause functions
            if (funcDef instanceof DasStartDailyRunFunctionDef && App.isSurveyor()
                    || funcDef instanceof ThenFunctionDef
                    || funcDef instanceof ElseFunctionDef
                    || funcDef instanceof ElseIfFunctionDef
                    || funcDef instanceof InFunctionDef
                    || funcDef instanceof ClauseGeneratorFunctionDef
                    || funcDef instanceof AppendFunctionDef
                    || funcDef instanceof DoFunctionDef)
                continue;

            // If and loop are offered as whole skeletons that include their clause children, which
            // is why the clause functions are skipped above.
            Listitem li;
            if (funcDef instanceof IfFunctionDef)
                li = new Listitem("if-then-else", "<if><then /><else /></if>");

            else if (funcDef instanceof LoopFunctionDef)
                li = new Listitem("loop-in-do", "<loop collapse-content='true'><in type='group' /><do /></loop>");

            else if (funcDef instanceof GetDataFunctionDef || funcDef instanceof GetGroupDataFunctionDef || funcDef instanceof GetInstanceDataFunctionDef)
            {
                List<ObjectType> types = new ArrayList<ObjectType>();
                types = App.getData().getObjectTypes().getChildren();
                // The object-type attribute is left out when there are no types and fixed when
                // there is one. Otherwise it prompts, starting at /system when present, else at
                // the first type; types [a, b] give 'prompt:/a'.
                if (types.isEmpty())
                    li = new Listitem(funcName, "<" + funcName + " />");
                else if (types.size() == 1)
                {
                    ObjectType type = types.get(0);
                    li = new Listitem(funcName, "<" + funcName + " object-type='/" + type.getName() + "' />");
                }
                else if (types.contains(ObjectType.SYSTEM))
                    li = new Listitem(funcName, "<" + funcName + " object-type='prompt:/system' />");
                else
                {
                    ObjectType type = types.get(0);
                    li = new Listitem(funcName, "<" + funcName + " object-type='prompt:/" + type.getName() + "' />");
                }
            }
            else
                li = new Listitem(funcName, "<" + funcName + " />");

            li.setParent(addFuncLB);

            // The drag type decides which drop targets accept the item.
            if (funcDef instanceof PropertyFunctionDef)
                li.setDraggable("property");
            else if (funcDef instanceof SimpleDataFunctionDef || funcDef instanceof GetSpreadsheetDataFunctionDef)
                li.setDraggable("data-function");
            else if (funcDef instanceof AnnotateFunctionDef)
                li.setDraggable("annotation");
            else
                li.setDraggable("function");

            if ( funcDef.getDeprecationMessage() != null )
            {
            	li.setTooltiptext("Deprecated: " + funcDef.getDeprecationMessage()) ;
            	((Listcell)li.getFirstChild()).setStyle("color:red");
            }
        }
    }



    /**
     * Lists leaf script libraries by name, ignoring case, and drops any the capability policy
     * hides from the catalog. An empty library description falls back to the scripting doc page.
     */
    private void buildScriptLI(SurveyorLibrary rootLibrary)
    {
        List<SurveyorLibrary> libs = new ArrayList<SurveyorLibrary>();
        SurveyorLibrary.getLeafNodes(rootLibrary, SurveyorLibrary.LibraryType.script, libs);
        Collections.sort(libs, new Comparator<SurveyorLibrary>() {
            public int compare(SurveyorLibrary o1, SurveyorLibrary o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        for (SurveyorLibrary lib : libs)
        {
            if (!ViewCapabilityPolicy.isLibraryScriptVisibleInCatalog(lib.getPath()))
                continue;
            Listitem li = new Listitem(lib.getName(), "<scripting library-script=\"" + lib.getPath() + "\" />");
            li.setParent(addFuncLB);
            li.setDraggable("function");
            li.setTooltiptext(lib.getPath());

            String detailDescription = lib.getDetailDescription();
            if (!StringUtils.isEmpty(detailDescription))
            {
                li.setAttribute("description", detailDescription);
            }
            else
                li.setAttribute("description", getFunctionDescription("scripting"));
        }
    }



    /**
     * Builds a one-row select for a property. displayItems and values are parallel, so values
     * needs at least as many entries. The preselection comes from the preset or prompt value, else
     * from the default. A non-null iteratorValue wraps the select in a Vbox under a "$iterator"
     * checkbox, and the select is hidden while the box is checked.
     */
    HtmlBasedComponent getPropertySelectBox(final PropertyDef pd, List<String> displayItems, List<?> values, Object iteratorValue)
    {
        final boolean isIterable = iteratorValue != null;
        HtmlBasedComponent ret = null;
        Object value = null;
        if (pd.isPreset() || pd.isPrompt())
            value = pd.getPropertyValue();
        else if (pd.getDefaultValue() != null)
            value = pd.getDefaultValue();

        // Prompt properties stay in prompt mode, and a selection only changes the prompt's value.
        final boolean changingValue = !pd.isPrompt();

        final Listbox lb = new Listbox();
        lb.setMold("select");
        lb.setRows(1);
        lb.setStyle("border: 1px solid #E3E3E3");

        for (int i = 0; i < displayItems.size(); i++)
        {
            Listitem li = new Listitem(displayItems.get(i), values.get(i));
            if (values.get(i) != null)
                li.setTooltiptext(values.get(i).toString());

            li.setParent(lb);

            // cater for preselection of either string or IntervalDefinition
            if (li.getValue() instanceof String && ((String) li.getValue()).equalsIgnoreCase((String) value))
                li.setSelected(true);
            else if (li.getValue() instanceof IntervalDefinition && ((IntervalDefinition) li.getValue()).isIterator()
                     && value instanceof IntervalDefinition && ((IntervalDefinition) value).isIterator())
                li.setSelected(true);
            else if (value != null && value.equals(li.getValue()))
                li.setSelected(true);
        }

        // Falls back to the first item so a selection exists whenever there are items. This
        // fallback is not written to the property until the user selects.
        if ( lb.getSelectedIndex() == -1 && lb.getItemCount() > 0 )
        	lb.setSelectedIndex(0);

        if ( lb.getSelectedIndex() != -1 )
        {
        	Object selValue = lb.getSelectedItem().getValue();
        	if ( selValue instanceof Named )
        		selValue = ((Named)selValue).getName();
        	// Named values show their name, and others show toString.
        	lb.setTooltiptext(selValue.toString());
        }

        lb.addEventListener("onSelect", new EventListener() {

            public void onEvent(Event event) throws Exception
            {
                Object selValue = lb.getSelectedItem().getValue();

                setNewPropertyValue(pd, changingValue, selValue);

        		String tooltipStr = "";

        		if ( selValue instanceof Named )
        			tooltipStr = ((Named)selValue).getName();

        		// Only Named values get a tooltip after a selection; others clear it.
        		lb.setTooltiptext(tooltipStr);
            }
        });

        if (isIterable)
        {
            final Vbox vb = new Vbox();
            vb.setHflex("true");
            Checkbox iteratorCB = new Checkbox("$iterator");
            if (value != null)
            {
                boolean checked = value.toString().equals("$iterator");
                // interval definitions can act as iterators too
                checked = checked || (value instanceof IntervalDefinition && ((IntervalDefinition) value).isIterator());
                iteratorCB.setChecked(checked);
            }

            iteratorCB.setParent(vb);
            iteratorCB.addEventListener("onCheck", new EventListener() {

                public void onEvent(Event event) throws Exception
                {
                    CheckEvent ce = (CheckEvent) event;

                    try {
                        if (ce.isChecked())
                            setNewPropertyValue(pd, changingValue, iteratorValue);
                        else
                        {
                            // Unchecking needs a real item to fall back to. The error is shown and
                            // the box is re-checked, leaving the iterator value in place.
                            if (lb.getItemCount() == 0)
                                throw new IllegalArgumentException("Cannot preset this property when no items have been discovered.");
                            // When the box started checked, the listbox was never attached, so it
                            // is attached on the first uncheck.
                            if (lb.getParent() == null)
                                lb.setParent(vb);
                            setNewPropertyValue(pd, changingValue, lb.getSelectedItem().getValue());
                        }

                        // The list is hidden while the iterator is in use.
                        lb.setVisible(!ce.isChecked());

                    }
                    catch (IllegalArgumentException iae)
                    {
                        Messagebox.show(iae.getMessage(), "Error Setting Property", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
                        ((Checkbox) ce.getTarget()).setChecked(true);
                    }
                }
            });

            if (!iteratorCB.isChecked())
                lb.setParent(vb);
            ret = vb;
        }
        else
            ret = lb;

        return ret;
    }



    private void setNewPropertyValue(final PropertyDef pd, final boolean changingValue, final Object newValue)
            throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Marks the function changed before anything else, even when the new value equals the old
        // one.
        setChanged(pd.getFunction());

        if (changingValue)
        {
            pd.setPropertyValue(newValue);
            // Dependents are updated before the tree label, which is built from the properties.
            updateDependentProperties(pd);

            updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));
        }
        else
        {
            pd.moveToMode(PropertyMode.PROMPT, newValue);
            pd.getFunction().propertyChanged(pd);
        }

        // Revalidation and the problems panel come last so they see the final values.
        revalidateView(pd.getFunction());
        showProblemsPanel(pd.getFunction());
    }



    /**
     * Clears the property editor down to its captions, disables the preview, XML and delete
     * actions, and drops the first problem-panel child.
     */
    void removeAnyFunctionProperties()
    {
        int i = 0;
        // Removing a child shifts later children down, so i only advances past captions. Every
        // non-caption child is removed and captions are kept.
        while (propertyEditor.getChildren().size() > i)
        {
            Component child = (Component) propertyEditor.getChildren().get(i);
            if (child instanceof Caption)
                i++;
            else
                propertyEditor.removeChild(child);
        }

        viewPreviewB.setDisabled(true);
        // The XML button always follows the preview button's state.
        viewXmlB.setDisabled(viewPreviewB.isDisabled());
        viewPreviewMI.setDisabled(true);

        deleteB.setDisabled(true);

        if (problemPanel.getChildren().size() > 0)
            problemPanel.getFirstChild().setParent(null);
    }



    /**
     * Does nothing when authoring is disabled. Otherwise it shows one tab per property group of
     * the function.
     */
    void showPropertiesPanel(final Function f) throws IOException
    {
        if (!isAuthoringEnabled())
            return;

        removeAnyFunctionProperties();

        viewPreviewB.setDisabled(false);
        viewXmlB.setDisabled(viewPreviewB.isDisabled());
        viewPreviewMI.setDisabled(false);

        // Rows from every tab's grid collect here until the next function is shown.
        functionPropertyRows = new ArrayList<Row>();

        Tabbox tabbox = new Tabbox();
        tabbox.setParent(propertyEditor);
        tabbox.setHeight("100%");

        Tabs tabs = new Tabs();
        tabs.setParent(tabbox);

        Tabpanels tabpanels = new Tabpanels();

        Map<String, Collection<PropertyDef>> gp = f.getGroupedProperties();

        for (Map.Entry<String, Collection<PropertyDef>> e : gp.entrySet())
        {
            final Tab tab = new Tab(e.getKey());
            tab.setParent(tabs);
            tab.setAttribute("props", e.getValue());
            final Map.Entry<String, Collection<PropertyDef>> e1 = e;
            tab.addEventListener("onSelect", new EventListener() {

                public void onEvent(Event event) throws Exception
                {
                    Tabpanel tp = tab.getLinkedPanel();
                    // Grids are built lazily, once, on the first selection of each tab.
                    if (tp != null && tp.getChildren().isEmpty())
                        createFunctionPropertyGrid(e1.getValue()).setParent(tp);
                    // Remembered on the window so the next function shown reopens the same kind of
                    // tab.
                    setAttribute("commonTabSelected", tab.getLabel().equals("common"));
                }
            });

            Tabpanel tabpanel = new Tabpanel();
            tabpanel.setStyle("padding:0px");
            tabpanel.setParent(tabpanels);
        }

        Boolean commonTabSelected = (Boolean) getAttribute("commonTabSelected");
        if (commonTabSelected == null)
            commonTabSelected = Boolean.FALSE;
        // The first group's tab is the default. The second is taken as "common", so there must be
        // at least one group, and two when common was last selected.
        Tab tab = (Tab) tabs.getChildren().get(commonTabSelected ? 1 : 0); // restore the "common" tab if it was selected last

        tab.setSelected(true);
        // Posted rather than handled directly so the tab's listener builds the grid. The tabpanels
        // are attached just below, before the queued event runs, so the tab already has its linked
        // panel when the listener runs.
        org.zkoss.zk.ui.event.Events.postEvent("onSelect", tab, null);

        tabpanels.setParent(tabbox);

        showFunctionDescription(f);
        showProblemsPanel(f);
    }



    private void showFunctionDescription(Function f)
    {
        String funcDesc = null;

        // A scripting function prefers its library's own description over the generic doc page.
        if (f instanceof ScriptingFunction)
        {
            SurveyorLibrary lib = (SurveyorLibrary) f.getPropertyValue("library-script");
            if (lib != null)
                funcDesc = lib.getDetailDescription();
        }

        funcHtml.setContent(funcDesc != null ? funcDesc : getFunctionDescription(f.getName()));
    }



    private void showFunctionDescription(Listitem funcItem)
    {
        String funcName = funcItem.getLabel();
        String funcDesc = (String) funcItem.getAttribute("description");

        if (funcDesc == null)
            funcDesc = getFunctionDescription(funcName);

        funcHtml.setContent(funcDesc != null ? funcDesc : "");
    }

    /**
     * Reads docs/<label>.html under the app home. Any load failure or null result gives "No
     * description available", never null.
     */
    private String getFunctionDescription(String functionLabel)
    {
        String desc = null;
        File docdir = new File(App.getAppHome(), "docs");
        try {
            desc = FileUtils.loadFromFile(new File(docdir, functionLabel + ".html"));
        }
        catch (Exception e) {}
        if (desc == null)
            desc = "No description available";
        return desc;
    }



    private Grid createFunctionPropertyGrid(Collection<PropertyDef> props) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // Checked first so no grid is built without authoring rights.
        requireAuthoring();
        Grid grid = new Grid();
        grid.setVflex("true");

        Columns cols = new Columns();
        cols.setParent(grid);

        cols.setSizable(true);

        functionPropertyNameColumn = new Column("Property");
        functionPropertyNameColumn.setParent(cols);
        functionPropertyNameColumn.setWidth("25%");

        // Under the ascending sort, rows order as not-required before required, higher sort order
        // first, unset before set, then names Z to A. The descending sort used below inverts every
        // key: required first, sort order 1 before 5, set before unset, names A to Z.
        class MyRowComparator implements Comparator<Row>
        {
            boolean asc;
            public MyRowComparator(boolean a) { this.asc = a; }
            public int compare(Row r1, Row r2)
            {
                int ret = 0;
                PropertyDef p1 = (PropertyDef)r1.getValue();
                PropertyDef p2 = (PropertyDef)r2.getValue();

                if ( p1.isRequired() != p2.isRequired() )
                	ret = p1.isRequired()?1:-1;
                else if ( p1.getSortOrder() != p2.getSortOrder() )
                {
                    ret = p2.getSortOrder()-p1.getSortOrder();
                }
                else if ( p1.isSet() != p2.isSet() )
                {
                    ret = p1.isSet()?1:-1;
                }
                else
                {
                    ret = p2.getName().compareTo(p1.getName());
                }

                // swap the compare outcome for the descending sort
                if (!asc)
                    ret *= -1;

                return ret;
            }
        }

        Comparator<Row> asc = new MyRowComparator(true);
        Comparator<Row> dsc = new MyRowComparator(false);

        functionPropertyNameColumn.setSortAscending(asc);
        functionPropertyNameColumn.setSortDescending(dsc);

        Column c = new Column("Value");
        c.setParent(cols);
        c.setWidth("45%");

        c = new Column("Input Mode");
        c.setWidth("18%");
        c.setParent(cols);

        c = new Column("Unq");
        c.setWidth("6%");
        c.setParent(cols);

        c = new Column("Var");
        c.setWidth("6%");
        c.setParent(cols);

        Rows gRows = new Rows();
        gRows.setParent(grid);

        for (PropertyDef pd : props)
        {
            // Outside "full" review mode, unset properties get no row.
            if (!reviewMode.equals("full"))
            {
                if (pd.isUnset())
                    continue;
            }

            Row row = createPropertyEditorRow(pd);
            row.setParent(gRows);
            functionPropertyRows.add(row);
        }

        // sort with required properties at top
        functionPropertyNameColumn.sort(false);

        return grid;
    }


}
