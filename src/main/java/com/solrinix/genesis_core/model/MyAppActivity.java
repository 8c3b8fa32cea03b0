package com.solrinix.genesis_core.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.solrinix.genesis_core.control.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of every screen: message dialogs (Error/Success/Fatal/Block), a busy overlay
 * (StatusView/publishStatus), the barcode scanner stand-in and the Play in-app update check.
 * <p>
 * The scanner is a device that sends a broadcast: action {@link #ACTION_SCAN} with the scanned code
 * in {@link #EXTRA_SCAN_DATA} and its format in {@link #EXTRA_SCAN_FORMAT}. While the screen is
 * resumed the code is handed to the listener set with {@link #setOnScanListner(OnScanListener)}.
 */
public class MyAppActivity extends AppCompatActivity {

    public static final String ACTION_SCAN = "com.solrinix.genesis_core.ACTION_SCAN";
    public static final String EXTRA_SCAN_DATA = "SCAN_DATA";
    public static final String EXTRA_SCAN_FORMAT = "SCAN_FORMAT";

    /** Told when a dialog closes, or when it could not be shown. */
    public interface DialogListenerCallback {
        void onClose();

        void onError(Throwable e);
    }

    /** Receives one scanned code and its format (format "" when the scanner sent none). */
    public interface OnScanListener {
        void onScan(String result, String format);
    }

    /** The class to restart to when the session is lost (given to Binding). */
    protected Class<?> restartClass = null;

    private final List<Dialog> openDialogs = new ArrayList<>();
    private FrameLayout statusLayout = null;
    private TextView statusText = null;
    private OnScanListener scanListener = null;
    private boolean scanReceiverRegistered = false;

    // Registered in a field initialiser, so it exists before the activity is STARTED.
    private final ActivityResultLauncher<IntentSenderRequest> updateLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                // An immediate update the user refused leaves the app as it is.
            });

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !ACTION_SCAN.equals(intent.getAction())) {
                return;
            }
            String data = intent.getStringExtra(EXTRA_SCAN_DATA);
            String format = intent.getStringExtra(EXTRA_SCAN_FORMAT);
            if (data == null) {
                return;
            }
            OnScanListener listener = scanListener;
            if (listener != null) {
                try {
                    listener.onScan(data.trim(), format == null ? "" : format);
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!scanReceiverRegistered) {
                ContextCompat.registerReceiver(this, scanReceiver, new IntentFilter(ACTION_SCAN),
                        ContextCompat.RECEIVER_EXPORTED);
                scanReceiverRegistered = true;
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (scanReceiverRegistered) {
                scanReceiverRegistered = false;
                unregisterReceiver(scanReceiver);
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        for (Dialog d : new ArrayList<>(openDialogs)) {
            try {
                d.setOnDismissListener(null);
                d.dismiss();
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        }
        openDialogs.clear();
        super.onDestroy();
    }

    /** Sets the listener that receives scanned codes while this screen is resumed. */
    public void setOnScanListner(OnScanListener listener) {
        this.scanListener = listener;
    }

    /**
     * Called right after setContentView. Remembers the class to restart to (may be null) and makes
     * the busy overlay.
     */
    public void Binding(Class<?> restartClass) {
        this.restartClass = restartClass;
        loadStatus_Controls();
    }

    /**
     * Builds the busy overlay (progress + message) on top of the content view. Safe to call again:
     * it re-attaches the overlay when setContentView has removed it.
     */
    public void loadStatus_Controls() {
        try {
            ViewGroup content = findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            if (statusLayout == null) {
                statusLayout = new FrameLayout(this);
                statusLayout.setBackgroundColor(Color.argb(160, 0, 0, 0));
                statusLayout.setClickable(true);
                statusLayout.setFocusable(true);

                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER_HORIZONTAL);
                int pad = dp(16);
                box.setPadding(pad, pad, pad, pad);

                ProgressBar progress = new ProgressBar(this);
                progress.setIndeterminate(true);
                box.addView(progress, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                statusText = new TextView(this);
                statusText.setTextColor(Color.WHITE);
                statusText.setGravity(Gravity.CENTER);
                statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tp.topMargin = dp(8);
                box.addView(statusText, tp);

                statusLayout.addView(box, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                statusLayout.setVisibility(View.GONE);
            }
            if (statusLayout.getParent() != content) {
                if (statusLayout.getParent() instanceof ViewGroup) {
                    ((ViewGroup) statusLayout.getParent()).removeView(statusLayout);
                }
                content.addView(statusLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
    }

    /** Shows (with an HTML message) or hides the busy overlay. Any thread. */
    public void StatusView(final boolean show, final String message) {
        runOnUi(() -> {
            try {
                loadStatus_Controls();
                if (statusLayout == null) {
                    return;
                }
                statusText.setText(Utils.fromHtml(message == null ? "" : message));
                if (show) {
                    statusLayout.setVisibility(View.VISIBLE);
                    statusLayout.bringToFront();
                } else {
                    statusLayout.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        });
    }

    /** Updates the busy overlay's text (HTML). Any thread. */
    public void publishStatus(final String html) {
        runOnUi(() -> {
            try {
                loadStatus_Controls();
                if (statusText != null) {
                    statusText.setText(Utils.fromHtml(html == null ? "" : html));
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
            }
        });
    }

    public void ErrorDialog(String message) {
        ErrorDialog(message, null);
    }

    public void ErrorDialog(String message, DialogListenerCallback callback) {
        showMessage("Error", message, true, callback, null);
    }

    public void SuccessDialog(String message) {
        SuccessDialog(message, null);
    }

    public void SuccessDialog(String message, DialogListenerCallback callback) {
        showMessage("Success", message, true, callback, null);
    }

    /** Error dialog; when finishOnClose is true the activity finishes once it is closed. */
    public void FatalError(String message, boolean finishOnClose) {
        showMessage("Error", message, true, null, finishOnClose ? this::finish : null);
    }

    public void FatalError(String code, String message, boolean finishOnClose) {
        String text = (code == null || code.isEmpty()) ? message : "<b>" + code + "</b><br>" + (message == null ? "" : message);
        FatalError(text, finishOnClose);
    }

    /**
     * A dialog that cannot be cancelled. With keepActivity false, OK finishes the activity; with
     * keepActivity true OK only closes the dialog.
     */
    public void BlockDialog(String message, boolean keepActivity) {
        showMessage("Error", message, false, null, keepActivity ? null : this::finish);
    }

    /** Dismisses every open message dialog. */
    public void CloseDialogs() {
        runOnUi(() -> {
            for (Dialog d : new ArrayList<>(openDialogs)) {
                try {
                    d.dismiss();
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
            }
            openDialogs.clear();
        });
    }

    /** Asks Play for an immediate update. No store, no update or any failure: nothing happens. */
    public void RunInApp_Update() {
        try {
            final AppUpdateManager manager = AppUpdateManagerFactory.create(this);
            manager.getAppUpdateInfo().addOnSuccessListener(info -> {
                try {
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        manager.startUpdateFlowForResult(info, updateLauncher,
                                AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build());
                    }
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                }
            }).addOnFailureListener(ex -> ex.fillInStackTrace());
        } catch (Throwable ex) {
            ex.fillInStackTrace();
        }
    }

    private void showMessage(final String title, final String message, final boolean cancelable,
                             final DialogListenerCallback callback, final Runnable afterClose) {
        runOnUi(() -> {
            try {
                if (isFinishing() || isDestroyed()) {
                    throw new IllegalStateException("Activity is closing");
                }
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(Utils.fromHtml(message == null ? "" : message))
                        .setCancelable(cancelable)
                        .setPositiveButton("OK", (d, which) -> d.dismiss())
                        .create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(d -> {
                    openDialogs.remove(dialog);
                    try {
                        if (callback != null) {
                            callback.onClose();
                        }
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                    }
                    if (afterClose != null) {
                        afterClose.run();
                    }
                });
                openDialogs.add(dialog);
                dialog.show();
            } catch (Exception ex) {
                ex.fillInStackTrace();
                if (callback != null) {
                    callback.onError(ex);
                } else if (afterClose != null && !isFinishing()) {
                    afterClose.run();
                }
            }
        });
    }

    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            runOnUiThread(r);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
