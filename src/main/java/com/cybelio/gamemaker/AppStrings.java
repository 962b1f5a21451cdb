/*
 * Holds the dialog texts as static fields that setLanguage fills from one row of a fixed table.
 * The static initializer calls setLanguage(2), so English is in place from class load. Each later
 * call overwrites all six fields together, and every caller reads the same shared values.
 */
package com.cybelio.gamemaker;

/**
 * Texts shown in dialogs, in the language that setLanguage picks. They hold English until the
 * first call, because the GL check can show a dialog before the language is known.
 */
public class AppStrings {

    public static String exitMessage;
    public static String glErrorMessage;
    public static String confirmTitle;
    public static String ok;
    public static String cancel;
    public static String infoTitle;

    // exitMessage, glErrorMessage, confirmTitle, ok, cancel, infoTitle per language index
    private static final String[][] texts = {
            {"确定要退出游戏吗？", "无法启动 OpenGL ES 3.0", "确认", "确定", "取消", "提示"},
            {"確定要退出遊戲嗎？", "無法啟動 OpenGL ES 3.0", "確認", "確定", "取消", "提示"},
            {"Do you want to quit the game?", "OpenGL ES 3.0 could not be started", "Confirm", "OK", "Cancel", "Info"}
    };

    static {
        setLanguage(2);
    }

    /**
     * The index has the meaning of MainController.getLanguageIndex: 0 simplified Chinese, 1
     * traditional Chinese, anything else English.
     */
    public static void setLanguage(int languageIndex) {
        // Any index other than 0 or 1 selects row 2, so an index of -1 or 5 gives English instead
        // of an out-of-range error. Each row must keep the field order assigned below.
        String[] language = texts[languageIndex == 0 || languageIndex == 1 ? languageIndex : 2];
        exitMessage = language[0];
        glErrorMessage = language[1];
        confirmTitle = language[2];
        ok = language[3];
        cancel = language[4];
        infoTitle = language[5];
    }
}
