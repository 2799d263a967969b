/*
 * Maps each column type keyword to a handler that validates a cell's text and builds XML node data
 * through NodeParameter. INT, LONG, BOOLEAN, FLOAT, DOUBLE and STRING share the default
 * createNodeData, which runs commonCheck and then getValidValue, so their overrides only say which
 * text is legal. LOCALE and ENUM replace the cell text with a locale key or enum values. SHEET and
 * the four bracket types expect an empty cell and drive NodeParameter's structure, opening or
 * closing a nested list. parse finds a constant by its key string.
 */
package tools.excel2xml.constant;

import java.util.HashMap;
import java.util.Map;

import tools.excel2xml.controller.UIController;
import tools.excel2xml.entry.NodeParameter;
import tools.excel2xml.entry.xml.XmlNodeData;

/**
 * 单数据类型.
 *
 */
public enum DataType {
    INT("INT") {
        @Override
        public String getValidValue(String value) {
            // Only the form is checked: an optional sign and then digits, such as "-12" or "+7".
            // The text is returned unchanged and is not compared with any integer range.
            if ((value != null) && (value.matches("^[-+]?\\d+$"))) {
                return value;
            }
            return null;
        }
    },

    LONG("LONG") {
        @Override
        public String getValidValue(String value) {
            // Same pattern as INT, so LONG and INT accept exactly the same texts.
            if ((value != null) && (value.matches("^[-+]?\\d+$"))) {
                return value;
            }
            return null;
        }
    },

    BOOLEAN("BOOLEAN") {
        @Override
        public String getValidValue(String value) {
            if (value != null) {
                // String.matches needs the whole text to match, so only lowercase "true" or
                // "false" pass as they are; "TRUE" or "yes" end in null.
                if (value.matches("^true|false$")) {
                    return value;
                } else if (value.matches("^0|1$")) {
                    return "1".equals(value) ? "true" : "false";
                }
            }
            return null;
        }
    },

    FLOAT("FLOAT") {
        @Override
        public String getValidValue(String value) {
            // Digits with an optional dot and an optional fraction: "3", "3." and "-2.5" pass,
            // while ".5" and "1e3" do not.
            if ((value != null) && (value.matches("^[-+]?\\d+\\.?\\d*$"))) {
                return value;
            }
            return null;
        }
    },

    DOUBLE("DOUBLE") {
        @Override
        public String getValidValue(String value) {
            // DOUBLE accepts the same texts as FLOAT.
            if ((value != null) && (value.matches("^[-+]?\\d+\\.?\\d*$"))) {
                return value;
            }
            return null;
        }
    },

    /**
     * STRING keeps every default, so any non-empty cell text is exported as it is.
     */
    STRING("STRING") {
    },

    LOCALE("LOCALE") {
        @Override
        public XmlNodeData createNodeData(NodeParameter nodeParameter) {
            String validValue = commonCheck(nodeParameter);
            if (validValue != null) {
                // The cell text goes into the locale table and the node carries the returned key
                // instead of the text. A null key means the same key already holds a different
                // text.
                String key = nodeParameter.createLocale(validValue);
                if (key != null) {
                    return nodeParameter.createStringNode(key);
                } else {
                    UIController.getInstance().printError(nodeParameter.createErrorMessage("文本对应的key已经被其他文本占用"));
                }
            }
            return null;
        }
    },

    ENUM("ENUM") {
        @Override
        public XmlNodeData createNodeData(NodeParameter nodeParameter) {
            String validValue = commonCheck(nodeParameter);
            if (validValue != null) {
                StringBuilder stringBuilder = new StringBuilder();
                // A cell may name several enum keys separated by commas, each looked up through
                // NodeParameter; if A and B map to 1 and 2, "A,B" becomes "1,2".
                String[] enumKeyArr = validValue.split(Const.ENUM_DATA_SPLIT);
                for (String enumKey : enumKeyArr) {
                    String enumValue = nodeParameter.getEnumByKey(enumKey);
                    if (enumValue == null) {
                        UIController.getInstance().printError(nodeParameter.createErrorMessage("枚举" + enumKey + "不存在"));
                        // One missing key empties the builder and stops the loop, so the whole
                        // cell yields no node rather than a partial list.
                        stringBuilder.delete(0, stringBuilder.length());
                        break;
                    } else {
                        stringBuilder.append(enumValue).append(Const.ENUM_DATA_SPLIT);
                    }
                }

                if (stringBuilder.length() > 0) {
                    // Drops the comma left after the last value.
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    return nodeParameter.createStringNode(stringBuilder.toString());
                }
            }
            return null;
        }
    },

    SHEET("SHEET") {
        @Override
        public XmlNodeData createNodeData(NodeParameter nodeParameter) {
            commonCheckForBlank(nodeParameter);
            // The sheet node is built inside NodeParameter, and null is returned here just as for
            // an empty cell.
            nodeParameter.createSheetNode();
            return null;
        }
    },

    COMMENT("COMMENT") {
        // A comment column may have a blank field name, and it never produces a node, whatever the
        // cell holds.
        @Override
        public boolean validateField(String field) {
            // 用于注释
            return true;
        }

        @Override
        public XmlNodeData createNodeData(NodeParameter nodeParameter) {
            return null;
        }
    },

    LEFT_MIDDLE_BRACKET("[") {
        @Override
        public XmlNodeData createNodeData(NodeParameter nodeParameter) {
            commonCheckForBlank(nodeParameter);
            // Opens a nested list node that a later "]" or "}" column closes through popParent; in
            // the code shown the square and curly pairs behave alike.
            return nodeParameter.createListNode();
        }
    },

    RIGHT_MIDDLE_BRACKET("]") {
        @Override
        public XmlNodeData createNodeData(NodeParameter nodeParameter) {
            commonCheckForBlank(nodeParameter);
            return nodeParameter.popParent();
        }
    },

    LEFT_BIG_BRACKET("{") {
        @Override
        public XmlNodeData createNodeData(NodeParameter nodeParameter) {
            commonCheckForBlank(nodeParameter);
            return nodeParameter.createListNode();
        }
    },

    RIGHT_BIG_BRACKET("}") {
        @Override
        public XmlNodeData createNodeData(NodeParameter nodeParameter) {
            commonCheckForBlank(nodeParameter);
            return nodeParameter.popParent();
        }
    },
    ;

    private String key;

    DataType(String key) {
        this.key = key;
    }

    /**
     * Filled once from values() in the static block below, so "[" maps to LEFT_MIDDLE_BRACKET and
     * "INT" maps to INT.
     */
    private static Map<String, DataType> map = new HashMap<>();

    static {
        for (DataType dataType : DataType.values()) {
            map.put(dataType.key, dataType);
        }
    }

    /**
     * Lookup is exact and case-sensitive: "int" or an unknown keyword gives null.
     */
    public static DataType parse(String key) {
        return map.get(key);
    }

    /**
     * 验证字段: 不能为空.
     */
    public boolean validateField(String field) {
        // Every type except COMMENT needs a non-empty field name.
        return (field != null && !field.isEmpty());
    }

    /**
     * 生成数据.
     */
    public XmlNodeData createNodeData(NodeParameter nodeParameter) {
        String validValue = commonCheck(nodeParameter);
        if (validValue != null) {
            return nodeParameter.createStringNode(validValue);
        } else {
            return null;
        }
    }

    /**
     * 获取合法数据， 不合法则返回null
     */
    public String getValidValue(String value) {
        return value;
    }

    /**
     * 通用数据合法性检查.
     */
    String commonCheck(NodeParameter nodeParameter) {
        // A null cell is logged as a broken cell. An empty cell returns null without a message, so
        // it makes no node. Text that getValidValue rejects is logged with the type name. Each of
        // these cases returns null.
        String cellValue = nodeParameter.getCellValue();
        if (cellValue == null) {
            UIController.getInstance().printError(nodeParameter.createErrorMessage("单元格存在错误"));
        } else {
            if (cellValue.isEmpty()) {
                return null;
            }

            String value = getValidValue(cellValue);
            if (value == null) {
                UIController.getInstance().printError(nodeParameter.createErrorMessage("需要是" + name() + "类型值"));
            }
            return value;
        }
        return null;
    }

    void commonCheckForBlank(NodeParameter nodeParameter) {
        // Structural types must sit in an empty cell. A non-empty or broken cell is only logged,
        // and the caller still goes on to build or close its node.
        String cellValue = nodeParameter.getCellValue();
        if (cellValue == null) {
            UIController.getInstance().printError(nodeParameter.createErrorMessage("单元格存在错误"));
        } else {
            if (!cellValue.isEmpty()) {
                UIController.getInstance().printError(nodeParameter.createErrorMessage("需要是" + name() + "类型值"));
            }
        }
    }
}
