/*
 * Read-only drop-down whose popup holds a tree: buildTree fills the tree from the roots' children,
 * pruning branches that hold nothing selectable, and a pick in the tree stores the node, shows its
 * text and path, closes the popup and posts "onChange". Subclasses supply isSelectable and getText
 * and call buildTree only after setting the fields those read. The constructor already calls
 * getText through showSelected, before any subclass field is set.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Bandbox;
import org.zkoss.zul.Bandpopup;
import org.zkoss.zul.Tree;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;

/**
 * A drop-down that shows the chosen node of a tree and offers the tree in its popup. Only the
 * nodes that {@link #isSelectable} accepts can be chosen; the other nodes are listed only where
 * they lead to selectable ones. Choosing a node posts "onChange".
 */
abstract class TreeNodeSelector<T extends TreeNode<T>> extends Bandbox
{
	private static final long serialVersionUID = 1L;

	private final Tree tree = new Tree();

	private T selected;

	TreeNodeSelector(T current)
	{
		this.selected = current;
		setReadonly(true);
		setAutodrop(true);
		Bandpopup popup = new Bandpopup();
		popup.setParent(this);
		tree.setWidth("350px");
		tree.setHeight("300px");
		tree.setParent(popup);
		tree.addEventListener(Events.ON_SELECT, new EventListener<Event>()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void onEvent(Event event) throws Exception
			{
				Treeitem ti = tree.getSelectedItem();
				// Picking a node that cannot be chosen, such as a folder shown only as a way down,
				// changes nothing.
				if (ti == null || !isSelectable((T) ti.getValue()))
				{
					return;
				}
				selected = (T) ti.getValue();
				showSelected();
				close();
				Events.postEvent(new Event(Events.ON_CHANGE, TreeNodeSelector.this, selected));
			}
		});
		showSelected();
	}

	/** Whether the node can be chosen. */
	abstract boolean isSelectable(T node);

	/** The text shown for the chosen node. */
	abstract String getText(T node);

	/** The icon of the node in the tree, or null. */
	String getImage(T node)
	{
		return null;
	}

	T getSelected()
	{
		return selected;
	}

	/** Lists the nodes below the roots (the roots themselves are not listed). */
	void buildTree(List<T> roots)
	{
		// Clearing first lets buildTree run again to rebuild the whole tree.
		tree.getChildren().clear();
		Treechildren tc = new Treechildren();
		tc.setParent(tree);
		for (T root : roots)
		{
			if (root != null)
			{
				addChildren(tc, root);
			}
		}
	}

	/** Adds the items of the node's children; true if any of them can be chosen. */
	private boolean addChildren(Treechildren parent, T node)
	{
		List<T> children = new ArrayList<T>(node.getChildren());
		Collections.sort(children, new TreeNodeComparator());
		boolean any = false;
		for (T child : children)
		{
			Treeitem ti = new Treeitem(child.getName(), child);
			String image = getImage(child);
			if (image != null)
			{
				ti.setImage(image);
			}
			Treechildren tc = new Treechildren();
			tc.setParent(ti);
			// Children are built first, so the item is kept when anything below it can be chosen,
			// even if it cannot be chosen itself.
			boolean below = addChildren(tc, child);
			if (tc.getChildren().isEmpty())
			{
				// An empty Treechildren would give a leaf an expand control, so it is removed.
				tc.detach();
			}
			boolean selectable = isSelectable(child);
			if (!below && !selectable)
			{
				continue;
			}
			ti.setParent(parent);
			boolean onPath = selected != null && isAncestorOrSelf(child, selected);
			// Branches leading to the chosen node open so it is visible when the popup drops; the
			// chosen node itself stays closed.
			ti.setOpen(onPath && !child.equals(selected));
			if (selectable && child.equals(selected))
			{
				ti.setSelected(true);
			}
			any = true;
		}
		return any;
	}

	private static boolean isAncestorOrSelf(TreeNode<?> node, TreeNode<?> n)
	{
		String path = node.getPath();
		String other = n.getPath();
		// The "/" boundary keeps "/a/b" from counting as an ancestor of "/a/bc", while "/a/b/c"
		// counts.
		return other.equals(path) || other.startsWith(path.endsWith("/") ? path : path + "/");
	}

	private void showSelected()
	{
		setValue(selected == null ? "" : getText(selected));
		setTooltiptext(selected == null ? null : selected.getPath());
	}
}
