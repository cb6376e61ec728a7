package com.sl.surveyor.ui.view;
import com.sl.surveyor.App;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.impl.DoFunction;
import com.sl.surveyor.functions.impl.ElseFunction;
import com.sl.surveyor.functions.impl.ElseIfFunction;
import com.sl.surveyor.functions.impl.ForEachFunction;
import com.sl.surveyor.functions.impl.IfFunction;
import com.sl.surveyor.functions.impl.InFunction;
import com.sl.surveyor.functions.impl.LoopFunction;
import com.sl.surveyor.functions.impl.ThenFunction;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.util.Pair;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.JDOMException;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Menuseparator;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;

/**
 * Window for managing views shown as a tree. A view's functions hang below it, and each function's
 * inputs appear as its child items.
 */
public class ManageViewsWindow extends SurveyorWindow{

    /**
     * Builds the right-click menu for function items. Every action works on viewTree's current
     * selection. Moving, pasting as a sibling and pasting as a parent all assume that the order of
     * a Treechildren matches the order of the owning getInputs() list, so both must always be
     * changed together.
     */
    Menupopup createFunctionTreePopup() {

        Menupopup ret=new Menupopup();
        ret.setId("functionTreePopup");
        Menuitem mi;

        mi=new Menuitem("Expand");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException {
                ZKUtils.expandAll(viewTree.getSelectedItem(), true);
                // invalidate makes ZK redraw the whole item, so the new open state of every
                // descendant shows at once.
                viewTree.getSelectedItem().invalidate();
            }});

        mi=new Menuitem("Collapse");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException {
                ZKUtils.expandAll(viewTree.getSelectedItem(), false);
                viewTree.getSelectedItem().invalidate();
            }});

        mi=new Menuitem("Validate");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                // Only a selected Function item can be validated; view items and an empty
                // selection are ignored.
                if ((viewTree.getSelectedItem() != null)
                    && (viewTree.getSelectedItem().getValue() instanceof Function))
                {
                    Treeitem funcTI = viewTree.getSelectedItem();
                    Function f = (Function) funcTI.getValue();

                    ViewInfo vi = getView(f);
                    if (vi != null)
                    {
                        // A view may not be loaded yet, and it must be loaded before validate can
                        // check its functions.
                        if (!vi.isLoaded())
                            App.getViews().loadView(vi);

                        vi.validate();

                        // Icons and the problem panel are refreshed only when the view has an
                        // entry in treeItemMap.
                        Treeitem viewTI = treeItemMap.get(vi);
                        if (viewTI != null)
                        {
                            setAllFunctionIcon(viewTI, vi);
                            setViewIcon(viewTI, vi, isLockedByAnother(vi));

                            updateProblemPanelAfterAddingSomething(vi);
                        }

                    }

                    try {
                        Messagebox.show("Validation Complete", "Validate View",
                                        Messagebox.OK, "z-messagebox-icon z-messagebox-information");
                    } catch (Exception e) { }
                }

            }
        });

        new Menuseparator().setParent(ret);

        Menu addMenu=new Menu("Add");
        addMenu.setParent(ret);
        // A reference is kept so onOpen can swap this menu with disabledFunctionAddMenu at the
        // same position.
        this.functionAddMenu=addMenu;

        // This popup is emptied and refilled on every open, to match the selected function.
        this.addMenuPopup=new Menupopup();
        this.addMenuPopup.setParent(addMenu);


        // Cut and Copy store the function as XML in the desktop attribute "clipboard". The paste
        // handlers accept it only if it is a String, so it is shared by everything on the same
        // desktop.
        functionCutMI=new Menuitem("Cut");
        functionCutMI.setParent(ret);
        functionCutMI.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                // remove the function
                Function func=removeFunction(viewTree.getSelectedItem());

                // copy to clipboard
                (getDesktop()).setAttribute("clipboard",func.toXml());
            }});


        Menu mnu=new Menu("Trim");
        mnu.setParent(ret);
        Menupopup mnuPop=new Menupopup();
        mnuPop.setParent(mnu);

        mi=new Menuitem("This Function");
        mi.setParent(mnuPop);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException, InterruptedException {

                trim(viewTree.getSelectedItem());
            }
        });


        mi=new Menuitem("All Children");
        mi.setParent(mnuPop);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                trimChildren(viewTree.getSelectedItem());
            }
        });

        functionCopyMI=new Menuitem("Copy");
        functionCopyMI.setParent(ret);
        functionCopyMI.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException {

                Function funcToCopy=(Function) viewTree.getSelectedItem().getValue();
                (getDesktop()).setAttribute("clipboard",funcToCopy.toXml());
            }});


        Menu pasteMenu=new Menu("Paste");
        pasteMenu.setParent(ret);
        this.functionPasteMenu=pasteMenu;

        Menupopup pasteMenuPopup=new Menupopup();
        pasteMenuPopup.setParent(pasteMenu);

        mi=new Menuitem("As child");
        mi.setParent(pasteMenuPopup);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, InterruptedException, JDOMException, IOException {

                Object functionStrToPaste=getDesktop().getAttribute("clipboard");

                if ((functionStrToPaste != null) && functionStrToPaste instanceof String )
                {
                    Treeitem receivingTI=viewTree.getSelectedItem();

                    Function receivingFunction=(Function) receivingTI.getValue();
                    ViewInfo receivingViewInfo=getView(receivingFunction);

                    // Marked as changed before the inputs list is modified. The pasted function
                    // goes at the end of the inputs, matching the new tree node's position.
                    setChanged(receivingFunction);

                    Function newFunc=FunctionUtils.getOuterFunction((String) functionStrToPaste);
                    receivingFunction.getInputs().add(newFunc);

                    // remember to revalidate
                    revalidateView(receivingViewInfo,receivingFunction);

                    addFunctionTreeNode(receivingTI, newFunc, false,receivingViewInfo);
                    // The receiver is opened so the pasted child is visible.
                    receivingTI.setOpen(true);

                    // in case it's a problem that needs to be visible now
                    updateProblemPanelAfterAddingSomething(receivingViewInfo);

                }
                else {
                    Messagebox.show("Nothing to Paste");
                }
            }});

        // Shared by "Above" and "Below", which are told apart only by the clicked item's label.
        // Renaming either menu item breaks this listener.
        EventListener pasteSiblingEventListener=new EventListener() {

            @Override
            public void onEvent(Event ev) throws UiException, InterruptedException, JDOMException, IOException {

                MouseEvent event=(MouseEvent) ev;

                Object functionStrToPaste=getDesktop().getAttribute("clipboard");

                if ((functionStrToPaste != null) && functionStrToPaste instanceof String )
                {
                    Treeitem parentTI=viewTree.getSelectedItem().getParentItem();
                    List<Function> funcInputs=null;
                    ViewInfo receivingView=null;
                    // A sibling's parent is either a Function or, for top-level functions, the
                    // ViewInfo. Both keep their children in getInputs().
                    if (parentTI.getValue() instanceof Function)
                    {
                        receivingView=getView((Function) parentTI.getValue());
                        funcInputs=((Function) parentTI.getValue()).getInputs();
                    }
                    else if (parentTI.getValue() instanceof ViewInfo)
                    {
                        receivingView=(ViewInfo) parentTI.getValue();
                        funcInputs=receivingView.getInputs();
                    }

                    Function newFunc=FunctionUtils.getOuterFunction((String) functionStrToPaste);

                    Function thisFunction=(Function) viewTree.getSelectedItem().getValue();
                    setChanged(thisFunction);

                    int fIndex=funcInputs.indexOf(thisFunction);

                    String label=((Menuitem) event.getTarget()).getLabel();
                    if ("Above".equals(label))
                    {
                        // add before this function
                        funcInputs.add(fIndex, newFunc);
                    }
                    else if ("Below".equals(label))
                    {
                        // Below inserts after the selection. fIndex is then reused as the tree
                        // position, so both lists get the new function at the same index.
                        fIndex++;
                        funcInputs.add(fIndex, newFunc);
                    }
                    else
                        Messagebox.show("not added!! " + label);

                    // remember to revalidate
                    ViewInfo thisView=getView(thisFunction);

                    // Top-level functions are revalidated with null instead of the function
                    // itself.
                    if (parentTI.getValue() instanceof Function)
                        revalidateView(thisView,thisFunction);
                    else if (parentTI.getValue() instanceof ViewInfo)
                        revalidateView(thisView,null);


                    Treechildren parentTC=parentTI.getTreechildren();
                    Treeitem newTI=createFunctionTreeitem(newFunc,thisView, false);

                    // An index equal to the child count means the new item goes last. For example,
                    // with three siblings and the last one (index 2) selected, Below gives fIndex
                    // 3, which equals the size 3, so the item is appended.
                    if (fIndex == (parentTC.getChildren().size()))
                    {
                        // append at end
                        parentTC.appendChild(newTI);
                    }
                    else
                    {
                        parentTC.insertBefore(newTI, (Component)((parentTC.getChildren().get(fIndex))));
                    }

                    // add any inputs to new function
                    if (!newFunc.getInputs().isEmpty())
                        for (Function subFunc : newFunc.getInputs())
                            addFunctionTreeNode(newTI, subFunc, false,receivingView);


                    // in case it's a problem that needs to be visible now
                    updateProblemPanelAfterAddingSomething(receivingView);

                }
                else
                    Messagebox.show("Nothing to Paste");

            }
        };

        mi=new Menuitem("Above");
        mi.setParent(pasteMenuPopup);
        mi.addEventListener("onClick", pasteSiblingEventListener);

        mi=new Menuitem("Below");
        mi.setParent(pasteMenuPopup);
        mi.addEventListener("onClick", pasteSiblingEventListener);

        mi=new Menuitem("As Parent");
        mi.setParent(pasteMenuPopup);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws Exception {

                Object functionStrToPaste=getDesktop().getAttribute("clipboard");

                if ((functionStrToPaste != null) && functionStrToPaste instanceof String )
                {
                    Treeitem receivingTI=viewTree.getSelectedItem();

                    Function receivingFunction=(Function) receivingTI.getValue();

                    // the container functions (Then, ElseIf, In, Do) can't be given a new parent
                    if ( (receivingFunction instanceof ThenFunction)
                        || (receivingFunction instanceof ElseIfFunction)
                        || (receivingFunction instanceof InFunction)
                        || (receivingFunction instanceof DoFunction))
                    {
                        Messagebox.show("Invalid Function To Paste Onto", "Paste As Parent", Messagebox.OK,
                                        "z-messagebox-icon z-messagebox-exclamation");
                        return;
                    }


                    ViewInfo receivingViewInfo=getView(receivingFunction);
                    // Here the whole view is marked as changed, not just the function.
                    setChanged(receivingViewInfo);

                    Treeitem parentTI=viewTree.getSelectedItem().getParentItem();
                    // The parent item's value may be a Function or a ViewInfo; both are used
                    // through FunctionContainer.
                    FunctionContainer fc=(FunctionContainer) parentTI.getValue();

                    Function newFunc=FunctionUtils.getOuterFunction((String) functionStrToPaste);

                    // only valid functions can be parents
                    if ((newFunc instanceof LoopFunction) ||
                        (newFunc instanceof InFunction) ||
                        (newFunc instanceof DoFunction) ||
                        (newFunc instanceof ForEachFunction) ||
                        (newFunc instanceof IfFunction) ||
                        (newFunc instanceof ThenFunction) ||
                        (newFunc instanceof ElseFunction) ||
                        (newFunc instanceof ElseIfFunction))
                    {
                        Messagebox.show("Invalid Function to paste: "+ newFunc.getName(),
                                        "Paste As Parent", Messagebox.OK, "z-messagebox-icon z-messagebox-exclamation");
                        return;
                    }

                    // make it the parent
                    newFunc.getInputs().clear();

                    // The receiving function is swapped in place for the new one and becomes its
                    // only input. For example, inputs [A,B,C] with B at 1 become [A,N,C], and
                    // N.inputs becomes [B]. Any inputs the pasted XML carried were cleared above.
                    int pos=fc.getInputs().indexOf(receivingFunction);
                    fc.getInputs().set(pos,newFunc);
                    newFunc.getInputs().add(receivingFunction);

                    Treeitem newTI=createFunctionTreeitem(newFunc,receivingViewInfo,true);

                    // The new item goes in at the same index, so the receiving item moves to pos+1
                    // until it is re-parented below.
                    parentTI.getTreechildren().getChildren().add(pos,newTI);

                    new Treechildren().setParent(newTI);
                    // Giving the receiving item a new parent also removes it from the old parent's
                    // children, leaving only the new item at pos.
                    receivingTI.setParent(newTI.getTreechildren());

                    // remember to revalidate
                    revalidateView(receivingViewInfo,receivingFunction);

                    // in case it's a problem that needs to be visible now
                    updateProblemPanelAfterAddingSomething(receivingViewInfo);

                }
                else
                    Messagebox.show("Nothing to Paste");

            }});



        mi=new Menuitem("Insert Function Expression");
        mi.setParent(ret);
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws Exception {

                insertClicked();
            }});

        functionDeleteMI=new Menuitem("Delete");
        functionDeleteMI.setParent(ret);
        functionDeleteMI.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                // delete from tree and parent data

                Treeitem tiToDelete=viewTree.getSelectedItem();
                // The parent is found through the tree. Removal from its inputs drops the first
                // equal element, and setParent(null) detaches the item from the tree.
                Function funcToDelete=(Function) tiToDelete.getValue();
                FunctionContainer funcParent=(FunctionContainer) tiToDelete.getParentItem().getValue();
                // The parent is marked as changed before its inputs are altered.
                setChanged(funcParent);
                funcParent.getInputs().remove(funcToDelete);
                tiToDelete.setParent(null);

                revalidateView(funcParent);

                removeAnyFunctionProperties();
            }});

        new Menuseparator().setParent(ret);

        mi=new Menuitem("Move up");
        mi.setParent(ret);
        functionMoveUpMI=mi;
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                Function function=(Function) viewTree.getSelectedItem().getValue();
                setChanged(function);
                Object parent=(viewTree.getSelectedItem().getParentItem().getValue());
                int pos=-1;
                if (parent instanceof Function)
                {
                    Function f=(Function )parent;
                    // The function is removed, then reinserted one place earlier. For example,
                    // [A,B,C] with B at 1 becomes [A,C] and then [B,A,C]. pos must be above 0,
                    // which onOpen ensures by disabling Move up for the first item.
                    pos=f.getInputs().indexOf(function);
                    f.getInputs().remove(pos);
                    (f).getInputs().add(pos-1, function);
                }
                else {
                    ViewInfo v=(ViewInfo )parent;
                    pos=v.getInputs().indexOf(function);
                    v.getInputs().remove(pos);
                    (v).getInputs().add(pos-1, function);
                }

                Treechildren parentTC = ((Treechildren ) viewTree.getSelectedItem().getParent());
                // The item at pos is taken out and put back before its former upper neighbour,
                // mirroring the inputs change.
                Treeitem ti = (Treeitem) (parentTC.getChildren().get(pos));
                parentTC.removeChild(ti);
                parentTC.insertBefore(ti, (Component)(parentTC.getChildren().get(pos-1)));

                // remember to revalidate
                if (parent instanceof Function)
                    revalidateView((Function) parent);
                else
                    revalidateView((ViewInfo) parent,function);

                showProblemsPanel(function);
            }});



        mi=new Menuitem("Move down");
        mi.setParent(ret);
        functionMoveDownMI=mi;
        mi.addEventListener("onClick", new EventListener() {

            @Override
            public void onEvent(Event event) throws UiException, IOException {

                Function function=(Function) viewTree.getSelectedItem().getValue();
                setChanged(function);
                Object parent=(viewTree.getSelectedItem().getParentItem().getValue());
                int pos=-1;
                if (parent instanceof Function)
                {
                    Function f=(Function )parent;
                    // The function is reinserted one place later. For example, [A,B,C] with B at 1
                    // becomes [A,C] and then [A,C,B]. The last item cannot move down because
                    // onOpen disables the command.
                    pos=f.getInputs().indexOf(function);
                    f.getInputs().remove(pos);
                    (f).getInputs().add(pos+1, function);
                }
                else {
                    ViewInfo v=(ViewInfo )parent;
                    pos=v.getInputs().indexOf(function);
                    v.getInputs().remove(pos);
                    (v).getInputs().add(pos+1, function);
                }


                Treechildren parentTC = ((Treechildren ) viewTree.getSelectedItem().getParent());
                // The lower neighbour is moved up in front of the selection, which gives the same
                // swap as on the inputs list.
                Treeitem ti = (Treeitem) (parentTC.getChildren().get(pos+1));
                parentTC.removeChild(ti);
                parentTC.insertBefore(ti, (Component)(parentTC.getChildren().get(pos)));

                // remember to revalidate
                if (parent instanceof Function)
                    revalidateView((Function) parent);
                else
                    revalidateView((ViewInfo) parent,function);

                showProblemsPanel(function);
            }});



        // function popup menu events

        ret.addEventListener("onOpen", new EventListener () {

            @Override
            public void onEvent(Event ev) {

                OpenEvent event=(OpenEvent) ev;
                if (event.isOpen())
                {
                    if (viewTree.getSelectedItem() == null)
                        return;

                    // Paste is shown only while the clipboard holds XML text.
                    functionPasteMenu.setVisible((getDesktop().getAttribute("clipboard") instanceof String));

                    // The selected item's siblings decide the move commands. With only one child,
                    // neither move is possible.
                    List<?> parentTC=viewTree.getSelectedItem().getParent().getChildren();
                    if (parentTC.size() == 1)
                    {
                        functionMoveUpMI.setDisabled(true);
                        functionMoveDownMI.setDisabled(true);
                    }
                    else if (parentTC.indexOf(viewTree.getSelectedItem()) == 0)
                    {
                        functionMoveUpMI.setDisabled(true);
                        functionMoveDownMI.setDisabled(false);
                    }
                    else if (parentTC.indexOf(viewTree.getSelectedItem()) == (parentTC.size()-1))
                    {
                        functionMoveUpMI.setDisabled(false);
                        functionMoveDownMI.setDisabled(true);
                    }
                    else
                    {
                        functionMoveUpMI.setDisabled(false);
                        functionMoveDownMI.setDisabled(false);
                    }

                    Function func = (Function) viewTree.getSelectedItem().getValue();
                    // "then", In and Do items are fixed parts of their parent, so they cannot be
                    // deleted, cut, copied or moved. The else branch leaves the move commands as
                    // set above.
                    if (func.getName().equals("then") || (func instanceof InFunction) || ((func instanceof DoFunction)))
                    {
                        functionDeleteMI.setDisabled(true);
                        functionCutMI.setDisabled(true);
                        functionCopyMI.setDisabled(true);
                        functionMoveUpMI.setDisabled(true);
                        functionMoveDownMI.setDisabled(true);
                    }
                    else
                    {
                        functionDeleteMI.setDisabled(false);
                        functionCutMI.setDisabled(false);
                        functionCopyMI.setDisabled(false);
                    }

                    // load the add menu for correct functions allowed to add
                    List<Pair<String,Integer>> functionsAllowedToAdd=func.getFunctionsAllowedToAdd();
                    if (functionsAllowedToAdd != null)
                    {
                        // Only one of functionAddMenu and disabledFunctionAddMenu is in the popup
                        // at a time. Swapping them at the same index keeps "Add" in place.
                        if (functionAddMenu.getParent() == null)
                        {
                            List<Component> parentChildren=disabledFunctionAddMenu.getParent().getChildren();
                            int pos=parentChildren.indexOf(disabledFunctionAddMenu);

                            parentChildren.remove(disabledFunctionAddMenu);
                            parentChildren.add(pos,functionAddMenu);
                        }

                        // The allowed functions depend on the selected function, so the list is
                        // rebuilt on each open.
                        addMenuPopup.getChildren().clear();

                        for (Pair<String,Integer> f : functionsAllowedToAdd)
                        {
                            final Menuitem addMI=new Menuitem(f.getFirst());

                            // if the position isn't set, use -1 to add at the end
                            String POSITION="position";
                    		// The position is kept on the menu item itself and read back as an
                    		// Integer when it is clicked.
                    		addMI.setAttribute(POSITION,
                                               f.getSecond() != null ? f.getSecond()
                                                                     : -1);

                    		addMI.setParent(addMenuPopup);
                    		addMI.addEventListener("onClick", new EventListener(){
                    			@Override
                                public void onEvent(Event event) throws Exception{

                    			    // The label is turned into an empty element. For example, "if"
                    			    // becomes "<if />".
                    			    Function newFunc=FunctionUtils.getOuterFunction("<"+addMI.getLabel()+" />");

                    			    // func is the function that was selected when the menu opened,
                    			    // not at the time of the click.
                    			    setChanged(func);

                    			    int pos = (Integer) addMI.getAttribute(POSITION);
                    			    if (pos < 0)
                    			            func.getInputs().add(newFunc);
                    			    else
                    			        func.getInputs().add(pos, newFunc);

                    			    // remember to revalidate
                    			    revalidateView(getView(func),newFunc);

                                    // A leaf item has no Treechildren yet, so one is created
                                    // before the node is added.
                                    Treechildren tc=viewTree.getSelectedItem().getTreechildren();
                                    if (tc == null)
                                    {
                                        tc=new Treechildren();
                                        tc.setParent(viewTree.getSelectedItem());
                                    }

                            	    // The same position, -1 included, is passed on so the tree
                            	    // order matches the inputs order.
                            	    addFunctionTreeNode(tc, newFunc,true,pos,getView(func));

                            	    showProblemsPanel(func);
                            }});

                        }
                    }
                    else
                    {
                        // Functions with no allowed additions get the plain "Add" item, which has
                        // no listener.
                        if (disabledFunctionAddMenu.getParent() == null)
                        {
                            List<Component> parentChildren=functionAddMenu.getParent().getChildren();
                            int pos=parentChildren.indexOf(functionAddMenu);

                            functionAddMenu.setParent(null);
                            parentChildren.add(pos,disabledFunctionAddMenu);
                        }
                    }
                }
            }});


        return ret;
    }


    /**
     * Maps tree values (ViewInfo here) to their tree items, so icons can be refreshed.
     */
    Map<Object,Treeitem> treeItemMap=new HashMap<Object,Treeitem>();

    Menu functionPasteMenu;
    Menuitem functionMoveUpMI;
    Menuitem functionMoveDownMI;
    Menuitem functionDeleteMI;
    Menuitem functionCutMI;
    Menuitem functionCopyMI;
    Tree viewTree;

    private Menu functionAddMenu;
    private Menupopup addMenuPopup;
    /**
     * Has no listener. It stands in for functionAddMenu when the selected function allows nothing
     * to be added.
     */
    Menuitem disabledFunctionAddMenu=new Menuitem("Add");


}
