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

    static {
        setLanguage(2);
    }

    /**
     * The index has the meaning of MainController.getLanguageIndex: 0 simplified Chinese, 1
     * traditional Chinese, anything else English.
     */
    public static void setLanguage(int languageIndex) {
        if (languageIndex == 0) {
            exitMessage = "确定要退出游戏吗？";
            glErrorMessage = "无法启动 OpenGL ES 3.0";
            confirmTitle = "确认";
            ok = "确定";
            cancel = "取消";
            infoTitle = "提示";
        } else if (languageIndex == 1) {
            exitMessage = "確定要退出遊戲嗎？";
            glErrorMessage = "無法啟動 OpenGL ES 3.0";
            confirmTitle = "確認";
            ok = "確定";
            cancel = "取消";
            infoTitle = "提示";
        } else {
            exitMessage = "Do you want to quit the game?";
            glErrorMessage = "OpenGL ES 3.0 could not be started";
            confirmTitle = "Confirm";
            ok = "OK";
            cancel = "Cancel";
            infoTitle = "Info";
        }
    }
}
