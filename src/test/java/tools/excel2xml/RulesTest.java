/*
 * Calls three helpers directly: the value checks of DataType, the letter names of zero-based
 * column indexes, and FileUtil's path join.
 */
package tools.excel2xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import tools.excel2xml.constant.DataType;
import tools.excel2xml.util.ExcelUtil;
import tools.excel2xml.util.FileUtil;

/** The rules under the jobs that their tests do not reach. */
public class RulesTest {

    @Test
    public void valueChecks() {
        // A value that passes comes back unchanged, spaces included, and one that fails gives
        // null: a sign and digits pass for INT, while a fraction or an exponent fails; BOOLEAN
        // takes lowercase true; FLOAT takes -3. but not .5.
        assertEquals("-12", DataType.INT.getValidValue("-12"));
        assertNull(DataType.INT.getValidValue("1.5"));
        assertNull(DataType.LONG.getValidValue("1e3"));
        assertEquals("true", DataType.BOOLEAN.getValidValue("true"));
        assertNull(DataType.BOOLEAN.getValidValue("TRUE"));
        assertNull(DataType.BOOLEAN.getValidValue("2"));
        assertEquals("-3.", DataType.FLOAT.getValidValue("-3."));
        assertNull(DataType.FLOAT.getValidValue(".5"));
        assertNull(DataType.DOUBLE.getValidValue("1.5e3"));
        assertEquals(" a ", DataType.STRING.getValidValue(" a "));
    }

    @Test
    public void columnNamesGoOnPastZ() {
        // Letters count in base 26 with no zero digit: 26 is AA, 52 is 2×26 and gives BA, 701 is
        // 26×26+25 and gives ZZ, and 702 starts three letters.
        assertEquals("Z", ExcelUtil.getColumnNameByIndex(25));
        assertEquals("AA", ExcelUtil.getColumnNameByIndex(26));
        assertEquals("BA", ExcelUtil.getColumnNameByIndex(52));
        assertEquals("ZZ", ExcelUtil.getColumnNameByIndex(701));
        assertEquals("AAA", ExcelUtil.getColumnNameByIndex(702));
    }

    @Test
    public void pathJoinUsesSlashes() {
        // Backslashes become slashes, and doubled or trailing separators are dropped.
        assertEquals("a/b/c/d", FileUtil.pathJoin("a\\b\\\\", "c\\d/"));
    }
}
