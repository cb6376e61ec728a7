package com.sl.surveyor.ui.view;
import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.impl.AnnotateFunction;
import com.sl.surveyor.functions.impl.ChartFunction;
import com.sl.surveyor.functions.impl.DoFunction;
import com.sl.surveyor.functions.impl.ElseFunction;
import com.sl.surveyor.functions.impl.GetObjectDataFunction;
import com.sl.surveyor.functions.impl.GetSpreadsheetDataFunction;
import com.sl.surveyor.functions.impl.IChartFunction;
import com.sl.surveyor.functions.impl.IfFunction;
import com.sl.surveyor.functions.impl.InFunction;
import com.sl.surveyor.functions.impl.LoopFunction;
import com.sl.surveyor.functions.impl.PropertyFunction;
import com.sl.surveyor.functions.impl.SelectorFunction;
import com.sl.surveyor.functions.impl.SimpleDataFunction;
import com.sl.surveyor.functions.impl.ThenFunction;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorWindow;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.Licensing;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.DropEvent;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Html;
import org.zkoss.zul.LayoutRegion;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Window;

public class ManageViewsWindow extends SurveyorWindow {

  private static final Logger logger = LoggerFactory.getLogger(ManageViewsWindow.class);

  Map<Object, Treeitem> treeItemMap = new HashMap<Object, Treeitem>();

  Menuitem viewPreviewMI;

  Toolbarbutton viewPreviewB, viewXmlB;

  Tree viewTree;

  private String reviewMode = "full";

  private LayoutRegion problemPanel;

  private boolean authorMode;

  void setHtmlTooltip(Treeitem ti, String tooltip) {

    // A null, empty or whitespace-only tooltip clears any existing tooltip instead of building an
    // empty popup.
    if (tooltip == null || tooltip.trim().length() == 0) {
      ti.setTooltip("");
      return;
    }

    Popup popup = new Popup();
    popup.setStyle("background:lightyellow");
    popup.setWidth("350px");
    Html html = new Html(tooltip);
    html.setParent(popup);
    Component tc = getTreeCell(ti);
    // The popup is attached to the item's tree cell so that it belongs to the same page as the
    // item it describes.
    popup.setParent(tc);
    ti.setTooltip(popup);

  }

  /*
   * Creates a single function-related Treeitem with the supplied Function
   * object as value.
   */
  private Treeitem createFunctionTreeitem(final Function f, ViewInfo v, boolean isOpen) throws IOException {

    Treeitem ti = new Treeitem();
    ti.setValue(f);
    ti.setOpen(isOpen);
    // Keyed by the Function object itself, so a later lookup of any function, such as a Loop's Do
    // block, finds its Treeitem; adding the same Function twice keeps only the newest item.
    treeItemMap.put(f, ti);

    Treerow tr = new Treerow();
    tr.setParent(ti);

    if (authorMode) {
      // The context menu is only offered when authoring; read-only trees get none.
      ti.setContext("functionTreePopup");
    }

    String label = getFunctionTreeLabel(f);
    Treecell functionTC = new Treecell();
    functionTC.setLabel(label);
    functionTC.setParent(tr);

    setFunctionTreeitemStyle(f, functionTC);
    setFunctionIcon(ti, v);

    // The drop types accepted depend on the kind of function.
    if (authorMode) {
      // Data-producing functions also accept properties, selectors and annotations; a
      // PropertyFunction gets no droppable types at all, so nothing can be dropped onto it.
      if (f instanceof SimpleDataFunction || f instanceof GetSpreadsheetDataFunction || f.getName().equals("get-sql-data")) {
        functionTC.setDroppable("property,function,selector, annotation");
      } else if (!(f instanceof PropertyFunction)) {

        if (f instanceof ChartFunction) {
          functionTC.setDroppable("data-function,function,annotation");
        } else if (f instanceof IChartFunction) {
          functionTC.setDroppable("data-function,function");
        } else if (f instanceof AnnotateFunction) {
          functionTC.setDroppable("data-function,function");
        } else {
          functionTC.setDroppable("data-function,function");
        }
      }
    }

    functionTC.addEventListener("onDrop", new EventListener() {

      public void onEvent(Event ev) throws UiException, JDOMException, IOException {

        // Authoring is checked again on every drop, not only when the droppable types are set.
        requireAuthoring();
        DropEvent event = (DropEvent) ev;

        setChanged(f);
        // The dragged component must be a Listitem whose value is the function's XML string;
        // anything else fails the cast.
        String funcXML = (String) ((Listitem) event.getDragged()).getValue();
        Function newFunc = FunctionUtils.getOuterFunction(funcXML);

        String dropAction = null;
        final String DROP_AS_PARENT = "Drop as Parent";
        final String DROP_AS_CHILD = "Drop as Child";

        // By default, simple functions are dropped as children of
        // the current item.
        dropAction = DROP_AS_CHILD;

        // If user held down shift or alt key (together with the left button),
        // assume that they want to drop the function ABOVE the current one
        // (e.g. to make the new function into a filter for this one, whereas
        // normally, they're dropping it under this one as a child).
        if (event.getKeys() == 258 || event.getKeys() == 260) {
          dropAction = DROP_AS_PARENT;
        }

        // Only the first matching branch applies, and it overrides the shift/alt choice above, so
        // the type of the dropped function is checked before the type of the target.
        if (newFunc instanceof PropertyFunction || newFunc instanceof SelectorFunction || newFunc instanceof SimpleDataFunction) {
          // Properties, selectors and simple data functions always go in as children.
          dropAction = DROP_AS_CHILD;
        } else if (f instanceof InFunction || f instanceof DoFunction || f instanceof ThenFunction || f instanceof ElseFunction) {
          // No matter which action the user chose, these functions
          // are always dropped as children of the target item.
          dropAction = DROP_AS_CHILD;
        } else if (f instanceof SimpleDataFunction) {
          // A function dropped on a simple data function becomes its parent.
          dropAction = DROP_AS_PARENT;
        } else if (newFunc instanceof AnnotateFunction) {
          if (f instanceof SimpleDataFunction || f instanceof GetSpreadsheetDataFunction) {
            // Annotations wrap data functions as their parent.
            dropAction = DROP_AS_PARENT;
          }
        }

        // Set the default insertion position, if the new function is going into
        // the inputs collection of the current function.
        int insertPosition = -1;

        // Special handling for IF functions: when dropping onto an IF function,
        // the new function is inserted before its THEN function.
        if (f instanceof IfFunction) {
          // Only the first THEN input counts; if there is none, insertPosition stays -1 and the
          // new function is appended.
          for (Function func : f.getInputs()) {
            if (func instanceof ThenFunction) {
              insertPosition = f.getInputs().indexOf(func);
              break;
            }
          }
        }

        if (DROP_AS_PARENT.equals(dropAction)) {

          // The newly-dropped Function is going to be dropped in between the earlier treeItem and its parent.

          Treeitem receivingTI = (Treeitem) ti.getParentItem();

          // Get the position of the current item, relative to the parent.
          int pos = -1;
          if (receivingTI.getValue() instanceof ViewInfo) {
            // pos is the old item's index in the parent's inputs, taken before it is removed, so
            // the new function lands in exactly the same slot.
            pos = ((ViewInfo) receivingTI.getValue()).getInputs().indexOf(ti.getValue());
          } else if (receivingTI.getValue() instanceof Function) {
            pos = ((Function) receivingTI.getValue()).getInputs().indexOf(ti.getValue());
          }
          Treechildren receivingTC = (Treechildren) receivingTI.getTreechildren();

          Treeitem newFuncTI = null;

          Treechildren tmpTC = new Treechildren();
          // The node is built in a throwaway container so that its Treeitem can be taken out and
          // inserted at a computed position.
          addFunctionTreeNode(tmpTC, newFunc, true, getView(f));
          newFuncTI = (Treeitem) tmpTC.getChildren().get(0);

          if (receivingTI.getValue() instanceof ViewInfo) {

            ViewInfo v = (ViewInfo) receivingTI.getValue();
            v.getInputs().remove(ti.getValue());
            receivingTC.removeChild(ti);
            // Example: inputs [A, B, C] with B dropped on gives pos 1; after removal [A, C], then
            // add(1, new) gives [A, new, C].
            v.getInputs().add(pos, newFunc);
          } else {
            // This means that the parent is actually a Function, and NOT
            // a ViewInfo object.
            Function f = (Function) receivingTI.getValue();
            f.getInputs().remove(ti.getValue());
            receivingTC.removeChild(ti);
            f.getInputs().add(pos, newFunc);
          }

          // Insert the new Treeitem into the output location.
          if (receivingTC.getChildren().size() == pos) {
            receivingTC.appendChild(newFuncTI);
          } else {
            receivingTC.insertBefore(newFuncTI, (Component) receivingTC.getChildren().get(pos));
          }

          if (newFunc instanceof LoopFunction) {
            // For a Loop, the existing function becomes a child of the
            // DoFunction that the Loop holds as its second input.
            DoFunction doFunction = (DoFunction) newFunc.getInputs().get(1);
            doFunction.getInputs().add((Function) ti.getValue());
            Treechildren doTC = new Treechildren();
            // This relies on treeItemMap holding the Do function's item; createFunctionTreeitem
            // registers every function item it builds.
            doTC.setParent(treeItemMap.get(doFunction));
            doTC.appendChild(ti);
            revalidateView(getView(doFunction), doFunction);
          } else if (newFunc instanceof IfFunction) {
            // Similarly, for an If statement the existing function
            // goes into the THEN block.
            Function thenFunction = (Function) newFunc.getInputs().get(0);
            thenFunction.getInputs().add((Function) ti.getValue());
            Treechildren doTC = new Treechildren();
            doTC.setParent(treeItemMap.get(thenFunction));
            doTC.appendChild(ti);
          } else {
            // normally, the old moved child function moves as a child
            // into the new item
            newFunc.getInputs().add((Function) ti.getValue());
            // A freshly built item may have no children container yet.
            if (newFuncTI.getTreechildren() == null) {
              new Treechildren().setParent(newFuncTI);
            }
            newFuncTI.getTreechildren().appendChild(ti);
            revalidateView(getView(newFunc), newFunc);
          }

          // Update the ProblemPanel, if it is currently displayed and affected by this change.
          updateProblemPanelAfterAddingSomething(getView(newFunc));

          return;
        }

        // Otherwise the new Function becomes a child of the item which
        // received the drop.

        if (insertPosition == -1) {
          f.getInputs().add(newFunc);
        } else {
          // Example: IF inputs [X, THEN, ELSE] give insertPosition 1, so the new function goes in
          // before THEN, and THEN shifts to 2.
          f.getInputs().add(insertPosition, newFunc);
        }

        // First locate the parent item in the Tree
        // (navigate up from the cell to the row, then to the item).
        Treeitem functionItemTI = (Treeitem) event.getTarget().getParent().getParent();

        if (newFunc instanceof SelectorFunction) {
          ObjectType type = null;

          Function parentFunc = (Function) functionItemTI.getValue();
          if (parentFunc instanceof InFunction) {
            type = (ObjectType) parentFunc.getPropertyValue("object-type");
          } else if (parentFunc instanceof GetObjectDataFunction) {
            type = (ObjectType) parentFunc.getPropertyValue("object-type");
          }

          // Expand the ObjectType into a List of its type parts, from the
          // leaf up to (but not including) the root, and preset the new
          // selector for the first part that no sibling selector covers yet.
          if (type != null) {
            List<String> typeParts = new ArrayList<String>();
            ObjectType t = type;
            // typeParts runs from the leaf upward. Example: leaf L under M under the root gives
            // [L, M].
            while (!t.isRoot()) {
              typeParts.add(t.getName());
              t = t.getParent();
            }

            for (String part : typeParts) {
              boolean selectorSpecifiedForThisPart = false;
              for (Function siblingFunc : parentFunc.getInputs()) {
                // Skip over non-selectors and ourself
                if (!(siblingFunc instanceof SelectorFunction) || siblingFunc == newFunc) {
                  continue;
                }

                String typeName = (String) siblingFunc.getPropertyValue("name");
                if (typeName != null && typeName.equals(part)) {
                  selectorSpecifiedForThisPart = true;
                  break;
                }
              }

              // Only the first uncovered part is preset. If every part is already covered, the new
              // selector keeps its defaults.
              if (!selectorSpecifiedForThisPart) {
                ((PropertyDef) newFunc.getProperties().get("name")).moveToMode(PropertyMode.PRESET, part);
                // The SYSTEM part gets no "*" match preset.
                if (!part.equals(ObjectType.SYSTEM.getName())) {
                  ((PropertyDef) newFunc.getProperties().get("match")).moveToMode(PropertyMode.PRESET, "*");
                }
                break;
              }
            }
          }
        }

        // Add the Function to the DOM
        revalidateView(getView(f), f);
        functionItemTI.setOpen(true);
        Treechildren newTC = functionItemTI.getTreechildren();
        // The container is created only when the item has no children yet.
        if (newTC == null) {
          newTC = new Treechildren();
          newTC.setParent(ti);
        }

        addFunctionTreeNode(newTC, newFunc, false, insertPosition, getView(f));

        // Update the ProblemPanel, if it is currently displayed and affected by this change.
        updateProblemPanelAfterAddingSomething(getView(f));
      }
    });

    return ti;
  }

  private void setFunctionTreeitemStyle(Function f, Treecell functionTC) {
    String style = "white-space: nowrap;";

    String desc = (String) f.getPropertyValue("description");
    if (desc != null) {
      setHtmlTooltip((Treeitem) functionTC.getParent().getParent(), desc);
      // The italic blue style marks functions that have a description tooltip.
      style += "font-style:italic; color:blue;";
    }

    functionTC.setStyle(style);
  }

  /**
   * Something was added to the tree, so the ProblemPanel is refreshed if it is
   * showing problems that the addition may affect.
   *
   * @param viewOfNewItem the view into which the new item was added.
   */
  private void updateProblemPanelAfterAddingSomething(ViewInfo viewOfNewItem) {

    Treeitem selectedTreeItem = viewTree.getSelectedItem();
    // With nothing selected, the panel is left as it is.
    if (selectedTreeItem == null) {
      return;
    }

    Object selectedItem = selectedTreeItem.getValue();
    Object existingProblemObj = problemPanel.getAttribute("object");
    if (existingProblemObj == null) {
      // The ProblemPanel isn't even displaying anything yet.
      return;
    }

    if (existingProblemObj instanceof ViewCategory) {

      // The ProblemPanel is displaying the problems of an entire Category; refresh it if the
      // new item was added to a view of that Category.
      ViewCategory cat = (ViewCategory) existingProblemObj;
      // The categories are compared by identity, not by name.
      if (viewOfNewItem.getCategory() == cat) {
        showProblemsPanel(cat);
      }

    } else if (existingProblemObj instanceof ViewInfo) {

      // The ProblemPanel is displaying the problems of a particular view.  We only update it if the
      // node was added to the SAME view to which the current problem set applies.
      if (viewOfNewItem == existingProblemObj) {

        if (selectedItem instanceof ViewInfo) {
          // The root of this view obviously needs to be updated.
          showProblemsPanel(viewOfNewItem, null);
        } else if (selectedItem instanceof Function) {
          // Update the problem list for the entire view, filtered onto the selected item.
          showProblemsPanel(viewOfNewItem, (Function) selectedItem);
        }
      }

    } else if (existingProblemObj instanceof Function) {

      // The ProblemPanel is displaying problems for a Function.  If the Function's enclosing
      // ViewInfo is the one to which the new item was added, the whole view's problems are shown.
      if (getView(existingProblemObj) == viewOfNewItem) {

        showProblemsPanel(viewOfNewItem, null);
      }
    }
  }

  /**
   * Saves all available view categories.
   */
  public void fileSaveChangesClicked() throws InterruptedException {
    requireAuthoring();
    // Every available category is saved, whether or not it changed.
    for (ViewCategory vc : getAvailableCategories()) {
      saveView(vc);
    }
  }

  /**
   * When a new category is created, updates the existing tree, and ensures that the new tree is inserted into the
   * correct alphabetical location (by name, ignoring case).
   *
   * @param newCategory  the new category that was added.
   * @param selectIt     true if the new category should be selected in the tree.
   * @return the Treeitem created for the ViewCategory.
   */
  Treeitem updateTreeWithNewCategory(ViewCategory newCategory, boolean selectIt) {
    Treeitem newTI = createCategoryTreeNode(newCategory);

    // Now we have to insert it in an alphabetical position.
    boolean inserted = false;

    for (Component c : viewTree.getTreechildren().getChildren()) {
      Treeitem existingTI = (Treeitem) c;
      // All top-level tree items are assumed to hold ViewCategory values.
      ViewCategory cat = (ViewCategory) existingTI.getValue();
      // The new item goes in before the first category whose name sorts after it. Example:
      // existing "Alpha", "delta" and new "charlie" gives the order Alpha, charlie, delta. Names
      // equal apart from case place the new one after the existing one.
      if (cat.getName().compareToIgnoreCase(newCategory.getName()) > 0) {
        viewTree.getTreechildren().insertBefore(newTI, existingTI);
        inserted = true;
        break;
      }
    }

    if (!inserted) {
      viewTree.getTreechildren().appendChild(newTI);
    }

    if (selectIt) {
      // Select the new category and display its properties panel
      // so that the user can modify the values.
      viewTree.selectItem(newTI);
      removeAnyFunctionProperties();
      showPropertiesPanel(newCategory);
    }

    return newTI;
  }

  /**
   * File - NewCategory
   * Just brings up a very simple window with a name box.
   */
  public void fileNewCategoryClicked() throws JDOMException, SuspendNotAllowedException, InterruptedException, IOException {
    requireAuthoring();

    Window w = (Window) Executions.createComponents("manage_views_newcat.zul", null, null);
    ZKUtils.doModal(w);
    viewTree.focus();
    if (ZKUtils.isCancelled(w, "name")) {
      return;
    }

    // Authoring is checked again after the modal dialog returns, so the category is only created
    // if authoring is still allowed at that point.
    requireAuthoring();
    String newName = (String) w.getAttribute("name");
    ViewCategory newCat = App.getViews().createCategory(newName);
    updateTreeWithNewCategory(newCat, true);
    throwNewCategoryEvent(newCat);
    ZKUtils.logUserAction("create category", newCat.getName());
  }

  /**
   * File - NewView
   * Brings up the window for creating a new view.
   */
  public void fileNewViewClicked() throws SuspendNotAllowedException, InterruptedException, JDOMException {
    requireAuthoring();

    // Find which category is selected (it might not be any).
    ViewCategory c = null;
    // This walks up from the selection to the nearest enclosing category. c stays null when
    // nothing is selected or no ancestor is a category.
    for (Treeitem ti = viewTree.getSelectedItem(); ti != null; ti = (Treeitem) ti.getParentItem()) {
      if (ti.getValue() instanceof ViewCategory) {
        c = (ViewCategory) ti.getValue();
        break;
      }
    }

    if (this.getAvailableCategories().isEmpty()) {
      Messagebox.show("You need to create a category first.");
      return;
    }

    // Use the category of the selected item by default.
    Window newViewWin = new CreateViewWindow(c, newViewObserver, getAvailableCategories());
    newViewWin.setPage(this.getPage());
    ((Textbox) newViewWin.getFellow("textTB")).focus();
    ZKUtils.doModal(newViewWin);
    viewTree.focus();
  }

  /**
   * File - RenameCategory
   * Renames the selected category.
   */
  public void fileRenameCategoryClicked() throws JDOMException, SuspendNotAllowedException, InterruptedException {
    requireAuthoring();

    // Find which category is selected (it might not be any).
    ViewCategory c = null;
    for (Treeitem ti = viewTree.getSelectedItem(); ti != null; ti = (Treeitem) ti.getParentItem()) {
      if (ti.getValue() instanceof ViewCategory) {
        c = (ViewCategory) ti.getValue();
        break;
      }
    }

    // c is null when no category encloses the selection.
    Window newWin = new RenameCategoryWindow(c, renameCategoryObserver, this.getAvailableCategories());
    newWin.setParent(this);
    ZKUtils.doModal(newWin);
  }

  /**
   * Displays whatever panel is appropriate for the current selection.
   *
   * @throws IOException if a properties panel could not be shown.
   */
  public void showSelectedTreeItem() throws IOException {
    // Function properties are cleared even when nothing is selected.
    removeAnyFunctionProperties();

    if (viewTree.getSelectedItem() == null) {
      return;
    }

    Object treeObj = viewTree.getSelectedItem().getValue();

    if (!this.isAuthoringEnabled()) {
      // Only views and functions can be previewed or shown as XML, and each action also needs its
      // own license capability.
      boolean hasView = treeObj instanceof ViewInfo || treeObj instanceof Function;
      boolean canPreview = hasView && Licensing.hasCapability(LicenseCapability.VIEW_EXECUTE);
      boolean canViewXml = hasView && Licensing.hasCapability(LicenseCapability.VIEW_BROWSE);
      viewPreviewB.setDisabled(!canPreview);
      viewPreviewMI.setDisabled(!canPreview);
      viewXmlB.setDisabled(!canViewXml);
      // Without authoring, no properties panel is shown.
      return;
    } else if (treeObj instanceof Function) {
      showPropertiesPanel((Function) treeObj);
    } else if (treeObj instanceof ViewInfo) {
      ViewInfo vi = (ViewInfo) treeObj;
      if (logger.isDebugEnabled()) {
        logger.debug("Selected ViewInfo id={}, hash-code={}", vi.getId(), vi.hashCode());
      }
      showPropertiesPanel(vi);
    } else if (treeObj instanceof ViewCategory) {
      showPropertiesPanel((ViewCategory) treeObj);
    }
  }

  public void reviewClicked(Event ev) throws IOException {
    Menuitem quickReviewMI = (Menuitem) ev.getTarget();

    if (quickReviewMI.isChecked()) {
      // A checked menu item means quick review; unchecking it goes back to full.
      reviewMode = "quick";
    } else {
      reviewMode = "full";
    }

    // Trigger a properties panel display (for a new mode)
    if (viewTree.getSelectedItem() != null) {
      // This redisplays the selection so that the panel reflects the new review mode.
      showSelectedTreeItem();
    }
  }

  public void fileExportClicked() throws SuspendNotAllowedException, InterruptedException {
    // Export is gated by the VIEW_EXPORT license capability rather than by authoring.
    Licensing.requireCapability(LicenseCapability.VIEW_EXPORT);

    Window w = (Window) Executions.createComponents("manage_views_export.zul", null, null);
    ZKUtils.doModal(w);
    viewTree.focus();
  }
}
