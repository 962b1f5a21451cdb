/*
 * Hosts a native game engine inside an Activity. It handles window flags, accelerometer input, the
 * splash and loading screens, first-run asset extraction, ads, and static entry points that return
 * 1/0 or post work onto the UI handler. dexSetContext must run before onCreate, because onCreate
 * and nearly every static helper read the static activity and instance fields. onCreate sets the
 * singleton and calls setupLayout; after the first layout pass that calls dawnInit and then
 * showSplashLogo. showSplashLogo starts a worker thread that extracts assets, triggers initAds
 * through message -1, sends render message 3 and waits, then after at least three seconds sends
 * message 0, which removes the splash views and sends render message 4.
 */
package com.cybelio.gamemaker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.cybelio.gamemaker.dialog.DialogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainController implements Handler.Callback, SensorEventListener {

    /**
     * soundNames and soundValues are parallel lists filled together by loadSoundList, so index i
     * in one belongs to index i in the other.
     */
    public final Vector<String> soundNames = new Vector<String>();
    public final Vector<Integer> soundValues = new Vector<Integer>();
    /**
     * Names of the .save files that needsExtraction copies out of rom/ and that extractAssets
     * copies back, so needsExtraction must run before extractAssets on the same object.
     */
    private final Vector<String> savedFiles = new Vector<String>();

    /**
     * Set only by the first onCreate; the static helpers dereference it without a check, so
     * calling them earlier throws a NullPointerException.
     */
    public static MainController instance = null;
    /**
     * Assigned by dexSetContext and read by onCreate and the static helpers, so it must be set
     * before either is used.
     */
    public static Activity activity = null;
    public static int dialogTheme = 0;

    public static SensorManager sensorManager;
    public static Sensor accelerometer;

    /**
     * One mebibyte scratch buffer shared across calls; loadSoundList fills it with a single read,
     * so it parses only the bytes that one read returns, at most 1048576.
     */
    public static final byte[] soundBuffer;

    static {
        // Loading the library in the static initializer makes every native method of the class
        // callable before any instance exists.
        System.loadLibrary("native-lib");
        soundBuffer = new byte[1024 * 1024];
    }

    public InterstitialAd interstitialAd;
    public RewardedAd rewardedAd;
    /**
     * Set to true by the reward callback and reset by getAndSet in isRewardVideoADFinishedPlay, so
     * each earned reward is reported as 1 exactly once.
     */
    private final AtomicBoolean rewardEarned = new AtomicBoolean(false);
    /**
     * Created without a Looper argument, so it posts to the thread that constructs this
     * controller; the static helpers use it to run ad, URL and splash work there, and its
     * handleMessage ignores messages.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };
    public static native int RomGetV();
    public static native void RomSetCF();
    public static native int SceneGetFPS();
    public static native int RomGetLogoOrient();
    public static native int RomIsGLToolkitsDisabled();
    private RelativeLayout rootLayout = null;
    private FrameLayout loadingLayout = null;
    private Handler splashHandler;
    private String interstitialAdUnitId;
    private String rewardedAdUnitId;

    /**
     * Converts through BitmapUtils using the static activity, so it needs dexSetContext to have
     * run first.
     */
    public static final int dp2Pix(float dp) {
        return BitmapUtils.dpToPx(activity, dp);
    }

    /**
     * Reads 0 while a load is in progress, because InterstitialLoader sets the field to null
     * before each load and a new load starts as soon as an ad is shown.
     */
    public static final int isInterstitialADLoaded() {
        return instance.interstitialAd != null ? 1 : 0;
    }

    /**
     * Returns 1 at most once per reward, because getAndSet clears the flag in the same atomic step
     * that reads it.
     */
    public static final int isRewardVideoADFinishedPlay() {
        return instance.rewardEarned.getAndSet(false) ? 1 : 0;
    }

    /**
     * Returns 1 only between a finished load and the next show, because RewardedLoader clears the
     * field when a show begins.
     */
    public static final int isRewardVideoADLoaded() {
        return instance.rewardedAd != null ? 1 : 0;
    }

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    public static final void sendMessageToB2Assert() {
    }

    /**
     * Ends the process at once with status 0, without going through the activity lifecycle.
     */
    public static final void sendMessageToFinishGame() {
        System.exit(0);
    }

    /**
     * Posts the show to uiHandler, so callers on any thread reach the ads API only on the
     * handler's thread.
     */
    public static final void showInterstitialADInHandle() {
        instance.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                MainController.instance.showInterstitialAd();
            }
        });
    }

    /**
     * Same pattern as the interstitial helper; the boolean returned by showRewardedAd is dropped
     * here.
     */
    public static final void showRewardVideoADInHandle() {
        instance.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                MainController.instance.showRewardedAd();
            }
        });
    }

    /**
     * Must be called before onCreate; it stores the activity and dialog theme statically and sets
     * BitmapUtils' external path with a trailing slash.
     */
    public void dexSetContext(Activity context, int dialogTheme) {
        activity = context;
        MainController.dialogTheme = dialogTheme;
        BitmapUtils.externalDirPath = activity.getExternalFilesDir(null).getPath() + "/";
    }

    public native void dawnInit(int screenWidth, int screenHeight, String packageDir, int languageIndex, String packageName);
    public native void dawnLoadRom(String romPath, int page, int param);
    public native void dawnUpdateAccelerometer(float x, float y, float z);
    public native void dawnAddFontName(String fontName);


    public void prepareEnvironment() {
    }

    /**
     * A second call returns at once, so only the first controller becomes the shared instance and
     * registers for sensor events.
     */
    public void onCreate(Bundle icicle) {
        if (instance != null) return;
        instance = this;

        prepareEnvironment();
        //得到SensorManager对象
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must come before setupLayout, because Android accepts window features only before
        // setContentView is called.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setupLayout();
    }

    /**
     * Resumes background music and re-registers the accelerometer listener that onPause removed.
     */
    public void onResume() {
        SoundPlayer.resumeAllBGM();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Pauses background music and unregisters the listener, so no sensor updates reach the engine
     * while the activity is in the background.
     */
    public void onPause() {
        SoundPlayer.pauseAllBGM();
        sensorManager.unregisterListener(this);
    }

    public void onRequestPermissionsResult() {
    }

    /**
     * Shows a confirm dialog; only the positive button ends the process, and any other button just
     * closes the dialog.
     */
    public void onBackPressed() {

        DialogHelper.createConfirmDialog(activity, AppStrings.exitMessage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    System.exit(0);
                }
            }
        }).show();
    }

    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }
    }

    /**
     * Returns true if a show was started; the flag is cleared first, so a reward not yet read by
     * isRewardVideoADFinishedPlay is dropped.
     */
    public boolean showRewardedAd() {
        if (rewardedAd != null) {
            rewardEarned.set(false);
            rewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    rewardEarned.set(true);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        // event.values is changed in place, so the clamped values replace the raw readings in the
        // event object.
        float[] values = event.values;
        // Clamp each axis to +/- 1g and normalize
        for (int i = 0; i < 3; i++) {
            if (values[i] < -9.8f) {
                values[i] = -9.8f;
            } else if (values[i] > 9.8f) {
                values[i] = 9.8f;
            }
            // For example, 12.0 is clamped to 9.8 and becomes 1.0, and -4.9 becomes -0.5, so every
            // axis ends up in the range -1 to 1.
            values[i] = values[i] / 9.8f;
        }
        // Sends the values to the engine through the shared instance, which is this object
        // whenever this listener was registered by onCreate.
        instance.dawnUpdateAccelerometer(values[0], values[1], values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public static native void EmulatorTickRun(int fps);
    public static native void EmulatorTouchesBegan(int id, float x, float y);
    public static native void EmulatorTouchesMoved(int id, float x, float y, float deltaX, float deltaY);
    public static native void EmulatorTouchesEnded(int id, float x, float y);
    public static native void EmulatorStart(int width, int height);
    public static native void ScenePaintContent(long[] feedbackLongs, float[] feedbackFloats);
    public static native void SceneTickIAnimate();
    public static native void dawnInitOpenGLES(int projectCount, int appUiProgram, int scene0Program, int scene1Program, int scene2Program, int bloomProgram, int scaleBloomProgram,
                                         int blurBloomProgram, int screenProgram, int particleRenderProgram, int particleFeedbackProgram, int scene0_1Program, int scene1_1Program, int scene1_2Program, int scene1_3Program);


    /**
     * Returns 0 for Chinese in China, 1 for Chinese in any other country, and 2 for every other
     * language; getLanguageCode follows the same split.
     */
    public static int getLanguageIndex() {
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    /**
     * Codes "cn", "cn1" and "en" match the three cases of getLanguageIndex; handleMessage compares
     * them with the language field of each promotion.
     */
    public static String getLanguageCode() {
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            if (Locale.getDefault().getCountry().equalsIgnoreCase("CN")) {
                return "cn";
            } else {
                return "cn1";
            }
        } else {
            return "en";
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        // Bundle.getInt returns 0 for a missing key, so a reply with no SUCCESS entry is ignored
        // like a failed one.
        if (message.getData().getInt("SUCCESS") == 0) {
            return false;
        }

        try {
            byte[] data = message.getData().getByteArray("DATA");
            String[] responseParts = (new String(data, "utf-8")).split("\n");
            // The parsed values are thrown away; a line that is not a number throws here, and the
            // catch below then stops all processing.
            Integer.parseInt(responseParts[0]);
            Integer.parseInt(responseParts[1]);

            int promotionStartIndex = 5;
            int promotionCount = Integer.parseInt(responseParts[3]);
            for (int i = 0; i < promotionCount; i++) {
                String promoLanguage = responseParts[promotionStartIndex++];
                int promoCommandCount = Integer.parseInt(responseParts[promotionStartIndex++]);
                StringBuffer promotionMessageBuffer = new StringBuffer();
                if (promoCommandCount > 0) {
                    promotionMessageBuffer.append("\n\n");
                    for (int c = 0; c < promoCommandCount; c++) {
                        promotionMessageBuffer.append(responseParts[promotionStartIndex++] + "\n");
                    }
                }
                String promoUrl = responseParts[promotionStartIndex++];
                // Skip the field that follows the url
                promotionStartIndex++;

                // Only the first promotion whose language matches the device's code is opened in a
                // browser; the loop stops there.
                if (promoLanguage.equalsIgnoreCase(getLanguageCode())) {
                    Uri uri = Uri.parse(promoUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                    break;
                }
            }

        } catch (Exception e) {
            // Too few lines, bad numbers or missing data end up here and only print a stack trace.
            e.printStackTrace();
        }
        return false;
    }

    private void initAds() {
        String[] lines = new String[3];
        lines[0] = " ";
        lines[1] = " ";
        lines[2] = " ";


        try {
            File picversionFile = new File(FileUtil.getExternalDirPath(activity) + "rom//picversion.dat");
            if (picversionFile.exists()) {
                BufferedReader inReader = new BufferedReader(new FileReader(picversionFile));
                try {
                    for (int i = 0; i < 3; i++) {
                        // If the file has fewer than three lines, readLine returns null and
                        // decoding it throws; the catch then runs before the ids are assigned, so
                        // they stay unset.
                        lines[i] = inReader.readLine();
                        lines[i] = new String(Base64.decode(lines[i], Base64.DEFAULT));
                    }
                } finally {
                    inReader.close();
                }

                interstitialAdUnitId = lines[1];
                rewardedAdUnitId = lines[2];
            } else {
                interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000";
                rewardedAdUnitId = "ca-app-pub-0000000000000000/1111111111";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The completion listener is empty, so the loads below start without waiting for
        // initialization to finish.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Local class whose constructor performs one load, so creating an instance is how a load
        // is started or restarted. A new load begins as soon as an ad starts showing, so each ad
        // is shown at most once. A failed load is retried after 100 ms plus a 50 ms sleep, with no
        // limit on retries.
        class InterstitialLoader {
            public InterstitialLoader() {
                // Clearing the field first makes isInterstitialADLoaded report 0 until the new ad
                // arrives.
                interstitialAd = null;
                InterstitialAd.load(activity, interstitialAdUnitId, createAdRequest(), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                System.out.println("!!!!! Interstitial AD Loaded !!!");
                                interstitialAd = ad;
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                    }
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        new InterstitialLoader();
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adError) {
                                // Retry loading after a short delay
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            System.out.println("!!!!! Failed To Load Interstitial AD");
                                            // The sleep blocks the uiHandler thread for 50 ms on
                                            // each retry, on top of the 100 ms posting delay.
                                            Thread.sleep(50);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        new InterstitialLoader();
                                    }
                                }, 100);
                            }
                        });
            }
        }
        new InterstitialLoader();

        // Same load, reload-on-show and retry pattern as InterstitialLoader, writing to rewardedAd
        // instead.
        class RewardedLoader {
            public RewardedLoader() {
                rewardedAd = null;
                RewardedAd.load(activity, rewardedAdUnitId,
                        createAdRequest(), new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                System.out.println("!!!!! Video AD Loaded !!!");
                                rewardedAd = ad;

                                ad.setFullScreenContentCallback(new FullScreenContentCallback(){
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                    }
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        new RewardedLoader();
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            System.out.println("!!!!! Failed To Load Video AD");
                                            Thread.sleep(50);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        new RewardedLoader();
                                    }
                                }, 100);
                            }
                        });
            }
        }
        new RewardedLoader();
    }

    /**
     * Parses rom/material/sounds/sounds.dat into the two sound lists. The format is an int count
     * followed by that many name and int pairs, read by BitmapUtils with a StringBuffer cursor
     * starting at "0". When soundsfolder.dat is absent, every value is stored as 0. Both lists are
     * cleared first, so a parse error leaves them partly filled.
     */
    public static void loadSoundList() {
        try {
            instance.soundNames.removeAllElements();
            instance.soundValues.removeAllElements();
            String soundInfoPath = FileUtil.getExternalDirPath(activity) + "rom/material/sounds/sounds.dat";
            String soundFolderPath = FileUtil.getExternalDirPath(activity) + "rom/material/sounds/soundsfolder.dat";
            File soundInfoFile = new File(soundInfoPath);
            File soundFolderFile = new File(soundFolderPath);
            if (soundInfoFile.exists()) {
                FileInputStream inputStream = new FileInputStream(soundInfoFile);
                byte[] buffer = MainController.soundBuffer;
                inputStream.read(buffer);
                StringBuffer offset = new StringBuffer("0");
                int count = BitmapUtils.readInt(buffer, offset, false);
                for (int i = 0; i < count; i++) {
                    String soundName = BitmapUtils.readString(buffer, offset, "utf-8", false);
                    instance.soundNames.addElement(soundName);
                    // The value is read even when it is replaced by 0, so the cursor stays aligned
                    // on the next name.
                    int value = BitmapUtils.readInt(buffer, offset, false);
                    if (soundFolderFile.exists()) {
                        instance.soundValues.addElement(value);
                    } else {
                        instance.soundValues.addElement(0);
                    }
                }

                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void openURL(final String url) {
        instance.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String fullUrl = url.contains("https://") ? url : "https://" + url;
                    if (url.contains("http://")) {
                        fullUrl = url;
                    }

                    Uri uri = Uri.parse(fullUrl);
                    //跳转至网页页面
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true when the marker file "versioncode" plus the current versionCode is missing from
     * the external directory. In that case it copies every rom/ file whose last dot-suffix is
     * "save" up into the external directory and records its name. If rom/ does not exist, list
     * returns null and the loop throws, but the result stays true because it was set before the
     * loop.
     */
    private final boolean needsExtraction() {
        boolean needsExtraction = false;

        try {
            savedFiles.clear();

            String romPath = FileUtil.getExternalDirPath(activity) + "rom/";
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            File versionFile = new File(FileUtil.getExternalDirPath(activity) + "versioncode" + versionCode);
            if (!versionFile.exists()) {
                needsExtraction = true;

                // Keep the "save" files so they survive re-extraction
                File romFile = new File(romPath);
                String[] filenames = romFile.list();
                for (int i = 0; i < filenames.length; i++) {
                    // The suffix is the text after the last dot; a name with no dot yields the
                    // whole name, which matches only if the name itself is "save".
                    String[] parts = filenames[i].split("\\.");
                    String suffix = parts[parts.length - 1];
                    if (suffix.equalsIgnoreCase("save")) {
                        File saveFile = new File(filenames[i]);
                        FileUtil.copyFile(romPath + filenames[i], FileUtil.getExternalDirPath(activity) + saveFile.getName());
                        savedFiles.addElement(saveFile.getName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return needsExtraction;
    }

    /**
     * Unpacks the data.zip asset into the external directory, copies the font asset, and moves the
     * saved .save files back into rom/. It then creates the version marker and registers fonts.
     * The marker is written only after these steps, so an exception earlier leaves it missing and
     * extraction runs again on the next launch.
     */
    private final void extractAssets() {
        try {
            BitmapUtils.createDirectory(FileUtil.getExternalDirPath(activity) + "rom/");
            FileUtil.copyAssetToFile(activity, "data.zip", FileUtil.getExternalDirPath(activity) + "data.zip");
            FileUtil.unzip(FileUtil.getExternalDirPath(activity) + "data.zip", FileUtil.getExternalDirPath(activity));
            FileUtil.deleteFile(FileUtil.getExternalDirPath(activity) + "data.zip");
            FileUtil.copyAssetToFile(activity, "SystemUniversalFont.ttf", FileUtil.getExternalDirPath(activity) + "SystemUniversalFont.ttf");

            for (int i = 0; i < savedFiles.size(); i++) {
                String filename = savedFiles.elementAt(i);
                // Each save file is copied back after the unzip, so the archive cannot overwrite
                // it, and the temporary copy is deleted afterwards.
                FileUtil.copyFile(FileUtil.getExternalDirPath(activity) + filename, FileUtil.getExternalDirPath(activity) + "rom/" + filename);
                FileUtil.deleteFile(FileUtil.getExternalDirPath(activity) + filename);
            }
            int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            File versionFile = new File(FileUtil.getExternalDirPath(activity) + "versioncode" + versionCode);
            versionFile.createNewFile();
            FileUtil.registerFonts(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The surface view is added first so that the splash views added later are drawn above it.
     */
    private void setupLayout() {
        rootLayout = new RelativeLayout(activity);

        activity.setContentView(rootLayout);

        EmulatorSurfaceView.init(activity);
        rootLayout.addView(EmulatorSurfaceView.getInstance());

        // Posting to the layout defers this until after the first layout pass, when getWidth and
        // getHeight hold real sizes instead of 0.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                ScreenLayout.initScreenSize(activity, rootLayout.getWidth(), rootLayout.getHeight());

                AppStrings.setLanguage(getLanguageIndex());

                // The last argument is the literal text "packageName", not the app's real package
                // name.
                instance.dawnInit(ScreenLayout.screenWidth, ScreenLayout.screenHeight, FileUtil.getExternalDirPath(activity), getLanguageIndex(), "packageName");

                showSplashLogo(activity, rootLayout);
            }
        });
    }

    /**
     * Builds the splash screen. It picks a logo asset by language and calls RomSetCF when the
     * asset's MD5 differs from the expected value. It scales the logo to the screen width and,
     * when RomGetV is 1 and a secondary logo asset loads, reserves a strip the height of the
     * scaled logo for it. That strip is at the bottom in orientation 0 and on the left in
     * orientation 1.
     */
    public final void showSplashLogo(final Activity activity, final RelativeLayout layout) {
        Bitmap chineseLogoBitmap = null;
        if (RomGetV() == 1) {
            chineseLogoBitmap = BitmapUtils.loadAssetBitmap(activity, "cslogo_center.png");
            if (chineseLogoBitmap == null) {
                chineseLogoBitmap = BitmapUtils.loadAssetBitmap(activity, "cslogo_overlay.png");
            }
        }

        final String logoFilename;
        String expectedMd5;
        if (getLanguageIndex() == 0 || getLanguageIndex() == 1) {
            logoFilename = new String(Base64.decode("bG9nby5wbmc=", Base64.DEFAULT));
            expectedMd5 = "f12732cca0c10fdec7ca3b3f6d93fd48";
        } else {
            logoFilename = new String(Base64.decode("bG9nb19lbi5wbmc=", Base64.DEFAULT));
            expectedMd5 = "d7f121de489bd6e5f9731b34507aa613";
        }
        String md5 = FileUtil.getAssetMd5(activity, logoFilename);
        if (!md5.equalsIgnoreCase(expectedMd5)) {
            RomSetCF();
        }
        Bitmap logoBitmap = BitmapUtils.loadAssetBitmap(activity, logoFilename);

        RomGetLogoOrient();
        // For example, a 540x200 logo on a 1080x1920 screen scales by 2.0 to 1080x400. With a
        // secondary logo, adjust is 400, so the layout gets bounds 0,0,1080,1520 and the mask
        // 0,1520,1080,400.
        logoBitmap = BitmapUtils.scaleBitmap(logoBitmap, (float) ScreenLayout.screenWidth / logoBitmap.getWidth());

        int adjust = 0;
        if (chineseLogoBitmap != null) {
            // adjust is measured before the 90 degree rotation below, so in orientation 1 it
            // equals the width of the rotated logo and sizes the left strip.
            adjust = logoBitmap.getHeight();
        }

        final RelativeLayout logoLayout = new RelativeLayout(activity);
        logoLayout.setBackgroundColor(Color.WHITE);
        if (RomGetLogoOrient() == 0) {
            BitmapUtils.setBounds(logoLayout, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight - adjust);
        } else {
            BitmapUtils.setBounds(logoLayout, adjust, 0, ScreenLayout.screenWidth - adjust, ScreenLayout.screenHeight);
        }
        layout.addView(logoLayout);

        if (RomGetLogoOrient() == 1) {
            if (chineseLogoBitmap != null) {
                chineseLogoBitmap = BitmapUtils.rotateBitmap(chineseLogoBitmap, 90);
            }
            logoBitmap = BitmapUtils.rotateBitmap(logoBitmap, 90);
        }

        ImageView logoMaskImageView = null;

        if (chineseLogoBitmap != null) {
            ImageView chineseLogoImageView = new ImageView(activity);
            chineseLogoImageView.setImageBitmap(chineseLogoBitmap);
            chineseLogoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (RomGetLogoOrient() == 0) {
                BitmapUtils.setBounds(chineseLogoImageView, 0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight - adjust);
                logoLayout.addView(chineseLogoImageView);

                logoMaskImageView = new ImageView(activity);
                logoMaskImageView.setBackgroundColor(Color.WHITE);
                logoMaskImageView.setImageBitmap(logoBitmap);
                logoMaskImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                BitmapUtils.setBounds(logoMaskImageView, 0, ScreenLayout.screenHeight - adjust, ScreenLayout.screenWidth, adjust);
            } else {
                BitmapUtils.setBounds(chineseLogoImageView, 0, 0, ScreenLayout.screenWidth -  adjust, ScreenLayout.screenHeight);
                logoLayout.addView(chineseLogoImageView);

                logoMaskImageView = new ImageView(activity);
                logoMaskImageView.setBackgroundColor(Color.WHITE);
                logoMaskImageView.setImageBitmap(logoBitmap);
                logoMaskImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                BitmapUtils.setBounds(logoMaskImageView, 0, 0, adjust, ScreenLayout.screenHeight);
            }
            layout.addView(logoMaskImageView);
            // Tapping the logo sends a version request; passing Handler(instance) routes the reply
            // to this class's handleMessage.
            logoMaskImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Vector<String[]> params = new Vector<String[]>();
                    params.add(new String[]{"1000", "0"});
                    params.add(new String[]{"store/version.txt", "1001"});

                    ServerRequest request = new ServerRequest();
                    request.send(-1, ServerUrls.baseUrl, params, new Handler(MainController.instance));
                }
            });

        } else {
            ImageView logoImageView = new ImageView(activity);
            logoImageView.setImageBitmap(logoBitmap);
            logoImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            BitmapUtils.setBoundsGravity(logoImageView, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL, 0, 0, RomGetLogoOrient() == 0 ? ScreenLayout.screenWidth : logoBitmap.getWidth(), logoBitmap.getHeight());
            logoLayout.addView(logoImageView);

            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Vector<String[]> params = new Vector<String[]>();
                    params.add(new String[]{"1000", "0"});
                    params.add(new String[]{"store/version.txt", "1001"});

                    ServerRequest request = new ServerRequest();
                    request.send(-1, ServerUrls.baseUrl, params, new Handler(MainController.instance));
                }
            });
        }

        // Runs on the Timer thread after six seconds and hands off to splashHandler, because views
        // may be changed only on the UI thread.
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                splashHandler.sendEmptyMessage(1);
            }
        };

        Timer timer = new Timer();
        timer.schedule(timerTask, 6 * 1000);

        final ImageView maskImageView = logoMaskImageView;
        // Assigned here, before the worker thread starts and long before the timer fires, so both
        // can use it. Message 1 swaps the logo for a loading screen, 0 tears down the splash views
        // and starts rendering, and -1 starts the ads.
        splashHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {

                    case 1:
                        // Replace the logo with a loading screen
                        if (logoLayout.getParent() != null) {
                            layout.removeView(logoLayout);

                            loadingLayout = new FrameLayout(activity);
                            loadingLayout.setBackgroundColor(Color.WHITE);
                            layout.addView(loadingLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                            TextView loadingTextView = new TextView(activity);

                            loadingTextView.setText("读取中");

                            loadingTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                            loadingTextView.setGravity(Gravity.CENTER);
                            // The size is in pixels with integer division; for example, a 1920 px
                            // screen height gives 54 px.
                            loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenLayout.screenHeight / 35);
                            loadingTextView.setTextColor(Color.GRAY);
                            loadingTextView.setBackgroundColor(Color.WHITE);

                            if (RomGetLogoOrient() == 1) {
                                loadingTextView.setRotation(90);
                            }

                            loadingLayout.addView(loadingTextView);
                        }
                        break;

                    case 0:
                        // Remove the splash views and start rendering
                        timer.cancel();

                        if (maskImageView != null) {
                            layout.removeView(maskImageView);
                        }

                        if (loadingLayout != null) {
                            layout.removeView(loadingLayout);
                        }
                        if (logoLayout.getParent() != null) {
                            layout.removeView(logoLayout);
                        }
                        // Held from the send on, so the launch's notifyAll can't come before the wait.
                        synchronized (instance) {
                            EmulatorSurfaceView.getInstance().renderHandler.sendEmptyMessage(4);
                            EmulatorSurfaceView.waitOn(instance);
                        }

                        break;

                    case -1:
                        // Runs on the splash handler's thread after extraction, so picversion.dat
                        // from the unpacked data is already on disk when initAds reads it.
                        initAds();

                        break;
                }
                return false;
            }
        });

        // Extraction and the render handshake run off the UI thread, so the splash keeps drawing
        // meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startAt = System.currentTimeMillis();

                if (needsExtraction()) {
                    extractAssets();
                } else {
                    FileUtil.registerFonts(activity);
                }

                splashHandler.sendEmptyMessage(-1);

                // Holding the lock across the send and the wait is the same pattern used for
                // message 4, so a notify from the render side cannot be missed.
                synchronized (instance) {
                    EmulatorSurfaceView.getInstance().renderHandler.sendEmptyMessage(3);
                    EmulatorSurfaceView.waitOn(instance);
                }

                // Keep the splash visible for at least the minimum delay
                final long duration = System.currentTimeMillis() - startAt;
                // Minimum splash time in ms; for example, work taking 1200 ms gives a 1800 ms
                // delay, and work taking 4000 ms gives 0.
                long delay = 3000;

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashHandler.sendEmptyMessage(0);
                    }
                }, delay > duration ? delay - duration : 0);
            }
        }).start();
    }
}
