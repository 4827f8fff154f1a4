/*
 * Robolectric tests of how the app starts and is re-entered: the launcher handing over to the
 * splash and then home, the launcher closing or asking for an update instead, the default
 * uncaught-exception handler opening the crash screen, the splash storing a remote config fetched
 * from a local HTTP server, and a push message whose notification opens NotiActivity. Each test
 * builds activities with Robolectric.buildActivity and reads what they started from their shadows.
 * Delayed work on the main looper runs only when a test idles it, for a set time where a delay
 * matters. The two tests that swap process-wide hooks put them back in finally.
 */
package com.lorrivex.camera.for_.xiaomi.mi11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import com.google.firebase.messaging.RemoteMessage;
import com.lorrivex.camera.capture.xiaomi.mi11.camera.Camera1Activity;
import com.lorrivex.camera.for_.xiaomi.mi11.antibug.AntiBugClass;
import com.lorrivex.camera.for_.xiaomi.mi11.antibug.activity.AntiBugActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.datahandler.MiConfigHandler;
import com.lorrivex.camera.for_.xiaomi.mi11.home.SplashActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.noti.AppFirebaseMessagingService;
import com.lorrivex.camera.for_.xiaomi.mi11.noti.NotiActivity;
import com.lorrivex.camera.for_.xiaomi.mi11.utility.SharedPreferencesApp;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherHandsOverToSplashWhichStartsTheHomeScreen() {
    Activity launcher = Robolectric.buildActivity(Camera1Activity.class).setup().get();
    // The launcher starts the splash during setup and marks itself finishing.
    Intent splashIntent = shadowOf(launcher).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
    assertTrue(launcher.isFinishing());

    Activity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
    // Nothing yet: the splash's handover runs only once the main looper is advanced.
    assertNull(shadowOf(splash).getNextStartedActivity());
    // 1.6 s of looper time; the test needs the splash's delay before home to be no longer than
    // that.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    Intent home = shadowOf(splash).getNextStartedActivity();
    // Named by string, so the test never references the home class directly.
    assertEquals("com.lorrivex.camera.for_.xiaomi.mi11.home.MainActivity", home.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void aMarketExtraNamingAnInstalledAppWithoutALauncherScreenJustCloses() {
    Application app = RuntimeEnvironment.getApplication();
    // A package given only a name declares no activities, so it has no launcher screen.
    PackageInfo store = new PackageInfo();
    store.packageName = "org.example.store";
    shadowOf(app.getPackageManager()).installPackage(store);
    Intent open = new Intent(app, Camera1Activity.class).putExtra(Camera1Activity.INTENT_MARKET, "org.example.store");
    Activity launcher = Robolectric.buildActivity(Camera1Activity.class, open).setup().get();
    // Runs anything posted during setup before checking that nothing was started.
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(shadowOf(launcher).getNextStartedActivity());
    assertTrue(launcher.isFinishing());
  }

  @Test
  public void aStoredMinimumVersionAboveThisBuildAsksForTheUpdateInsteadOfStarting() {
    // written through the app's preference helper, read by the launcher from its own prefs
    SharedPreferencesApp.setInt(RuntimeEnvironment.getApplication(), "forceMinimumVersion", 999);
    // Version 999 is above this build's, so the launcher shows the update dialog instead of
    // starting the splash.
    Activity launcher = Robolectric.buildActivity(Camera1Activity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(shadowOf(launcher).getNextStartedActivity());
    Dialog update = ShadowDialog.getLatestDialog();
    assertTrue(update.isShowing());
    // The dialog's positive button opens the store page of the app's own package and closes the
    // launcher.
    update.findViewById(R.id.btn_posi).performClick();
    Uri market = Uri.parse("market://details?id=" + launcher.getPackageName());
    assertEquals(market, shadowOf(launcher).getNextStartedActivity().getData());
    assertTrue(launcher.isFinishing());
  }

  @Test
  public void aThrownExceptionReachesTheCrashScreenWhoseRestartOpensTheApp() {
    // The app's setup replaces the process-wide default handler; saving it here lets finally
    // restore it for later tests.
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    try {
      Application app = RuntimeEnvironment.getApplication();
      Robolectric.buildActivity(Camera1Activity.class).setup();
      // Drops the splash intent queued during setup, so the next started activity is the one the
      // crash causes.
      shadowOf(app).clearNextStartedActivities();
      // the runtime's part: an exception nobody caught
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

      Intent crash = shadowOf(app).getNextStartedActivity();
      assertEquals(AntiBugActivity.class.getName(), crash.getComponent().getClassName());
      // The crash intent carries the stack trace, including the exception's class and message.
      assertTrue(AntiBugClass.getStackTraceFromIntent(crash).contains("IllegalStateException: boom"));
      // ShadowProcess records the kill instead of ending the test JVM.
      assertTrue(ShadowProcess.wasKilled(Process.myPid()));
      Activity screen = Robolectric.buildActivity(AntiBugActivity.class, crash).setup().get();
      // Restart on the crash screen opens the launcher again.
      screen.findViewById(R.id.restart_button).performClick();
      assertEquals(Camera1Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  @Test
  public void theSplashFetchesTheRemoteAppConfigAndStoresIt() throws Exception {
    byte[] json = ("{\"AppConfig\": {\"APP_NAME\": \"Camera\", \"PKG_NAME\": \"org.example.camera\", \"VER_CODE\": 7,"
        + " \"VER_NAME\": \"1.7\", \"COMPULSORY\": 0, \"ADS_ENABLE\": 0, \"ADS_TYPE\": 1, \"FIRST_SHOW\": 2, \"NEXT_SHOW\": 3,"
        + " \"ABOUT1\": \"a\", \"ABOUT2\": \"b\", \"ABOUT3\": \"c\"},"
        + " \"NotiInfo\": {\"STATUS\": 1, \"HOUR\": \"9\", \"MINUTE\": \"30\", \"TITLE\": \"Hi\", \"CONTENT\": \"News\"},"
        + " \"Admob\": {\"APP_ID\": \"app-1\", \"AD_UNIT\": {\"start_app\": \"unit-1\"}},"
        + " \"AppMoreInfo\": [{\"PKG_NAME\": \"org.example.more\", \"APPMORE_NAME\": \"More\", \"URL_ICON\": \"i\","
        + " \"URL_COVER\": \"c\", \"SHORT_DES\": \"d\", \"DOWNLOAD\": \"1\", \"RATING\": \"5\", \"SIZE\": \"2\"}]}")
        .getBytes(StandardCharsets.UTF_8);
    // Port 0 lets the system choose a free port on the loopback address; it is read back when
    // building the URL below.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/config.json", exchange -> {
      // Sends a 200 with the exact body length, then the body itself.
      exchange.sendResponseHeaders(200, json.length);
      exchange.getResponseBody().write(json);
      exchange.close();
    });
    server.start();
    List<Runnable> background = new ArrayList<>();
    // AsyncTask background work is collected into the list instead of running, so the test decides
    // when and on which thread the fetch runs.
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    try {
      Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
      // the address the handler reads, pointed at this machine
      MiConfigHandler.mUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json";
      // Runs the queued work on a separate thread and joins it, so the fetch and every store are
      // done before the asserts.
      Thread worker = new Thread(() -> background.forEach(Runnable::run));
      worker.start();
      worker.join();

      assertEquals("Camera", SharedPreferencesApp.getString(splash, "APP_NAME", null));
      assertEquals(7, SharedPreferencesApp.getInt(splash, "VER_CODE", -1));
      assertEquals(0, SharedPreferencesApp.getInt(splash, "ADS_ENABLE", -1));
      assertEquals("30", SharedPreferencesApp.getString(splash, "MINUTE", null));
      // The ad unit nested under AD_UNIT is stored under its own key, start_app.
      assertEquals("unit-1", SharedPreferencesApp.getString(splash, "start_app", null));
      // The more-apps entry's PKG_NAME is stored with an APPMORE_ prefix, apart from the app's own
      // PKG_NAME.
      assertEquals("org.example.more", SharedPreferencesApp.getString(splash, "APPMORE_PKG_NAME", null));
    } finally {
      // Restores the default executor and frees the port even when an assert fails.
      ShadowPausedAsyncTask.overrideExecutor(null);
      server.stop(0);
    }
  }

  @Test
  public void aPushShowsANotificationThatOpensNotiActivityWhichHandsOverToTheLauncher() {
    Application app = RuntimeEnvironment.getApplication();
    // Creates and starts the messaging service as the system would.
    AppFirebaseMessagingService service = Robolectric.setupService(AppFirebaseMessagingService.class);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Bundle data = new Bundle();
    data.putString("title", "New filters");
    // A RemoteMessage built from a Bundle of data fields, here only a title.
    service.onMessageReceived(new RemoteMessage(data));
    Notification push = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("candy_default_noti", push.getChannelId());
    assertEquals("New filters", shadowOf(push).getContentTitle());
    // The notification's PendingIntent keeps the intent it was made from, which targets
    // NotiActivity.
    Intent open = shadowOf(push.contentIntent).getSavedIntent();
    assertEquals(NotiActivity.class.getName(), open.getComponent().getClassName());

    // a push with "isUpdate" opens the market
    data.putString("isUpdate", "1");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    service.onMessageReceived(new RemoteMessage(data));
    Uri market = Uri.parse("market://details?id=" + app.getPackageName());
    // Searches every notification, without relying on their order or count, for one whose intent
    // opens the store page.
    assertTrue(shadowOf(manager).getAllNotifications().stream()
        .anyMatch(n -> market.equals(shadowOf(n.contentIntent).getSavedIntent().getData())));

    // the app is not running: NotiActivity opens the launcher; while it runs, NotiActivity only closes
    Activity noti = Robolectric.buildActivity(NotiActivity.class, open).setup().get();
    assertEquals(Camera1Activity.class.getName(), shadowOf(noti).getNextStartedActivity().getComponent().getClassName());
    assertTrue(noti.isFinishing());
    Activity again = Robolectric.buildActivity(NotiActivity.class, open).setup().get();
    // A second NotiActivity, built while the first one still exists, starts nothing and only
    // finishes.
    assertNull(shadowOf(again).getNextStartedActivity());
    assertTrue(again.isFinishing());
  }
}
