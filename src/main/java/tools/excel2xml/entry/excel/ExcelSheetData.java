/*
 * Loads one worksheet into per-column metadata and XML node data, with subclasses supplying how
 * the first row and the data rows are read. loadAndCheck runs the steps in a fixed order: count
 * rows, read the first row through the subclass, read field names, read and bracket-check data
 * types, validate fields, load referenced module sheets, then read the data rows. The maps keyed
 * by cell index are filled by the header steps and consumed by loadRowData, which passes each
 * exported cell through a shared NodeParameter to its DataType. loadStart and loadFinish let
 * recursive module sheet loading detect dependency loops, and dataIsValid collects recoverable
 * errors from this sheet and the modules it loads.
 */
package tools.excel2xml.entry.excel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import tools.excel2xml.constant.Const;
import tools.excel2xml.constant.DataType;
import tools.excel2xml.controller.LocaleController;
import tools.excel2xml.controller.UIController;
import tools.excel2xml.entry.NodeParameter;
import tools.excel2xml.exception.ErrorCode;
import tools.excel2xml.exception.ErrorCodeException;
import tools.excel2xml.util.ExcelUtil;

/**
 * Excel分页数据抽象基类
 */
public abstract class ExcelSheetData {

    /**
     * 分页信息
     */
    Sheet sheet;

    /**
     * 单元格计算器
     */
    FormulaEvaluator formulaEvaluator;

    /**
     * 本地化控制器
     */
    LocaleController localeController;

    /**
     * 分页下item节点值
     */
    String itemTag;

    /**
     * 每列导出状态
     */
    Map<Integer, Boolean> columnNeedExportMap = new HashMap<>();

    /**
     * 变量名
     */
    Map<Integer, String> dataFieldMap = new HashMap<>();

    /**
     * 数据类型
     */
    Map<Integer, DataType> dataTypeMap = new HashMap<>();

    /**
     * 数据类型参数
     */
    Map<Integer, String> dataTypeParamMap = new HashMap<>();

    /**
     * 所有数据行数
     */
    int rowSize;

    /**
     * 变量名起始单元格
     */
    int cellStartIndex;

    /**
     * 分页中的数据是否存在error
     */
    boolean dataIsValid = true;

    /**
     * 有效列数
     */
    private int validColumnSize;

    /**
     * 分页是否已经加载
     */
    boolean loadFinish;

    /**
     * 分页是否已经开始加载
     */
    boolean loadStart;

    /**
     * 构造函数
     *
     * @param sheet           Excel分页
     * @param localeController 本地化控制器
     */
    ExcelSheetData(Sheet sheet, LocaleController localeController) {
        //获取变量
        this.sheet = sheet;
        this.localeController = localeController;
        Workbook wb = sheet.getWorkbook();
        CreationHelper creationHelper = wb.getCreationHelper();
        // The evaluator belongs to the sheet's workbook and is handed to every ExcelUtil read in
        // this class.
        formulaEvaluator = creationHelper.createFormulaEvaluator();
    }

    /**
     * 数据是否有效
     *
     * @return true：数据有效
     */
    public boolean isDataIsValid() {
        return dataIsValid;
    }

    /**
     * 检查Excel每一页数据
     *
     * @param exportVersionList 当前项目导出版本列表
     * @param moduleSheetMap    module分页数据MAP
     * @throws ErrorCodeException 错误码异常
     */
    public void loadAndCheck(List<String> exportVersionList, Map<String, ModuleSheetData> moduleSheetMap) throws ErrorCodeException {
        UIController.getInstance().printMessage(">>\u5f00\u59cb\u5904\u7406\u5206\u9875\uff1a" + sheet.getSheetName());
        // Set before any check so that a module sheet which leads back to this sheet while it is
        // still loading is reported as a loop in loadModuleSheet.
        loadStart = true;

        //获取数据总行数
        rowSize = ExcelUtil.getValidRowSize(sheet, formulaEvaluator);
        //数据不能少于4行
        if (rowSize < 4) {
            // A sheet with fewer than four valid rows cannot hold the fourth-row type header, so
            // it is rejected with the sheet name as the detail.
            throw new ErrorCodeException(ErrorCode.SHEET_INVALID, sheet.getSheetName());
        }

        //第一行
        loadTagAndVersion(sheet.getRow(Const.ROW_VERSION), exportVersionList);

        //第三行
        loadField(sheet.getRow(Const.ROW_FIELD));

        //第四行
        loadType(sheet.getRow(Const.ROW_TYPE));
        // validateField reads both the field and type maps, so it must follow loadField and
        // loadType; module sheets are loaded before the data rows because createSheetNode reads
        // their finished node lists.
        validateField();
        loadModuleSheet(exportVersionList, moduleSheetMap);

        //加载检查数据
        loadDataAndCheck(exportVersionList, moduleSheetMap);

        //完成加载
        loadFinish = true;

        // Reached only on success; any ErrorCodeException leaves loadStart true and loadFinish
        // false, which later lookups of this sheet treat as a loop.
        UIController.getInstance().printMessage(">>\u7ed3\u675f\u5904\u7406\u5206\u9875\uff1a" + sheet.getSheetName());
    }

    /**
     * 读取字段名
     *
     * @param row 字段名所在行
     * @throws ErrorCodeException 错误码异常
     */
    private void loadField(Row row) throws ErrorCodeException {
        //第三行没有数据抛出异常
        if (row == null) {
            throw new ErrorCodeException(ErrorCode.SHEET_INVALID, "\u7b2c3\u884c\u6ca1\u6709\u6570\u636e");
        }
        //第三行长度小于2抛出异常
        List<String> cellValueList = ExcelUtil.getCellValueList(row, formulaEvaluator);
        // A field row with fewer than two cells is rejected outright, before any column is read.
        if (cellValueList.size() < 2) {
            throw new ErrorCodeException(ErrorCode.SHEET_INVALID, "\u7b2c3\u884c\u6570\u636e\u9519\u8bef");
        }
        //循环第三行
        for (int cellIndex = cellStartIndex; cellIndex < cellValueList.size(); cellIndex++) {
            // Every cell from cellStartIndex to the end of the row is stored, empty strings
            // included, and only a null value aborts through checkForException; the field row may
            // run past validColumnSize, which comes from the type row.
            String cellValue = cellValueList.get(cellIndex);
            //单元格数据为空时抛出异常
            checkForException(cellValue, Const.ROW_FIELD, cellIndex);
            //保存数据
            dataFieldMap.put(cellIndex, cellValue);
        }
    }

    /**
     * 读取字段类型
     *
     * @param row 字段类型所在行
     * @throws ErrorCodeException 错误码异常
     */
    private void loadType(Row row) throws ErrorCodeException {
        //第四行没有数据抛出异常
        if (row == null) {
            throw new ErrorCodeException(ErrorCode.SHEET_INVALID, "\u7b2c4\u884c\u6ca1\u6709\u6570\u636e");
        }
        //第四行长度小于2抛出异常
        List<String> cellValueList = ExcelUtil.getCellValueList(row, formulaEvaluator);
        if (cellValueList.size() < 2) {
            throw new ErrorCodeException(ErrorCode.SHEET_INVALID, "\u7b2c4\u884c\u6570\u636e\u9519\u8bef");
        }

        //删除最后的空格
        validColumnSize = cellValueList.size();
        removeEndBlankCell(cellValueList);

        //由于存在两类括号，需要使用栈进行计算是否相匹配
        Stack<Integer> indexStack = new Stack<>();
        Stack<DataType> structureStack = new Stack<>();

        // Opening brackets push their type and column and closing ones must pop the same kind, so
        // columns typed open-middle, open-big, close-middle fail at the third column because the
        // popped type is LEFT_BIG_BRACKET.
        for (int cellIndex = cellStartIndex; cellIndex < validColumnSize; cellIndex++) {
            //循环第四行
            String cellString = cellValueList.get(cellIndex);
            //单元格数据为空时抛出异常
            checkForException(cellString, Const.ROW_TYPE, cellIndex);
            //使用'/'分割字符串
            String[] typeArr = cellString.split("/");
            //解析数据类型
            DataType dataType = DataType.parse(typeArr[0]);
            if (dataType == null) {
                throw new ErrorCodeException(ErrorCode.SHEET_INVALID, ExcelUtil.getErrorMessage(Const.ROW_TYPE, cellIndex, "\u672a\u77e5\u7c7b\u578b"));
            }
            //获取与数据类型关联的变量
            if (typeArr.length >= 2) {
                // Only the text between the first and second '/' is kept as the column's type
                // parameter; any further parts are dropped.
                dataTypeParamMap.put(cellIndex, typeArr[1]);
            }
            //括号匹配算法，用于检查'[]'与'{}'是否相匹配
            switch (dataType) {
                case LEFT_MIDDLE_BRACKET:
                case LEFT_BIG_BRACKET:
                    indexStack.push(cellIndex);
                    structureStack.push(dataType);
                    break;
                case RIGHT_MIDDLE_BRACKET:
                    // A closing bracket with nothing open, or one that closes the other kind,
                    // fails at this column.
                    if (structureStack.isEmpty() || DataType.LEFT_MIDDLE_BRACKET != structureStack.pop()) {
                        throw new ErrorCodeException(ErrorCode.SHEET_INVALID, ExcelUtil.getErrorMessage(Const.ROW_TYPE, cellIndex, "]\u6ca1\u6709\u5bf9\u5e94\u7684\u5339\u914d"));
                    }
                    // indexStack moves in step with structureStack only to remember each open
                    // bracket's column for the final error.
                    indexStack.pop();
                    break;
                case RIGHT_BIG_BRACKET:
                    if (structureStack.isEmpty() || DataType.LEFT_BIG_BRACKET != structureStack.pop()) {
                        throw new ErrorCodeException(ErrorCode.SHEET_INVALID, ExcelUtil.getErrorMessage(Const.ROW_TYPE, cellIndex, "}\u6ca1\u6709\u5bf9\u5e94\u7684\u5339\u914d"));
                    }
                    indexStack.pop();
                    break;
                default:
                    break;
            }
            //保存数据
            dataTypeMap.put(cellIndex, dataType);
        }
        // Unclosed brackets remain on the stack, and the error names the column of the last one
        // opened.
        if (indexStack.size() > 0) {
            //括号匹配中列表存在剩余，报错
            throw new ErrorCodeException(ErrorCode.SHEET_INVALID, ExcelUtil.getErrorMessage(Const.ROW_TYPE, indexStack.pop(), "\u7ed3\u6784\u6ca1\u6709\u5bf9\u5e94\u7684\u5339\u914d"));
        }
    }

    /**
     * 删除Excel末尾无效的空单元格
     *
     * @param cellValueList 数据列表
     */
    private void removeEndBlankCell(List<String> cellValueList) {
        // Walks back from the end, shrinking validColumnSize past null or empty cells and stopping
        // at the first non-empty one; values [x, y, "", null] give 2, and the list itself is left
        // unchanged.
        for (int cellIndex = validColumnSize - 1; cellIndex >= 0; cellIndex--) {
            String cellValue = cellValueList.get(cellIndex);
            if (cellValue == null || cellValue.isEmpty()) {
                validColumnSize -= 1;
            } else {
                break;
            }
        }
    }

    /**
     * 验证字段名是否合法
     *
     * @throws ErrorCodeException 错误码异常
     */
    private void validateField() throws ErrorCodeException {
        //校验字段名
        for (Map.Entry<Integer, DataType> typeEntry : dataTypeMap.entrySet()) {
            // Only columns that have a type are checked; the field is null when the field row has
            // fewer cells than the type row, and the DataType decides whether that passes.
            Integer index = typeEntry.getKey();
            String field = dataFieldMap.get(index);
            DataType dataType = typeEntry.getValue();
            if (!dataType.validateField(field)) {
                //字段名不合法
                throw new ErrorCodeException(ErrorCode.SHEET_FIELD_ERROR, ExcelUtil.getErrorMessage(Const.ROW_FIELD, index, "\u53d8\u91cf\u540d\u6709\u8bef"));
            }
        }
    }

    /**
     * 处理module分页数据
     *
     * @param exportVersionList 导出版本列表
     * @param moduleSheetMap    module分页数据MAP
     * @throws ErrorCodeException 错误码异常
     */
    private void loadModuleSheet(List<String> exportVersionList, Map<String, ModuleSheetData> moduleSheetMap) throws ErrorCodeException {
        //判断是否存在sheet
        for (Map.Entry<Integer, DataType> typeEntry : dataTypeMap.entrySet()) {
            Integer index = typeEntry.getKey();
            DataType dataType = typeEntry.getValue();
            // A SHEET column's field name is a module sheet name, and that sheet is loaded here,
            // recursively, before this sheet reads its own data rows.
            if (dataType == DataType.SHEET) {
                //子分页类型，获取子分页的sheet名
                String field = dataFieldMap.get(index);
                // A sheet that names itself is caught here, and a longer loop below.
                if (field.equals(sheet.getSheetName())) {
                    throw new ErrorCodeException(ErrorCode.SHEET_LOOP_DEPEND, sheet.getSheetName());
                }
                ModuleSheetData moduleSheetData = moduleSheetMap.get(field);
                if (moduleSheetData == null) {
                    // The error detail is this sheet's name, not the name of the missing module
                    // sheet.
                    throw new ErrorCodeException(ErrorCode.SHEET_NOT_FOUND, sheet.getSheetName());
                }
                //如果还没加载，加载分页
                if (!moduleSheetData.loadFinish) {
                    // Started but not finished: the sheet is still loading further up this chain.
                    if (moduleSheetData.loadStart) {
                        throw new ErrorCodeException(ErrorCode.SHEET_LOOP_DEPEND, sheet.getSheetName());
                    }
                    //处理子分页数据
                    moduleSheetData.loadAndCheck(exportVersionList, moduleSheetMap);
                    // Validity is merged only when the module is loaded here; a module already
                    // finished by an earlier sheet leaves this sheet's flag untouched.
                    dataIsValid &= moduleSheetData.dataIsValid;
                }
            }
        }
    }

    /**
     * 获取版本列表
     *
     * @param cellValue 版本单元格数据
     * @return 版本列表
     */
    List<String> getVersionList(String cellValue) {
        // Null or empty input gives an empty list, which needExport treats as export-always.
        List<String> versionList = new ArrayList<>();
        if (cellValue != null && !cellValue.isEmpty()) {
            //使用';'作为分割符切割获取版本列表
            versionList.addAll(Arrays.asList(cellValue.split(Const.COMMON_SPLIT)));
        }
        return versionList;
    }

    /**
     * 保存数据到结点信息
     *
     * @param rowIndex       当前行
     * @param startIndex     起始列
     * @param nodeParameter  结点参数
     * @param cellValueList  单元格数据列表
     */
    void loadRowData(int rowIndex, int startIndex, NodeParameter nodeParameter, List<String> cellValueList) {
        //循环读取每列数据
        for (int cellIndex = startIndex; cellIndex < validColumnSize; cellIndex++) {
            // Columns with no entry in columnNeedExportMap are exported by default.
            if (columnNeedExportMap.getOrDefault(cellIndex, true)) {
                //当前列需要导出
                DataType dataType = dataTypeMap.get(cellIndex);
                if (dataType == null) {
                    UIController.getInstance().printError(ExcelUtil.getErrorMessage(rowIndex, cellIndex, "\u8be5\u5217\u6ca1\u6709\u8bbe\u7f6e\u6570\u636e\u7c7b\u578b"));
                    dataIsValid = false;
                } else {
                    //保存数据
                    nodeParameter.setCellIndex(cellIndex);
                    // Rows shorter than validColumnSize get an empty string for missing trailing
                    // cells, so every typed column still reaches its DataType.
                    if (cellIndex < cellValueList.size()) {
                        nodeParameter.setCellValue(cellValueList.get(cellIndex));
                    } else {
                        nodeParameter.setCellValue("");
                    }
                    nodeParameter.setTypeParam(dataTypeParamMap.get(cellIndex));
                    // setTag splits the field name on ';' into tag and tagParam; all of these
                    // setters must run before createNodeData reads the parameter.
                    nodeParameter.setTag(dataFieldMap.get(cellIndex));
                    //生成对应的节点数据
                    dataType.createNodeData(nodeParameter);
                }
            }
        }
    }

    /**
     * 判断是否导出
     * 导出情况：
     * 1、数据没有版本设置
     * 2、输出设置所有内容
     * 3、版本列表和导出列表有重合
     *
     * @param exportVersionList 所有导出版本列表
     * @param dataVersionList   数据版本列表
     * @return true：导出
     */
    boolean needExport(List<String> exportVersionList, List<String> dataVersionList) {
        // Data versions [a, b] with export list [b, c] export because b is shared; data versions
        // [a] with export list [c] do not, unless the export list contains EXPORT_VERSION_ALL.
        return dataVersionList.size() == 0 ||
                exportVersionList.contains(Const.EXPORT_VERSION_ALL) ||
                exportVersionList.stream().filter(dataVersionList::contains).collect(Collectors.toList()).size() > 0;
    }

    /**
     * 检查是否发生异常
     * 有些异常是无法修复的，由于无法修复，就不继续检查以后的数据了
     *
     * @param cellValue 单元格数据
     * @param rowIndex  行索引
     * @param cellIndex 列索引
     * @throws ErrorCodeException 错误码异常
     */
    void checkForException(String cellValue, int rowIndex, int cellIndex) throws ErrorCodeException {
        if (cellValue == null) {
            // Only null is fatal here, so an empty cell passes; checkForMessage tests the same
            // condition but only prints it.
            throw new ErrorCodeException(ErrorCode.CELL_ERROR, ExcelUtil.getErrorMessage(rowIndex, cellIndex, ""));
        }
    }

    /**
     * 检查数据是否存在错误
     * 有些错误可以修复，所以只输出错误消息
     *
     * @param cellValue 单元格数据
     * @param rowIndex  行索引
     * @param cellIndex 列索引
     */
    void checkForMessage(String cellValue, int rowIndex, int cellIndex) {
        if (cellValue == null) {
            UIController.getInstance().printError(ExcelUtil.getErrorMessage(rowIndex, cellIndex, "\u5355\u5143\u683c\u5b58\u5728\u9519\u8bef"));
            // Loading continues after this, so several cell errors can be reported in one pass
            // while the sheet as a whole is marked invalid.
            dataIsValid = false;
        }
    }

    /**
     * 读取第一行数据
     *
     * @param row               第一行数据
     * @param exportVersionList 导出版本列表
     * @throws ErrorCodeException 错误码异常
     */
    abstract void loadTagAndVersion(Row row, List<String> exportVersionList) throws ErrorCodeException;

    /**
     * 读取并检查数据
     *
     * @param exportVersionList 导出版本列表
     * @param moduleSheetDataMap     module分页数据MAP
     * @throws ErrorCodeException 错误码异常
     */
    abstract void loadDataAndCheck(List<String> exportVersionList, Map<String, ModuleSheetData> moduleSheetDataMap) throws ErrorCodeException;
}
