/*
 * Sets up, on first use, a temporary working folder with empty workbooks, an enum workbook and a
 * locale folder, points user.dir at it, and opens the program's window through UIController. The
 * static fields then hold that window's tree, log, version field and export button, found by
 * walking its components. Tests drive the window as a user would: book and write fill workbooks,
 * click and tickOnly toggle rows, and export types a version, presses the button and waits. Then
 * log, errors and xml read back the results.
 */
package tools.excel2xml;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import tools.excel2xml.constant.Const;
import tools.excel2xml.controller.EnumController;
import tools.excel2xml.controller.UIController;

/**
 * The one folder and window that every test shares, started as Main starts the program. The
 * singletons keep the tree they loaded first, so all workbook names exist before the window opens;
 * each test writes the contents it needs into them.
 */
final class Workspace {
    static final File DIR;
    static final File EXCEL;
    static final JFrame FRAME;
    static final JTree TREE;
    static final JTextPane LOG;
    static final JTextField VERSION;
    static final JButton EXPORT;
    /** Red log lines right after the start. */
    static final List<String> START_ERRORS;
    /**
     * An enum table that loads with no error. Its Color row holds RED and 1, the null leaves sheet
     * row 1 unwritten, the next row holds GREEN and 2 with column A blank, and the last row holds
     * only 5.
     */
    static final Object[][] GOOD_ENUM = {{"data"}, {"Color", "RED", 1}, null, {null, "GREEN", 2}, {null, null, 5}};

    static {
        try {
            DIR = Files.createTempDirectory("excel2xml").toFile();
            // user.dir is set before anything else starts, so code that reads it afterwards sees
            // the temporary folder.
            System.setProperty("user.dir", DIR.getPath());
            EXCEL = new File(DIR, Const.EXCEL_ROOT_DIRECTORY);
            new File(EXCEL, "sub").mkdirs();
            new File(EXCEL, "导表日志").mkdirs();
            new File(DIR, Const.LOCALE_BASE_PATH).mkdirs();
            // Every name exists before the window opens. The first four are the workbooks the
            // tests fill later; the last four are files WindowTest expects the tree to leave out.
            for (String name : new String[] {"a.xlsx", "b.xlsx", "a-b_note.xlsx", "sub/c.xlsm",
                    "~$a.xlsx", "notes.txt", "导表工具示例.xlsx", "导表日志/d.xlsx"}) {
                new File(EXCEL, name).createNewFile();
            }
            write(new File(DIR, Const.ENUM_PATH), GOOD_ENUM);

            UIController.getInstance().showWindow();
            EnumController.getInstance().loadEnum();

            // The window is picked from all open frames by a title made of the tool's name and
            // version constants. get() throws if none matches, which fails the initializer.
            FRAME = (JFrame) Stream.of(Frame.getFrames())
                    .filter(frame -> (Const.TOOLS_NAME + Const.TOOLS_VERSION).equals(frame.getTitle()))
                    .findFirst().get();
            Container root = FRAME.getContentPane();
            // Each field is the first component of its type in a depth-first walk of the content
            // pane, or null if there is none.
            TREE = find(root, JTree.class);
            LOG = find(root, JTextPane.class);
            VERSION = find(root, JTextField.class);
            EXPORT = find(root, JButton.class);
            START_ERRORS = errors();
        } catch (Exception e) {
            // Any failure becomes an initializer error. The class is then marked as failed, so
            // every later use of Workspace fails too.
            throw new ExceptionInInitializerError(e);
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Writes a workbook into 策划配置/; each sheet's first row holds its name. */
    static void book(String name, Object[][]... sheets) throws Exception {
        write(new File(EXCEL, name), sheets);
    }

    /** Numbers become numeric cells, text after "=" a formula, null no cell; a null row is never written. */
    static void write(File file, Object[][]... sheets) throws Exception {
        file.getParentFile().mkdirs();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (Object[][] rows : sheets) {
                // The sheet's name comes from rows[0][0], and rows[i] becomes sheet row i-1. So
                // rows[5] is row 5 in the 1-based numbering that messages such as 第5行 use.
                Sheet sheet = workbook.createSheet((String) rows[0][0]);
                for (int rowIndex = 1; rowIndex < rows.length; rowIndex++) {
                    if (rows[rowIndex] == null) {
                        continue;
                    }
                    Row row = sheet.createRow(rowIndex - 1);
                    for (int cellIndex = 0; cellIndex < rows[rowIndex].length; cellIndex++) {
                        Object value = rows[rowIndex][cellIndex];
                        // A null value creates no cell. Numbers are stored as doubles, which hold
                        // a long such as 10000000000 exactly.
                        Cell cell = value == null ? null : row.createCell(cellIndex);
                        if (value instanceof Number) {
                            cell.setCellValue(((Number) value).doubleValue());
                        } else if (value != null && value.toString().startsWith("=")) {
                            // The leading = is cut off, since POI takes formula text without it.
                            cell.setCellFormula(value.toString().substring(1));
                        } else if (value != null) {
                            cell.setCellValue(value.toString());
                        }
                    }
                }
            }
            workbook.write(out);
        }
    }

    /**
     * getRowCount is read again on each pass, so rows that appear as earlier rows expand are
     * expanded too. The first visible row whose text equals the name is returned, so a name in two
     * folders resolves to the upper one.
     */
    private static TreePath path(String name) {
        for (int row = 0; row < TREE.getRowCount(); row++) {
            TREE.expandRow(row);
        }
        for (int row = 0; row < TREE.getRowCount(); row++) {
            TreePath path = TREE.getPathForRow(row);
            if (name.equals(path.getLastPathComponent().toString())) {
                return path;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Clicks the row of the file or folder with this name, as the mouse does. */
    static void click(String name) throws Exception {
        // Runs on the event thread and waits for it. The point lies inside the row's bounds, which
        // the tree's click listener maps back to this path.
        SwingUtilities.invokeAndWait(() -> {
            Rectangle bounds = TREE.getPathBounds(path(name));
            TREE.dispatchEvent(new MouseEvent(TREE, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    bounds.x + 5, bounds.y + bounds.height / 2, 1, false));
        });
    }

    /**
     * Whether the renderer draws the row's box ticked; asked on the event thread, whose painting
     * shares the renderer.
     */
    static boolean ticked(String name) throws Exception {
        boolean[] result = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            TreePath path = path(name);
            TreeNode node = (TreeNode) path.getLastPathComponent();
            // The shown renderer reads only the node's state and the tree's background, so the
            // flags passed here do not change the answer.
            Component box = TREE.getCellRenderer().getTreeCellRendererComponent(TREE, node, false, true,
                    node.isLeaf(), TREE.getRowForPath(path), false);
            result[0] = ((JCheckBox) box).isSelected();
        });
        return result[0];
    }

    /** Leaves only these rows ticked. */
    static void tickOnly(String... names) throws Exception {
        // Clicking the root spreads its new state to every row. If that click ticked everything,
        // the second one clears it, so either starting state ends with nothing ticked.
        click(EXCEL.getName());
        if (ticked(EXCEL.getName())) {
            click(EXCEL.getName());
        }
        for (String name : names) {
            click(name);
        }
    }

    /**
     * Ticks only these workbooks (with none named, leaves the ticks), types the version and presses
     * 导出; returns when the export has ended.
     */
    static void export(String version, String... names) throws Exception {
        if (names.length > 0) {
            tickOnly(names);
        }
        VERSION.setText(version);
        // The output folder is removed so that a null from xml() means this export wrote nothing.
        // Reverse order deletes each file before its folder, which must be empty to go.
        File config = new File(DIR, Const.XML_ROOT_DIRECTORY);
        if (config.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(config.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // The mark goes into the log, then the button is pressed up to 50 times, 100 ms apart,
        // until the mark is gone.
        String mark = "等待导出";
        UIController.getInstance().printMessage(mark);
        // A press while the last export is still finishing is ignored; the cleared log shows it took.
        for (int tries = 0; log().contains(mark) && tries < 50; tries++) {
            EXPORT.doClick();
            Thread.sleep(log().contains(mark) ? 100 : 0);
        }
        String last = "";
        // Polls every 100 ms until the log holds the end line and has not changed since the last
        // poll. After 300 polls, about 30 seconds, it returns without failing.
        for (int tries = 0; tries < 300 && !(last.contains("本次操作结束!!!!") && last.equals(log())); tries++) {
            last = log();
            Thread.sleep(100);
        }
    }

    static String log() throws Exception {
        StyledDocument doc = LOG.getStyledDocument();
        return doc.getText(0, doc.getLength());
    }

    /** The red lines of the log. */
    static List<String> errors() throws Exception {
        StyledDocument doc = LOG.getStyledDocument();
        List<String> result = new ArrayList<>();
        Element root = doc.getDefaultRootElement();
        // Each child of the root element is one log line; a length of 1 is the newline alone, so
        // empty lines are skipped.
        for (int index = 0; index < root.getElementCount(); index++) {
            Element line = root.getElement(index);
            if (line.getEndOffset() - line.getStartOffset() > 1
                    && StyleConstants.getForeground(line.getElement(0).getAttributes()).getRed() == 255) {
                // The line's text is taken without its trailing newline.
                result.add(doc.getText(line.getStartOffset(), line.getEndOffset() - line.getStartOffset() - 1));
            }
        }
        return result;
    }

    static boolean hasError(String part) throws Exception {
        // Matches a part of a line, so a line that also names a file path still counts.
        return errors().stream().anyMatch(line -> line.contains(part));
    }

    /** The XML written under config/, without the declaration and the white space between tags. */
    static String xml(String path) throws Exception {
        // The path is relative to the output folder; null means the file was not written.
        File file = new File(DIR, Const.XML_ROOT_DIRECTORY + "/" + path);
        if (!file.exists()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The declaration and the xsi namespace attribute are removed and white space between tags
        // collapsed, so expected strings fit on one line.
        return text.replaceFirst("<\\?xml[^>]*>", "").replaceAll(">\\s+<", "><").trim()
                .replace(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"", "");
    }
}
