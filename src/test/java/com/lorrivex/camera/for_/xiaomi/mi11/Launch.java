package com.lorrivex.camera.for_.xiaomi.mi11;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import com.lorrivex.camera.host.MediaStoreProvider;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part of a run: starts an activity of the app under Robolectric (the launcher
 * Camera1Activity by default), grants the permissions a user would grant, lets the app's own code
 * move on from screen to screen, and writes a PNG of each screen it reaches to target/screens/.
 *
 * As a program: main(activity [action [data [key=value ...]]]) (exec:java). As a test:
 * mvn test -Dtest=Launch -Dlaunch.activity=fq.Name [-Dlaunch.action= -Dlaunch.data= -Dlaunch.extras=k=v,k=v]
 * (its name matches no default surefire pattern, so plain mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  static final String LAUNCHER = "com.lorrivex.camera.capture.xiaomi.mi11.camera.Camera1Activity";
  /** How many screens a run follows at most, and how long the app may wait on each. */
  private static final int MAX_SCREENS = 8;
  private static final Duration WAIT = Duration.ofSeconds(5);

  public static void main(String[] args) {
    String[] keys = {"launch.activity", "launch.action", "launch.data"};
    for (int i = 0; i < args.length; i++) {
      if (i < keys.length) {
        System.setProperty(keys[i], args[i]);
      } else {
        String extras = System.getProperty("launch.extras");
        System.setProperty("launch.extras", extras == null ? args[i] : extras + "," + args[i]);
      }
    }
    Result result = new JUnitCore().run(Launch.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.out.println(result.wasSuccessful() ? "launch: ok" : "launch: FAILED");
    // Robolectric leaves its non-daemon main thread running: without exit, exec:java waits forever.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // install-time permissions, and the runtime ones a user allows
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

    String name = System.getProperty("launch.activity", "");
    if (name.isEmpty()) name = LAUNCHER;
    Class<? extends Activity> type;
    try {
      type = Class.forName(name).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new AssertionError("launch: " + name + " is not in the build yet (see the README's list)");
    }
    Intent intent = new Intent(app, type);
    String action = System.getProperty("launch.action", "");
    if (!action.isEmpty()) intent.setAction(action);
    String data = System.getProperty("launch.data", "");
    if (!data.isEmpty()) intent.setData(Uri.parse(data));
    for (String pair : System.getProperty("launch.extras", "").split(",")) {
      int eq = pair.indexOf('=');
      if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
    }

    for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
      Class<? extends Activity> next = loadActivity(intent);
      Activity activity = Robolectric.buildActivity(next, intent).setup().get();
      shadowOf(Looper.getMainLooper()).idleFor(WAIT);
      File png = Screens.shoot(activity, screen + "-" + activity.getClass().getSimpleName() + ".png");
      System.out.println("launch: screen " + screen + " " + activity.getClass().getName() + " -> " + png.getPath()
          + (activity.isFinishing() ? " (finished)" : ""));
      intent = nextScreen(app, activity);
    }
  }

  /** The device's cameras: a back one and a front one, as a phone mounts them. */
  public static void addCamera(int facing, int orientation) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(facing, info);
  }

  /**
   * Each test has its own data folders, and androidx's FileProvider keeps the first one's paths for
   * the process (a static cache): a test that shares through it starts with that cache empty.
   */
  public static void forgetFileProviderPaths() throws ReflectiveOperationException {
    java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((java.util.Map<?, ?>) cache.get(null)).clear();
  }

  /**
   * The app's event bus is one per process; a test's screens stay subscribed after it ends: a test
   * starts with a new bus, as a new process does.
   */
  public static void newBus() throws ReflectiveOperationException {
    java.lang.reflect.Field instance = com.elvaren.base.util.RxBus.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** The next activity the app started; a permission request is answered as a user who allows it. */
  private static Intent nextScreen(Application app, Activity activity) {
    Intent next = shadowOf(app).getNextStartedActivity();
    while (next != null && next.getComponent() == null) {
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null) {
        int[] results = new int[request.requestedPermissions.length];
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idleFor(WAIT);
      }
      next = shadowOf(app).getNextStartedActivity();
    }
    return next;
  }

  private static Class<? extends Activity> loadActivity(Intent intent) throws ClassNotFoundException {
    return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
  }
}
