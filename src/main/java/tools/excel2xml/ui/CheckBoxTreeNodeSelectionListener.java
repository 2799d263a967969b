package tools.excel2xml.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Toggles the CheckBoxTreeNode whose row is clicked. The node spreads the new state to its
 * children and parents, and the tree is repainted to show it.
 */
public class CheckBoxTreeNodeSelectionListener extends MouseAdapter {

	@Override
	public void mouseClicked(MouseEvent event) {
		JTree tree = (JTree) event.getSource();
		TreePath path = tree.getPathForLocation(event.getX(), event.getY());
		if (path != null) {
			CheckBoxTreeNode node = (CheckBoxTreeNode) path.getLastPathComponent();
			node.onSelected(!node.isSelected());
			tree.repaint();
		}
	}
}
