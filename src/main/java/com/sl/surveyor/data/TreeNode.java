package com.sl.surveyor.data;

import com.sl.surveyor.ui.UIUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

/** A named node in a tree, addressed by "/"-separated paths. */

public abstract class TreeNode<T extends TreeNode<T>> implements Serializable, Comparable<TreeNode<T>>, Iterable<T> {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(TreeNode.class);

	/** Part of the path */
	private String name;
	private String description;

	private List<T> children;
	protected transient T parent;

	public TreeNode(String name, T parent) {
		this.name = name;
		description = null;
		// This runs inside the constructor, before subclass field initializers, so an override of
		// buildChildren must not read subclass fields.
		children = buildChildren();
		this.parent = parent;
		if (parent != null) {
			// The node registers through add, which throws IllegalArgumentException if the parent
			// already has a child with this name. The name is assigned first so that validateNode
			// and getPath can use it.
			parent.add(getValue());
		}
	}

	protected List<T> buildChildren() {
		return new ArrayList<>(2);
	}

	/** Construct a new root with no parent. */
	public TreeNode(String name) {
		this(name, null);
	}

	public TreeNode(T other) {
		this.name = other.getName();
		this.description = other.getDescription();
		this.children = buildChildren();
		// The copy takes the other node's parent but is not added to that parent's children.
		this.parent = other.getParent();
	}

	/** Deep copy */
	protected void copyChildren(TreeNode<T> other) {
		for (T child : other) {
			T newChild = child.copy(true);
			children.add(newChild);
			newChild.setParent(this.getValue());
		}
	}

	/** Copy the name and description of the other node to this node. */
	protected final synchronized void copyTreeNodePersistedState(T other) {
		TreeNode<T> source = (TreeNode<T>) other;
		this.name = source.name;
		this.description = source.description;
	}

	/**
	 * Replace the children of this node with the given nodes, making this node their parent.
	 */
	protected final synchronized void replaceChildrenPersisted(List<T> replacement) {
		// Unlike addQuietly, this skips validateNode, so duplicate names in the replacement are
		// not rejected.
		children.clear();
		for (T child : replacement) {
			child.setParent(getValue());
			children.add(child);
		}
	}

	/**
	 * Create a copy of this node. If deep is true, the children are copied as well.
	 */
	public T copy(boolean deep) {
		T ret = copyInstance();
		if (deep) {
			ret.copyChildren(this);
		}
		return ret;
	}

	protected abstract T copyInstance();

	/** Copy the name and description from the other node into this one. Returns a set of the properties that changed as the result of the update. */
	public synchronized Collection<String> updateState(T other) {
		if (isRoot()) {
			logger.warn("Can't update the properties of the root node.");
			return Collections.emptySet();
		}
		int index = getParent().indexOf(getValue());
		// The new name is checked against the siblings before anything changes. This node's own
		// index is skipped, so keeping the same name is not a clash; a real clash throws and
		// leaves the node untouched.
		getParent().validateNode(other, index, true);
		Collection<String> changedProperties = new HashSet<String>();
		if (setName(other.getName())) {
			changedProperties.add("name");
		}
		if (setDescription(other.getDescription())) {
			changedProperties.add("description");
		}
		return changedProperties;
	}

	/** Return the name of the node (which is also the last element of the path). */
	public String getName() {
		return name;
	}

	public boolean setName(String name) {
		if (!Objects.equals(name, this.name)) {
			this.name = name;
			return true;
		}
		return false;
	}

	/** Return the path of the node in the tree, separated using "/" characters. The root is defined to be "/". */
	public String getPath() {
		if (parent == null) {
			return "/";
		}
		String ppath = parent.getPath();
		// Only the root's path ends in "/", and this check avoids producing "//" for its children.
		// For example, the root gives "/", child a gives "/a" and grandchild b gives "/a/b"; the
		// root's own name never appears.
		if (!ppath.endsWith("/")) {
			ppath += "/";
		}
		return ppath + name;
	}

	public T getValue() {
		return (T) this;
	}

	/**
	 * Return a list of the children. The returned list is immutable, but the children are mutable.
	 */
	public final List<T> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Return the number of children. */
	public int size() {
		return children.size();
	}

	public boolean isEmpty() {
		return children.isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		return getChildren().iterator();
	}

	/** Return the index of the given child. Returns -1 if it is not a child of this node. */
	public int indexOf(T o) {
		return children.indexOf(o);
	}

	/** Move the child one position up among the children. Returns its previous position, or -1 if it was not moved. */
	public int moveUp(T o) {
		int pos = indexOf(o);
		if (pos > 0) {
			// Removing first means the name check on reinsertion no longer sees o itself. For
			// example, o at position 2 moves to 1, and 2 is returned.
			removeQuietly(pos);
			pos--;
			addQuietly(o, pos);
			return pos + 1;
		}
		return -1;
	}

	/** Move the child one position down among the children. Returns its previous position, or -1 if it was not moved. */
	public int moveDown(T o) {
		int pos = indexOf(o);
		if (pos >= 0 && pos < size() - 1) {
			removeQuietly(pos);
			pos++;
			addQuietly(o, pos);
			return pos - 1;
		}
		return -1;
	}

	public void moveTo(T newParent) {
		// remove leaves the node's parent field unchanged; add then points it at newParent.
		T oldParent = this.getParent();
		int index = oldParent.indexOf(getValue());
		oldParent.remove(this.getValue());
		try {
			newParent.add(getValue());
		} catch (IllegalArgumentException e) {
			if (index >= 0) {
				oldParent.addQuietly(getValue(), index);
			}
			throw e;
		}
	}

	/**
	 * Remove the child at the given index.
	 */
	public T remove(int index) {
		return removeQuietly(index);
	}

	/**
	 * Remove the child at the given index from the children list.
	 */
	protected final T removeQuietly(int index) {
		return children.remove(index);
	}

	public boolean remove(T child) {
		int index = indexOf(child);
		// indexOf relies on equals, so any node whose path matches a child's path is found, not
		// only the same instance.
		return index >= 0 && (remove(index) != null);
	}

	public String getUniqueChildName(String proposedName) {
		if (get(proposedName) != null) { // Generate unique name
			Collection<String> existingNames = new HashSet<String>(children.size());
			for (T child : children) {
				existingNames.add(child.getName());
			}
			proposedName = UIUtils.getUniqueName(proposedName, existingNames, 99);
		}
		return proposedName;
	}

	/** Return the given child. */
	public T get(int i) {
		return children.get(i);
	}

	/** @return the first of 0 or more children with the given name; null if there is no match */
	public T get(String childName) {
		T ret = null;
		for (T m : children) {
			if (m.getName().equals(childName)) {
				ret = m;
				break;
			}
		}
		return ret;
	}

	/**
	 * Return the descendant reached by following the given (non null) names.
	 */
	protected T get(String[] childNames) {
		// childNames must not be empty; getByPath handles the empty path before it splits.
		T thisChild = get(childNames[0]);
		if (thisChild != null && childNames.length != 1) {
			String[] names = Arrays.copyOfRange(childNames, 1, childNames.length);
			return thisChild.get(names);
		}
		return thisChild;
	}

	/** @return the index at which the node was added. */
	public int add(T child, int index) {
		return addQuietly(child, index);
	}

	/**
	 * Add the child at the given index, making this node its parent. Returns the index.
	 */
	public final int addQuietly(T child, int index) {
		// Validation runs before the parent is set, so a name clash leaves the child unchanged.
		// index must lie in 0..size().
		validateNode(child, index, false);
		child.setParent(getValue());
		children.add(index, child);
		return index;
	}

	public int add(T child) {
		return add(child, size());
	}

	/** Throws an IllegalArgumentException if another child already has the name of the given node. */
	protected void validateNode(T child, int index, boolean update) {
		for (int i = 0; i < children.size(); i++) {
			if (update && index == i) {
				continue;
			}
			// Objects.equals treats two null names as a clash.
			if (Objects.equals(child.getName(), children.get(i).getName())) {
				throw new IllegalArgumentException("Node " + getPath() +
						" already has child named '" + child.getName() + "'");
			}
		}
	}

	/**
	 * Return the node defined by the given path. A path starting with "/" is relative to the root of the tree, otherwise to this node. Each element of
	 * the path corresponds to the name of a node in the tree. Returns null if the node does not exist.
	 */
	public T getByPath(String path) {
		// A leading "/" restarts from the root. "/" alone reaches the root through the empty-path
		// case, and "/a/b" becomes a lookup of ["a","b"] from the root. String.split drops a
		// trailing "/".
		if (path.startsWith("/")) {
			return getRoot().getByPath(path.substring(1));
		}
		if (path.length() == 0) {
			return getValue();
		}
		return get(path.split("/"));
	}

	/** Return the path of this node. */
	@Override
	public String toString() {
		return getPath();
	}

	public synchronized String getDescription() {
		return description;
	}

	/** Set the description and return true if there was a change. */
	public synchronized boolean setDescription(String desc) {
		if (!Objects.equals(desc, description)) {
			description = desc;
			return true;
		}
		return false;
	}

	/** Return the parent object (possibly null). */
	public T getParent() {
		return parent;
	}

	public void setParent(T parent) {
		this.parent = parent;
	}

	/** Return this node if it is the root; otherwise return the root of its parent. */
	public T getRoot() {
		return isRoot() ? getValue() : parent.getRoot();
	}

	/** Return true if the parent is null. */
	public boolean isRoot() {
		return parent == null;
	}

	/** Return true if this node doesn't have any children. */
	public boolean isLeaf() {
		return isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof TreeNode<?>) {
			// Equality is by path alone, so the roots of any two trees are equal because both
			// paths are "/". Nodes of different trees or different subclasses are also equal when
			// their paths match.
			return Objects.equals(getPath(), ((TreeNode) obj).getPath());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash follows the path, so renaming a node changes the hash of that node and of every
		// descendant. A node stored in a HashSet, or used as a HashMap key, before a rename is no
		// longer found after it.
		return Objects.hashCode(getPath());
	}

	@Override
	public int compareTo(TreeNode<T> o) {
		return getPath().compareTo(o.getPath());
	}

	/** Return the distance to the root. */
	public int getDepth() {
		int ret = 0;
		TreeNode<T> m = this;
		while (m.getParent() != null) {
			m = m.getParent();
			ret++;
		}
		return ret;
	}

	/** Return the first node with the given name in the tree at or below this node, searching depth first. */
	public T find(String name) {
		if (getName().equals(name)) {
			return getValue();
		}
		for (TreeNode<T> child : this) {
			TreeNode<T> ret = child.find(name);
			if (ret != null) {
				return ret.getValue();
			}
		}
		return null;
	}

	/** Return the mutable set of this node and all nodes below it. */
	public Collection<T> getAllNodes() {
		// Set membership is by path, so nodes with equal paths collapse into one entry.
		return getAllNodes(new HashSet<T>());
	}

	private Collection<T> getAllNodes(Collection<T> all) {
		all.add(getValue());
		for (TreeNode<T> child : this) {
			child.getAllNodes(all);
		}
		return all;
	}

	/** Return the top level ancestor of this node. If this node is the root, then null is returned. */
	public T getTopLevel() {
		if (parent == null) {
			return null;
		}
		if (parent.isRoot()) {
			// This is the ancestor directly under the root. For example, for /a/b/c it returns /a.
			return (T) this;
		}
		return parent.getTopLevel();
	}

	public boolean isTopLevel() {
		if (parent != null && parent.isRoot()) {
			return true;
		}
		return false;
	}

	/** Merge the other tree's nodes into this tree. Children missing here are added as deep copies; children present in both are merged
	 * recursively, and their name and description are updated when overwrite is true. Children whose leaf state differs are skipped.
	 *
	 * @param otherNode
	 *            The tree whose children should be added.
	 * @param overwrite
	 *            Whether existing nodes underneath this node should be updated with the nodes from the other
	 */
	public void mergeInTree(T otherNode, boolean overwrite) {
		TreeNode<T> origTreeChild = null;
		for (T otherChild : otherNode) {
			origTreeChild = get(otherChild.getName());
			if (origTreeChild == null) {
				add(otherChild.copy(true));
			} else {
				// When a leaf meets a non-leaf, that whole pair is skipped and nothing below it is
				// merged.
				if (origTreeChild.isLeaf() != otherChild.isLeaf()) {
					logger.warn("Mismatched nodes at path: " + origTreeChild.getPath());
				} else {
					if (overwrite) {
						// Children are matched by name, so only the description can change here.
						origTreeChild.updateState(otherChild);
					}
					origTreeChild.mergeInTree(otherChild, overwrite);
				}
			}
		}
	}

	/**
	 * Create a new tree from a shallow copy of this node that contains copies of the given nodes together with their ancestors up to this node.
	 */
	public T buildNewTree(Collection<T> nodes) {
		T newRoot = copy(false);
		for (T s : nodes) {
			copyToTree(s, getValue(), newRoot);
		}
		return newRoot;
	}

	/**
	 * Copy nodeToCopy and its ancestors below origRoot into the new tree, reusing nodes already copied. Returns the copy of nodeToCopy.
	 */
	private T copyToTree(T nodeToCopy, T origRoot, T newRoot) {
		// This is an identity test. Every node passed to buildNewTree must be this node or lie
		// below it, because the walk up through parents ends only at this exact instance.
		if (nodeToCopy != origRoot) {
			T newParent = copyToTree(nodeToCopy.getParent(), origRoot, newRoot);
			// A copy made for an earlier node is reused, so shared ancestors appear once. For
			// example, nodes /a/b and /a/c give a new tree with a single a holding both b and c.
			T newChild = newParent.get(nodeToCopy.getName());
			if (newChild == null) {
				newChild = nodeToCopy.copy(false);
				newParent.addQuietly(newChild, newParent.size());
			}
			return newChild;
		} else {
			return newRoot;
		}
	}

	/**
	 * Create a new tree holding copies of the non-leaf nodes below this node, leaving out the given folder and everything below it.
	 * Returns null if this node is a leaf or equals the filtered folder.
	 */
	public T buildNewFolderTree(T filteredFolder) {
		// filteredFolder is matched by path through equals. Leaves are dropped, so a folder that
		// holds only leaves appears as an empty node, which is itself a leaf in the new tree.
		if (isLeaf() || (filteredFolder != null && this.equals(filteredFolder))) {
			return null;
		}

		T newRoot = copy(false);

		for (T s : children) {
			T newFolderNode = s.buildNewFolderTree(filteredFolder);
			if (newFolderNode != null) {
				newRoot.addQuietly(newFolderNode, newRoot.size());
			}
		}

		return newRoot;
	}

	/** Return the number of leaves at or below this node. */
	public int getLeafCount() {
		if (isLeaf()) {
			// A childless node counts as one leaf, so an empty root returns 1, not 0.
			return 1;
		}
		int ret = 0;
		for (TreeNode<T> child : children) {
			ret += child.getLeafCount();
		}
		return ret;
	}

	/**
	 * After deserialization, create the children list if it is missing and restore the transient parent of each child.
	 */
	protected Object readResolve() throws ObjectStreamException {
		// parent is transient, so deserialization leaves it null. Each node resets the parent of
		// its direct children, and each child's own readResolve does the same one level down. A
		// node deserialized on its own comes back as a root.
		if (children == null) {
			children = buildChildren();
		} else {
			T thisObj = getValue();
			for (T child : children) {
				child.setParent(thisObj);
			}
		}
		return this;
	}
}
