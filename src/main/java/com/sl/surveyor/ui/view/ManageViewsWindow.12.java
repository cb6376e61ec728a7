package com.sl.surveyor.ui.view;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Datasource.Status;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.MessageWindow;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Pair;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Window;

public class ManageViewsWindow extends SurveyorWindow
{
   private static final Logger        logger   = LoggerFactory.getLogger(ManageViewsWindow.class);

   // tooltips for the various property modes
   private static Map<PropertyMode,String> modeTips = new HashMap<PropertyMode,String>();
   // maps tree values (categories, views, functions) to their tree items
   Map<Object,Treeitem>              treeItemMap    = new HashMap<Object,Treeitem>();
   Treechildren                      rootTC;
   Tree viewTree;
   Window thisWindow; // just to pass to events as the sender

   // this is the column that displays the property names on the right panel.
   private Column functionPropertyNameColumn;
   private List<Row> functionPropertyRows;

   // this method takes a category name and finds the corresponding treeitem
   // By definition only the rootTC Treechildren contains Treeitems, and 
   // all treeitems it contains are categories. Null is returned if there is
   // no treeitem with that name.
   private Treeitem getCategoryTreeitem(String catName)
   {
      // Every child of rootTC is assumed to be a category item; the first one whose name matches
      // is returned.
      for(Component c : rootTC.getChildren())
      {
         Treeitem ti = (Treeitem) c;
         ViewCategory cat = (ViewCategory) ti.getValue();
         if(cat.getName().equals(catName))
         {
            return ti;
         }
      }

      return null;
   }
   
   private void throwNewCategoryEvent(ViewCategory vc)
   {
	   CategoryEvent ce = new CategoryEvent(vc,thisWindow);
	   ce.setCreate(true);
	   Events.throwEventAsynch(ce);
   }

   private void handleEvent(final LockEvent ev) throws SuspendNotAllowedException, InterruptedException
   {
      // ignore events sent by this window
      if(ev.getFrom() == thisWindow)
      {
         return;
      }

      logger.debug("{}",ev);

      // if it is a request, ask the user what to do.
      if(ev.getAction() == LockEvent.Action.REQUEST)
      {
         final LockResponseWindow respWin = new LockResponseWindow(ev.getUser()+" is requesting a lock for "+ev.getView().getName(),
                                                                   ev.getMessage(),ev.getView(),ev.getFrom(),ev.getTo());
         // Reject sends a decline and stops. Revert and Save first update the local copy, then
         // send an accept carrying the view-store version. Any other action is logged and nothing
         // is sent, so the requestor gets no answer.
         Observer handler = new Observer()
         {
            @Override
            public void update(Observable o, Object arg)
            {
               @SuppressWarnings("unchecked")
               Map<String,Object> m = (Map<String,Object>)arg;

               if(m.get("action") == "Reject")
               {
                  LockEvent e = LockEvent.getDecline(thisWindow,respWin.getRequestor(),(String) m.get("message"),ev.getView());
                  Events.throwOrderedEventAsynch(e);
                  return;
               }

               // find the local version of the view store's view
               ViewInfo vsView  = (ViewInfo) m.get("view");
               ViewInfo localView = getLocalViewOf(vsView.getName(),vsView.getCategory());

               if(m.get("action") == "Revert")
                  revertView(localView);
               else if(m.get("action") == "Save")
               {
                  try
                  {
                     saveView(localView);
                  }
                  catch(InterruptedException e)
                  {
                     logger.warn("Problem saving a view {}",e.getMessage());
                     logger.debug("",e);
                  }
               }
               else
               {
                  logger.warn("UNKNOWN RESPONSE: {}",m.get("action"));
                  return;
               }

               // send ACCEPT event carrying the view as it is in the view store.
               LockEvent e = LockEvent.getAccept(thisWindow,ev.getFrom(),(String) m.get("message"),vsView);
               Events.throwOrderedEventAsynch(e);
            }
         };

         respWin.setActionHandler(handler);
         respWin.setParent(thisWindow);
         respWin.doOverlapped();
      }
      // if a decline or accept comes back then its time for notifications.
      else if(ev.getAction() == LockEvent.Action.DECLINE)
      {
         String title = "Request Declined.";
         String message = "Your request for '"+ev.getView().getName()+"' was declined by "+ev.getUser()+". ";
         if(ev.getMessage() != null)
            message += ev.getMessage();

         MessageWindow mw = new MessageWindow(title,message);

         mw.setPage(ManageViewsWindow.this.getPage());
         mw.doOverlapped();
         mw.focus();
      }
      else if(ev.getAction() == LockEvent.Action.ACCEPT)
      {
         // mark the local version of the view as changed
         setChanged(getLocalViewOf(ev.getView().getName(),ev.getView().getCategory()));

         String title = "Request Accepted.";
         String message = "Your request for '"+ev.getView().getName()+"' was accepted by "+ev.getUser()+". ";
         if(ev.getMessage() != null)
            message += "'"+ev.getMessage()+"'";

         MessageWindow mw = new MessageWindow(title,message);

         mw.setPage(ManageViewsWindow.this.getPage());
         mw.doOverlapped();
         mw.focus();
      }
   }

   private void expand(ViewInfo vi) throws IOException
   {
      Treeitem ti = treeItemMap.get(vi);
      openViewTreeNodeNow(ti);
      ZKUtils.expandAll(ti,true);
   }

   private void updateDependentProperties(PropertyDef pd) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
   {
      // get a map of the new props.
      Function f = pd.getFunction();
      // Grouped properties are keyed by group name; only the group under the function's own name
      // is used to rebuild dependents.
      @SuppressWarnings("unchecked")
      Collection<PropertyDef> gp = (Collection) f.getGroupedProperties().get(f.getName());
      Map<String,PropertyDef> newProps = new HashMap<String,PropertyDef>();
      for(PropertyDef pd2 : gp)
      {
         newProps.put(pd2.getName(),pd2);
      }

      // we use a copy 'cause we may be clearing dependencies.
      List<String> dependencies = new ArrayList<String>(pd.getDependents());
      for(String depName : dependencies)
      {
         // found records whether the dependent already has an editor row. The loop walks a copy of
         // functionPropertyRows because the matching row is removed from it inside the loop.
         boolean found = false;
         // dependency could be used or not used. So we need to create a new one to replace it
         for(Row propRow : new ArrayList<Row>(functionPropertyRows))
         {
            PropertyDef prop = (PropertyDef)propRow.getAttribute("prop");
            if(prop.getName().equals(depName))
            {
               found = true;
               Rows rowsParent = (Rows) propRow.getParent();
               // The index is taken before the row is detached, so the replacement row goes back
               // into the same slot.
               int rowIndex = rowsParent.getChildren().indexOf(propRow);
               
               propRow.setParent(null);
               functionPropertyRows.remove(propRow);
               
               // A dependent that is no longer among the function's grouped properties loses its
               // row and gets no replacement.
               if(newProps.keySet().contains(prop.getName()))
               {
                  PropertyDef updatedProp = newProps.get(prop.getName());
                    Row newRow = createPropertyEditorRow(updatedProp);
                    functionPropertyRows.add(newRow);
                    
                    // If the removed row was the last child, rowIndex now equals the child count,
                    // so the new row is appended. For example, slot 4 of 5 children leaves 4
                    // children, and index 4 is past the end.
                    if(rowIndex <= rowsParent.getChildren().size()-1)
                    	rowsParent.insertBefore(newRow,(Component)rowsParent.getChildren().get(rowIndex));
                    else
                    	rowsParent.appendChild(newRow);
               }

               break;
            }
         }

         // The dependent had no row yet, so it is placed directly after the row of the property it
         // depends on. A null ref, when that row is last, makes insertBefore append.
         if(!found)
         {
            if(newProps.containsKey(depName))
            {
               // dependency not used. Add it after the property it depends on.
               PropertyDef updatedProp = newProps.get(depName);
               Row newRow = createPropertyEditorRow(updatedProp);

               Rows rowsParent = null;
               Component ref = null;

               // we must re-add at the row where the the prop resides
               for(Row r : functionPropertyRows)
               {
                  if(r.getAttribute("prop") == pd)
                  {
                     rowsParent = (Rows) r.getParent();
                     ref = r.getNextSibling();
                     break;
                  }
               }

               rowsParent.insertBefore(newRow,ref);
               functionPropertyRows.add(newRow);
            }
         }
      }

      // The rows are re-sorted by the name column once, after all dependents are placed, and only
      // if there were any.
      if(dependencies.size() > 0)
         functionPropertyNameColumn.sort(false,true);
   }

   private void deleteOnclick() throws InterruptedException, JDOMException
   {
	   requireAuthoring();
	   // With nothing selected, delete does nothing.
	   if(viewTree.getSelectedItem() == null)
	   	   return;
	   if( viewTree.getSelectedItem().getValue() instanceof ViewCategory)
			   categoryDeleteClicked();
	   else
	   if( viewTree.getSelectedItem().getValue() instanceof ViewInfo)
		   deleteView();
   }
	private void deleteView() throws InterruptedException
	{
		requireAuthoring();
		ViewInfo vi = (ViewInfo)viewTree.getSelectedItem().getValue();
		String message = "This will permanently delete the view.";
		// Category and view names are read before removal, for the role entry deleted after a
		// confirmed delete.
		String catName = getCategoryOf(vi).getName();
		String viewName = vi.getName();
		// Views used by schedules get a dialog that also decides whether the schedules and the
		// on-disk copy go. Otherwise a plain yes/no confirmation is shown.
		if(existInSchedule(vi))
		{
			Map<String,Object> args = new HashMap<String,Object>(2);
			args.put("viewName",vi.getName());
			args.put("schedules",getSchedulesUsingView(vi));
		
			Window w = (Window) Executions.createComponents("delete_view.zul",null,args);
			ZKUtils.doModal(w);
			if (!ZKUtils.isCancelled(w, "deleteSchedules"))
			{
				ZKUtils.logUserAction(ZKUtils.getUserName(), "Delete View", vi.getName());
				
				// Both flags must be set on the dialog whenever it is not cancelled; a missing one
				// fails on unboxing.
				boolean deleteSchedules =(Boolean) w.getAttributes().get("deleteSchedules");
				boolean deleteOnDisk =   (Boolean) w.getAttributes().get("deleteOnDisk");
				removeView(viewTree.getSelectedItem(), deleteSchedules, deleteOnDisk);
			}
		}
		else
		{
			message += " Are you sure?";
			int response = Messagebox.show(message,"Delete "+viewName,Messagebox.YES|Messagebox.NO, "z-messagebox-icon z-messagebox-question");
			if(response == Messagebox.YES)
			{
				removeView(viewTree.getSelectedItem(),false, false);
				Roles roles = Roles.getInstance();
				 Pair<String,String> deleted= new Pair<String,String>(catName, viewName);
				 roles.deleteView(deleted);
				ZKUtils.logUserAction(ZKUtils.getUserName(), "Delete View", vi.getName());
			}
		}
	}
	
	private boolean existInSchedule(ViewInfo vi)
	{
		boolean ret = false;
		List<ReportSchedule> schedules = App.getScheduleStore().getAll();
		for(ReportSchedule rs: schedules)
		{
			// Schedules are matched by view id, not by name; the search stops at the first match.
			if(rs.getViewId().equals(vi.getId()))
			{
				ret = true;
				break;
			}
		}
		return ret;	
	}
	
	private List<ReportSchedule> getSchedulesUsingView(ViewInfo vi)
	{
		List<ReportSchedule> ret = new ArrayList<ReportSchedule>();
		List<ReportSchedule> schedules = App.getScheduleStore().getAll();
		for(ReportSchedule rs: schedules)
		{
			if(rs.getViewId().equals(vi.getId()))
			{
				ret.add(rs);
			}
		}
		return ret;	
	}
	
	/**
	 * A category is in use if any of its views is; an empty category never is.
	 */
	private boolean existInSchedule(ViewCategory vc)
	{
		boolean ret = false;
		Collection<ViewInfo> views = vc.getViews();
		for(ViewInfo vi : views)
		{
			if(existInSchedule( vi) )
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Preview windows are kept as attributes whose keys start with "preview_"; other values under
	 * such keys are skipped.
	 */
	private Collection<PreviewWindow> getPreviewWindows()
	{
		Collection<PreviewWindow> ret = new HashSet<PreviewWindow>();
		for(Map.Entry<String, Object> entry : getAttributes().entrySet())
		{
			if(entry.getKey().startsWith("preview_"))
			{
				Object obj = entry.getValue();
				if(obj instanceof PreviewWindow)
					ret.add((PreviewWindow)obj);
			}
		}
		
		return ret;
	}
	
	@Override
	public boolean isUnfinishedWorkInProgress()
	{
		// Work is unfinished if any view is modified or any open preview reports unfinished work.
		if(getModifiedViews().size() > 0)		// is there any view modified
			return true;
		Collection<PreviewWindow>  previews = getPreviewWindows();	// is there any preview with unfinished work
		for(PreviewWindow w : previews)
		{
			if(w.isUnfinishedWorkInProgress())
				return true;
		}
		return false;
	}

   private void changePropertyMode(PropertyDef pd,Row row,Label typeL,Button typeB,PropertyMode newMode) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
   {
      // A pick-list on a typed property needs a preset object-type. Otherwise the mode is left as
      // it was; a failure to show the error box is ignored.
      if(newMode == PropertyMode.PICK_LIST && pd.isTyped())
      {
         PropertyDef typePD = pd.getFunction().getProperty("object-type");
         if(typePD != null && !typePD.isPreset())
         {
            try
            {
               Messagebox.show("The object-type must be preset for pick-lists to be used."
                               ,"Error Changing Mode",Messagebox.OK,"z-messagebox-icon z-messagebox-error");
            }
            catch(Exception ee)
            {
            }
            return;
         }
      }

      // The function is marked changed before the property moves, so the change is tracked even if
      // a later step throws.
      setChanged(pd.getFunction());

      // move it to the new mode.
      pd.moveToMode(newMode);

      // let the function know the property changed so it can react.
      pd.getFunction().propertyChanged(pd);

      // update the label on the right panel with the current type
      typeL.setValue(newMode.getDisplayName());
      typeL.setTooltiptext(modeTips.get(newMode));
      // update the tooltiptext on the type change button
      typeB.setTooltiptext("Change to a " + getNextModeDisplayName(pd) + " input");

      // destroy the old editor
      ((Component) row.getChildren().get(1)).setParent(null);
      // and create the new one using the new mode
      row.insertBefore(createPropertyEditorCell(pd), (Component) row.getChildren().get(1));

      // update the tree label since it may have changed
      updateSelectedTreeitemLabel(getFunctionTreeLabel(pd.getFunction()));

      // rebuild the menu
      rebuildPropertyChangePopup(pd,row,(Hbox)row.getChildren().get(2),typeL,typeB,pd.getValidModes());

      // setting this thing to a different mode may of changed its dependencies.
      updateDependentProperties(pd);

      // Revalidation runs last, after the editor, labels and dependents reflect the new mode.
      revalidateView(getView(pd.getFunction()),pd.getFunction());
   }

	private void viewMoveClicked() throws InterruptedException
	{
		requireAuthoring();
		Treeitem oldTI = viewTree.getSelectedItem();
		if(oldTI == null)
			return;
		
		ViewInfo vi = (ViewInfo) oldTI.getValue();
		if(vi == null)
			return;
		ViewStore viewStore = App.getViews();
		// Loading first makes isFromViewstore and isChanged describe the actual view content.
		if(!vi.isLoaded())
			viewStore.loadView(vi);
		
		if(!vi.isFromViewstore() || vi.isChanged())
		{
			 Messagebox.show("You must save the view before it is moved.");
			return;
		}
		
		if( isLockedByAnother(vi) )
		{
			Messagebox.show("The view is locked! Please acquire lock or try again later.");
			return;
		}
		
		ViewCategory oldCategory = vi.getCategory();
		
		Map<String,Object> args = new HashMap<String,Object>(2);
		args.put("view",vi);
		args.put("categories",getAvailableCategories());
		
		Window w = (Window) Executions.createComponents("move_view.zul",null,args);
		ZKUtils.doModal(w);
		// see if the modal window returned anything.
		if (!ZKUtils.isCancelled(w, "newCategory"))
		{
			// Authoring is checked again because the modal dialog can stay open indefinitely.
			requireAuthoring();
			ZKUtils.logUserAction(ZKUtils.getUserName(), "Move View", vi.getName());
			ViewCategory newCategory = (ViewCategory) w.getAttributes().get("newCategory");
			// The chosen category may have been deleted while the dialog was open.
			if(! getAvailableCategories().contains(newCategory))
			{
				Messagebox.show("The category you want to move the view is deleted!" +
						"Cannot move the view");
				return;
				
			}
			if(newCategory.getId() != vi.getCategory().getId())
			{
				vi.getCategory().remove(vi.getName());
				newCategory.add(vi);
				viewStore.updateView(vi);
				
				Treeitem newCatTI = treeItemMap.get(newCategory);
				// a category that is not open yet has to be opened first, which
				// creates the tree item of the moved view
				if(!newCatTI.isOpen())
				{
					// The old item is detached before the open event, so the category ends up with
					// only the item the open handler builds. treeItemMap then returns that new
					// item, which is selected.
					oldTI.setParent(null);
					org.zkoss.zk.ui.event.Events.sendEvent(new OpenEvent("onOpen",newCatTI,true));
					newCatTI.setOpen(true);
					oldTI = treeItemMap.get(vi);
					oldTI.setSelected(true);
				}
				else
					oldTI.setParent(newCatTI.getTreechildren());
				
				// view has now moved out of its old category. 
				
				ViewEvent moveEvent = new ViewEvent(vi,this,oldCategory);
				Events.throwEventAsynch(moveEvent);
				
				Roles roles = Roles.getInstance();
		   		roles.moveView(vi.getName(), oldCategory.getName(), newCategory.getName());
				
			}
		}
	}

	private void insertClicked() throws InterruptedException, IOException
	{
		requireAuthoring();
		Window w = null;
		Map<String,Object> args = new HashMap<String,Object>();
		w = (Window) Executions.createComponents("insert_xml.zul",null,args);
		ZKUtils.doModal(w);
		@SuppressWarnings("unchecked")
		List<Function> functions = (List<Function>) w.getAttribute("functions");
		// A null list means the dialog returned no functions, and nothing changes.
		if(functions != null)
		{
			requireAuthoring();
			Treeitem ti = viewTree.getSelectedItem();
			FunctionContainer fc = (FunctionContainer) ti.getValue();

			setChanged(fc);
			
			// A closed view node is opened first so its existing function nodes are built before
			// the new ones are appended.
			if(!ti.isOpen() && fc instanceof ViewInfo)
				openViewTreeNodeNow(ti);
			else
				ti.setOpen(true);
				
			ViewInfo vi = revalidateView(fc);
			List<Function> inputs = fc.getInputs();
			for(Function newFunc : functions)
			{
				inputs.add(newFunc);
				addFunctionTreeNode(ti,newFunc,false,vi);
			}
		
			updateProblemPanelAfterAddingSomething(vi);
		}
	}

   private void populateDatsourceListbox(PropertyDef pd, Listbox lb)
   {
      // Existing items are cleared so repopulating does not duplicate entries.
      lb.getItems().clear();
      
      // connected and refreshing datasources first, then inactive ones, then the rest; each group by name
      Set<Datasource> allDatasources = new TreeSet<Datasource>(new Comparator<Datasource>(){
    	@Override
    	public int compare(Datasource o1, Datasource o2) 
    	{
    		// Ranks connected and refreshing datasources 0, inactive ones 1 and every other status
    		// 2, then breaks ties by name. Because a TreeSet keeps only one element per comparator
    		// tie, two datasources with the same rank and the same name appear only once in the
    		// list.
    		Integer status1 = 0;
    		Integer status2 = 0;
    		if( o1.getStatus() != Status.connected 
    				&& o1.getStatus() != Status.refreshing)
    		{
    			if( o1.getStatus() == Status.inactive )
    				status1 = 1;
    			else
    				status1 = 2;
    		}
    		if( o2.getStatus() != Status.connected 
    				&& o2.getStatus() != Status.refreshing)
    		{
    			if( o2.getStatus() == Status.inactive )
    				status2 = 1;
    			else
    				status2 = 2;
    		}
    		int val = status1.compareTo(status2);
    		return val != 0? val:o1.getName().compareTo(o2.getName());
    	}
		  
      });
      
      Collection<Datasource> dss = App.getData().getDatasources().values();
      allDatasources.addAll(dss);
      for(Datasource ds: allDatasources)
      {
         Listitem li = new Listitem(ds.getName());
         li.setValue(ds);
         // The colours follow the sort groups: inactive is grey, any other non-live status is red.
         if( ds.getStatus() != Status.connected 
        		 && ds.getStatus() != Status.refreshing )
         {
              if( ds.getStatus() == Status.inactive )
            	  ((Listcell)li.getFirstChild()).setStyle("color:grey");
              else
            	  ((Listcell)li.getFirstChild()).setStyle("color:red");
         }

         li.setTooltiptext(ds.getStatus().toString());
         li.setParent(lb);

         // The property value must be a Set; datasources it contains start selected.
         if(((Set)pd.getPropertyValue()).contains(ds))
            li.setSelected(true);
      }
   }
   
   /**
    * Recurses through all descendants; an item without Treechildren ends the recursion.
    */
   private void setAllFunctionIcon(Treeitem viewTI, ViewInfo vi) throws IOException
   {
	   if(viewTI.getTreechildren() != null)
	   {
		   for(Component c  : viewTI.getTreechildren().getChildren())
		   {
			   Treeitem ti = (Treeitem) c;
			   setFunctionIcon(ti, vi);
			   setAllFunctionIcon(ti, vi);
		   }
	   }
   }
}
