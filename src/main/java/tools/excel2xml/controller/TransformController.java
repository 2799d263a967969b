/*
 * Exports the selected workbooks to XML on a background thread, one file at a time.
 * getRootNodeData loads and caches the config folder tree that the window shows, and transform
 * reads the selected files from that same tree, so nothing is exported until it has loaded. For
 * each file the sheets become one main sheet plus named module sheets that share a
 * LocaleController. They are checked against the requested versions and written to an XML path
 * built from the file name. The canExport flag keeps a second export from starting while one runs.
 */
package tools.excel2xml.controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.dom4j.io.OutputFormat;

import tools.excel2xml.constant.Const;
import tools.excel2xml.entry.excel.MainSheetData;
import tools.excel2xml.entry.excel.ModuleSheetData;
import tools.excel2xml.entry.ui.TreeNodeData;
import tools.excel2xml.exception.ErrorCode;
import tools.excel2xml.exception.ErrorCodeException;
import tools.excel2xml.util.ExcelUtil;
import tools.excel2xml.util.FileUtil;

/**
 * 转换控制器.
 *
 */
class TransformController {

    private static TransformController instance = new TransformController();

    static TransformController getInstance() {
        return instance;
    }

    private TransformController() {
    }

    /**
     * Stays null when loading fails, so the next call tries again; transform only reads this field
     * and never loads it.
     */
    private TreeNodeData rootNodeData;

    TreeNodeData getRootNodeData() {
        if (rootNodeData == null) {
            try {
                String path = FileUtil.pathJoin(FileUtil.getCurrentPath(), Const.EXCEL_ROOT_DIRECTORY);
                rootNodeData = FileUtil.loadFileTree(path);

            } catch (ErrorCodeException e) {
                UIController.getInstance().printError(e.toString());

            } catch (Exception e) {
                UIController.getInstance().printException(e);
            }
        }
        return rootNodeData;
    }

    /**
     * Cleared before the worker starts and set again as the worker's last step; volatile so the
     * next transform call sees the reset.
     */
    private volatile boolean canExport = true;

    /**
     * 导表.
     */
    void transform(String version) {
        if (canExport) {
            UIController.getInstance().clearLog();
            canExport = false;

            // 版本号为提示文字时视为空
            if (Const.VERSION_HINT.equals(version)) {
                version = "";
            }

            final List<String> exportVersionList;
            // An empty list stands for the default choice. Otherwise the text is split on
            // semicolons, so "V1;V2" gives [V1, V2] and "all" stays a single entry; the result is
            // a fixed-size list.
            if (version.isEmpty()) {
                exportVersionList = new ArrayList<>();

            } else {
                String[] versionArr = version.split(Const.COMMON_SPLIT);
                exportVersionList = Arrays.asList(versionArr);
            }

            // Selected files are gathered on the calling thread before the worker starts, so later
            // changes to the tree do not affect a running export.
            final List<File> selectedFileList = new ArrayList<>();
            if (rootNodeData != null) {
                rootNodeData.getSelectedFile(selectedFileList);
            }

            // All reading, checking and writing happen on this thread, and its log output goes
            // through UIController.
            Thread exportThread = new Thread(() -> {
                List<String> hasErrorFileList = new ArrayList<>();

                try {

                    String xmlBaseDirectory = FileUtil.pathJoin(FileUtil.getCurrentPath(), Const.XML_ROOT_DIRECTORY);
                    // One pretty-print format, UTF-8 with tab indents, is shared by every file in
                    // the run.
                    OutputFormat outputFormat = OutputFormat.createPrettyPrint();
                    outputFormat.setEncoding("UTF-8");
                    outputFormat.setIndent("\t");
                    outputFormat.setNewlines(true);

                    for (File file : selectedFileList) {
                        UIController.getInstance().printMessage("");
                        UIController.getInstance().printMessage("#开始导出文件：" + file.getPath());

                        String simpleName = file.getName();
                        // Strips the extension, so "hero-skill_desc.xlsx" becomes
                        // "hero-skill_desc".
                        simpleName = simpleName.substring(0, simpleName.lastIndexOf("."));

                        // Only the part before the first "_" names the output. With exactly one
                        // "-" the first part becomes a subfolder and both parts join as the name,
                        // so "hero-skill" writes config/hero/heroskill.xml. Without a "-", "item"
                        // writes config/item.xml. With more than one "-", only the first part is
                        // used, under the root.
                        String xmlInfo = simpleName.split(Const.FILE_NAME_SPLIT)[0];
                        String[] xmlNameArr = xmlInfo.split(Const.FILE_DIRECTORY_SPLIT);
                        String xmlSimpleName = xmlNameArr[0];
                        String xmlDirectory = xmlBaseDirectory;
                        if (xmlNameArr.length == 2) {
                            xmlDirectory = FileUtil.pathJoin(xmlDirectory, xmlNameArr[0]);
                            xmlSimpleName = xmlSimpleName + xmlNameArr[1];
                        }

                        // A fresh LocaleController for each file, so locale keys and the locale
                        // file follow this output name.
                        LocaleController localeController = new LocaleController(xmlSimpleName);
                        MainSheetData mainSheetData = null;

                        Map<String, ModuleSheetData> moduleSheetMap = new HashMap<>();
                        List<Sheet> sheetList = ExcelUtil.loadExcel(file);
                        // 读表
                        for (Sheet sheet : sheetList) {
                            // The sheet named "data" is the main sheet; every other sheet is
                            // stored under its own name and handed to the main sheet's check.
                            if (sheet.getSheetName().equals(Const.MAIN_SHEET_NAME)) {
                                mainSheetData = new MainSheetData(sheet, localeController);

                            } else {
                                ModuleSheetData moduleSheetData = new ModuleSheetData(sheet, localeController);
                                moduleSheetMap.put(sheet.getSheetName(), moduleSheetData);
                            }
                        }

                        // A workbook without a "data" sheet throws, which ends the whole run, not
                        // only this file.
                        if (mainSheetData == null) {
                            throw new ErrorCodeException(ErrorCode.SHEET_NOT_FOUND, Const.MAIN_SHEET_NAME);
                        }

                        // 检查数据
                        mainSheetData.loadAndCheck(exportVersionList, moduleSheetMap);


                        String xmlName = FileUtil.pathJoin(xmlDirectory, xmlSimpleName) + ".xml";
                        // 导数据
                        if (mainSheetData.isDataIsValid()) {
                            mainSheetData.exportXml(xmlDirectory, xmlName, outputFormat);
                            UIController.getInstance().printMessage("#结束导出文件：" + file.getPath());
                        } else {
                            hasErrorFileList.add(file.getAbsolutePath());
                            UIController.getInstance().printError("#导出文件失败：" + file.getPath());
                        }
                    }

                } catch (ErrorCodeException e) {
                    // Any exception leaves the loop, so files after the failing one are skipped
                    // and the failing file is not added to the error list.
                    UIController.getInstance().printError(e.toString());

                } catch (Exception e) {
                    UIController.getInstance().printException(e);
                }

                UIController.getInstance().printMessage("");
                UIController.getInstance().printMessage("************************************************************");
                UIController.getInstance().printMessage("本次操作结束!!!!");

                // After the end banner, the paths of files that failed the data check are listed
                // again in red.
                for (String fileName : hasErrorFileList) {
                    UIController.getInstance().printError(fileName);
                }

                // Reached after both catches as well, so an export that threw still lets the next
                // one start.
                canExport = true;
            });

            exportThread.start();
        }
    }
}
