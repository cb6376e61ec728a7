package com.sl.surveyor.ui.view;
import com.sl.surveyor.App;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.licensing.ScheduleAdministrationPolicy;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewDeleteEvent;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.utils.FunctionUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

public class ManageViewsWindow extends SurveyorWindow {

    private static final Logger logger = LoggerFactory.getLogger(ManageViewsWindow.class);

    Map<Object, Treeitem> treeItemMap = new HashMap<>();
    Menuitem viewSaveMI;
    Menuitem viewPasteMI;
    Menuitem viewRevertMI;
    private Menuitem acquireLockMI;
    Tree viewTree;
    Window thisWindow;
    private Menuitem autoExpandMI;

    /**
     * Runs only for views that schedules still use; an unreferenced view returns before the permit
     * is checked, so a null permit is accepted there. For referenced views, deleteSchedules
     * chooses between deleting each schedule and permanently disabling it.
     */
    private void handleSchedulesOnViewDelete(boolean deleteSchedules, boolean deleteOnDisk, ViewInfo viewToRemove,
                                             ScheduleAdministrationPolicy.MutationPermit scheduleMutationPermit) {
        List<ReportSchedule> schedulesToDelete = getSchedulesUsingView(viewToRemove);
        if (schedulesToDelete.isEmpty()) return;
        if (scheduleMutationPermit == null) {
            throw new IllegalStateException(
                    "A schedule mutation permit is required before deleting a referenced View.");
        }
        ScheduleStore ss = App.getScheduleStore();
        if (deleteSchedules) {
            for (ReportSchedule rs : schedulesToDelete) {
                // A schedule's report events are removed before the schedule itself, and
                // deleteOnDisk is passed on to each event delete.
                if (deleteOnDisk) {
                    // Copy before you traverse and modify
                    for (ReportEvent re : new ArrayList<ReportEvent>(ss.getReportEvents(rs.getId().intValue()))) {
                        ss.delete(re, deleteOnDisk);
                    }
                }
                ss.delete(rs);
                // One asynchronous event per schedule, fired after that schedule is gone from the
                // store.
                Events.throwEventAsynch(new ScheduleViewDeleteEvent(rs));
            }
        } else {
            for (ReportSchedule rs : schedulesToDelete) {
                // Both calls are made: the permanent flag and the ordinary enabled flag are set
                // separately.
                rs.makePermanentlyDisabled();
                rs.setEnabled(false);
                ss.update(rs);
                Events.throwEventAsynch(new ScheduleViewUpdateEvent(rs));
            }
        }
    }

    /**
     * Returns a permit as soon as any view in the collection is used by a schedule, otherwise
     * null. Null is only acceptable because handleSchedulesOnViewDelete returns early for
     * unreferenced views.
     */
    private ScheduleAdministrationPolicy.MutationPermit admitScheduleMutationForReferencedViews(Collection<ViewInfo> views) {
        for (ViewInfo view : views) {
            if (!getSchedulesUsingView(view).isEmpty()) {
                return ScheduleAdministrationPolicy.admitMutation();
            }
        }
        return null;
    }

    private ScheduleAdministrationPolicy.MutationPermit admitScheduleMutationIfReferenced(ViewInfo view) {
        if (!getSchedulesUsingView(view).isEmpty()) {
            return ScheduleAdministrationPolicy.admitMutation();
        }
        return null;
    }

    /**
     * Rebuilds the view's tree node from the reverted state and puts it back in the same slot
     * under its category, so sibling order is kept.
     */
    private void revertView(ViewInfo vi) {
        requireAuthoring();
        clearLock(vi);
        Treeitem viewTI = treeItemMap.get(vi);
        removeAllChildrenFromTreeItemMap(viewTI);
        Treeitem catTI = viewTI.getParentItem();

        List catTreeitems = catTI.getTreechildren().getChildren();
        vi.revert(App.getViews().getView(vi.getId().intValue()));

        // Replace current node with the revert version.
        int viewPos = catTreeitems.indexOf(viewTI);
        // viewPos was taken before removal, so the new node goes back where the old one was.
        catTreeitems.remove(viewTI);
        viewTI = createViewTreeNode(vi);
        catTreeitems.add(viewPos, viewTI);
    }

    Menupopup createViewTreePopup() {
        Menupopup ret = new Menupopup();
        ret.setId("viewTreePopup");
        Menuitem mi = new Menuitem("Expand");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, IOException {
                ManageViewsWindow.this.expand((ViewInfo) viewTree.getSelectedItem().getValue());
            }
        });
        mi = new Menuitem("Revert");
        mi.setParent(ret);
        mi.setId("viewRevertMI");
        viewRevertMI = mi;
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, JDOMException, InterruptedException, IOException {
                Treeitem viewTI = viewTree.getSelectedItem();
                ViewInfo vi = (ViewInfo) viewTI.getValue();
                // A null category marks a view that has never been saved, so there is nothing to
                // revert to.
                if (vi.getCategory() == null) {
                    Messagebox.show("This view cannot be reverted because it has not been saved yet.");
                } else {
                    revertView(vi);
                    // revertView replaced the Treeitem, so the selection is looked up again
                    // through the map instead of reusing the old item.
                    viewTree.setSelectedItem(treeItemMap.get(vi));
                    showPropertiesPanel(vi);
                }
            }
        });
        mi = new Menuitem("Save");
        mi.setParent(ret);
        mi.setId("viewSaveMI");
        viewSaveMI = mi;
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException {
                Object selObj = viewTree.getSelectedItem().getValue();
                try {
                    if (selObj instanceof ViewInfo) {
                        ManageViewsWindow.this.saveView((ViewInfo) selObj);
                    } else if (selObj instanceof ViewCategory) {
                        ManageViewsWindow.this.saveView((ViewCategory) selObj);
                    } else if (selObj instanceof Function) {
                        ManageViewsWindow.this.saveView((Function) selObj);
                    }
                } catch (InterruptedException e) {
                    logger.warn("Problem saving a view {}", e.getMessage());
                    logger.debug("", e);
                }
            }
        });
        mi = new Menuitem("Validate");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, IOException {
                if (viewTree.getSelectedItem() != null) {
                    if (viewTree.getSelectedItem().getValue() instanceof ViewInfo) {
                        Treeitem viewTI = viewTree.getSelectedItem();
                        ViewInfo vi = (ViewInfo) viewTI.getValue();
                        // Validation needs the view's contents, so an unloaded view is loaded
                        // first.
                        if (!vi.isLoaded()) {
                            App.getViews().loadView(vi);
                        }
                        vi.validate();
                        setAllFunctionIcon(viewTI, vi);
                        // Icon and problem panel are refreshed only when the view has an entry in
                        // the map.
                        viewTI = treeItemMap.get(vi);
                        if (viewTI != null) {
                            setViewIcon(viewTI, vi, isLockedByAnother(vi));
                            updateProblemPanelAfterAddingSomething(vi);
                        }
                        try {
                            Messagebox.show("Validation Complete", "Validate View", 1,
                                    "z-messagebox-icon z-messagebox-information");
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        new Menuseparator().setParent(ret);
        mi = new Menuitem("Move");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                ManageViewsWindow.this.viewMoveClicked();
            }
        });
        mi = new Menuitem("Copy");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException {
                ViewInfo vi = (ViewInfo) viewTree.getSelectedItem().getValue();
                if (!vi.isLoaded()) {
                    App.getViews().loadView(vi);
                }
                // The clipboard is a desktop attribute holding either a ViewInfo, from Copy, or a
                // String function expression, from trim; Paste and the popup check for exactly
                // these two types.
                getDesktop().setAttribute("clipboard", vi.copy(false, false));
            }
        });
        mi = new Menuitem("Paste");
        mi.setParent(ret);
        mi.setId("viewPasteMI");
        viewPasteMI = mi;
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, InterruptedException, JDOMException, IOException {
                requireAuthoring();
                Treeitem viewTI;

                Object clipObj = getDesktop().getAttribute("clipboard");
                if (clipObj instanceof ViewInfo) {
                    viewTI = viewTree.getSelectedItem();
                    ViewInfo viewToOverwrite = (ViewInfo) viewTI.getValue();

                    viewToOverwrite.copyState((ViewInfo) clipObj, false);
                    // A stored view is checked against its schedules and written through at once.
                    // Otherwise it is only marked changed and passed to saveView.
                    if (viewToOverwrite.isFromViewstore()) {
                        boolean save = checkReferencedScheduleBeforeSave(viewToOverwrite, viewToOverwrite.getOriginalName(), false);
                        if (!save) return;

                        App.getViews().updateView(viewToOverwrite);
                        treeItemMap.remove(viewToOverwrite);
                        Treeitem catTI = viewTI.getParentItem();
                        viewTI.setParent(null);
                        // The rebuilt node is appended at the end of the category, not at the
                        // view's former position.
                        catTI.getTreechildren().appendChild(createViewTreeNode(viewToOverwrite));
                    } else {
                        // To cause it to be marked as changed.
                        viewToOverwrite.setChangedOn(new Date());
                        if (viewTI.isOpen()) {
                            // Rebuild the displayed function nodes from the pasted state.
                            viewTI.getTreechildren().getChildren().clear();
                            for (Function f : viewToOverwrite.getInputs()) {
                                addFunctionTreeNode(viewTI, f, autoExpandMI.isChecked(),
                                        viewToOverwrite);
                            }
                        }

                        saveView((ViewInfo) viewToOverwrite);
                    }
                } else if (clipObj instanceof String) {
                    // A String clipboard is function XML; only its outer function is added under
                    // the selected item.
                    addFunctionToView(FunctionUtils.getOuterFunction((String) clipObj),
                            viewTree.getSelectedItem(), autoExpandMI.isChecked());
                }
            }
        });
        mi = new Menuitem("Delete");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, InterruptedException {
                ManageViewsWindow.this.deleteView();
            }
        });
        mi = new Menuitem("Preview");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException {
                if (viewTree.getSelectedItem() != null) {
                    if (viewTree.getSelectedItem().getValue() instanceof ViewInfo) {
                        viewPreviewClicked();
                    }
                }
            }
        });

        new Menuseparator().setParent(ret);

        mi = new Menuitem("View Function Expression");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, InterruptedException {
                viewXmlClicked();
            }
        });

        mi = new Menuitem("Insert Function Expression");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                insertClicked();
            }
        });

        mi = new Menuitem("Acquire Lock");
        mi.setParent(ret);
        acquireLockMI = mi;
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws UiException, IOException {
                ViewInfo vi = (ViewInfo) viewTree.getSelectedItem().getValue();
                WindowLock vsViewLock = App.getViews().getLock(vi);

                // Locks are only requested for views that have an id.
                if (vi.getId() != null) {
                    boolean gotLock = false;
                    try {
                        // A failed acquisition is signalled by IllegalStateException, which is
                        // turned into gotLock staying false.
                        acquireLock(vi);
                        gotLock = true;
                    } catch (IllegalStateException e) {
                    }
                    if (gotLock) {
                        setChanged(vi);
                    } else {
                        Window lockHolder = vsViewLock.getOwner();
                        Desktop holderDesktop = lockHolder.getDesktop();

                        if (holderDesktop == null || !holderDesktop.isAlive()) {
                            // The holder's session is gone, so the stale lock is released.
                            vsViewLock.unlock();
                            setChanged(vi);
                            setViewIcon(treeItemMap.get(vi), vi, vsViewLock.isLockedByAnother(ManageViewsWindow.this));
                        } else {
                            // The holder's session is still alive, so the lock is requested from
                            // that holder instead of taken.
                            LockRequestWindow reqWin = new LockRequestWindow("Requesting " + vi.toLogString() + " from "
                                    + vsViewLock.getUser(),
                                    "Please provide any additional details to go along with this request.",
                                    vi, thisWindow, lockHolder);
                            reqWin.setParent(thisWindow);
                            reqWin.show();
                            reqWin.doOverlapped();
                        }
                    }
                }
            }
        });

        ret.addEventListener("onOpen", new EventListener() {
            public void onEvent(Event ev) {
                logger.trace("viewTree.getSelectedItem()={}", viewTree.getSelectedItem());
                // The popup can open with no selection; the casts below need one.
                if (viewTree.getSelectedItem() == null) return;

                OpenEvent event = (OpenEvent) ev;
                if (event.isOpen()) {
                    Object clipObj = getDesktop().getAttribute("clipboard");
                    viewPasteMI.setVisible((clipObj instanceof String) || (clipObj instanceof ViewInfo));
                    ViewInfo selView = (ViewInfo) viewTree.getSelectedItem().getValue();

                    boolean changed = selView.isChanged();
                    // Revert and Save are offered only for views with unsaved changes.
                    viewRevertMI.setVisible(changed);
                    viewSaveMI.setVisible(changed);
                }
            }
        });
        return ret;
    }

    /**
     * Removes every input of the container, both from the model and from the display tree. A null
     * item or an empty input list leaves everything unchanged and unmarked.
     */
    protected void trimChildren(Treeitem funcTI) throws IOException {
        requireAuthoring();
        if (funcTI == null) {
            return;
        }
        FunctionContainer fc = (FunctionContainer) funcTI.getValue();
        List<Function> childList = fc.getInputs();
        if (childList.isEmpty()) {
            return;
        }
        setChanged(fc);
        // Iterates over a copy because the inputs list is edited inside the loop. Display child 0
        // is removed each time because the remaining children shift down, so the display must hold
        // one node per input.
        for (Function childFunc : new ArrayList<Function>(childList)) {
            ((FunctionContainer) fc).getInputs().remove(childFunc);
            funcTI.getTreechildren().getChildren().remove(0);
            treeItemMap.remove(childFunc);
        }
        revalidateView(fc);
    }

    /**
     * Removes one function and splices its inputs into the parent at its old position, keeping
     * their order. Example: parent [A, F, B] with F holding [x, y] gives pos 1 and ends as [A, x,
     * y, B].
     */
    protected void trim(Treeitem funcItem) throws InterruptedException, IOException {
        requireAuthoring();
        if (funcItem == null) {
            return;
        }
        Function f = (Function) funcItem.getValue();
        setChanged(f);
        // Remove the node from the data structure
        Treeitem parentTI = (Treeitem) funcItem.getParentItem();
        FunctionContainer parent = (FunctionContainer) parentTI.getValue();
        int pos = parent.getInputs().indexOf(f);
        parent.getInputs().remove(f);
        funcItem.setParent(null);
        treeItemMap.remove(f);
        removeAnyFunctionProperties();

        // Move the trimmed node's children up into its place
        List<Function> children = new ArrayList<Function>(f.getInputs());
        for (int i = 0; i < children.size(); i++) {
            parent.getInputs().add(pos + i, children.get(i));
            // Move the child node in the display tree view
            Treeitem replacement = (Treeitem) funcItem.getTreechildren().getChildren().get(0);
            Treeitem ref = null;
            // When the insert position is past the end, for example F was the last input, ref
            // stays null and insertBefore appends.
            if ((pos + i) < parentTI.getTreechildren().getChildren().size()) {
                ref = (Treeitem) parentTI.getTreechildren().getChildren().get(pos + i);
            }
            parentTI.getTreechildren().insertBefore(replacement, ref);
        }
        // The inputs are cleared before serializing, so the clipboard holds the trimmed function
        // alone, without the children that stayed in the tree.
        f.getInputs().clear();
        getDesktop().setAttribute("clipboard", f.toXml());
        revalidateView(parent);
    }

    /**
     * Detaches one function from its parent container and returns it. The parent is marked changed
     * and revalidated, and the tree item and its map entry are removed.
     */
    Function removeFunction(Treeitem funcTI) throws IOException {
        requireAuthoring();
        setChanged(((FunctionContainer) funcTI.getParentItem().getValue()));
        // Remove the node from the data structure
        Treeitem parentTI = (Treeitem) funcTI.getParentItem();
        FunctionContainer parent = (FunctionContainer) parentTI.getValue();
        parent.getInputs().remove(funcTI.getValue());
        revalidateView(parent);
        funcTI.setParent(null);

        treeItemMap.remove(funcTI.getValue());
        removeAnyFunctionProperties();
        return (Function) funcTI.getValue();
    }

}
