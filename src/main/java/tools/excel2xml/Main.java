/*
 * Shows the window before loading enums, because enum load errors are printed into that window's
 * log.
 */
package tools.excel2xml;

import tools.excel2xml.controller.EnumController;
import tools.excel2xml.controller.UIController;

/**
 * 程序启动类.
 *
 */
public class Main {
    public static void main(String[] args) {
        UIController.getInstance().showWindow();
        EnumController.getInstance().loadEnum();
    }
}
