/*
 * Rewrites the shared enum workbook and reloads it through EnumController, checking that the good
 * table logs no red line and that each broken table logs exactly the expected red message. The
 * @After hook puts the good table back, so later tests map enum names through the same values.
 */
package tools.excel2xml;

import static org.junit.Assert.assertEquals;
import static tools.excel2xml.Workspace.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import tools.excel2xml.constant.Const;
import tools.excel2xml.controller.EnumController;

/** Loading config_excel_example/enum.xlsx. */
public class EnumTest {
    private static final File ENUM = new File(DIR, Const.ENUM_PATH);

    /**
     * The file is deleted first so a null sheet leaves no file at all, and the log is cleared so
     * the joined result holds only this load's red lines.
     */
    private static String load(Object[][] sheet) throws Exception {
        ENUM.delete();
        if (sheet != null) {
            write(ENUM, sheet);
        }
        LOG.setText("");
        EnumController.getInstance().loadEnum();
        return String.join("\n", errors());
    }

    @After
    public void restore() throws Exception {
        load(GOOD_ENUM);
    }

    @Test
    public void goodTableLoadsSilentlyAndEachFaultIsReported() throws Exception {
        assertEquals("", load(GOOD_ENUM));

        assertEquals("枚举文件不存在：" + ENUM.getPath(), load(null));
        assertEquals("枚举文件没有data切页", load(new Object[][] {{"other"}, {"Color", "RED", 1}}));
        assertEquals("1行枚举文件格式错误", load(new Object[][] {{"data"}, {null, "RED", 1}}));
        assertEquals("2行枚举文件格式错误", load(new Object[][] {{"data"}, {"Color", "RED", 1}, {null, "GREEN"}}));
        assertEquals("2行枚举键重复，key=RED", load(new Object[][] {{"data"}, {"Color", "RED", 1}, {null, "RED", 2}}));
    }
}
