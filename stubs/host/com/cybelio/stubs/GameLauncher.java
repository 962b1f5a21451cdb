/*
 * Launcher stand-in: does the Android system's part of starting the game under Robolectric, the
 * host here. A device with GLES 3.0 and an accelerometer, GameController created, started and
 * resumed, its game surface handed over, and the main looper run for a while; then it prints what
 * reached the engine stand-in and the views on screen. The game server stand-in serves the folder
 * named by the system property game.server.
 */
package com.cybelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.cybelio.gamemaker.EmulatorSurfaceView;
import com.cybelio.gamemaker.ServerUrls;
import com.cybelio.gameruntime123456789.GameController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    /**
     * Starts GameController as Android would on a GLES 3.0 device with an accelerometer, and
     * hands the game surface its surfaceCreated and surfaceChanged.
     */
    public static ActivityController<GameController> launch() {
        ActivityController<GameController> controller = Robolectric.buildActivity(GameController.class);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        SensorManager sensorManager = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        controller.create().start().resume().visible();

        EmulatorSurfaceView view = EmulatorSurfaceView.getInstance();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Here each callback gets surfaceCreated and then surfaceChanged at once, with the view's
        // current size and RGBA_8888; on a device Android calls these itself once the window's
        // surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        return controller;
    }

    /**
     * Runs the main looper for about millis of real time, its clock kept in step.
     */
    public static void runMainLooper(long millis) throws InterruptedException {
        // Here the looper runs in 50 ms steps, with idleFor advancing its clock alongside a real
        // sleep, so 120 ms runs three steps; on a device the main looper runs continuously.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void start() throws Exception {
        GameServerStandIn server = new GameServerStandIn(new File(System.getProperty("game.server", "stubs/server")));
        ServerUrls.baseUrl = server.url();
        try {
            ActivityController<GameController> controller = launch();
            runMainLooper(10000);
            System.out.println("== game server stand-in at " + ServerUrls.baseUrl);
            System.out.println("== what reached the engine stand-in\n" + EngineStandIn.record());
            System.out.println("== views on screen");
            printViews(controller.get().getWindow().getDecorView(), "");
        } finally {
            server.stop();
        }
    }

    private static void printViews(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
