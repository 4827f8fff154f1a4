/*
 * Drives JPActivity's permission flow under Robolectric with a subclass that records each callback
 * after the base class has handled it. A permission that is already held is answered with
 * ALL_GRANTED and no callback. One that is not held is REQUESTED and stays PENDING until
 * onRequestPermissionsResult. That call runs only the side that matches the answer and ends the
 * pending request.
 */
package com.elvaren.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {

  /** Records which of the callbacks ran. */
  public static class Recorder extends JPActivity {
    /**
     * Filled in call order. Each entry names the side and the request code, plus the denied list
     * for a refusal.
     */
    final List<String> calls = new ArrayList<>();

    @Override
    protected void onPermissionGranted(int requestCode) {
      super.onPermissionGranted(requestCode);
      calls.add("granted " + requestCode);
    }

    @Override
    protected void onPermissionDenied(int requestCode, ArrayList<String> granted, ArrayList<String> denied,
        boolean showRationale) {
      super.onPermissionDenied(requestCode, granted, denied, showRationale);
      calls.add("denied " + requestCode + " " + denied);
    }
  }

  private static final String[] CAMERA = {Manifest.permission.CAMERA};

  @Test
  public void heldPermissionsAnswerAtOnceAndCallNothing() {
    Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();
    // Granted before the request, so no dialog is needed.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

    assertEquals(JPActivity.PermissionResult.ALL_GRANTED, activity.requestPermissionsIfNeeded(CAMERA, 3));
    assertEquals(List.of(), activity.calls);
  }

  @Test
  public void aRefusalCallsOnlyTheDeniedSideAndClearsThePendingRequest() {
    Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();

    assertEquals(JPActivity.PermissionResult.REQUESTED, activity.requestPermissionsIfNeeded(CAMERA, 3));
    // While the request is open, another check for it answers PENDING.
    assertEquals(JPActivity.PermissionResult.PENDING, activity.checkPermissions(CAMERA, 3));
    activity.onRequestPermissionsResult(3, CAMERA, new int[] {PackageManager.PERMISSION_DENIED});

    assertEquals(List.of("denied 3 [" + Manifest.permission.CAMERA + "]"), activity.calls);
    // REQUESTED rather than PENDING shows that the refusal closed the request.
    assertEquals(JPActivity.PermissionResult.REQUESTED, activity.requestPermissionsIfNeeded(CAMERA, 3));
  }

  @Test
  public void aGrantCallsOnlyTheGrantedSide() {
    Recorder activity = Robolectric.buildActivity(Recorder.class).setup().get();

    activity.checkPermissions(CAMERA, 7);
    // Granted before the result arrives, so the permission is held when the activity handles the
    // answer.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(7, CAMERA, new int[] {PackageManager.PERMISSION_GRANTED});

    assertEquals(List.of("granted 7"), activity.calls);
  }
}
