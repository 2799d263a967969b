/*
 * Turns a module sheet into lists of XML nodes grouped by row ID, so other sheets can fetch them
 * with getNodeListById. loadTagAndVersion reads the version row: its first cell can set itemTag,
 * and each later cell sets that column's export flag. loadDataAndCheck treats the first cell of
 * each data row as the ID, parses it with that column's data type, and hands the remaining cells
 * to loadRowData. It then files the row's nodes under the ID. Any failed check clears dataIsValid;
 * the row is skipped or the run goes on, and no exception is thrown.
 */
package tools.excel2xml.entry.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import tools.excel2xml.constant.Const;
import tools.excel2xml.constant.DataType;
import tools.excel2xml.controller.LocaleController;
import tools.excel2xml.controller.UIController;
import tools.excel2xml.entry.NodeParameter;
import tools.excel2xml.entry.xml.XmlNodeData;
import tools.excel2xml.entry.xml.XmlNodeDataList;
import tools.excel2xml.entry.xml.XmlNodeDataString;
import tools.excel2xml.exception.ErrorCodeException;
import tools.excel2xml.util.ExcelUtil;

public class ModuleSheetData extends ExcelSheetData {

    /**
     * Rows that share an ID append to the same list, because computeIfAbsent reuses the existing
     * entry.
     */
    private Map<String, List<XmlNodeData>> nodeMap = new HashMap<>();

    public ModuleSheetData(Sheet sheet, LocaleController localeController) {
        super(sheet, localeController);
        // The ID sits in column 0, so row data is loaded from column 1.
        cellStartIndex = 0;
    }

    @Override
    public void loadTagAndVersion(Row exportVersionRow, List<String> exportVersionList) throws ErrorCodeException {
        // A missing version row, or one with no cell values, leaves itemTag and the export flags
        // unchanged.
        if (exportVersionRow == null) return;
        List<String> cellValueList = ExcelUtil.getCellValueList(exportVersionRow, this.formulaEvaluator);
        if (cellValueList.size()<=0) return;
        String value = cellValueList.get(0);
        checkForException(value, Const.ROW_VERSION, 0);
        // An empty first cell keeps the current itemTag, which may be null; a null itemTag makes
        // data rows flatten into nodeMap.
        if (!value.isEmpty()){
            this.itemTag = value;
        }
        // Starts at 1 because column 0 holds the tag, so cell 3 stores its flag under key 3.
        for(int index=1; index < cellValueList.size(); index++){
            value = cellValueList.get(index);
            List<String> versionList = this.getVersionList(value);
            boolean needExport = this.needExport(exportVersionList, versionList);
            this.columnNeedExportMap.put(index, needExport);
        }
    }

    @Override
    void loadDataAndCheck(List<String> exportVersionList, Map<String, ModuleSheetData> moduleSheetDataMap) throws ErrorCodeException {
        NodeParameter parameter = new NodeParameter(this.sheet.getSheetName(), this.localeController, moduleSheetDataMap);
        // 从第5行开始读取数据
        for (int rowIndex = Const.ROW_DATA_START; rowIndex < rowSize; rowIndex++) {
            Row row = sheet.getRow(rowIndex);
            if (row == null) continue;
            List<String> cellValueList = ExcelUtil.getCellValueList(row, this.formulaEvaluator);
            // A row needs an ID and at least one data cell to be used.
            if (cellValueList.size() < 2) continue;
            // rowNode is the parent that the row's cell nodes are collected into, through the
            // shared parameter.
            XmlNodeDataList rowNode = new XmlNodeDataList(itemTag, new ArrayList<>());
            parameter.setRowIndex(rowIndex);
            parameter.setParentStack(new Stack<>());
            parameter.setParent(rowNode);

            int cellIndex = this.cellStartIndex;
            String value = cellValueList.get(cellIndex);
            checkForMessage(value, rowIndex, cellIndex);

            // 检查ID列数据是否有效
            // id解析
            // ID类型验证
            DataType dataType = this.dataTypeMap.get(cellIndex);
            if (dataType == null) {
                //到ID列了ID没有类型,你在搞笑吧
                UIController.getInstance().printError(ExcelUtil.getErrorMessage(rowIndex, cellIndex, "该列没有设置数据类型"));
                this.dataIsValid = false;
                continue;
            }
            // The ID gets its own parameter with a throwaway parent, so parsing it never adds a
            // node to rowNode.
            NodeParameter idNodeParameter = new NodeParameter(this.sheet.getSheetName(), this.localeController,moduleSheetDataMap);
            idNodeParameter.setRowIndex(rowIndex);
            idNodeParameter.setParentStack(new Stack<>());
            idNodeParameter.setParent(new XmlNodeDataList(itemTag, new ArrayList<>()));
            idNodeParameter.setId("" + rowIndex);
            idNodeParameter.setCellIndex(cellIndex);
            idNodeParameter.setCellValue(value);
            idNodeParameter.setTypeParam(dataTypeParamMap.get(cellIndex));
            idNodeParameter.setTag(dataFieldMap.get(cellIndex));
            String id = null;
            XmlNodeData idNode = dataType.createNodeData(idNodeParameter);
            // Combining with &= means one failure keeps the sheet invalid, even if later rows
            // pass.
            this.dataIsValid &= idNodeParameter.isDataIsValid();
            // With no node, the raw cell text becomes the ID. A node that is not a string leaves
            // id null, so the row is rejected below.
            if(idNode == null){
                id = value;
            }else{
                if(idNode instanceof XmlNodeDataString){
                    id = ((XmlNodeDataString) idNode).getValue();
                }
            }
            if (id==null || id.isEmpty()) {
                //没有ID,这一行数据不能用
                UIController.getInstance().printError(ExcelUtil.getErrorMessage(rowIndex, cellIndex, "切页ID没有数据"));
                this.dataIsValid = false;
                continue;
            }

            parameter.setId("" + rowIndex);
            // Cell parsing resumes in the column after the ID.
            this.loadRowData(rowIndex, cellIndex + 1, parameter, cellValueList);
            List<XmlNodeData> nodeDataList = nodeMap.computeIfAbsent(id,(k)->new ArrayList<>());
            // With a tag, each row is stored as one wrapped node. Without one, its children are
            // stored directly: two rows with ID "a" and two children each give "a" four nodes.
            if(this.itemTag!=null){
                //多个Node用
                nodeDataList.add(rowNode);
            }else{
                //单个Node用
                nodeDataList.addAll(rowNode.getValue());
            }
        }
        // parameter is shared by every row, so its validity flag is merged once, after the loop.
        this.dataIsValid &= parameter.isDataIsValid();
    }

    /**
     * Returns null for an ID that no row produced.
     */
    public List<XmlNodeData> getNodeListById(String id){
        return nodeMap.get(id);
    }
}
