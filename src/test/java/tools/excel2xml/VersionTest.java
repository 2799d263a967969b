/*
 * Writes one workbook with a version-marked column and row, then exports it under several version
 * strings and compares the XML. The first test also drives the version field's focus listeners to
 * check that the hint text appears, disappears, and counts as no version when exported.
 */
package tools.excel2xml;

import static org.junit.Assert.assertEquals;
import static tools.excel2xml.Workspace.*;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import org.junit.Before;
import org.junit.Test;

import tools.excel2xml.constant.Const;

/** The version field: its hint, and which columns and rows a version lets through. */
public class VersionTest {
    /**
     * Output when only the unmarked row and column pass: id 1 without its v value.
     */
    private static final String ONLY_FIRST = "<root><item><id>1</id></item></root>";
    private static final String BOTH = "<root><item><id>1</id><v>10</v></item><item><id>2</id><v>20</v></item></root>";

    @Before
    public void writeBook() throws Exception {
        // Column C and row 6 are marked V2.
        book("a.xlsx", new Object[][] {{"data"}, {"root/item", null, "V2"}, {}, {null, "id", "v"}, {null, "INT", "INT"},
                {null, 1, 10}, {"V2", 2, 20}});
    }

    @Test
    public void hintComesAndGoesAndCountsAsNoVersion() throws Exception {
        // The listeners are called directly instead of moving real focus. Losing focus while the
        // field is empty puts the hint in, and gaining focus takes it out.
        VERSION.setText("");
        for (FocusListener listener : VERSION.getFocusListeners()) {
            listener.focusLost(new FocusEvent(VERSION, FocusEvent.FOCUS_LOST));
        }
        assertEquals(Const.VERSION_HINT, VERSION.getText());
        for (FocusListener listener : VERSION.getFocusListeners()) {
            listener.focusGained(new FocusEvent(VERSION, FocusEvent.FOCUS_GAINED));
        }
        assertEquals("", VERSION.getText());

        // Exporting with the hint text gives the same result as an empty version.
        export(Const.VERSION_HINT, "a.xlsx");
        assertEquals(ONLY_FIRST, xml("a.xml"));
    }

    @Test
    public void versionsChooseColumnsAndRows() throws Exception {
        // An empty version leaves out the V2 column and row. A semicolon list that includes V2
        // lets both through, and so does all.
        export("", "a.xlsx");
        assertEquals(ONLY_FIRST, xml("a.xml"));
        export("V1;V2", "a.xlsx");
        assertEquals(BOTH, xml("a.xml"));
        export("all", "a.xlsx");
        assertEquals(BOTH, xml("a.xml"));
    }
}
