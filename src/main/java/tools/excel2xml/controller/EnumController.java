/*
 * Reads the "data" sheet of the enum workbook into a two-level map of enum type to key to value,
 * and answers lookups from that map. loadEnum clears the map and rebuilds it row by row. The first
 * malformed row, duplicate key or failed read is printed to the log and ends loading, and rows
 * read before it stay in the map. getEnumValue reads that same map, so lookups only see what the
 * last loadEnum stored.
 */
package tools.excel2xml.controller;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import tools.excel2xml.constant.Const;
import tools.excel2xml.exception.ErrorCodeException;
import tools.excel2xml.util.ExcelUtil;
import tools.excel2xml.util.FileUtil;

/**
 * 枚举控制器.
 *
 */
public class EnumController {

    private EnumController() {
    }

    private static final EnumController instance = new EnumController();

    public static EnumController getInstance() {
        return instance;
    }

    /**
     * The outer key is the enum type from the first column; the inner map holds key to value for
     * that type.
     */
    private Map<String,
            Map<String, String>> enumMap = new HashMap<>();

    public void loadEnum() {
        // Cleared first, so a reload never keeps types from an earlier load.
        enumMap.clear();

        // The enum workbook is found at a fixed place under the current path, not chosen in the
        // window.
        String enumPath = FileUtil.pathJoin(FileUtil.getCurrentPath(), Const.ENUM_PATH);
        File file = new File(enumPath);
        if (file.exists()) {
            try {
                Sheet enumSheet = null;
                List<Sheet> sheetList = ExcelUtil.loadExcel(file);
                // Only the sheet named "data" is read; other sheets are ignored.
                for (Sheet sheet : sheetList) {
                    if (Const.MAIN_SHEET_NAME.equals(sheet.getSheetName())) {
                        enumSheet = sheet;
                        break;
                    }
                }

                if (enumSheet == null) {
                    UIController.getInstance().printError("枚举文件没有" + Const.MAIN_SHEET_NAME + "切页");
                    return;
                }

                Workbook wb = enumSheet.getWorkbook();
                CreationHelper creationHelper = wb.getCreationHelper();
                FormulaEvaluator formulaEvaluator = creationHelper.createFormulaEvaluator();

                // The same formula evaluator is handed to ExcelUtil for the row count and for
                // every row's cell values.
                int rowSize = ExcelUtil.getValidRowSize(enumSheet, formulaEvaluator);
                Map<String, String> currentTypeMap = null;
                for (int rowIndex = 0; rowIndex < rowSize; ++rowIndex) {
                    Row row = enumSheet.getRow(rowIndex);
                    if (row == null) continue;
                    List<String> cellValueList = ExcelUtil.getCellValueList(row, formulaEvaluator);
                    // Rows with no values are skipped, so blank lines may separate enum groups.
                    if (cellValueList.size() == 0) {
                        continue;
                    }

                    // Each non-empty row needs at least type, key and value cells, even when its
                    // type cell is empty.
                    if (cellValueList.size() < 3) {
                        UIController.getInstance().printError((rowIndex + 1) + "行枚举文件格式错误");
                        return;
                    }

                    String enumType = cellValueList.get(0);
                    // A non-empty first cell starts a new group, and the rows below it without a
                    // type join that group: "Color|RED|1" then "|BLUE|2" gives Color → {RED=1,
                    // BLUE=2}. A type name seen again replaces its earlier group.
                    if (enumType != null && !enumType.isEmpty()) {
                        currentTypeMap = new HashMap<>();
                        enumMap.put(enumType, currentTypeMap);
                    }

                    // The first data row must name a type, otherwise its key has no group to go
                    // into.
                    if (currentTypeMap == null) {
                        UIController.getInstance().printError((rowIndex + 1) + "行枚举文件格式错误");
                        return;
                    }

                    String key = cellValueList.get(1);
                    String value = cellValueList.get(2);
                    // With an empty key the value serves as its own key, so a row "||3" stores 3 →
                    // 3.
                    if (key == null || key.isEmpty()) {
                        key = value;
                    }

                    // 已经存在相同的key了
                    if (currentTypeMap.containsKey(key)) {
                        UIController.getInstance().printError((rowIndex + 1) + "行枚举键重复，key=" + key);
                        return;
                    }

                    currentTypeMap.put(key, value);
                }

            } catch (ErrorCodeException e) {
                // Errors from the tool's own checks print as text, while any other exception
                // prints with its stack trace through printException.
                UIController.getInstance().printError(e.toString());

            } catch (Exception e) {
                UIController.getInstance().printException(e);
            }
        } else {
            UIController.getInstance().printError("枚举文件不存在：" + enumPath);
        }
    }

    /**
     * 获取枚举值.
     */
    public String getEnumValue(String enumType, String key) {
        String value = null;
        // Returns null both for an unknown type and for an unknown key within a known type.
        if (enumMap.containsKey(enumType)) {
            Map<String, String> typeMap = enumMap.get(enumType);
            value = typeMap.get(key);
        }
        return value;
    }
}
