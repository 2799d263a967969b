/*
 * Carries the context that a DataType needs to build XML nodes for one cell. The sheet name,
 * locale controller and module sheet map are fixed at construction, while the row, cell, value,
 * type parameter, tag and id are reset by the sheet loader before each createNodeData call. The
 * parent field and parentStack act as a cursor into the XML tree: createListNode descends into a
 * new list node by pushing the old parent, popParent climbs back, and createStringNode and
 * createSheetNode append to the current parent. setParentStack and setParent must be called before
 * any create or pop method, and createErrorMessage sets dataIsValid to false for the whole object.
 */
package tools.excel2xml.entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import tools.excel2xml.controller.EnumController;
import tools.excel2xml.controller.LocaleController;
import tools.excel2xml.entry.excel.ModuleSheetData;
import tools.excel2xml.entry.xml.XmlNodeData;
import tools.excel2xml.entry.xml.XmlNodeDataList;
import tools.excel2xml.entry.xml.XmlNodeDataString;
import tools.excel2xml.util.ExcelUtil;

/**
 * 用于向DataType传递数据的参数实体类
 */
public class NodeParameter {
    //分页名字
    private String sheetName;
    //本地化控制器
    private LocaleController localeController;
    //module分页数据MAP
    private Map<String, ModuleSheetData> moduleSheetMap;
    //行索引
    private int rowIndex;
    //父节点堆栈
    private Stack<XmlNodeDataList> parentStack;
    //父节点
    private XmlNodeDataList parent;
    //所在行ID
    private String id;
    //单元格索引
    private int cellIndex;
    //单元格数据值
    private String cellValue;
    //列头返回的参数值
    private String typeParam;
    //标签
    private String tag;
    //标签参数，用于LOCALE
    private String tagParam;
    //数据是否存在错误
    private boolean dataIsValid = true;

    public NodeParameter(String sheetName, LocaleController localeController,
                         Map<String, ModuleSheetData> moduleSheetMap) {
        this.sheetName = sheetName;
        this.localeController = localeController;
        this.moduleSheetMap = moduleSheetMap;
    }

    /**
     * 设置行索引
     */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * 设置父节点堆栈
     */
    public void setParentStack(Stack<XmlNodeDataList> parentStack) {
        this.parentStack = parentStack;
    }

    /**
     * 设置父节点
     */
    public void setParent(XmlNodeDataList parent) {
        this.parent = parent;
    }

    /**
     * 设置所在行ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 设置单元格索引
     */
    public void setCellIndex(int cellIndex) {
        this.cellIndex = cellIndex;
    }

    /**
     * 设置单元格数据值
     */
    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    /**
     * 设置列头返回的参数值
     */
    public void setTypeParam(String typeParam) {
        this.typeParam = typeParam;
    }

    /**
     * 设置标签
     */
    public void setTag(String tag) {
        //标签值返回tag和tagParam
        String[] tagArr = tag.split(";");
        // A tag such as "a;b" gives tag "a" and tagParam "b", and "a;b;c" drops the "c". A tag
        // without a usable second part keeps the whole original text as tagParam, so "a" gives tag
        // "a" with tagParam "a", and "a;" gives tag "a" with tagParam "a;".
        this.tag = tagArr[0];
        if (tagArr.length >= 2) {
            this.tagParam = tagArr[1];
        } else {
            this.tagParam = tag;
        }
    }

    /**
     * 获取单元格数据值
     */
    public String getCellValue() {
        return cellValue;
    }

    /**
     * 获取数据是否存在错误
     */
    public boolean isDataIsValid() {
        return dataIsValid;
    }

    /**
     * 通过分页名字、标签参数和ID生成本地化数据
     *
     * @param key 文本
     * @return 生成的本地化值
     */
    public String createLocale(String key) {
        // The locale entry is keyed by this sheet, the tagParam from the last setTag and the
        // current row id, so setTag and setId must already hold this cell's values.
        return localeController.createLocale(sheetName, tagParam, id, key);
    }

    public String getEnumByKey(String key) {
        // Looks the key up in the enum table named by the type parameter from the last
        // setTypeParam, which the sheet loader sets to null when the column's type header has no
        // '/' part.
        return EnumController.getInstance().getEnumValue(typeParam, key);
    }

    /**
     * XML回退到父节点
     */
    public XmlNodeDataList popParent() {
        // Restores the parent that the matching createListNode saved, so pops must pair with
        // earlier createListNode calls; Stack.pop throws EmptyStackException when the stack is
        // empty.
        parent = parentStack.pop();
        return parent;
    }

    /**
     * 创建字符串XML子节点，并添加进父节点
     *
     * @param value 字符串参数
     * @return 生成的XmlNodeDataString节点
     */
    public XmlNodeDataString createStringNode(String value) {
        // The node is named by the tag from the last setTag and is added to whatever parent is
        // current, which may be a list node opened earlier in the same row.
        XmlNodeDataString node = new XmlNodeDataString(tag, value);
        parent.addChild(node);
        return node;
    }

    /**
     * 创建列表XML子节点，并添加进父节点，父节点指向子节点
     *
     * @return 生成的列表XML节点
     */
    public XmlNodeDataList createListNode() {
        // The new list node becomes the current parent, so later string, list and sheet nodes for
        // this row nest inside it until popParent is called.
        XmlNodeDataList node = new XmlNodeDataList(tag, new ArrayList<>());
        parent.addChild(node);
        parentStack.push(parent);
        parent = node;
        return node;
    }

    /**
     * 创建子分页数据
     */
    public void createSheetNode() {
        // The tag names a module sheet, and that sheet's nodes for the current row id are attached
        // under the current parent; an unknown sheet name or a null node list adds nothing.
        ModuleSheetData moduleSheetData = moduleSheetMap.get(tag);
        if (moduleSheetData != null) {
            List<XmlNodeData> nodeDataList = moduleSheetData.getNodeListById(id);
            if (nodeDataList != null) {
                parent.addChildren(nodeDataList);
            }
        }
    }

    /**
     * 创建单元格信息和错误提示信息
     *
     * @param hintText 错误提示信息
     * @return 生成的错误提示信息
     */
    public String createErrorMessage(String hintText) {
        // Marks the whole parameter object invalid, not just this cell, and the main sheet folds
        // that flag into its own after all rows are read.
        dataIsValid = false;
        return ExcelUtil.getErrorMessage(rowIndex, cellIndex, hintText);
    }
}
