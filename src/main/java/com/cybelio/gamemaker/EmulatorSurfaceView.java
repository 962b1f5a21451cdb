/*
 * Hosts the single OpenGL ES 3.0 view that drives the emulator. The private constructor sets up
 * EGL on a 1x1 pbuffer, builds fourteen shader programs in a base context, creates a second
 * context that shares with it, and starts a render HandlerThread. The surface callbacks create or
 * tear down the window surface on the UI thread and post messages 1 and 2, so binding and
 * unbinding happen on the render thread. Messages 3 and 4 load the ROM and start the emulator, and
 * message 5 paints one frame and reposts itself, which forms the frame loop. Touch events go
 * straight through executeCommand, whose synchronized lock keeps them from overlapping render
 * commands.
 */
package com.cybelio.gamemaker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.cybelio.gamemaker.dialog.DialogHelper;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class EmulatorSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Set once by init and read by getInstance and by the frame timer; it stays null until init is
	 * called.
	 */
	private static EmulatorSurfaceView instance;
	/**
	 * Drops every tracked pointer from all six maps, which is needed when the whole gesture is
	 * cancelled.
	 */
	private void clearTouchMaps() {
		touchDownX.clear();
		touchDownY.clear();
		touchLastX.clear();
		touchLastY.clear();
		touchStartX.clear();
		touchStartY.clear();
	}
	/**
	 * Creates the view only on the first call; later calls keep the existing instance, whatever
	 * context they pass.
	 */
	public static final void init(Context context) {
		if (instance==null) {
			instance = new EmulatorSurfaceView(context);
		}
	}
	
	/**
	 * Wall-clock time in milliseconds when the previous frame finished, so the paint step sleeps
	 * only for what is left of the frame budget.
	 */
	private long lastFrameTime;
	/**
	 * The six maps are keyed by pointer id; an id is added on down and removed on up, so their key
	 * sets hold the fingers currently tracked.
	 */
	private Hashtable<Integer, Float> touchDownX = new Hashtable<Integer, Float>();
	private Hashtable<Integer, Float> touchDownY = new Hashtable<Integer, Float>();
	private Hashtable<Integer, Float> touchLastX = new Hashtable<Integer, Float>();
	private Hashtable<Integer, Float> touchLastY = new Hashtable<Integer, Float>();
	private Hashtable<Integer, Float> touchStartX = new Hashtable<Integer, Float>();
	private Hashtable<Integer, Float> touchStartY = new Hashtable<Integer, Float>();
	
	public static int frameCount;
	/**
	 * Program handles in the same order as shaderNames; index i is built from the assets
	 * shaderNames[i].vsh and shaderNames[i].fsh, and all slots start at 0.
	 */
	public final int[] shaderPrograms = new int[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private final String[] shaderNames = new String[] { 
			"shader_appui", "shader_scene0", "shader_scene1", "shader_scene2",
			"shader_bloom", "shader_scalebloom", "shader_blurbloom", "shader_screen",
			"shader_particle_render", "shader_particle_feedback",
			"shader_scene0_1", "shader_scene1_1", "shader_scene1_2", "shader_scene1_3"
	};
	/**
	 * Created in surfaceCreated and set to null once the render thread destroys it;
	 * surfaceDestroyed waits for that null, and painting and touch handling are skipped while it
	 * is null.
	 */
	public EGLSurface eglSurface;
	/**
	 * Size from surfaceChanged, applied as the viewport on each painted frame.
	 */
	public int surfaceWidth;
	public int surfaceHeight;
	public final EGLDisplay eglDisplay;
	private final EGLConfig eglConfig;
	public final EGLContext eglContext;
	public final Handler renderHandler;
	/**
	 * Scratch arrays handed to the native paint call on each frame; only the first seven longs and
	 * four floats are reset before that call.
	 */
	final long[] feedbackLongs = new long[100];
	final float[] feedbackFloats = new float[100];
	
	
	private EmulatorSurfaceView(Context context) {
		super(context);
		// Reads the GL ES version the device declares; a version that is too low only shows a
		// dialog, and setup goes on.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		int version = info.reqGlEsVersion;
		if (version < 0x30000) { // 3.0
			DialogHelper.createInfoDialog(context, AppStrings.glErrorMessage).show();
		}
		
		// eglInitialize writes the EGL major version into versionArray[0] and the minor version
		// into versionArray[1].
		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] versionArray = new int[2];
		EGL14.eglInitialize(eglDisplay, versionArray, 0, versionArray, 1);
		// Asks for 8 bits per RGBA channel with ES 3 rendering; the configs array has room for
		// one, so the first match is used.
		int[] configAttributes = { 
				EGL14.EGL_RED_SIZE, 8,
	            EGL14.EGL_GREEN_SIZE, 8,
	            EGL14.EGL_BLUE_SIZE, 8,
	            EGL14.EGL_ALPHA_SIZE, 8,
	            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
	    		EGL14.EGL_NONE 
		};
		int[] matchCount = new int[1];
		EGLConfig[] configs = new EGLConfig[1];
		if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, configs.length, matchCount, 0)) {
			DialogHelper.createInfoDialog(context, AppStrings.glErrorMessage).show();
		}
		eglConfig = configs[0];
		
		int[] contextAttributes = { 
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, 
				EGL14.EGL_NONE 
		};
		// The base context owns the shader programs; the render context created below shares with
		// it, so the same program handles are valid there.
		EGLContext baseContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
		if (baseContext == EGL14.EGL_NO_CONTEXT) {
			DialogHelper.createInfoDialog(context, AppStrings.glErrorMessage+"-1").show();
		}
		
		// A 1x1 pbuffer gives the base context a current surface before any window exists, so the
		// shaders can be compiled inside the constructor.
		int[] surfaceAttributes = { 
				EGL14.EGL_WIDTH, 1, 
				EGL14.EGL_HEIGHT, 1, 
				EGL14.EGL_NONE 
		};
		EGLSurface baseSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes, 0);
		if (!EGL14.eglMakeCurrent(eglDisplay, baseSurface, baseSurface, baseContext)) {
			int error = EGL14.eglGetError();
			DialogHelper.createInfoDialog(MainController.activity, AppStrings.glErrorMessage+error).show();
		}
		
		// Must run while the base context is current on this thread, because every GL call inside
		// it acts on the current context.
		createShaderPrograms();
		
		// Passing baseContext as the share context puts both contexts in one share group, so the
		// programs compiled above can be used once eglContext is bound to the window surface.
		eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, baseContext, contextAttributes, 0);
		if (eglContext == EGL14.EGL_NO_CONTEXT) {
			DialogHelper.createInfoDialog(MainController.activity, AppStrings.glErrorMessage+"-2").show();
		}
		
		// All GL work for eglContext happens on this thread, because the Handler below runs each
		// message on this thread's looper.
		HandlerThread handlerThread = new HandlerThread("RenderThread");
		handlerThread.start();
		// Messages 2, 3 and 4 wake the threads waiting on MainController.instance once their
		// command is done; messages 1 and 5 notify no one.
		renderHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what==1) {
					executeCommand(RenderCommand.TYPE_SetEGLSurface, null);
				} else if (msg.what==2) {
					executeCommand(RenderCommand.TYPE_DestroyEGLSurface, null);
					EmulatorSurfaceView.notifyAfterDelay(MainController.instance);
				} else if (msg.what==3) {
					executeCommand(RenderCommand.TYPE_LOAD_ROM, null);
					EmulatorSurfaceView.notifyAfterDelay(MainController.instance);
				} else if (msg.what==4) {
					executeCommand(RenderCommand.TYPE_LAUNCH, null);
					EmulatorSurfaceView.notifyAfterDelay(MainController.instance);
				} else if (msg.what==5) {
					executeCommand(RenderCommand.TYPE_RUN_PAINT, null);
				}
			}
		};
		getHolder().addCallback(this);
		
		setLongClickable(false);
		// Setting a listener, even an empty one, makes the view clickable.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	/**
	 * Returns at once if slot 0 already holds a program. Compile and link failures do not stop the
	 * loop; their logs are gathered and shown in one dialog, and then the handles are passed in
	 * order to MainController.dawnInitOpenGLES.
	 */
	private void createShaderPrograms() {
		if (shaderPrograms[0]!=0) {
			return;
		}
		int[] params = new int[10];
		StringBuffer infos = new StringBuffer();
		for (int i=0; i<shaderPrograms.length; ++i) {
			if (shaderPrograms[i] != 0)
				GLES30.glDeleteProgram(shaderPrograms[i]);
			shaderPrograms[i] = GLES30.glCreateProgram();
			
			String source = FileUtil.readAssetText(getContext(), shaderNames[i]+".vsh");
			int vsh = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER);
			GLES30.glShaderSource(vsh, source);
			GLES30.glCompileShader(vsh);
			GLES30.glGetShaderiv(vsh, GLES30.GL_COMPILE_STATUS, params, 0);
			if (params[0] == 0) {
				infos.append("--- "+i+GLES30.glGetShaderInfoLog(vsh));
			}
			GLES30.glAttachShader(shaderPrograms[i], vsh);
			
			source = FileUtil.readAssetText(getContext(), shaderNames[i]+".fsh");
			int fsh = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER);
			GLES30.glShaderSource(fsh, source);
			GLES30.glCompileShader(fsh);
			GLES30.glGetShaderiv(fsh, GLES30.GL_COMPILE_STATUS, params, 0);
			if (params[0] == 0) {
				infos.append("--- "+i+GLES30.glGetShaderInfoLog(fsh));
			}
			GLES30.glAttachShader(shaderPrograms[i], fsh);
			// The particle feedback program captures its outputs through transform feedback
			if (i == shaderPrograms.length-5) {
				String[] varyings = new String[] { "vLoop", "vOriginalActiveDelay_OriginalLife", "vActiveDelay_Life", 
						"vOriginalPosition", "vPosition", 
						"vOriginalLinearVelocity", "vLinearVelocity", "vLinearAcceleration", 
						"vOriginalAngularProperties", "vAngularProperties", 
						"vOriginalTransparencyProperties", "vTransparencyProperties", 
						"vOriginalScaleProperties", "vScaleProperties" };
				GLES30.glTransformFeedbackVaryings(shaderPrograms[i], varyings, GLES30.GL_INTERLEAVED_ATTRIBS);
				
			}
			GLES30.glLinkProgram(shaderPrograms[i]);
			GLES30.glGetProgramiv(shaderPrograms[i], GLES30.GL_LINK_STATUS, params, 0);
			if (params[0] == 0) {
				infos.append("--- "+i+"glLinkProgram failed");
			}
		}
		if (infos.length()>0) {
			DialogHelper.createInfoDialog(getContext(), infos.toString()).show();
		}
		frameCount = 0;
		
		MainController.dawnInitOpenGLES( 0, shaderPrograms[0], shaderPrograms[1], shaderPrograms[2], shaderPrograms[3], shaderPrograms[4], 
				shaderPrograms[5], shaderPrograms[6], shaderPrograms[7], shaderPrograms[8], shaderPrograms[9], 
				shaderPrograms[10], shaderPrograms[11], shaderPrograms[12], shaderPrograms[13] );
	}
	
	/**
	 * Runs one command under this object's lock, so render-thread commands and touch events from
	 * the UI thread never overlap; only TYPE_TOUCH reads event, and the other commands get null.
	 */
	public synchronized int[] executeCommand(RenderCommand cmd, MotionEvent event) {
		switch (cmd) {
			case TYPE_SetEGLSurface: {
				// Binds the render context to the window surface on the render thread; a failure
				// is only printed.
				if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
					System.out.println("!!!!! TYPE_SetEGLSurface Error!"+EGL14.eglGetError());
				}
			} break;
			case TYPE_DestroyEGLSurface: {
				// The surface is unbound before it is destroyed, and eglSurface is set to null
				// last, which is what the loop in surfaceDestroyed waits for.
				if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, eglContext)) {
					System.out.println("!!!!! TYPE_SetEGLContext Error! "+EGL14.eglGetError());
				}
				EGL14.eglDestroySurface(eglDisplay, eglSurface);
				eglSurface = null;
			} break;
			case TYPE_LOAD_ROM: {
				// The sound list is loaded before the ROM, which is read from the rom folder under
				// the app's external directory.
				MainController.loadSoundList();
				MainController.instance.dawnLoadRom(FileUtil.getExternalDirPath(MainController.activity)+"rom/", 0, 0);
			} break;
			case TYPE_LAUNCH: {
				// Starts the emulator and records the time, so the first frame's sleep is measured
				// from here, then posts the first paint message.
				MainController.EmulatorStart(0, 2);
				lastFrameTime = System.currentTimeMillis();
				renderHandler.sendEmptyMessage(5);
			} break;
			case TYPE_RUN_PAINT: {
				// Frame rate requested by the scene; it sets both the emulator tick and the frame
				// budget below.
				int fps = MainController.SceneGetFPS();
				if (eglSurface != null) {
					GLES30.glViewport(0, 0, surfaceWidth, surfaceHeight);
					GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
					GLES30.glEnable(GLES30.GL_BLEND);
					feedbackLongs[0] = 1;
					feedbackLongs[1] = 0;
					feedbackLongs[2] = 0;
					feedbackLongs[3] = 0;
					feedbackLongs[4] = 0;
					feedbackLongs[5] = 0;
					feedbackLongs[6] = 0;
					feedbackFloats[0] = 0;
					feedbackFloats[1] = 0;
					feedbackFloats[2] = 0;
					feedbackFloats[3] = 0;
					MainController.ScenePaintContent(feedbackLongs, feedbackFloats);
					// Buffers are swapped only when this returns 0; otherwise the frame is drawn
					// but not presented here.
					if (MainController.RomIsGLToolkitsDisabled()==0) {
						EGL14.eglSwapBuffers(eglDisplay, eglSurface);
					}
					MainController.EmulatorTickRun(fps);
					MainController.SceneTickIAnimate();
				}
				if (MainController.RomIsGLToolkitsDisabled()==0) {
					// Frame budget in ms: at 30 fps it is (int)(1/30f*1000) = 33, and if 10 ms
					// have passed since lastFrameTime the thread sleeps 23 ms.
					int sleep = (int)(1.0f/fps*1000);
					try {
						long now = System.currentTimeMillis();
						if (now-lastFrameTime<sleep) {
							Thread.sleep(sleep-(now-lastFrameTime));
						}
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				lastFrameTime = System.currentTimeMillis();
				// The next frame is posted from a one-shot Timer thread rather than from here, so
				// this handler returns and the looper can run other messages, such as surface
				// changes, between frames; the task cancels its own timer, which ends that thread.
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						instance.renderHandler.sendEmptyMessage(5);
					}
				};
				timer.schedule(task, 0L);
			} break;
			case TYPE_TOUCH: {
				// Touches are ignored while there is no surface, and no pointer state is kept for
				// them.
				if (eglSurface == null) {
					return null;
				}
				float deltaX;
				float deltaY;
				
				int actionIndex;
				int pointerId = -1;
				float x = -1;
				float y = -1;
				
				// Maps are keyed by pointer id, not index. touchDownX/Y hold the previous
				// position, so deltaX and deltaY are per-event deltas: a move from 100 to 130 gives
				// deltaX = 30. touchStartX/Y keep the first down position.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// A new finger sets its start, down and last positions to its first point.
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
						actionIndex = event.getActionIndex();
						pointerId = event.getPointerId(actionIndex);
						x = event.getX(actionIndex);
						y = event.getY(actionIndex);
						touchStartX.put(pointerId, x);
						touchStartY.put(pointerId, y);
						touchDownX.put(pointerId, x);
						touchDownY.put(pointerId, y);
						touchLastX.put(pointerId, x);
						touchLastY.put(pointerId, y);
						MainController.EmulatorTouchesBegan(pointerId, x, y);
						break;
					// ACTION_MOVE reports every pointer at once, so all indices are walked and
					// each one is mapped to its id.
					case MotionEvent.ACTION_MOVE:
						int pointerCount = event.getPointerCount();
						for (int i=0; i<pointerCount; ++i) {
							pointerId = event.getPointerId(i);
							x = event.getX(i);
							y = event.getY(i);
							// A finger whose down came without a surface never began.
							if (!touchDownX.containsKey(pointerId)) {
								continue;
							}
							deltaX = x - touchDownX.get(pointerId);
							deltaY = y - touchDownY.get(pointerId);
							touchLastX.put(pointerId, x);
							touchLastY.put(pointerId, y);
							MainController.EmulatorTouchesMoved(pointerId, x, y, deltaX, deltaY);
							touchDownX.put(pointerId, x);
							touchDownY.put(pointerId, y);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
						// The engine is told each finger ended, where it was last seen.
						for (Integer id : touchLastX.keySet()) {
							MainController.EmulatorTouchesEnded(id, touchLastX.get(id), touchLastY.get(id));
						}
						clearTouchMaps();
						break;
					// Only the lifting pointer is removed, and its end is reported at the position
					// carried by this event.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
						actionIndex = event.getActionIndex();
						pointerId = event.getPointerId(actionIndex);
						x = event.getX(actionIndex);
						y = event.getY(actionIndex);
						touchStartX.remove(pointerId);
						touchStartY.remove(pointerId);
						touchDownX.remove(pointerId);
						touchDownY.remove(pointerId);
						touchLastX.remove(pointerId);
						touchLastY.remove(pointerId);
						MainController.EmulatorTouchesEnded(pointerId, x, y);
						break;
				}
			} break;
		}
		return null;
	}
	
	/**
	 * Returns null until init has run.
	 */
	public static final EmulatorSurfaceView getInstance() {
		return instance;
	}
	
	/**
	 * Sleeps 200 ms without holding the monitor, so a waiter has time to start waiting, then wakes
	 * every waiter.
	 */
	public static void notifyAfterDelay(Object obj) {
		try {
			Thread.sleep(200L);
			synchronized (obj) {
				obj.notifyAll();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Waits once for any notify on obj; an interruption is printed and the call returns, so
	 * callers loop on their own condition.
	 */
	public static void waitOn(Object obj) {
		synchronized (obj) {
			try {
				obj.wait();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		executeCommand(RenderCommand.TYPE_TOUCH, event);
		return true;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		int[] surfaceAttribs = { 
				EGL14.EGL_NONE 
		};
		// The window surface is created on the UI thread but bound only by the render thread, on
		// message 1.
		eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, holder.getSurface(), surfaceAttribs, 0);
		renderHandler.sendEmptyMessage(1);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The monitor is held from the send on, so message 2's notifyAll can't come before the
		// wait, and the wait goes on until the surface is unbound, whatever other message notifies.
		synchronized (MainController.instance) {
			renderHandler.sendEmptyMessage(2);
			while (eglSurface != null) {
				waitOn(MainController.instance);
			}
		}
	}
	
	public enum RenderCommand {
		TYPE_SetEGLSurface, TYPE_DestroyEGLSurface, TYPE_LOAD_ROM, TYPE_LAUNCH, TYPE_RUN_PAINT, TYPE_TOUCH
	}
	
}
