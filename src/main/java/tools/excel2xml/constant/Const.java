/*
 * Holds the tool's fixed names, folder paths, separator strings and sheet row indexes, plus one
 * check that decides whether a file counts as a usable workbook. Directories pass unless
 * blacklisted, and plain files must also carry an allowed extension and avoid the excluded marker.
 */
package tools.excel2xml.constant;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 常量.
 *
 */
public class Const {
    /**工具名称*/
    public static final String TOOLS_NAME = "导表工具";
    /**工具版本号*/
    public static final String TOOLS_VERSION = "V3.0";
    /**版本号说明*/
    public static final String VERSION_HINT = "默认=不填版本号，all=全部，V1;V2=V1和V2";

    /**表格文件根目录路径*/
    public static final String EXCEL_ROOT_DIRECTORY = "策划配置";

    /**可用的表格文件后缀名列表*/
    private static final String[] VALID_FILE_EXT_LIST = {
            ".xlsx", ".xlsm"
    };

    /**无效因子*/
    private static final String INVALID_FACTOR = "~$";

    /**表格文件黑名单列表*/
    private static final String[] FILE_BLACK_LIST = {
            "导表日志", "导表工具示例.xlsx"
    };

    /**检查是否是有效的表格文件*/
    public static boolean checkFileIsValid(File file) {
        // Both lists are built from the arrays on the first call and always set together, so
        // testing one of them is enough.
        if (fileBlackList == null) {
            fileBlackList = Arrays.asList(FILE_BLACK_LIST);
            validFileExtList = Arrays.asList(VALID_FILE_EXT_LIST);
        }
        String fileName = file.getName();

        // With no dot the whole name stays in extName and matches no listed extension, so such a
        // plain file is rejected; "items_v1.xlsx" gives ".xlsx", while "README" stays "README".
        String extName = fileName;
        int extStartIndex = fileName.lastIndexOf(".");
        if (extStartIndex >= 0) {
            extName = fileName.substring(extStartIndex, fileName.length());
        }
        // A blacklisted name is rejected even when it is a directory. Any other directory passes.
        // A file passes only if its name lacks "~$" and its extension exactly matches ".xlsx" or
        // ".xlsm", so ".XLSX" fails.
        return !fileBlackList.contains(fileName) && (file.isDirectory() || !fileName.contains(INVALID_FACTOR) && validFileExtList.contains(extName));
    }
    private static List<String> fileBlackList;
    private static List<String> validFileExtList;

    /**xml生成根目录*/
    public static final String XML_ROOT_DIRECTORY = "config";

    /**文件名分割字串*/
    public static final String FILE_NAME_SPLIT = "_";

    /**文件目录分割字串*/
    public static final String FILE_DIRECTORY_SPLIT = "-";

    /**枚举文件路径*/
    public static final String ENUM_PATH = "config_excel_example/enum.xlsx";

    /**本地化文件根目录*/
    public static final String LOCALE_BASE_PATH = "config_locale/zhcn/";

    /**版本号：all表示全部导出*/
    public static final String EXPORT_VERSION_ALL = "all";

    /**主模块表格sheet名字*/
    public static final String MAIN_SHEET_NAME = "data";

    /**表格第1行是版本号*/
    public static final int ROW_VERSION = 0;

    /**表格第3行是字段*/
    public static final int ROW_FIELD = 2;

    /**表格第4行是数据类型*/
    public static final int ROW_TYPE = 3;

    /**表格第5行开始是数据*/
    public static final int ROW_DATA_START = 4;

    /**树形结构中不同层级的分割字串*/
    public static final String TAG_SPLIT = "/";

    /**通用数组分割字串*/
    public static final String COMMON_SPLIT = ";";

    /**枚举多数据分割字串*/
    public static final String ENUM_DATA_SPLIT = ",";
}
