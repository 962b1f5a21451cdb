/*
 * Activity that hands lifecycle and back-key events to a MainController, created on the first
 * onCreate and reached afterwards through MainController.instance.
 */
package com.cybelio.gameruntime123456789;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.R;

import com.cybelio.gamemaker.MainController;

public class GameController extends Activity
{
    static public GameController instance;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // 只初始化一次
        if (GameController.instance != null)
            return;
        // A later onCreate returns early above and keeps the first controller.
        GameController.instance = this;

        MainController controller = new MainController();
        controller.dexSetContext(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        controller.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainController.instance.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainController.instance.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving the activity on back is up to MainController.
        MainController.instance.onBackPressed();
    }
}
