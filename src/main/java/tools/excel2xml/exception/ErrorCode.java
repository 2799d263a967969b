/*
 * Enumerates the tool's error kinds, each holding a human-readable description. getKey returns
 * that description, and ErrorCodeException.toString uses it.
 */
package tools.excel2xml.exception;

public enum ErrorCode {
    // 文件相关错误
    FILE_NOT_FOUND("文件不存在"),

    //Sheet相关异常
    SHEET_NOT_FOUND("Sheet不存在"),
    SHEET_INVALID("Sheet不合法"),
    SHEET_FIELD_ERROR("变量名不合法"),
    SHEET_LOOP_DEPEND("Sheet循环依赖"),

    // 错误形式类型
    CELL_ERROR("单元格存在错误"),

    CONST_DATA_SIZE_ERROR("常量表只能有一条数据"),

    //导出异常
    XML_DIRECTORY_CREATE_FAILED("Xml目录创建失败"),
    XML_FILE_CREATE_FAILED("Xml文件创建失败"),
    ;

    ErrorCode(String msg) {
        this.key = msg;
    }

    private String key;

    public String getKey() {
        return key;
    }
}
