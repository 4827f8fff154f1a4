package com.elvaren.base;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elvaren.base.ui.BaseScaler;
import com.elvaren.base.util.FontUtil;
import com.elvaren.base.util.log.Logger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Base of the app's activities.
 * <ul>
 * <li>Permissions: {@link #requestPermissionsIfNeeded} (also named {@link #checkPermissions})
 * answers ALL_GRANTED at once when everything is held; otherwise it asks the system (after the
 * explaining {@link PermissionDialog} when the user has refused before) and, when the answer
 * comes, calls either onPermissionGranted, which leads on to onPermissionsGranted, or
 * onPermissionDenied, which leads on to onPermissionsDenied and onPermissionsResult. One request
 * is with the system at a time; later ones wait their turn, and a request code already waiting
 * is not asked twice.</li>
 * <li>UI: {@link #onRefreshUi()} runs once the content view exists (after onCreate) and again
 * each time a content view is set later; {@link #onActivityReady()} runs once after onCreate.</li>
 * <li>Clicks go to {@link #onClickView(View)}; {@link #isClickAllowed()} spaces clicks
 * clickInterval apart; {@link #setTouchEnabled(boolean)} blocks touches while work runs.</li>
 * <li>Back goes to {@link #handleBackPressed()} first. Device turns come to
 * {@link #onOrientationChanged(int, int)} and {@link #rotateViews} so portrait screens can turn
 * their controls.</li>
 * </ul>
 */
public class JPActivity extends FragmentActivity implements View.OnClickListener {

    public enum PermissionResult {
        /** Everything was already held; no callback follows. */
        ALL_GRANTED,
        /** The request was started or queued; one callback follows. */
        REQUESTED,
        /** A request with this code is already under way; its callback is still to come. */
        PENDING
    }

    private static final int ROTATE_DURATION_MS = 250;
    private static final int PLAY_SERVICES_VERSION_UPDATE_REQUIRED = 2;
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /** Least time in ms between two clicks that isClickAllowed lets through. */
    protected int clickInterval = ViewConfiguration.getDoubleTapTimeout();
    /** Height of the status bar above the content, in pixels; set on each onRefreshUi. */
    protected int baseOffset;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable refreshUiTask = this::runPostedRefreshUi;
    private final Runnable startQueuedTask = this::startQueuedRequest;
    private final ArrayDeque<PermissionRequest> queuedRequests = new ArrayDeque<>();
    private PermissionRequest pendingRequest;
    private PermissionDialog rationaleDialog;
    private int permissionLayout;
    private int permissionItemLayout;

    private boolean checkGoogleServices;
    private boolean googleUpdateForced;
    private boolean postCreated;
    private boolean contentViewSet;
    private boolean refreshPosted;
    private boolean touchEnabled = true;
    /** When the last allowed click came (elapsed realtime), 0 before the first. */
    private long lastClickTime;

    private OrientationEventListener orientationListener;
    private int deviceOrientation;

    private static final class PermissionRequest {
        final String[] permissions;
        final int requestCode;

        PermissionRequest(String[] permissions, int requestCode) {
            this.permissions = permissions;
            this.requestCode = requestCode;
        }
    }

    /**
     * Sets up the base: checkGoogleServices makes onActivityReady check Google Play services and
     * offer their update.
     */
    protected void initBaseActivity(boolean checkGoogleServices) {
        this.checkGoogleServices = checkGoogleServices;
        baseOffset = statusBarHeight();
    }

    /** Layouts of the permission dialog and of one permission row in it. */
    protected void setPermissionLayouts(int dialogLayout, int itemLayout) {
        this.permissionLayout = dialogLayout;
        this.permissionItemLayout = itemLayout;
    }

    int getPermissionLayout() {
        return permissionLayout;
    }

    int getPermissionItemLayout() {
        return permissionItemLayout;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentViewSet();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentViewSet();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onContentViewSet();
    }

    private void onContentViewSet() {
        contentViewSet = true;
        // Before onPostCreate the first refresh is still to come; later it is posted so that the
        // subclass's own setContentView work is finished when onRefreshUi runs.
        if (postCreated && !refreshPosted) {
            refreshPosted = true;
            uiHandler.post(refreshUiTask);
        }
    }

    private void runPostedRefreshUi() {
        refreshPosted = false;
        if (!isFinishing() && !isDestroyed()) {
            onRefreshUi();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        postCreated = true;
        if (contentViewSet) {
            onRefreshUi();
        }
        onActivityReady();
    }

    /** Runs when a content view exists: re-reads the screen metrics and the status bar height. */
    protected void onRefreshUi() {
        BaseScaler.getInstance(this).refresh();
        baseOffset = statusBarHeight();
    }

    /** Runs once after onCreate; checks Google Play services when initBaseActivity asked for it. */
    protected void onActivityReady() {
        if (checkGoogleServices) {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(this);
            if (status != 0 && availability.isUserResolvableError(status)) {
                googleUpdateForced = status == PLAY_SERVICES_VERSION_UPDATE_REQUIRED;
                showGoogleUpdateDialog(googleUpdateForced);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientationListener == null) {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int degrees) {
                    dispatchOrientation(degrees);
                }
            };
        }
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Lets go of what the base holds: the orientation listener, a posted UI refresh, the
     * permission dialog and the permission requests still waiting.
     */
    protected void releaseResources() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        uiHandler.removeCallbacks(refreshUiTask);
        uiHandler.removeCallbacks(startQueuedTask);
        refreshPosted = false;
        if (rationaleDialog != null && rationaleDialog.isShowing()) {
            rationaleDialog.dismiss();
        }
        rationaleDialog = null;
        queuedRequests.clear();
        pendingRequest = null;
    }

    /** True while the activity can still show things: neither finishing nor destroyed. */
    public boolean isValid() {
        return !isFinishing() && !isDestroyed();
    }

    public boolean hasPermissions(String[] permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasPermission(String permission) {
        if (permission == null) {
            return true;
        }
        if (android.Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        }
        // The system no longer grants these at run time and they no longer guard anything:
        // WRITE_EXTERNAL_STORAGE from Android 11, READ_EXTERNAL_STORAGE from Android 13.
        if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * ALL_GRANTED when every permission is held (and nothing else happens); otherwise the
     * missing ones are asked for and exactly one of the granted or denied callbacks follows.
     */
    public PermissionResult requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        if (hasPermissions(permissions)) {
            return PermissionResult.ALL_GRANTED;
        }
        if (isRequestUnderWay(requestCode)) {
            return PermissionResult.PENDING;
        }
        PermissionRequest request = new PermissionRequest(permissions.clone(), requestCode);
        if (pendingRequest != null) {
            queuedRequests.add(request);
        } else {
            startRequest(request);
        }
        return PermissionResult.REQUESTED;
    }

    /** The same request as {@link #requestPermissionsIfNeeded(String[], int)}. */
    public PermissionResult checkPermissions(String[] permissions, int requestCode) {
        return requestPermissionsIfNeeded(permissions, requestCode);
    }

    private boolean isRequestUnderWay(int requestCode) {
        if (pendingRequest != null && pendingRequest.requestCode == requestCode) {
            return true;
        }
        for (PermissionRequest queued : queuedRequests) {
            if (queued.requestCode == requestCode) {
                return true;
            }
        }
        return false;
    }

    private void startRequest(PermissionRequest request) {
        pendingRequest = request;
        String[] missing = missingPermissions(request.permissions);
        if (missing.length == 0) {
            finishRequest(request);
            return;
        }
        if (shouldShowRationale(missing) && isValid()) {
            rationaleDialog = new PermissionDialog(this, missing,
                    view -> onRationaleAnswered(request, missing, false),
                    view -> onRationaleAnswered(request, missing, true));
            rationaleDialog.setOnCancelListener(dialog -> onRationaleAnswered(request, missing, false));
            rationaleDialog.show();
        } else {
            ActivityCompat.requestPermissions(this, missing, request.requestCode);
        }
    }

    private void onRationaleAnswered(PermissionRequest request, String[] missing, boolean accepted) {
        if (rationaleDialog != null) {
            PermissionDialog dialog = rationaleDialog;
            rationaleDialog = null;
            dialog.dismiss();
        }
        if (pendingRequest != request) {
            return;
        }
        if (accepted) {
            ActivityCompat.requestPermissions(this, missing, request.requestCode);
        } else {
            finishRequest(request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest request = pendingRequest;
        if (request != null && request.requestCode == requestCode) {
            finishRequest(request);
        }
    }

    /** Clears the request, tells the result by what is held now, then starts the next one. */
    private void finishRequest(PermissionRequest request) {
        pendingRequest = null;
        ArrayList<String> granted = new ArrayList<>();
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : request.permissions) {
            if (hasPermission(permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            onPermissionGranted(request.requestCode);
        } else {
            onPermissionDenied(request.requestCode, granted, denied,
                    shouldShowRationale(denied.toArray(new String[0])));
        }
        // The next one starts after this result has been delivered: the system takes only one
        // request at a time.
        if (!queuedRequests.isEmpty()) {
            uiHandler.post(startQueuedTask);
        }
    }

    private void startQueuedRequest() {
        if (pendingRequest == null && !queuedRequests.isEmpty() && !isFinishing() && !isDestroyed()) {
            startRequest(queuedRequests.poll());
        }
    }

    private String[] missingPermissions(String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /** True when the system would still ask for one of them (refused once, not "never ask"). */
    private boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /** Every permission of the request is held; leads on to onPermissionsGranted. */
    protected void onPermissionGranted(int requestCode) {
        onPermissionsGranted(requestCode);
    }

    protected void onPermissionsGranted(int requestCode) {
        Logger.d("permissions granted for request " + requestCode);
    }

    /**
     * Some permission of the request is missing; showRationale tells whether the system would
     * still ask for it. Leads on to onPermissionsDenied.
     */
    protected void onPermissionDenied(int requestCode, ArrayList<String> granted, ArrayList<String> denied,
                                      boolean showRationale) {
        onPermissionsDenied(requestCode, granted, denied, showRationale);
    }

    protected void onPermissionsDenied(int requestCode, ArrayList<String> granted, ArrayList<String> denied,
                                       boolean showRationale) {
        onPermissionsResult(requestCode, granted, denied, showRationale);
    }

    /** Last step of a refusal: tells the user which permissions were refused. */
    protected void onPermissionsResult(int requestCode, ArrayList<String> granted, ArrayList<String> denied,
                                       boolean showRationale) {
        if (denied == null || denied.isEmpty()) {
            return;
        }
        StringBuilder names = new StringBuilder();
        for (String permission : denied) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(PermissionDialog.permissionLabel(this, permission));
        }
        Toast.makeText(getApplicationContext(), getString(R.string.jp_permission_denied, names),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            onClickView(view);
        }
    }

    /** A click on a view this activity listens to; the base gives the key-press feedback. */
    protected void onClickView(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** True (and counted) when touches are on and clickInterval has passed since the last one. */
    public boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (!touchEnabled || (lastClickTime != 0 && now - lastClickTime < clickInterval)) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /** While false, touches on the activity's windows content are swallowed. */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (!handleBackPressed()) {
            super.onBackPressed();
        }
    }

    /** Consumes back when something can step back: the base pops the fragment back stack. */
    public boolean handleBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        if (!manager.isStateSaved() && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }

    /** Steps back as the back key does. */
    public void goBack() {
        onBackPressed();
    }

    /** A child screen came up over this one: a keyboard left open for the screen below goes. */
    public void onChildFragmentShown() {
        hideSoftKeyboard();
    }

    /** The user touched the edited image: a keyboard open for a text tool goes. */
    public void onImageTouched() {
        hideSoftKeyboard();
    }

    /** The editor saved its work: the caller of this activity is told that it succeeded. */
    public void onEditFinished() {
        setResult(RESULT_OK);
    }

    public Typeface getAppFont() {
        return FontUtil.getTypeface(this);
    }

    private void hideSoftKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && manager != null) {
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }

    private void dispatchOrientation(int degrees) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        int snapped = ((degrees + 45) / 90 * 90) % 360;
        if (snapped != deviceOrientation) {
            int previous = deviceOrientation;
            deviceOrientation = snapped;
            onOrientationChanged(snapped, previous);
        }
    }

    /**
     * The device turned to orientation (0, 90, 180 or 270 degrees) from previousOrientation; the
     * base turns the views the other way so they stay upright, by the shorter way round.
     */
    protected void onOrientationChanged(int orientation, int previousOrientation) {
        int from = (360 - previousOrientation) % 360;
        int to = (360 - orientation) % 360;
        if (to - from > 180) {
            to -= 360;
        } else if (from - to > 180) {
            to += 360;
        }
        rotateViews(ROTATE_DURATION_MS, from, to, to, true);
    }

    /** Turns this screen's controls to degrees; subclasses turn their own views. */
    protected void rotateViews(int duration, int fromDegrees, int toDegrees, float degrees, boolean animate) {
        Logger.d("rotate views " + fromDegrees + " -> " + toDegrees + (animate ? " in " + duration + " ms" : ""));
    }

    /** Offers the update of Google Play services; isForceUpdate when the app cannot do without. */
    protected void showGoogleUpdateDialog(boolean isForceUpdate) {
        new AlertDialog.Builder(this)
                .setMessage(isForceUpdate ? R.string.plese_update_google_func : R.string.plese_update_google)
                .setPositiveButton(R.string.update, (dialog, which) -> openGoogleUpdate())
                .setNegativeButton(R.string.later, (dialog, which) -> onGoogleUpdateDeclined())
                .setOnCancelListener(dialog -> onGoogleUpdateCanceled())
                .show();
    }

    /** Opens the store page of Google Play services. */
    protected void openGoogleUpdate() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + PLAY_SERVICES_PACKAGE)));
        }
    }

    /** The user refused the update; an update the app cannot do without closes it. */
    protected void onGoogleUpdateDeclined() {
        if (googleUpdateForced) {
            finish();
        }
    }

    /** The update dialog was cancelled with back: the same as refusing. */
    protected void onGoogleUpdateCanceled() {
        onGoogleUpdateDeclined();
    }

    private int statusBarHeight() {
        Resources res = getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
