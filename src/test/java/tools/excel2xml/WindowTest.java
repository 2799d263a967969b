/*
 * Checks the window that Workspace opens: no red lines at start, the root row's name, and which
 * files and folders the tree shows. Then it clicks rows to show that ticks spread between folders
 * and files, and that an export with no names writes only the ticked workbooks.
 */
package tools.excel2xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tools.excel2xml.Workspace.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.tree.TreeNode;

import org.junit.Test;

public class WindowTest {

    /**
     * Only direct children are collected, as a set, so their order in the tree does not matter.
     */
    private static Set<String> children(TreeNode node) {
        Set<String> names = new HashSet<>();
        for (int index = 0; index < node.getChildCount(); index++) {
            names.add(node.getChildAt(index).toString());
        }
        return names;
    }

    @Test
    public void startShowsTheWorkbookTreeWithoutErrors() {
        assertTrue(FRAME.isVisible());
        assertEquals(Arrays.asList(), START_ERRORS);
        TreeNode root = (TreeNode) TREE.getModel().getRoot();
        assertEquals("策划配置", root.toString());
        // Lock files, other suffixes and the black list stay out.
        assertEquals(new HashSet<>(Arrays.asList("a.xlsx", "b.xlsx", "a-b_note.xlsx", "sub")), children(root));
        for (int index = 0; index < root.getChildCount(); index++) {
            TreeNode child = root.getChildAt(index);
            assertEquals("sub".equals(child.toString()) ? Collections.singleton("c.xlsm") : Collections.emptySet(),
                    children(child));
        }
    }

    @Test
    public void clicksTickRowsAndOnlyTickedFilesAreExported() throws Exception {
        // Every workbook gets the same one-row sheet, so any exported one yields
        // <root><id>1</id></root>.
        for (String name : new String[] {"a.xlsx", "b.xlsx", "a-b_note.xlsx", "sub/c.xlsm"}) {
            book(name, new Object[][] {{"data"}, {"root"}, {}, {null, "id"}, {null, "INT"}, {null, 1}});
        }
        // With no names, tickOnly clears every tick. Clicking sub then ticks its child, and
        // clicking the root ticks everything. Unticking a.xlsx also unticks the root but leaves
        // the other rows ticked.
        tickOnly();
        click("sub");
        assertTrue(ticked("sub"));
        assertTrue(ticked("c.xlsm"));
        assertFalse(ticked("a.xlsx"));
        click("策划配置");
        assertTrue(ticked("a.xlsx"));
        click("a.xlsx");
        assertFalse(ticked("a.xlsx"));
        assertFalse(ticked("策划配置"));
        assertTrue(ticked("c.xlsm"));

        // With no names, export keeps these ticks, so a.xml is missing while the other three files
        // are written.
        export("");
        assertNull(xml("a.xml"));
        assertEquals("<root><id>1</id></root>", xml("b.xml"));
        assertNotNull(xml("a/ab.xml"));
        assertNotNull(xml("c.xml"));
    }
}
