package tools.excel2xml.ui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws each CheckBoxTreeNode as a check box, ticked when the node is selected, with the node's
 * file or folder name as its text.
 */
public class CheckBoxTreeCellRenderer extends JCheckBox implements TreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		CheckBoxTreeNode node = (CheckBoxTreeNode) value;
		setSelected(node.isSelected());
		setText(node.toString());
		setBackground(tree.getBackground());
		return this;
	}
}
