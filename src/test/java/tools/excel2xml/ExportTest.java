/*
 * Writes workbooks into the shared folder, ticks them, presses export through Workspace, and
 * compares the XML written under config with expected strings, or checks the red log lines and
 * that no file appears. The cases cover value types, lists, maps and formulas; module sheets
 * joined by id; locale text keys; enum names; and faults in cells, in headers and between sheets.
 */
package tools.excel2xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tools.excel2xml.Workspace.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import tools.excel2xml.constant.Const;

/** What 导出 writes for the ticked workbooks, and how it fails. */
public class ExportTest {
    /**
     * A field-name row with column A blank, id in column B and v in column C; books pair it with a
     * type row of the same shape.
     */
    private static final Object[] FIELDS = {null, "id", "v"};

    @Test
    public void typesListsAndBlankCellsBecomeXml() throws Exception {
        // After the sheet name, rows[1] is workbook row 1 with the root and item tags, row 2 is
        // blank, row 3 holds field names, row 4 types, and data starts at row 5. So =B5+2 reads id
        // 1 and gives sum 3. The COMMENT column and blank cells give no element, 1 and 0 become
        // true and false, and the [ ] and { } pairs wrap their fields in list and map.
        book("a.xlsx", new Object[][] {{"data"}, {"root/item"}, {},
                {null, "id", "big", "ok", "f", "d", "s", "note", "sum", "list", "x", "x", "list", "map", "k", "v", "map"},
                {null, "INT", "LONG", "BOOLEAN", "FLOAT", "DOUBLE", "STRING", "COMMENT", "INT", "[", "INT", "INT", "]",
                        "{", "STRING", "INT", "}"},
                {null, 1, 10000000000L, 1, 1.5, 0.000015, "hi", "note", "=B5+2", null, 7, 8, null, null, "k", 9},
                {null, 2, null, 0}});
        book("a-b_note.xlsx", new Object[][] {{"data"}, {"cfg"}, {}, FIELDS, {null, "INT", "STRING"}, {null, 3, "x"}});
        // The expected path shows the hyphen in a-b_note.xlsx turning into a folder and the part
        // after the underscore being left out.
        export("", "a.xlsx", "a-b_note.xlsx");
        assertEquals("<root><item><id>1</id><big>10000000000</big><ok>true</ok><f>1.5</f><d>0.000015</d><s>hi</s>"
                + "<sum>3</sum><list><x>7</x><x>8</x></list><map><k>k</k><v>9</v></map></item>"
                + "<item><id>2</id><ok>false</ok></item></root>", xml("a.xml"));
        // One row without an item tag.
        assertEquals("<cfg><id>3</id><v>x</v></cfg>", xml("a/ab.xml"));

        // With two data rows, a sheet whose tag row has no item tag is refused with this message.
        // Because export clears the output folder first, the null shows that nothing was written.
        book("a-b_note.xlsx", new Object[][] {{"data"}, {"cfg"}, {}, FIELDS, {null, "INT", "STRING"}, {null, 3}, {null, 4}});
        export("", "a-b_note.xlsx");
        assertTrue(hasError("常量表只能有一条数据"));
        assertNull(xml("a/ab.xml"));
    }

    @Test
    public void sheetColumnNestsTheModuleRowsWithTheSameId() throws Exception {
        // The SHEET cells in the data rows stay empty. Module rows are matched to data rows by the
        // id in their column A, so id 1 gets counts 5 and 6 in sheet order, and id 2 gets 7.
        book("a.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, {null, "id", "reward", "extra"},
                {null, "INT", "SHEET", "SHEET"}, {null, 1}, {null, 2}},
                new Object[][] {{"reward"}, {"reward"}, {}, {"id", "count"}, {"INT", "INT"}, {1, 5}, {2, 7}, {1, 6}},
                // Without a row tag the module row's fields are added flat.
                new Object[][] {{"extra"}, {}, {}, {"id", "w"}, {"INT", "INT"}, {2, 8}});
        export("", "a.xlsx");
        assertEquals("<root><item><id>1</id><reward><count>5</count></reward><reward><count>6</count></reward></item>"
                + "<item><id>2</id><reward><count>7</count></reward><w>8</w></item></root>", xml("a.xml"));
    }

    @Test
    public void localeTextsGoToTheLocaleFileAndAKeyHoldsOneText() throws Exception {
        // The expected keys join the workbook, locale, the sheet, a name and the id. The name is
        // the field name, or the part after ";" when there is one, so desc and tip on id 1 share
        // the key a_locale_data_txt_1.
        Object[] fields = {null, "id", "name", "desc;txt", "tip;txt"};
        Object[] types = {null, "INT", "LOCALE", "LOCALE", "LOCALE"};
        book("a.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, fields, types, {null, 2, "盾"}, {null, 1, "剑", "好", "好"}});
        book("b.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, fields, types, {null, 1, "剑", "好", "坏"}});
        export("", "a.xlsx", "b.xlsx");
        assertEquals("<root><item><id>2</id><name>a_locale_data_name_2</name></item><item><id>1</id>"
                + "<name>a_locale_data_name_1</name><desc>a_locale_data_txt_1</desc><tip>a_locale_data_txt_1</tip>"
                + "</item></root>", xml("a.xml"));
        // The key and text lines come out sorted by key (name_1, name_2, txt_1), not in row order.
        File locale = new File(DIR, Const.LOCALE_BASE_PATH + "a_locale.txt");
        assertEquals("a_locale_data_name_1\n剑\na_locale_data_name_2\n盾\na_locale_data_txt_1\n好\n",
                new String(Files.readAllBytes(locale.toPath()), StandardCharsets.UTF_8));
        // In b.xlsx, desc and tip share b's txt key for id 1 but hold different texts, so column E
        // of row 5 fails. In a.xlsx both hold the same text and pass.
        assertTrue(hasError("第5行E列：文本对应的key已经被其他文本占用"));
        assertNull(xml("b.xml"));
    }

    @Test
    public void enumKeysMapToTheirValues() throws Exception {
        // With GOOD_ENUM, GREEN maps to 2, and the list RED,GREEN,5 maps item by item to 1,2,5.
        // BLUE has no entry, so b.xlsx fails.
        Object[] types = {null, "INT", "ENUM/Color"};
        book("a.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, FIELDS, types, {null, 1, "GREEN"}, {null, 2, "RED,GREEN,5"}});
        book("b.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, FIELDS, types, {null, 1, "RED,BLUE"}});
        export("", "a.xlsx", "b.xlsx");
        assertEquals("<root><item><id>1</id><v>2</v></item><item><id>2</id><v>1,2,5</v></item></root>", xml("a.xml"));
        assertTrue(hasError("第5行C列：枚举BLUE不存在"));
        assertNull(xml("b.xml"));
    }

    @Test
    public void badCellsFailTheirFileAndBadSheetsStopTheExport() throws Exception {
        Object[] types = {null, "INT", "INT"};
        // A text in an INT cell and a repeated id each fail only their own workbook. Both errors
        // are still reported, each with its workbook's absolute path, and neither file is written.
        book("a.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, FIELDS, types, {null, 1, "x"}});
        book("b.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, FIELDS, types, {null, 1, 2}, {null, 1, 3}});
        export("", "a.xlsx", "b.xlsx");
        assertTrue(hasError("第5行C列：需要是INT类型值"));
        assertTrue(hasError("第6行B列：ID重复"));
        assertTrue(errors().contains(new File(EXCEL, "a.xlsx").getAbsolutePath()));
        assertTrue(errors().contains(new File(EXCEL, "b.xlsx").getAbsolutePath()));
        assertNull(xml("a.xml"));
        assertNull(xml("b.xml"));
        Object[] sheetTypes = {null, "INT", "SHEET"};
        // A bad id in a module sheet is reported at that sheet's row 5, column A.
        book("a.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, {null, "id", "m"}, sheetTypes, {null, 1}},
                new Object[][] {{"m"}, {"m"}, {}, {"id", "v"}, {"INT", "INT"}, {"x", 5}});
        export("", "a.xlsx");
        assertTrue(hasError("第5行A列：需要是INT类型值"));
        assertNull(xml("a.xml"));

        // Header faults: an unknown type name, a [ with no closing ], a } with no opening {, and a
        // workbook with no data sheet. Each stops the export before its end line is logged.
        Object[][][] books = {
                {{"data"}, {"root/item"}, {}, FIELDS, {null, "INT", "INTEGER"}, {null, 1, 2}},
                {{"data"}, {"root/item"}, {}, {null, "id", "l", "v"}, {null, "INT", "[", "INT"}, {null, 1, null, 2}},
                {{"data"}, {"root/item"}, {}, {null, "id", "v", "l"}, {null, "INT", "INT", "}"}, {null, 1, 2}},
                {{"other"}, {"root/item"}, {}, FIELDS, types, {null, 1, 2}}};
        String[] messages = {"第4行C列：未知类型", "第4行C列：结构没有对应的匹配", "第4行D列：}没有对应的匹配",
                "CODE: Sheet不存在  MSG: data"};
        for (int index = 0; index < books.length; index++) {
            book("a.xlsx", books[index]);
            export("", "a.xlsx");
            assertTrue(messages[index], hasError(messages[index]));
            assertFalse(log().contains("#结束导出文件"));
            assertNull(xml("a.xml"));
        }
        // Two module sheets that name each other.
        book("a.xlsx", new Object[][] {{"data"}, {"root/item"}, {}, {null, "id", "m1"}, sheetTypes, {null, 1}},
                new Object[][] {{"m1"}, {"m1"}, {}, {"id", "m2"}, {"INT", "SHEET"}, {1}},
                new Object[][] {{"m2"}, {"m2"}, {}, {"id", "m1"}, {"INT", "SHEET"}, {1}});
        // The cycle m1 to m2 to m1 is reported, naming m2.
        export("", "a.xlsx");
        assertTrue(hasError("CODE: Sheet循环依赖  MSG: m2"));
    }
}
