package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleCategory;
import com.sl.surveyor.publisher.ScheduleCategoryCreateEvent;
import com.sl.surveyor.publisher.ScheduleCategoryEvent;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewCreateEvent;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.NameWindow;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Center;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Groupbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * Controller for the window that publishes a view into a Publisher schedule
 *
 */
public class CreateScheduleForViewWindow extends SurveyorForwardComposer {
	
	/**
	 * A constant that indicates that the SerialVersionUID for this class
	 */
	private static final long serialVersionUID = 1L;

    /**Logger for this class*/
    private static final Logger logger = Logger.getLogger(CreateScheduleForViewWindow.class);
    private static final String DUPLICATE_INPUTS = 
        "An instance already exists in that schedule with the exact same inputs. Ensure that the inputs are unique or update the other instance.";
    private String inputs;
    private ScheduleStore ss;
    private Center center;
    private Treeitem rootTI;
    private Tree tree;
    private Button createB;
    private static final Integer MAX_NAME_LENGTH = Integer.valueOf(100);
    Map<Object, Treeitem> treeItemMap = new HashMap<Object, Treeitem>();
    private String message = "Please select or create new schedule to publish";
    /**
     * Set once for the whole window. After the first schedule bound to this view has been
     * selected, reopening a category or adding a new one never selects anything on its own.
     */
    private boolean alreadyFound = false;
    private ReportTarget target;
    private static final String POPUP_ROOT = "rootPopup";
    private static final String POPUP_CATEGORY = "categoryPopup";
    private ViewInfo view;
    private Menuitem fileNewScheduleMI;
    private DesktopObserver dob;

	/**
	 * Reads the "view" and "inputs" arguments, seeds the target from the Publisher export settings
	 * in Config, builds the category tree and subscribes to category-create events. The tree is
	 * built while alreadyFound is false, so at most one schedule bound to this view is
	 * preselected.
	 */
	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

        //set up the popup menus
        self.appendChild(createRootPopup());
        self.appendChild(createCategoryPopup());
        this.view = (ViewInfo) this.arg.get("view");
        this.inputs = (String) arg.get("inputs");
        Config c = App.getConfig();
        this.target = new ReportTarget(c.getPublisherExportTarget());
        this.target.setInputs(this.inputs);
        this.target.setRepOption(ReportTarget.ReportOption.getEnum(c.getPublisherExportDeliveryOption()));
        // valueOf requires the configured format to be an exact Format constant name. Any other
        // value throws IllegalArgumentException.
        this.target.setFormat(ReportTarget.Format.valueOf(c.getPublisherExportReportFormat()));
        this.target.setFileName(c.getPublisherExportFileName());
        this.ss = App.getScheduleStore();
        // Create stays disabled until showSchedule displays a schedule with no errors.
        createB.setDisabled(true);
        
        //build the instance tree from the schedule store
        List<ScheduleCategory> sortedCategories = this.ss.getCategories();
        // With no categories, a new schedule has nowhere to go. handleEvent turns this item back
        // on after a category is created.
        if (sortedCategories.isEmpty()) {
            this.fileNewScheduleMI.setDisabled(true);
        }
        // Categories are sorted by name, ignoring case. addScheduleCategoryToTree inserts new
        // categories using the same rule.
        Collections.sort(sortedCategories, new Comparator<ScheduleCategory>(){
            @Override
            public int compare(ScheduleCategory c1, ScheduleCategory c2) {
                return c1.getName().compareToIgnoreCase(c2.getName());
            }
        });
        //build the instance tree from the schedule store
        for(ScheduleCategory cat:sortedCategories) {
            Treeitem catTI = this.createCategoryTreeNode(cat, this.view.getId());
            catTI.setParent(this.rootTI.getTreechildren());
        }
        
        //prepare tree onSelect operations
        this.tree.addEventListener("onSelect", new EventListener(){
            @Override
            public void onEvent(Event ev) throws Exception {
                Treeitem ti = tree.getSelectedItem();
                // The root and category items only show the prompt. Only items two levels below
                // the root hold a ReportSchedule.
                if(ti == rootTI) {
                    showMessage();
                }else if(ti.getParentItem() == rootTI) {
                    showMessage();
                }else {//ti is a schedule
                    showSchedule(ti);
                }
            }            
        });
        
        this.rootTI.setContext(POPUP_ROOT);
        //always display instance to be published
        if(this.tree.getSelectedItem() == null) {
            showMessage();
        }
        
        //prepare ZK desktop event processing
        this.dob = new DesktopObserver(comp.getDesktop(),new Observer(){
            @Override
            public void update(Observable o, Object event) {
                handleEvent((com.sl.surveyor.event.Event<?>)event);
            }}); 
        Events.addEventListener(ScheduleCategoryCreateEvent.class, this.dob);
	}
	
	/**
	 * Fills the center panel with the "select or create" prompt and the details of the instance to
	 * be published. Used whenever no schedule is selected.
	 */
	private void showMessage() throws Exception {
        //clear the center panel
        this.center.getChildren().clear();
 
        //construct the center panel details
        Vbox outerVb = new Vbox();
        outerVb.setStyle("margin:5px");
        outerVb.setParent(this.center);
        
        Groupbox gb = new Groupbox();
        gb.setParent(outerVb);
        gb.setClosable(false);
        
        Caption caption = new Caption("Selected Schedule");
        caption.setParent(gb);
        
        Vbox vb = new Vbox();
        vb.setParent(gb);
        
        this.createB.setDisabled(true);
        Label label = new Label(this.message);
        label.setStyle("color:red; font-style:italic");
        label.setParent(gb);
        
        //display instance to be published
        vb = showInstanceToPublish(outerVb);
    }

    /**
     * Method to show the selected schedule that the user is about to publish into. If there 
     * are other instances, the tool provides the ability to configure these detils as 
     * another option/instance
     * 
     * @param ti the selected schedule in the tree
     * 
     * @throws Exception if the schedule details cannot be shown
     */
    private void showSchedule(Treeitem ti) throws Exception {
        //clear the center panel
        this.center.getChildren().clear();
 
        //construct the center panel details
        Vbox outerVb = new Vbox();
        outerVb.setStyle("margin:5px");
        outerVb.setParent(center);
        
        Groupbox gb = new Groupbox();
        gb.setParent(outerVb);
        gb.setClosable(false);
        
        Caption caption = new Caption("Selected Schedule");
        caption.setParent(gb);

        Vbox vb = new Vbox();
        vb.setParent(gb);
        
        ReportSchedule rs = (ReportSchedule)ti.getValue();
        Label label = new Label("View:" + rs.getCategory().getName() + "/" + rs.getName()); 
        label.setParent(vb);
        
        int numberOfActiveInstances = 0;
        //count the enabled instances of the schedule
        List<ReportTarget> instances = this.ss.getTargets(rs);
        for(ReportTarget rt:instances) {
            if(rt.isEnabled()) ++numberOfActiveInstances;
        }
        int numberOfInstances = instances.size();
        // Example: 1 gives "There is 1 instance.", and 0 or 3 give "There are N instances."
        String s = "There is " + numberOfInstances + " instance."; 
        if( numberOfInstances != 1) {
            s = "There are " + numberOfInstances + " instances.";
        }
        label = new Label(s); 
        label.setParent(vb);
        
        //check if there are any errors
        String errorMsg = checkErrors(rs); 
        // Any error disables the create button, so a publish that conflicts with the schedule
        // cannot be added.
        if(errorMsg.length() > 0) {
            label = new Label("Error:"); 
            label.setStyle("color:red;font-weight: bold");
            label.setParent(vb);
            label = new Label(errorMsg); 
            label.setStyle("color:red; font-style:italic");
            label.setParent(vb);
            this.createB.setDisabled(true);
        }else {
            this.createB.setDisabled(false);
            // Cloning is offered only when the schedule has instances. Details are copied from the
            // first instance the store returns.
            if(numberOfInstances > 0) {
                Button copyB = new Button("Clone Details");
                copyB.setTooltiptext("Clone details from the first instance except inputs and apply to the insatnce to be published");
                copyB.setParent(vb);
                final ReportTarget firstTarget = instances.get(0);
                copyB.addEventListener("onClick", new EventListener() {

                    @Override
                    public void onEvent(Event ev) throws Exception {
                        ReportTarget.ReportOption repOption = firstTarget.getRepOption();
                        target.setRepOption(repOption);
                        target.setDestination(firstTarget.getDestination());
                        // Only the destination fields for the copied option are taken. Any option
                        // other than file or email copies both. Inputs are never copied, so this
                        // publish keeps its own inputs.
                        if(repOption == ReportTarget.ReportOption.file) {
                            target.setFileDestination(firstTarget.getFileDestination());
                        }else if(repOption == ReportTarget.ReportOption.email) {
                            target.setEmailDestination(firstTarget.getEmailDestination());
                        }else {//file and email
                            target.setFileDestination(firstTarget.getFileDestination());
                            target.setEmailDestination(firstTarget.getEmailDestination());
                        }
                        ReportTarget.Format repFormat = firstTarget.getFormat();
                        target.setFormat(repFormat);
                        // For html the current file name is kept, because no file-name row is
                        // shown for that format.
                        if(repFormat != ReportTarget.Format.html) {
                            target.setFileName(firstTarget.getFileName());
                        }
                        // Redrawing from the current tree selection runs checkErrors again against
                        // the cloned settings.
                        showSchedule(tree.getSelectedItem());//update details panel for changes in target
                    }
                    
                });
            }
        }
        
        //display instance to be published
        vb = showInstanceToPublish(outerVb);
        
        Button editB = new Button("Edit...");
        editB.setParent(vb);
        editB.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event ev) throws Exception {
                Map<String,Object> args = new HashMap<String,Object>(4);
                ReportSchedule rs = (ReportSchedule) tree.getSelectedItem().getValue();
                args.put("schedule", rs);
                args.put("target", target);
                args.put("targets", ss.getTargets(rs));
                args.put("isNew", Boolean.FALSE);
                Window w = (Window) Executions.createComponents(
                        "manage_schedule_instance.zul", null, args);
                w.setPage(self.getPage());
                //now do the modal thang
                ZKUtils.doModal(w);
                // Nothing changes unless the dialog finished without cancel. The edited target is
                // read back from the same args map under "target".
                if(!ZKUtils.isCancelled(w, "target")) {
                    ReportTarget newTarget = (ReportTarget) args.get("target");
                    // checkErrors compares this.inputs, not the target's inputs. The field is
                    // refreshed from the edited target here, so the redraw below checks the new
                    // inputs for duplicates.
                    inputs = newTarget.getInputs();
                    showSchedule(tree.getSelectedItem());//update details panel for changes in target
                }
            }
            
        });
        
    }
    
    /**
     * Method to show the details of the instance that is about to be published
     * 
     * @param outerVb the container to add the instance details to
     * @return the box holding the instance details
     * 
     * @throws Exception if the instance details cannot be shown
     */
    private Vbox showInstanceToPublish(Vbox outerVb) throws Exception {
        Groupbox gb = new Groupbox();
        gb.setParent(outerVb);
        gb.setClosable(false);
        
        Caption caption = new Caption("Instance To Be Published");
        caption.setParent(gb);
        
        Vbox vb = new Vbox();
        vb.setParent(gb);
        
        Grid grid = new Grid();
        grid.setParent(vb);
        Rows rows = new Rows();
        rows.setParent(grid);
        Row row = new Row();
        row.setParent(rows);
        Label label = new Label("View:");
        label.setParent(row);
        label = new Label(this.view.getCategory().getName() + "/" + this.view.getName()); 
        label.setParent(row);
        row = new Row();
        row.setParent(rows);
        label = new Label("Report Option:"); 
        label.setParent(row);
        ReportTarget.ReportOption repOption = this.target.getRepOption();
        label = new Label(repOption.toString());
        label.setParent(row);
        
        row = new Row();
        row.setParent(rows);
        // Any option other than file or email shows both the directory row and the email row.
        if(repOption == ReportTarget.ReportOption.file) {
            this.createReportDirectoryRow(row);
        } else if(repOption == ReportTarget.ReportOption.email) {
            this.createEmailDestinationRow(row);
        } else {//file and email
            this.createReportDirectoryRow(row);
            row = new Row();
            row.setParent(rows);
            this.createEmailDestinationRow(row);
        }
        
        row = new Row();
        row.setParent(rows);
        label = new Label("Report Format:"); 
        label.setParent(row);
        ReportTarget.Format repFormat = this.target.getFormat();
        label = new Label(repFormat.toString());
        label.setParent(row);
        
        row = new Row();
        row.setParent(rows);
        if(repFormat != ReportTarget.Format.html) {
            label = new Label("File Name:"); 
            label.setParent(row);
            if(this.target.getFileName() != null && this.target.getFileName().length() > 0) {
                label = new Label(this.target.getFileName()); 
            } else {
                label = new Label("File name is empty"); 
                label.setStyle("color:red; font-style:italic");
            } 
            label.setParent(row);
        }
        // Inputs are stored URL-encoded and are decoded as UTF-8 only for display.
        label = new Label("Inputs:" + URLDecoder.decode(this.target.getInputs(), "UTF-8")); 
        label.setParent(vb);
        
        return vb;
    }
    
    /**
     * Fill the row with the email destination of the target
     * 
     * @param row the row to fill
     */
    private void createEmailDestinationRow(Row row) {
        Label label;
        label = new Label("Email Destination:"); 
        label.setParent(row);
        if(this.target.getEmailDestination() != null && this.target.getEmailDestination().length() > 0) {
            label = new Label(this.target.getEmailDestination());
        } else {
            label = new Label("Email destination is empty"); 
            label.setStyle("color:red; font-style:italic");
        } 
        label.setParent(row);
    }


    /**
     * Fill the row with the report directory of the target
     * 
     * @param row the row to fill
     */
    private void createReportDirectoryRow(Row row) {
        Label label;
        label = new Label("Report Directory:"); 
        label.setParent(row);
        if(this.target.getFileDestination() != null && this.target.getFileDestination().length() > 0) {
            label = new Label(this.target.getFileDestination()); 
        } else {
            label = new Label("Report directory is empty"); 
            label.setStyle("color:red; font-style:italic");
        } 
        label.setParent(row);
    }

    /**
	 * create the root popup menu
	 * @return the populate popup menu component
	 */
	private Component createRootPopup() {
        Menupopup ret = new Menupopup();
        ret.setId(POPUP_ROOT);
        Menuitem mi = new Menuitem("New Category");
        mi.setParent(ret);
        mi.addEventListener("onClick",new EventListener(){
            @Override
            public void onEvent(Event ev) throws SuspendNotAllowedException,
            InterruptedException {
                createNewScheduleCategory();
            }});
        return ret;
	}

	
    /**
     * Create the category popup menu and it's event listener
     * 
     * @return the category popup menu
     */
    private Component createCategoryPopup() {
        Menupopup ret = new Menupopup();
        ret.setId(POPUP_CATEGORY);
        Menuitem mi = new Menuitem("New Schedule");
        mi.setParent(ret);
        mi.addEventListener("onClick",new EventListener(){
            @Override
            public void onEvent(Event ev) throws Exception {
                createNewSchedule();
            }});
        return ret;
    }
    
    /**
     * Method to determine if there are errors with the selected schedule
     * 
     * @param rs the selected schedule
     * @return errors with the schedule or an empty string if there are no errors
     * @throws Exception if the schedule store cannot be read
     */
    private String checkErrors(ReportSchedule rs) throws Exception {
        // Returns "" when publishing is allowed. Otherwise it returns the first problem found: the
        // schedule is bound to another view, or an instance with the same inputs already exists.
        // The schedule is looked up again from the store by its category name and schedule name.
        String ret = "";
        String schedName = rs.getName();
        ScheduleStore store = App.getScheduleStore();
        ReportSchedule example = new ReportSchedule(false);
        example.setCategory(store.getCategory(rs.getCategory().getName()));
        example.setName(schedName);
        ReportSchedule sched = store.find(example);
        if(sched != null) {
            //only allow mapping of the exact view
            if(!Utils.equals(sched.getViewId(), this.view.getId())) {
                String msg = 
                        "The Publisher schedule '" + schedName + "' already exists to schedule a different Surveyor view - '" 
                        + sched.getName() 
                        + "'. Create a new Schedule to publish into or pick an existing one that matches the View.";
                return msg;
            }
            //the schedule already exists check in case there is already an instance with the same inputs
            List<ReportTarget> targetsInUse = store.getTargets(sched);
            for(ReportTarget t:targetsInUse) {
                // Inputs are query strings. Only keys present in this publish's inputs are
                // compared, and keys that appear only on the existing instance are ignored. If
                // this.inputs has no keys, "same" stays true and any existing instance counts as a
                // duplicate.
                Map<String, Object> targetMap = ServletUtils.convertQueryStringToMap(t.getInputs());
                Map<String, Object> thisMap = ServletUtils.convertQueryStringToMap(this.inputs);
                boolean same = true;
                for (String key:thisMap.keySet()) {
                    String thisVal = (String) thisMap.get(key);
                    String targetVal = (String) targetMap.get(key);
                    //put in the 'All Systems' substitution if needed
                    if(key.startsWith("group-filter@") && targetVal == null) {
                        targetVal = "[ All Systems ]";
                    }
                    same = thisVal.equals(targetVal);
                    if(!same) break;
                }
                if(same) return DUPLICATE_INPUTS;
            }
        }
        return ret;
    }

    /**
     * Event handler for the create button
     * 
     * @param ev the onclick event
     * @throws Exception if the target cannot be created
     */
    public void onClick$createB(Event ev) throws Exception {
        handleCreate();
    }

    /**
     * Method to create the target
     * @throws Exception If the target can not be added by the schedule store
     */
    private void handleCreate() throws Exception {
        // The policy check runs before the selection is read or the store is written.
        ScheduleAdministrationPolicy.requirePublishingMutation();
        Treeitem ti = this.tree.getSelectedItem();
        // With no schedule selected, nothing is added and the window stays open.
        if(ti == null || !(ti.getValue() instanceof ReportSchedule)) {
            return;
        }
        ReportSchedule rs = (ReportSchedule) ti.getValue(); 
        // The schedule id must be set before add so the new instance is attached to the selected
        // schedule. The window closes only if add returns normally.
        this.target.setScheduleId(rs.getId());;
        this.ss.add(this.target);
        ZKUtils.logUserAction(ZKUtils.getUserName(), "Export report to Publisher", rs.getCategory().getName() + "/" + rs.getName());
        this.self.detach();
    }

    /**
     * Method to create a category tree node
     * 
     * @param cat the schedule category
     * @param viewId the view id
     * @return the tree item for the category
     * @throws Exception if there is a problem creating the schedule node
     */
    private Treeitem createCategoryTreeNode(final ScheduleCategory cat, final Integer viewId) throws Exception {
        final Treeitem catTI = new Treeitem();
        catTI.setContext(POPUP_CATEGORY);
        catTI.setImage("/images/Folder Open Flat 16 n g.gif");
        catTI.setLabel(cat.getName());
        catTI.setValue(cat);
        catTI.setOpen(false);
        boolean found = false;
        List<ReportSchedule> schedules = this.ss.getAllSchedules(cat.getId());//get all schedules for category
        for(ReportSchedule rs:schedules) {
            // The category is expanded at build time only when it holds a schedule bound to
            // viewId.
            if(rs.getViewId().equals(viewId)) {
                found = true;
                break;
            }
        }
        Treechildren catTC = new Treechildren();
        catTC.setParent(catTI);
        // createFoundScheduleTree runs before alreadyFound is set. It checks the same flag to
        // select the matching leaf and show it. Setting the flag first would expand the category
        // with nothing selected.
        if(found && !this.alreadyFound) {//found the schedule we're looking for
            createFoundScheduleTree(viewId, catTI, catTC);
            catTI.setOpen(true);
            this.alreadyFound = true;//only the first matching schedule is selected
        }
        this.treeItemMap.put(cat.getName(), catTI);
        catTI.addEventListener("onOpen", new EventListener() {
            public void onEvent(Event ev) throws Exception {
                OpenEvent event = (OpenEvent)ev;
                // Closing drops the schedule items. Each open rebuilds them from the store, so the
                // list shows the store's state at the time the category was opened.
                if(event.isOpen()) {
                    createFoundScheduleTree(viewId, catTI, catTC);
                }else {//close so remove children related to category that was closed
                    while(catTC.getChildren().size() > 0) {
                        Treeitem scheduleTI = (Treeitem)catTC.getFirstChild();
                        treeItemMap.remove(scheduleTI.getValue());
                        scheduleTI.setParent(null);
                    }
                }
            }
        });
        return catTI;
    }

    /**
     * Method to create a schedule tree node (leaf)
     * 
     * @param rs the schedule
     * @return the tree item for the schedule
     */
    protected Treeitem createScheduleTreeNode(ReportSchedule rs) {
        // The ReportSchedule is the item value. Selection, editing and findScheduleTreeitem all
        // read it back with getValue.
        Treeitem rsTI = new Treeitem(rs.getName(), rs);
        rsTI.setImage("/images/Stacked Documents 16 n p.png");
        return rsTI;
    }

    /**
     * Method to create the found schedule tree
     * 
     * @param viewId the view's id
     * @param catTI the category tree item
     * @param catTC the category tree children 
     * @throws Exception if there is a problem creating the schedule tree
     */
    private void createFoundScheduleTree(final Integer viewId, final Treeitem catTI, Treechildren catTC) throws Exception {
        // Schedules are ordered by name, ignoring case. Two names that differ only in case compare
        // as 0, so the TreeSet keeps only the first one added.
        Collection<ReportSchedule> catSchedules = new TreeSet<ReportSchedule>(new Comparator<ReportSchedule>(){
            @Override
            public int compare(ReportSchedule v1, ReportSchedule v2) {
                return v1.getName().compareToIgnoreCase(v2.getName());
            }});
        ScheduleCategory category = (ScheduleCategory) catTI.getValue();
        catSchedules.addAll(this.ss.getAllSchedules(category.getId()));
        for(ReportSchedule rs:catSchedules) {
            Treeitem scheduleTI = createScheduleTreeNode(rs);
            if(rs.getViewId().equals(viewId) && !this.alreadyFound) {//found the schedule we're looking for
                scheduleTI.setSelected(true);
                showSchedule(scheduleTI);
                this.alreadyFound = true;//only the first matching schedule is selected
            }
            catTC.appendChild(scheduleTI);
        }
    }

    /**
     * Event handler for the schedule category menu item
     *@param ev the onclick event
     */
    public void onClick$fileNewCategoryMI(Event ev) throws InterruptedException {
        createNewScheduleCategory();
    }

    /**
     * Event handler for the new schedule menu item
     *@param ev the onclick event
     */
    public void onClick$fileNewScheduleMI(Event ev) throws Exception {
        createNewSchedule();
    }

    /**
     * Create the new schedule
     * 
     * @throws InterruptedException if the window was interrupted
     * @throws Exception if the schedule cannot be created
     */
    private void createNewSchedule() throws InterruptedException, Exception {
        ScheduleAdministrationPolicy.requireMutation();
        // The dialog receives the names of the categories in use under "catList".
        Window w = buildNewScheduleWindow("catList", getCategoryNamesInUse());
        ZKUtils.doModal(w);
        if(!ZKUtils.isCancelled(w, "schedule")) {
            // The schedule returned by the dialog is stored only when its category has a node in
            // the tree. Storing and tree insertion both happen in createScheduleTreeitem.
            Treeitem ti = findCategoryTreeitem((ScheduleCategory)w.getAttributes().get("category"));
            if(ti != null) {
                createScheduleTreeitem(w, ti);
            }
        }
    }

    /**
     * Create the new schedule category
     * 
     * @throws InterruptedException if the user interrrupted the editor
     */
    private void createNewScheduleCategory() throws InterruptedException {
        ScheduleAdministrationPolicy.requireMutation();
        Collection<String> names = getCategoryNamesInUse();
        // The name may be at most 100 characters. The list gives the substrings passed to
        // NameWindow together with the names already in use.
        Window newWindow = new NameWindow("New Category",names,null,MAX_NAME_LENGTH, 
                Arrays.asList("..", ":", "/", "\\", "=", ";", ",", "'", "\t", "\"", ">", "<", "?", "|", "*"));
        newWindow.setPage(self.getPage());
        ZKUtils.doModal(newWindow);
        String newName = StringUtils.trim((String) newWindow.getAttribute("name"));
        // A null name leaves the store and the tree unchanged.
        if (newName != null) {
            ScheduleCategory category = new ScheduleCategory();
            category.setName(newName);
            try {
                // The policy is checked again right before the store write, after the modal dialog
                // returns.
                ScheduleAdministrationPolicy.requireMutation();
                this.ss.add(category);
                // The tree is not changed here. The asynchronous create event comes back through
                // the desktop observer, and handleEvent inserts the node.
                Events.throwEventAsynch(new ScheduleCategoryCreateEvent(category));
            } catch (Exception e) {
                Messagebox.show(e.getMessage(), "Error Creating Category", 
                        Messagebox.OK, Messagebox.ERROR);
            }
            ZKUtils.logUserAction("create Schedule Category from Preview", newName);
        }
    }

    /**
     * Collect the names of all schedule categories
     * 
     * @return the category names in use
     */
    List<String> getCategoryNamesInUse() {
        List<ScheduleCategory> categories = this.ss.getCategories();
        List<String> namesInUse = new ArrayList<String>(categories.size());
        for(ScheduleCategory category:categories){
            namesInUse.add(category.getName());
        }
        return namesInUse;
    }

    /**
     * Create the new schedule window
     * 
     * @param categKey the category key
     * @param categValue the category value
     * @return a configured new schedule window for the view and inputs
     */
    private Window buildNewScheduleWindow(String categKey, Object categValue) {
        Map<String,Object> args = new HashMap<String,Object>();
        args.put("schedule", null);
        args.put("mode", "preview");
        args.put("view", this.view);
        args.put("inputs", this.inputs);
        args.put(categKey, categValue);
        //If they are in a tree, then pass in the category name so it will default in that category if they select to create a schedule
        Treeitem selectedTI = this.tree.getSelectedItem();
        // With a category or schedule selected, its category name is passed so the dialog can
        // preselect it. A category uses its own label, and a schedule uses its parent's label.
        if(selectedTI != null && selectedTI != this.rootTI) {
            Treeitem parentTI = selectedTI.getParentItem();
            if(parentTI == this.rootTI) {
                args.put("scheduleCatName", selectedTI.getLabel());
            }else {
                args.put("scheduleCatName", selectedTI.getParentItem().getLabel());
            }
        }
        Window w = (Window) Executions.createComponents("manage_schedule.zul", null, args);
        w.setPage(self.getPage());
        return w;
    }

    /**
     * Find the given category's tree item
     * 
     * @param category the category
     * @return the category's tree item
     */
    private Treeitem findCategoryTreeitem(ScheduleCategory category) {
        // Assumes every root child holds a ScheduleCategory. The match is by id, and null means
        // the tree has no node for it.
        for(Component c:this.rootTI.getTreechildren().getChildren()) {
            Treeitem ti = (Treeitem) c;
            if(((ScheduleCategory)ti.getValue()).getId().equals(category.getId())) return ti;
        }
        return null;
    }

    /**
     * Create the new tree item for the given window and give event
     * 
     * @param w the new schedule window
     * @param catTI the category tree item that will hold the new schedule tree item
     * @throws Exception If there is any problem creating the schedule
     */
    private void createScheduleTreeitem(Window w, Treeitem catTI) throws Exception {
        ScheduleAdministrationPolicy.requireMutation();
        ReportSchedule newSchedule = (ReportSchedule) w.getAttributes().get("schedule");
        this.ss.add(newSchedule);
        ScheduleViewCreateEvent newScheduleEvent = new ScheduleViewCreateEvent(newSchedule, this);
        Events.throwEventAsynch(newScheduleEvent);
        //update the tree
        if(catTI.isOpen()) {//need to add scedule to the middle of the tree
            Treeitem newTI = createScheduleTreeNode(newSchedule);
            ordenatedloop:
            for(Component c:catTI.getTreechildren().getChildren()){
                Treeitem ti = (Treeitem)c;
                if(newTI.getLabel().compareToIgnoreCase(ti.getLabel()) < 0) {
                    catTI.getTreechildren().insertBefore(newTI, ti);
                    break ordenatedloop;
                }
            }
            if(newTI.getParent() == null) catTI.getTreechildren().appendChild(newTI);
        }else {//open the category so its schedules get loaded
            // Sending onOpen runs the category listener, which loads the schedules from the store,
            // including the one just added. It must come before findScheduleTreeitem below, or the
            // new item would not be found.
            org.zkoss.zk.ui.event.Events.sendEvent(catTI, new OpenEvent("onOpen", catTI, true));
            catTI.setOpen(true);
        }
        // The item is found by schedule id in either branch and then shown. Showing it runs
        // checkErrors and sets the create button.
        Treeitem newTI = findScheduleTreeitem(newSchedule, catTI);
        if(newTI != null) {
            newTI.setSelected(true);
            showSchedule(newTI);
        }
        ZKUtils.logUserAction(ZKUtils.getUserName(),"Create New Schedule from Preview", newSchedule.getName());
    }

    /**
     * Find the new schedule's tree item
     * 
     * @param newSchedule the new schedule
     * @param catTI the category that contains the new tree item
     * @return the new schedule's tree item
     */
    private Treeitem findScheduleTreeitem(ReportSchedule newSchedule, Treeitem catTI) {
        for(Component c:catTI.getTreechildren().getChildren()) {
            Treeitem ti = (Treeitem) c;
            if(((ReportSchedule)ti.getValue()).getId().equals(newSchedule.getId())) return ti;
        }
        return null;
    }

    /**
     * Method to add the new schedule category to the tree
     * 
     * @param sc the new schedule category
     * @throws Exception if the category node cannot be created
     */
    private void addScheduleCategoryToTree(ScheduleCategory sc) throws Exception {
        // -1 is passed instead of the view id. The new category's node, and its later onOpen
        // loads, then do not use this view's id to pick a schedule to select.
        Treeitem catTI = createCategoryTreeNode(sc, -1);
        ordenatedloop:
        for(Component c:this.rootTI.getTreechildren().getChildren()){
            Treeitem ti = (Treeitem)c;
            if( ti.getLabel().compareToIgnoreCase(sc.getName()) > 0) {
                this.rootTI.getTreechildren().insertBefore(catTI, ti);
                break ordenatedloop;
            }
        }
        if(catTI.getParent() == null) catTI.setParent(rootTI.getTreechildren());
        catTI.setSelected(true);
    }

    /**
     * Method to handle the event coming from the desktop. Either add item to tree
     * if necessary and then update report panel if necessary.
     * 
     * @param ev the event that triggered this update
     */
    @SuppressWarnings("unchecked")
    private synchronized void handleEvent(com.sl.surveyor.event.Event<?> ev) {
        // Only ScheduleCategoryCreateEvent is acted on, which is the only class registered for in
        // doAfterCompose. Failures are logged and not shown to the user.
        if(ev instanceof ScheduleCategoryEvent) {
            @SuppressWarnings({ "rawtypes" })
            final ScheduleCategory sc = (ScheduleCategory) ev.getSource();
            if(ev instanceof ScheduleCategoryCreateEvent) {
                try {
                    addScheduleCategoryToTree(sc);
                    showMessage();
                    // The "New Schedule" menu item is disabled in doAfterCompose when there are no
                    // categories. It is enabled here once the store has at least one category.
                    if(this.ss.getCategories().isEmpty()) {
                        this.fileNewScheduleMI.setDisabled(true);
                    }else {
                        this.fileNewScheduleMI.setDisabled(false);
                    }
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                    logger.debug("", e);
                }
            }        
        }
    }
    
    
    /**
     *  Clean up event listeners
     */
    @Override
    public void cleanup() {
        super.cleanup();
        // Unregisters the observer so this window stops receiving category events after it closes.
        Events.removeEventListener(this.dob);
        Events.removeEventListener(ScheduleCategoryCreateEvent.class, this.dob);
    }
	
}
