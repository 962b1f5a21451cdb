package com.cybelio.gamemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.cybelio.stubs.EngineStandIn;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Hashtable;

public class InputTest extends GameTest {

    private static void touch(int action, float x, float y) {
        // Every event is for one pointer at index 0, so the pointer id in the engine calls is 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        EmulatorSurfaceView.getInstance().dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void touchesReachTheEngineWithPerEventDeltas() {
        start();
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 130, 210);
        touch(MotionEvent.ACTION_MOVE, 150, 210);
        touch(MotionEvent.ACTION_UP, 150, 220);
        assertEquals(Arrays.asList("0 100.0 200.0"), EngineStandIn.touchesBegan);
        // Deltas are measured from the previous event, not from the touch down: 130 - 100 = 30 and
        // 210 - 200 = 10, then 150 - 130 = 20 and 0.
        assertEquals(Arrays.asList("0 130.0 210.0 30.0 10.0", "0 150.0 210.0 20.0 0.0"), EngineStandIn.touchesMoved);
        assertEquals(Arrays.asList("0 150.0 220.0"), EngineStandIn.touchesEnded);
    }

    @Test
    public void cancelClearsTouchesAndNoSurfaceIgnoresThem() throws Exception {
        startAndLaunch();
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_CANCEL, 10, 20);
        // A cancel empties the down positions and is reported to the engine as an ended touch.
        assertTrue(((Hashtable<?, ?>) field(EmulatorSurfaceView.class, "touchDownX").get(EmulatorSurfaceView.getInstance())).isEmpty());
        assertEquals(Arrays.asList("0 10.0 20.0"), EngineStandIn.touchesEnded);

        destroySurface();
        touch(MotionEvent.ACTION_DOWN, 30, 40);
        // With no surface, the down is not passed on, so only the earlier touch began.
        assertEquals(1, EngineStandIn.touchesBegan.size());
        // That finger moves on once the surface is back.
        EmulatorSurfaceView.getInstance().surfaceCreated(EmulatorSurfaceView.getInstance().getHolder());
        touch(MotionEvent.ACTION_MOVE, 35, 45);
        // The finger went down while the surface was gone, so its move is not sent after the
        // surface returns.
        assertTrue(EngineStandIn.touchesMoved.isEmpty());
    }

    @Test
    public void tiltIsClampedToOneGAndNormalized() {
        start();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{19.6f, -4.9f, -30f}).build());
        // Each axis is divided by 9.8 and clamped to the range -1 to 1: 19.6 gives 2, clamped to
        // 1; -4.9 gives -0.5; -30 gives -1.
        assertArrayEquals(new float[]{1f, -0.5f, -1f}, EngineStandIn.tilt, 1e-6f);
    }

    @Test
    public void backKeyAsksToQuitCancelKeepsTheGameAndOkEnds() {
        start();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppStrings.exitMessage, shadowOf(dialog).getMessage().toString());
        assertEquals(-1, exitStatus(() -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // The negative button closes the dialog without exiting, so the status stays -1.
            idle();
        }));
        assertFalse(dialog.isShowing());

        activity.onBackPressed();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button ends the process with status 0.
        assertEquals(0, exitStatus(() -> {
            again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }));
    }

    @Test
    public void cancellingTheQuitDialogKeepsTheGame() {
        start();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(-1, exitStatus(() -> {
            // Cancelling the dialog, as a tap outside it would, also leaves the game running.
            dialog.cancel();
            idle();
        }));
    }
}
