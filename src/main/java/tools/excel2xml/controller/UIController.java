/*
 * Owns the single tool window and is the one path for log output, export clicks and log clearing.
 * showWindow must run before any print call, since printMessage, printError and clearLog all go
 * through the UIRoot it creates. Messages show in black and errors in red.
 */
package tools.excel2xml.controller;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import tools.excel2xml.constant.Const;
import tools.excel2xml.form.UIRoot;

/**
 * UI控制器.
 *
 */
public class UIController {
    private static UIController instance = new UIController();

    public static UIController getInstance() {
        return instance;
    }

    private UIController() {
    }

    private UIRoot uiRoot;

    public void showWindow() {
        // uiRoot is assigned before the tree is built, so errors printed while the file tree loads
        // already have a log to go to.
        uiRoot = new UIRoot();
        uiRoot.initUI();
        uiRoot.initTree(TransformController.getInstance().getRootNodeData());

        JFrame frame = new JFrame(Const.TOOLS_NAME + Const.TOOLS_VERSION);
        // Closing the window ends the program, including any export thread still running.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(uiRoot.getPanelRoot());
        frame.pack();
        // Size is set after pack so the window opens at 1200×700 rather than its packed size, and
        // a null reference centres it on the screen.
        frame.setMinimumSize(new Dimension(1200, 700));
        frame.setSize(1200, 700);
        frame.setLocationRelativeTo(null);
        frame.addWindowListener(new WindowAdapter() {
            // UIRoot is told once the window has first opened.
            @Override
            public void windowOpened(WindowEvent e) {
                super.windowOpened(e);
                uiRoot.windowOpened();
            }
        });
        frame.setVisible(true);

    }

    public void printMessage(String msg) {
        uiRoot.addLog(msg, Color.BLACK);
    }

    public void printError(String error) {
        uiRoot.addLog(error, Color.RED);
    }

    void printException(Exception e) {
        // Prints a fixed notice, the message and each stack frame of this exception, all as
        // errors; causes are not printed.
        printError("请将下面错误信息发给张三!!!!");
        printError(e.getMessage());
        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            printError(stackTraceElement.toString());
        }
    }

    public void onClickExport() {
        // The raw text of the version box is passed on, and transform treats the hint text as
        // empty.
        TransformController.getInstance().transform(uiRoot.getTextVersion().getText());
    }

    void clearLog() {
        uiRoot.clearLog();
    }

}
