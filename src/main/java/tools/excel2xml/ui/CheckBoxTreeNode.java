/*
 * Wraps a TreeNodeData hierarchy in Swing tree nodes, built recursively by the constructor, and
 * keeps a checked flag on each node. A change made through onSelected spreads down to every
 * descendant and up through the ancestors. A parent becomes checked only once all of its children
 * are checked, and is unchecked as soon as any one child is. Every state change is also written to
 * the wrapped TreeNodeData.
 */
package tools.excel2xml.ui;

import javax.swing.tree.DefaultMutableTreeNode;

import tools.excel2xml.entry.ui.TreeNodeData;

public class CheckBoxTreeNode extends DefaultMutableTreeNode {

	private boolean isSelected;

	public CheckBoxTreeNode(TreeNodeData data) {
		// Defaults to a node that can hold children and starts unchecked.
		this(data, true, false);
	}

	public CheckBoxTreeNode(TreeNodeData data, boolean allowsChildren, boolean isSelected) {
		super(data, allowsChildren);
		this.isSelected = isSelected;
		if (data != null) {
			// Child nodes use the one-argument constructor, so they start unchecked whatever
			// isSelected is passed here.
			for (TreeNodeData child : data.getChildren()) {
				CheckBoxTreeNode childNode = new CheckBoxTreeNode(child);
				this.add(childNode);
			}
		}
	}

	boolean isSelected() {
		return isSelected;
	}

	void onSelected(boolean isSelected) {
		this.setSelected(isSelected);

		if (this.children != null) {
			for (Object child : this.children) {
				((CheckBoxTreeNode) child).setSelectedByParent(isSelected);
			}
		}

		CheckBoxTreeNode parentNode = (CheckBoxTreeNode) this.parent;
		if (parentNode != null) {
			parentNode.setSelectedByChildren(isSelected);
		}
	}

	private void setSelectedByParent(boolean isSelected) {
		// Skipping nodes already in the target state also stops the descent into their subtrees.
		if (this.isSelected != isSelected) {
			this.setSelected(isSelected);
			if (this.children != null) {
				for (Object child : this.children) {
					((CheckBoxTreeNode) child).setSelectedByParent(isSelected);
				}
			}
		}
	}

	private void setSelectedByChildren(boolean isSelected) {
		if (this.isSelected != isSelected) {
			if (isSelected) {
				int index = 0;
				// The index reaches children.size() only when no unchecked child is found.
				for (index = 0; index < this.children.size(); index++) {
					CheckBoxTreeNode node = (CheckBoxTreeNode) this.children.get(index);
					if (!node.isSelected()) {
						break;
					}
				}
				if (index == this.children.size()) {
					this.setSelected(true);
					CheckBoxTreeNode parent = (CheckBoxTreeNode) this.parent;
					if (parent != null) {
						parent.setSelectedByChildren(true);
					}
				}
			} else {
				this.setSelected(false);
				CheckBoxTreeNode parent = (CheckBoxTreeNode) this.parent;
				if (parent != null) {
					parent.setSelectedByChildren(false);
				}
			}
		}
	}

	/**
	 * The user object is cast to TreeNodeData, so the node must have been built with non-null
	 * data.
	 */
	private void setSelected(boolean isSelected) {
		this.isSelected = isSelected;

		TreeNodeData nodeData = (TreeNodeData) getUserObject();
		nodeData.setSelected(isSelected);
	}
}
