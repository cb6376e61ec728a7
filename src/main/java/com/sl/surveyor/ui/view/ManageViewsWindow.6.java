package com.sl.surveyor.ui.view;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.impl.InFunction;
import com.sl.surveyor.functions.impl.ReportWriterFunction;
import com.sl.surveyor.functions.impl.ScriptingFunction;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.TemplateFunction;
import com.sl.surveyor.functions.impl.VariableFunction;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.ui.publisher.ManageSchedulesWindow;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.MinimizeEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class ManageViewsWindow extends SurveyorWindow {
   private static final Logger logger = LoggerFactory.getLogger(ManageViewsWindow.class);
   
   /**
    * Keys are the categories, views and functions shown. Views and functions are present only
    * while their category is open.
    */
   Map<Object,Treeitem>treeItemMap = new HashMap<>();
   Treechildren rootTC;
   Tree viewTree;
   Window thisWindow;
   private boolean authorMode;

   /**
    * Only categories that are top-level tree items are searched.
    */
   private Set<ViewInfo> getModifiedViews() {
      Set<ViewInfo> modifiedViews = new HashSet<>();
      for (ViewCategory vc : getAvailableCategories()) {
         for (ViewInfo v : vc.getViews()) {
            if (v.isChanged()) {
               modifiedViews.add(v);
            }
         }
      }
      return modifiedViews;
   }

   /**
    * The enabled flag picks the "n" or "d" variant, for example getViewIcon(false) gives
    * "/images/Report - Pie Chart 16 d p.png".
    */
   public static String getViewIcon(boolean enabled) { return "/images/Report - Pie Chart 16 " + (enabled ? "n" : "d") + " p.png"; }
   public static String getCategoryIcon(boolean enabled) { return "/images/Folder Open Flat 16 " + (enabled ? "n" : "d") + " p.png"; }
   
   /**
    * Walks up from the function's item to the nearest ancestor holding a ViewInfo. Returns null
    * when the function has no tree item (only logged) or no view above it.
    */
   ViewInfo getView(Function f) {
      Treeitem ti = treeItemMap.get(f);
      if (ti == null) {
         try {
            Messagebox.show("getView MAP of " + f.getName() + " IS NULL");
            throw new Exception("getView MAP of " + f.getName() + " IS NULL");
         }
         catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
         }
      }
      while (ti != null) {
         if (ti.getValue() instanceof ViewInfo) { return (ViewInfo) ti.getValue();}
         ti = ti.getParentItem();
      }
      return null;
   }
   
   /**
    * Any other type, such as a ViewCategory, yields null.
    */
   ViewInfo getView(Object o) {
      if (o instanceof Function) { return getView((Function) o); }
      if (o instanceof ViewInfo) { return (ViewInfo) o; }
      return null;
   }
   
   /**
    * The item itself is tested first, so a category returns itself. Returns null for null input or
    * objects not in the tree.
    */
   ViewCategory getCategoryOf(Object o) {

      if (o == null) { return null; }
      Treeitem ti = treeItemMap.get(o);
      if (ti == null) {
         try {
            logger.info("getView MAP of {} IS NULL", o);
         }
         catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
         }
      }
      while (ti != null) {
         if (ti.getValue() instanceof ViewCategory) { return (ViewCategory) ti.getValue(); }
         ti = ti.getParentItem();
      }
      return null;
   }
   
   /**
    * Acquires the lock before loading or marking, so a view locked by another user throws
    * IllegalStateException and is never flagged changed. The view is loaded so that every function
    * is present when it is later saved. The label gets a trailing "*" and is shown bold.
    */
   private void setChanged(ViewInfo vi) throws IllegalStateException {
      requireAuthoring();
      assert vi != null;
      if (logger.isTraceEnabled()) logger.trace("Changed ViewInfo id={}, hash-code={}", vi.getId(), vi.hashCode());
      acquireLock(vi);
      
      // make sure all functions of the view are fully set
      if (!vi.isLoaded()) { App.getViews().loadView(vi); }
      vi.setChangedOn(new Date());
      vi.setLastModified(new Date());
      Treeitem ti = treeItemMap.get(vi);
      if (ti == null) {
         try {
            Messagebox.show("setChanged TI==null for " + vi);
         } catch (Exception e) {}
      }
      Treecell tc = getTreeCell(ti);
      tc.setLabel(vi.getName() + "*");
      tc.setStyle("font-weight:bold;white-space: nowrap");
   }
   
   void setChanged(Function f) {
      setChanged(getView(f));
   }

   /**
    * Containers that are neither a Function nor a ViewInfo are ignored.
    */
   void setChanged(FunctionContainer o) {
      if (o instanceof Function) {
         setChanged(getView((Function) o));
      }
      else if (o instanceof ViewInfo) {
         setChanged((ViewInfo) o);
      }
   }

   /**
    * Unlocks unconditionally, but only sends the lock event when this window held the lock, so
    * other windows hear of the release only from the owner.
    */
   void clearLock(ViewInfo vi) {
      if (vi.isFromViewstore()) {
         WindowLock lock = App.getViews().getLock(vi);
         boolean wasLocked = lock.isLockedByMe(this);
         lock.unlock();
         if (wasLocked) {
            ViewEvent ve = new ViewEvent(vi, this);
            ve.setLock(true);
            com.sl.surveyor.event.Events.throwOrderedEventAsynch(ve);
         }
      }
   }

   void acquireLock(ViewInfo vi) {
      requireAuthoring();
      // Only view-store views take a lock; a local, unsaved view needs none.
      if (!vi.isFromViewstore()) { return; }
      WindowLock lock = App.getViews().getLock(vi);
      if (lock.isLockedByMe(thisWindow)) {
         return; // we already have the lock
      }
      if (!lock.tryLock(this, ZKUtils.getUserName())) {
         throw new IllegalStateException(vi.getName() + " cannot be acquired because it is already locked by another user");
      }

      ViewEvent ve = new ViewEvent(vi, this);
      ve.setLock(true);
      com.sl.surveyor.event.Events.throwOrderedEventAsynch(ve);
   }

   /**
    * The tree item may be absent when the category is closed; the flag and lock are still cleared.
    */
   void setNormal(ViewInfo vi) {
      Treeitem ti = treeItemMap.get(vi);
      if (ti != null) {
         Treecell tc = getTreeCell(ti);
         tc.setLabel(vi.getName());
         tc.setStyle("white-space: nowrap");
      }
      vi.clearChanged();
      clearLock(vi);
   }

   /**
    * Saves the view into the View Store
    *
    * @param modifiedView
    * @return whether a save action occurred or not
    * @throws InterruptedException
    */
   public boolean saveView(ViewInfo modifiedView) throws InterruptedException {
      requireAuthoring();
      // An unchanged view is a no-op returning false, with no dialog and no events.
      if (!modifiedView.isChanged()) { return false; }
      
      Treeitem viewTI = treeItemMap.get(modifiedView);
      ViewCategory cat = modifiedView.getCategory();
      String originalName = modifiedView.getOriginalName();

      if (modifiedView.isFromViewstore()) {
         boolean save = checkReferencedScheduleBeforeSave(modifiedView, originalName, true);
         if (!save) return false;

         // Authoring is checked again after the modal schedule dialog, before anything is written.
         requireAuthoring();

         App.getViews().updateView(modifiedView);
         // notify any window listening for view events
         ViewEvent renameEvent = null;
         // On a rename, role entries keyed by category and view name are moved to the new name.
         // The rename event is thrown before the update event, so ordered listeners see the rename
         // first.
         if (!originalName.equals(modifiedView.getName())) {
            Roles roles = Roles.getInstance();
            roles.renameViewName(modifiedView.getCategory().getName(), originalName , modifiedView.getName());
            renameEvent = new ViewEvent(modifiedView, this, originalName);
         }
         
         ViewEvent updateEvent = new ViewEvent(modifiedView, this);
         updateEvent.setUpdate(true);
         
         if (renameEvent != null) {
            com.sl.surveyor.event.Events.throwOrderedEventAsynch(renameEvent);
            ZKUtils.logUserAction("rename view", cat.getName() + "/" + originalName + " to " + cat.getName() + "/" + modifiedView.getName());
         }

         com.sl.surveyor.event.Events.throwOrderedEventAsynch(updateEvent);
         ZKUtils.logUserAction("update view", cat.getName() + "/" + modifiedView.getName());
      }
      else { // a view not yet saved
         // A new view takes its category from the parent tree item, so its category must be open
         // in the tree.
         cat = (ViewCategory) viewTI.getParentItem().getValue();
         // View names must be unique within a category; a clash shows an error and saves nothing.
         if (App.getViews().getView(cat, modifiedView.getName()) != null) {
            Messagebox.show("A view of that name already exists.", "Save View", Messagebox.OK, "z-messagebox-icon z-messagebox-error");
            return false;
         }
         App.getViews().create(modifiedView, cat);
         // notify any window listening for view events
         ViewEvent createEvent = new ViewEvent(modifiedView, this);
         createEvent.setCreate(true);
         com.sl.surveyor.event.Events.throwOrderedEventAsynch(createEvent);
         ZKUtils.logUserAction("create view", cat.getName() + "/" + modifiedView.getName());
      }

      // Restores the plain label, clears the changed flag and releases the lock, only after a
      // successful update or create.
      setNormal(modifiedView);
      return true;
   }

   /**
    * Only views used by a schedule are checked, and the dialog appears only when the stored
    * required inputs differ from the rebuilt ones. More inputs gives error. Fewer inputs, all
    * still among the old ones, gives warning; for example old {a,b,c} and new {a,b}. Any other
    * difference gives error; for example old {a,b,c} and new {a,d}, or the same size with
    * different keys.
    */
   private boolean checkReferencedScheduleBeforeSave(ViewInfo modifiedView, String originalName, boolean fromSaveAction) throws InterruptedException {
      boolean save = true;
      if (existInSchedule(modifiedView)) {
         Map<?, ?> origRequiredProp = modifiedView.getRequiredProperties();
         Map<?, ?> modifiedRequiredProp = FunctionUtils.buildRequiredProps(modifiedView, new HashMap<>());
         if (!origRequiredProp.equals(modifiedRequiredProp)) {
            String msg = "Required Inputs have been changed for the view.\n";

            ManageSchedulesWindow.ValidInputStatus status = ManageSchedulesWindow.ValidInputStatus.error;
            if (modifiedRequiredProp.size() > origRequiredProp.size()) {
               msg += "These schedules may require more inputs to match the view before they will run correctly";
            }
            else if (modifiedRequiredProp.size() != origRequiredProp.size()) { // the modifiedRequiredProp.size() <
                                                                               // origRequiredProp.size()
               boolean allIncluded = true;
               for (Map.Entry<?, ?> pd : modifiedRequiredProp.entrySet()) // all required prop of the new view must be
                                                                          // included
               {
                  if (!((Map<?, ?>) origRequiredProp).containsKey(pd.getKey())) {
                     allIncluded = false;
                     break;
                  }
               }
               if (allIncluded) {
                  msg += "These schedules should still run - ununsed inputs will be ignored";
                  status = ManageSchedulesWindow.ValidInputStatus.warning;
               }
               else {
                  msg += "These schedules may require their inputs to match the view before they will run correctly";
               }
            }
            else {
               msg += "These schedules may require their inputs to match the view before they will run correctly";
            }

            Map<String,Object> args = new HashMap<>(4);
            args.put("viewName", originalName);
            args.put("schedules", getSchedulesUsingView(modifiedView));
            args.put("msg", msg);
            args.put("status", status);
            args.put("fromSaveAction", fromSaveAction);

            Window w = (Window) Executions.createComponents("save_referenced_view.zul", null, args);
            ZKUtils.doModal(w);
            if (!ZKUtils.isCancelled(w, "save")) {
               save = (Boolean) w.getAttributes().get("save");
            }
         }
      }
      return save;
   }

   public boolean saveView(Function f) throws InterruptedException {
      requireAuthoring();
      return saveView(getView(f));
   }

   /**
    * Saves each view of the category, each possibly with its own dialog. The properties panel is
    * redrawn only if something was saved and the category itself is selected.
    */
   public void saveView(ViewCategory vc) throws InterruptedException {
      requireAuthoring();
      boolean wasPersisted = false;
      for (ViewInfo v : vc.getViews()) {
         boolean val = saveView(v);
         wasPersisted = val || wasPersisted;
      }
      if (wasPersisted) {
         // re-show the property panel in case it is showing a view functions that have just been saved
         if (viewTree.getSelectedItem() != null) {
            if (viewTree.getSelectedItem().getValue() == vc) {
               showPropertiesPanel(vc);
            }
         }
      }
   }
   
   /**
    * Every child of rootTC must be a Treeitem whose value is a ViewCategory, or the casts fail.
    */
   private Collection<ViewCategory>getAvailableCategories() {
      List<ViewCategory>availableCats = new ArrayList<>();
      
      for (Component c : rootTC.getChildren()) {
         Treeitem ti = (Treeitem) c;
         ViewCategory cat = (ViewCategory) ti.getValue();
         availableCats.add(cat);
      }
      return availableCats;
   }
   
   String getFunctionTreeLabel(Function f) {

      String label = ((String)f.getProperties().get("label").getPropertyValue());
      if (label != null) { label = label.trim(); }
      String name = f.getName();
      String keyProps = null;
      // put in key function details
      if ((f instanceof ReportWriterFunction) || (f instanceof TemplateFunction) || (f instanceof ScriptingFunction) || (f instanceof SelectorFunction) || (f instanceof VariableFunction)) {
         if (f instanceof ScriptingFunction) {
            SurveyorLibrary libEntry = (SurveyorLibrary) f.getPropertyValue("library-script");
            if (libEntry != null) {
               name = libEntry.getName();
            }
         }
         else if ((f instanceof ReportWriterFunction) || (f instanceof TemplateFunction)){
            SurveyorLibrary libEntry = (SurveyorLibrary) f.getPropertyValue("library-template");
            if (libEntry != null) {
               keyProps = libEntry.getName();
            }
         }
         else if (f instanceof SelectorFunction) {
            String typeName = (String)f.getPropertyValue("name");
            if (typeName != null) {
               keyProps = typeName;
               SelectorFunction selectorFunc = ((SelectorFunction)f);
               if (selectorFunc.getType() != null) {
                  String val = selectorFunc.getValue(); 
                  // Produces "<name> <type lowercased>=<value>", with an empty value when it is
                  // null.
                  keyProps += " " + selectorFunc.getType().toString().toLowerCase() + "=" + (val == null ? "" : val);
               }
            }
         }
         else if (f instanceof VariableFunction) {
            // A variable shows its "value" property in place of its name.
            name = (String)f.getPropertyValue("value");
         }
      }
      else {
         // Only required and preset properties, or an InFunction's "list", become key details.
         // "format", "object-type" and null values are skipped, and the rest are joined with
         // commas.
         for (PropertyDef pd : f.getProperties().values()) {
            String pname = pd.getName();
            if (pname.equals("format")) { continue; }
            if (pname.equals("object-type")) { continue; }
            if (pd.getPropertyValue() == null) { continue; }
            if (!((pd.isRequired() && pd.isPreset()) || ((f instanceof InFunction) && pname.equals("list")))) { continue; }
            String keyVal = PropertyUtils.toString(pname, pd.getType(), pd.getPropertyValue());
            // These type-specific branches replace the text from PropertyUtils.toString.
            if ((pd.getType() == 6) || (pd.getType() == 15) || (pd.getType() == 26)) {
               keyVal = ((Metric) pd.getPropertyValue()).getDisplayName();
            }
            else if (pd.getType() == 18) {
               keyVal = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format((Date) pd.getPropertyValue());
            }
            else if (pd.getType() == 24) {
               @SuppressWarnings("unchecked")
               Collection<AnObject>objs = (Collection<AnObject>) pd.getPropertyValue();
               // A single iterator object shows the iterator's name. Otherwise the text is a count
               // plus the type name, plural above one: 3 objects with no type gives "3 objects", 0
               // gives "0 object".
               int size = objs.size();
               if ((size == 1) && (objs.iterator().next()).isIterator()) {
                  keyVal = AnObject.ITERATOR.getName();
               } else {
                  ObjectType ot = (ObjectType) pd.getFunction().getPropertyValue("object-type");
                  String type = (ot == null) ? "object" : ot.getName();
                  if ((ot == null) && (size > 1)) {
                     type = "objects";
                  }
                  if ((ot != null) && (size > 1)) {
                     type = ot.getPluralName();
                  }
                  keyVal = size + " " + type;
               }
            }
            else if (pd.getType() == 22) {
               keyVal = ((ObjectType) pd.getPropertyValue()).getName(); // singular name
            }

            if (keyProps == null) { keyProps = keyVal; }
            else { keyProps += "," + keyVal; }
         }
      }
      // A blank or null label shows "name (keys)"; a label shows "label (name keys)". For example
      // label "Totals", name "sum", keys "x" gives "Totals (sum x)".
      if (StringUtils.length(label) < 1) {
         if (keyProps != null) {
            name += " (" + keyProps + ")";
         }
      }
      else {
         name = label + " (" + name + (keyProps != null ? " " + keyProps : "") + ")";
      }
      return name;
   }
   
   public void viewXmlClicked() throws InterruptedException {
      if (viewTree.getSelectedItem() == null) {
         return;
      }
      Object obj = viewTree.getSelectedItem().getValue();
      String xml = null;
      if (obj instanceof Function) {
         xml = (new XMLOutputter("  ", true)).outputString(((Function) obj).toJDOM());
      }
      else if (obj instanceof ViewInfo){
         ViewInfo vi = (ViewInfo) obj;
         App.getViews().loadView(vi);
         // A view is loaded first, so the XML lists all its input functions.
         List<Function> inputs = vi.getInputs();
         List<Element>funcElems = new ArrayList<>(inputs.size());
         for (Function func : inputs) {
            funcElems.add(func.toJDOM());
         }
         xml = (new XMLOutputter("  ", true)).outputString(funcElems);
      }

      final Window xmlWin = new Window("View Function Expression XML", "normal", true);
      xmlWin.setPosition("center");
      xmlWin.setWidth("800px");

      Vbox vb = new Vbox();
      vb.setParent(xmlWin);

      Textbox xmlTB = new Textbox();
      xmlTB.setParent(vb);
      xmlTB.setWidth("785px");
      xmlTB.setRows(20);
      xmlTB.setValue(xml);

      Hbox buttonBox = new Hbox();
      buttonBox.setParent(vb);
      buttonBox.setStyle("margin-left:auto; margin-right:auto");

      Button cancelButton = new Button("Close");
      cancelButton.setParent(buttonBox);
      cancelButton.addEventListener("onClick", new EventListener() {
         @Override
         public void onEvent(Event event) throws UiException {
            xmlWin.detach();
         }
      });

      xmlWin.setPage(this.getPage());
      xmlWin.doOverlapped();
   }

   public void viewPreviewClicked() {
      Treeitem ti = viewTree.getSelectedItem();
      if ((ti == null) || (ti.getValue() instanceof ViewCategory)) {
         return;
      }
      ViewInfo vi = null;
      if (ti.getValue() instanceof ViewInfo) {
         vi = (ViewInfo) ti.getValue();
      }
      else {
         vi = getView((Function) ti.getValue());
      }
      if (vi == null) { return; }
      if (!vi.isLoaded()) { App.getViews().loadView(vi); }
      String previewWindowID = getPreviewWindowId(vi);
      Window w = (Window) getAttribute(previewWindowID);
      // There is one preview window per view, cached as an attribute of this window and reused
      // while it is open. onClose removes the attribute, so the next click builds a new window.
      if (w == null) { // we don't have that preview window. so launch a new preview window
         w = (Window) Executions.createComponents("preview.zul", null, null);
         w.setId(previewWindowID);
         w.setAttribute("view", vi);
         w.doOverlapped();
         final Window w2 =  w;
         
         // re-post the minimize event from this window, carrying the preview window as its data
         w.addEventListener("onMinimize", new EventListener() {
            @Override
            public void onEvent(Event event) throws Exception {
               MinimizeEvent me = (MinimizeEvent) event;
               MinimizeEvent me2 = new MinimizeEvent("onMinimize", ManageViewsWindow.this, "", "", "", "", me.isMinimized()) {
                  public Object getData() {
                     return w2;
                  }
               };
               org.zkoss.zk.ui.event.Events.postEvent(me2);
            }
         });

         setAttribute(previewWindowID, w);
         w.addEventListener("onClose", new EventListener() {
            public void onEvent(Event event) throws Exception {
               removeAttribute(previewWindowID);
            }
         });
      }
      
      // A reused window may be minimized or behind others, so it is restored and brought to the
      // front.
      w.setMinimized(false);
      w.setPage(this.getPage());
      w.setTopmost();
      w.focus();
      
      ZKUtils.logUserAction("open preview", vi.toLogString());
   }

   /**
    * The id combines the view's hash code with its category name, for example hash 12345 in
    * "Sales" gives "preview_12345Sales". Without a category the name part is empty.
    */
   private String getPreviewWindowId(ViewInfo vi) {
      String viewName = vi.hashCode() + "";
      
      String catName = "";
      if (vi.getCategory() != null) {
         catName = vi.getCategory().getName();
      }
      else {
         ViewCategory vc = getLocalCategoryOf(vi);
         if (vc != null) { catName = vc.getName(); }
      }
      
      return "preview_" + viewName + catName;
   }

   /**
    * The category item starts closed with empty children; its view items are built each time it
    * opens. The context popup is attached only in author mode.
    */
   Treeitem createCategoryTreeNode(final ViewCategory category) {

      Treeitem catTI = new Treeitem();
      if (authorMode) {
         catTI.setContext("categoryTreePopup");
      }
      catTI.setValue(category);
      catTI.setOpen(false);
      Treerow catTR = new Treerow();
      catTR.setParent(catTI);
      catTR.setStyle("white-space: nowrap");
      
      Treecell catTCell = new Treecell(category.getName());
      catTCell.setParent(catTR);
      setCategoryIcon(catTCell, category);
      final Treechildren catTC = new Treechildren();
      catTC.setParent(catTI);
      treeItemMap.put(category, catTI);
            
      catTI.addEventListener("onOpen", new EventListener() {
         public void onEvent(Event ev) throws Exception {
            OpenEvent event = (OpenEvent) ev;
            if (event.isOpen()) {
               // Sorts a copy, leaving the category's own view list in its order.
               List<ViewInfo>sortedViews = new ArrayList<>(category.getViews());
               Collections.sort(sortedViews, UIUtils.VEIW_INFO_COMPARATOR);
               for (ViewInfo view : sortedViews) {
                  Treeitem viewTI = createViewTreeNode(view);
                  catTC.appendChild(viewTI);
               }
               ((Treeitem)catTC.getParent()).setOpen(true);
            }
            else {
               // The selected view is resolved before any items are removed, because getView walks
               // tree items that the loop below detaches and unmaps.
               ViewInfo viewOfCurrentPanel = null;
               // the function list being displayed is going to be removed
               // check if this is the case
               if (viewTree.getSelectedItem() != null) {
                  Treeitem ti = viewTree.getSelectedItem();
                  Object o = ti.getValue();
                  viewOfCurrentPanel = getView(o);
               }
               // Closing drops each view's tree items and map entries, so getView and
               // getCategoryOf return null for its functions until the category is reopened. An
               // unchanged view-store view is reverted to the stored copy, while a changed one
               // keeps its edits across the collapse. If the properties panel showed a removed
               // view, the panel is cleared.
               while (!catTC.getChildren().isEmpty()) {
                  Treeitem viewTI = (Treeitem) catTC.getFirstChild();
                  viewTI.setParent(null);
                  removeAllChildrenFromTreeItemMap(viewTI);
                  ViewInfo vi = (ViewInfo) viewTI.getValue();
                  if (!vi.isChanged() && vi.isFromViewstore()) {
                     vi.revert(App.getViews().getView(vi.getId().intValue()));
                  }
                  if (viewOfCurrentPanel == vi) { removeAnyFunctionProperties(); }
               }
            }
         }
      });

      return catTI;
   }

}
