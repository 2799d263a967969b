/*
 * Reads the main worksheet, whose first row holds the root tag and optional item tag in column A
 * plus per-column version lists, and whose data rows start with a version cell in column A and an
 * ID in column B, into one XML tree. The base class's loadAndCheck calls loadTagAndVersion and
 * later loadDataAndCheck, which walks the data rows, gives each exported row an id and fills the
 * tree through one shared NodeParameter. exportXml must run after loading, since it writes
 * rootNode, and it also saves the locale data gathered while nodes were built.
 */
package tools.excel2xml.entry.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import tools.excel2xml.constant.Const;
import tools.excel2xml.constant.DataType;
import tools.excel2xml.controller.LocaleController;
import tools.excel2xml.controller.UIController;
import tools.excel2xml.entry.NodeParameter;
import tools.excel2xml.entry.xml.XmlNodeData;
import tools.excel2xml.entry.xml.XmlNodeDataList;
import tools.excel2xml.entry.xml.XmlNodeDataString;
import tools.excel2xml.exception.ErrorCode;
import tools.excel2xml.exception.ErrorCodeException;
import tools.excel2xml.util.ExcelUtil;

/**
 * Excel主分页数据读取类
 */
public class MainSheetData extends ExcelSheetData {
    /**
     * 根节点
     */
    private String rootTag;

    /**
     * 根节点数据
     */
    private XmlNodeData rootNode;

    public MainSheetData(Sheet sheet, LocaleController localeController) {
        super(sheet, localeController);
        //主分页数据中，第一列是导出版本列表，所有数据应该从第2列开始处理
        cellStartIndex = 1;
    }

    @Override
    public void loadTagAndVersion(Row row, List<String> exportVersionList) throws ErrorCodeException {
        //第一行没有数据抛出异常
        if (row == null) {
            throw new ErrorCodeException(ErrorCode.SHEET_INVALID, "\u7b2c1\u884c\u6ca1\u6709\u6570\u636e");
        }
        List<String> cellValueList = ExcelUtil.getCellValueList(row, formulaEvaluator);
        //A列没有数据抛出异常
        if (cellValueList.size() == 0 || cellValueList.get(0) == null || cellValueList.get(0).isEmpty()) {
            throw new ErrorCodeException(ErrorCode.SHEET_INVALID, "\u7b2c1\u884cA\u5217\u6ca1\u6709\u6570\u636e");
        }
        //读取根节点和itemTag
        String cellValue = cellValueList.get(0);
        //第1行A列数据为空时抛出异常
        checkForException(cellValue, Const.ROW_VERSION, 0);
        //使用'/'分割字符串
        String[] tagArr = cellValue.split(Const.TAG_SPLIT);
        //第一个是根节点
        rootTag = tagArr[0];
        //存在第二个元素时，第二个元素是ItemTag
        if (tagArr.length == 2) {
            // Only a value with exactly two parts sets itemTag: "root/item" gives root tag "root"
            // and item tag "item", while "root" alone or three or more parts leave itemTag null.
            itemTag = tagArr[1];
        }
        //循环第一行
        for (int cellIndex = cellStartIndex; cellIndex < cellValueList.size(); cellIndex++) {
            cellValue = cellValueList.get(cellIndex);
            checkForException(cellValue, Const.ROW_VERSION, cellIndex);
            // Each column's export flag comes from its first-row cell: an empty cell exports for
            // every version, otherwise the listed versions must overlap the export list.
            boolean needExport = needExport(exportVersionList, getVersionList(cellValue));
            columnNeedExportMap.put(cellIndex, needExport);
        }
    }

    @Override
    void loadDataAndCheck(List<String> exportVersionList, Map<String, ModuleSheetData> moduleSheetDataMap) throws ErrorCodeException {
        // Without an item tag every row writes straight under the root, so sheets with more than
        // five valid rows are rejected.
        if (itemTag == null && rowSize > 5) {
            //数据行数超过单一行数据
            throw new ErrorCodeException(ErrorCode.CONST_DATA_SIZE_ERROR);
        } else {
            //rootNode为列表数据
            Map<String, String> attributes = new HashMap<>();
            attributes.put("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // The root is a list node whenever this method gets past the check above, which makes
            // the cast to XmlNodeDataList in the row loop hold.
            rootNode = new XmlNodeDataList(rootTag, new ArrayList<>(), attributes);
        }
        //组建结点参数
        NodeParameter nodeParameter = new NodeParameter(sheet.getSheetName(), localeController, moduleSheetDataMap);

        //检查ID是否重复
        List<String> idList = new ArrayList<>();

        //检查每一行数据
        for (int rowIndex = Const.ROW_DATA_START; rowIndex < rowSize; rowIndex++) {
            //循环每一行
            Row row = sheet.getRow(rowIndex);
            // Missing rows, and rows with fewer than two cells and so no ID cell, are skipped
            // without any message.
            if (row == null) {
                continue;
            }
            List<String> cellValueList = ExcelUtil.getCellValueList(row, formulaEvaluator);
            if (cellValueList.size() < 2) {
                continue;
            }

            //判断需不需要导出
            List<String> versionList = getVersionList(cellValueList.get(0));
            // Rows whose version cell does not match the export list are left out of both the XML
            // and the duplicate-id check.
            if (!needExport(exportVersionList, versionList)) {
                continue;
            }

            //进行行数据预处理
            //所在行
            nodeParameter.setRowIndex(rowIndex);
            //XML堆栈
            nodeParameter.setParentStack(new Stack<>());
            //父结点
            nodeParameter.setParent((XmlNodeDataList)rootNode);
            //ID
            nodeParameter.setId("");
            //如果存在ItemTag，创建列表节点
            if (itemTag != null) {
                nodeParameter.setTag(itemTag);
                // Each row gets its own item list node under the root, and the root itself is
                // pushed onto that row's fresh stack.
                nodeParameter.createListNode();
            }

            //第2列固定为数据唯一标识用的ID
            int cellIndex = cellStartIndex;
            String cellValue = cellValueList.get(cellIndex);
            // A null ID cell is only reported, and the row is still processed with that null
            // value.
            checkForMessage(cellValue, rowIndex, cellIndex);
            DataType dataType = dataTypeMap.get(cellIndex);
            if (dataType == null) {
                UIController.getInstance().printError(ExcelUtil.getErrorMessage(rowIndex, cellIndex, "\u8be5\u5217\u6ca1\u6709\u8bbe\u7f6e\u6570\u636e\u7c7b\u578b"));
                dataIsValid = false;
                // The row is skipped here, but the item node created above for it stays in the
                // tree.
                continue;
            }
            //保存数据
            nodeParameter.setCellIndex(cellIndex);
            nodeParameter.setCellValue(cellValue);
            nodeParameter.setTypeParam(dataTypeParamMap.get(cellIndex));
            nodeParameter.setTag(dataFieldMap.get(cellIndex));

            String id = null;
            // Building the ID node adds it to the current parent like any other cell, and its
            // result picks the id: no node means the raw cell text, a string node means its value,
            // and any other node leaves the id null.
            XmlNodeData idNode = dataType.createNodeData(nodeParameter);
            if (idNode == null) {
                //没有生成节点时，把具体内容当做ID
                id = cellValue;
            } else if(idNode instanceof XmlNodeDataString) {
                //对于生成了字符串节点的列，把生成的XML数据内容当做ID
                id = ((XmlNodeDataString) idNode).getValue();
            }
            //如果ID没有设置，用行号做ID
            if (id == null || id.isEmpty()) {
                // An empty or null id on row 7 becomes "7".
                id = "" + rowIndex;
            }
            //判断ID是否重复
            if (idList.contains(id)) {
                // A duplicate id is reported and marks the sheet invalid, but the row's remaining
                // cells are still loaded.
                dataIsValid = false;
                UIController.getInstance().printError(ExcelUtil.getErrorMessage(rowIndex, cellIndex, "ID\u91cd\u590d"));
            } else {
                idList.add(id);
            }
            //保存ID
            nodeParameter.setId(id);
            //保存行数据
            loadRowData(rowIndex, cellIndex + 1, nodeParameter, cellValueList);
        }
        // Folds in the errors raised through createErrorMessage while the DataTypes built nodes.
        dataIsValid &= nodeParameter.isDataIsValid();
    }

    /**
     * 导出XML
     *
     * @param xmlDirectory XML文件目录
     * @param xmlName      XML文件名字
     * @param outputFormat 输出格式
     * @throws Exception 异常
     */
    public void exportXml(String xmlDirectory, String xmlName, OutputFormat outputFormat) throws Exception {
        //检查输出文件夹是否有效
        File dir = new File(xmlDirectory);
        // An existing directory is used as it is; an error is raised only when it is missing and
        // mkdirs fails.
        if (!dir.exists() && !dir.mkdirs()) {
            //创建输出目录失败
            throw new ErrorCodeException(ErrorCode.XML_DIRECTORY_CREATE_FAILED, dir.getAbsolutePath());
        }
        //检查输出XML文件是否有效
        File xml = new File(xmlName);
        // xmlName is opened as its own path and is not joined with xmlDirectory, so it must
        // already include any directory it needs.
        if (!xml.exists() && !xml.createNewFile()) {
            //创建XML文件失败
            throw new ErrorCodeException(ErrorCode.XML_FILE_CREATE_FAILED, xml.getAbsolutePath());
        }
        Document document = DocumentHelper.createDocument();
        //清空没有额外数据的空内容
        rootNode.removeEmptyNode();
        //将解析后的结构放入XML中
        rootNode.createElement(document);
        //写入XML文件
        try (FileOutputStream fileOutputStream = new FileOutputStream(xml)) {
            // The output stream is closed by try-with-resources after the writer has written and
            // closed.
            XMLWriter writer = new XMLWriter(fileOutputStream, outputFormat);
            //写入XML
            writer.write(document);
            writer.close();
        }
        //将本地化数据写入
        localeController.saveLocale();
    }
}
