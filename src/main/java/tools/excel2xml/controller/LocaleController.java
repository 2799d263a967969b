/*
 * Collects localized texts for one exported file under generated keys and writes them to a text
 * file. createLocale registers a text and returns the key that stands in for it. saveLocale writes
 * the pairs gathered so far, so texts registered after it are not written.
 */
package tools.excel2xml.controller;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.excel2xml.constant.Const;
import tools.excel2xml.util.FileUtil;

/**
 * 本地化控制器.
 *
 */
public class LocaleController {
    private String fileName;
    private List<String> keyList = new ArrayList<>();
    private Map<String, String> localeMap = new HashMap<>();

    LocaleController(String fileName) {
        // The suffix forms both the key prefix and the output file name, so "item" becomes
        // "item_locale".
        this.fileName = fileName + "_locale";
    }

    /**
     * 创建本地化文字.
     */
    public String createLocale(String sheetName, String tag, String localeId, String text) {
        // Sheet "data", tag "name" and id "1001" give "item_locale_data_name_1001".
        String key = fileName + "_" + sheetName + "_" + tag + "_" + localeId;
        // A new key is kept in insertion order in keyList; the same key with the same text returns
        // the key again without adding it twice.
        if (!localeMap.containsKey(key)) {
            localeMap.put(key, text);
            keyList.add(key);

        } else if (!text.equals(localeMap.get(key))) {
            // The same key with a different text returns null and keeps the first text.
            key = null;
        }
        return key;
    }

    /**
     * 保存本地化文字.
     */
    public void saveLocale() throws Exception {
        // With no registered texts, no file is created or overwritten.
        if (keyList.size() > 0) {
            String localeBasePath = FileUtil.pathJoin(FileUtil.getCurrentPath(), Const.LOCALE_BASE_PATH);
            String localePath = FileUtil.pathJoin(localeBasePath, fileName) + ".txt";

            try (FileOutputStream fileOutputStream = new FileOutputStream(localePath)) {
                // Keys are sorted as plain strings, so "…_10" is written before "…_9".
                keyList.sort(Comparator.naturalOrder());
                StringBuilder stringBuilder = new StringBuilder();
                for (String key : keyList) {
                    String value = localeMap.get(key);
                    // Each entry takes two lines, the key and then its text.
                    stringBuilder.append(key).append("\n").append(value).append("\n");
                }

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
                outputStreamWriter.write(stringBuilder.toString());
                // Flushing pushes the writer's buffered text into the stream before
                // try-with-resources closes the stream.
                outputStreamWriter.flush();
            }
        }
    }
}
