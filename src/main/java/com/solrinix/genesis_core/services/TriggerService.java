/*
 * Polls the local database every five seconds for app triggers of the current company and branch
 * and carries each one out against the server. onStartCommand starts a self-repeating runnable on
 * a main-thread Handler. Each tick calls RunTrigger, which hands the work to a new thread, and an
 * atomic flag keeps at most one such thread running. SYSNUMBER triggers call UpdateSysNumber, and
 * SALES triggers upload a stored document with its details, payments, serials and imports through
 * SaveSale. Every fetched trigger is written back, with result message, date, time, user and
 * status set when it was handled or failed.
 */
package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.util.SparseArray;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.AppTrigger;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.DOCImports;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class TriggerService extends Service {
    /**
     * Milliseconds before the first tick and between the end of one tick and the start of the
     * next.
     */
    private static final int DELAY = 5000;
    /**
     * Set in onStartCommand. The first tick comes DELAY later, so RunTrigger always sees it set.
     */
    private Context context;
    private Handler handler;
    private Runnable broadcastRunnable;
    /**
     * True from the moment a poll claims the work until its thread finishes or fails to start.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A poll that comes while the previous one is still at work is skipped, so no two workers
     * handle the same triggers.
     */
    void RunTrigger() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            // Database and network calls run off the main thread, on a fresh thread for each poll.
            Thread worker = new Thread(() -> {
                try {
                    if (GLOBAL_SESSION.myDB == null) {
                        GLOBAL_SESSION.ini(context, GLOBAL_SESSION.CURRENT_APPID);
                    }
                    // Fetched by company and branch together with the fixed arguments shown.
                    // Triggers are handled one after another, so a slow server call delays both
                    // the triggers after it and the next poll.
                    List<AppTrigger> apptrigger_array = GLOBAL_SESSION.myDB.getAppTriggers(GLOBAL_SESSION.ACCOUNT_COMPANY,GLOBAL_SESSION.ACCOUNT_BRANCH,"","0");
                    for(AppTrigger trigger : apptrigger_array) {
                        // Each trigger gets one timestamp, taken before its server call, and it is
                        // used for both the result date and the result time.
                        Date myDate = new Date();
                        try {
                            // A null TASK makes the switch throw NullPointerException, which the
                            // catch below records as a failure. A task other than these two is
                            // left as it is but is still written back at the end of the loop.
                            switch (trigger.TASK){
                                case "SYSNUMBER":
                                    // Without a network the trigger is not changed, only saved
                                    // again as it was.
                                    if(Utils.isNetworkConnected(context)) {
                                        int docNumber = Utils.String2Int(trigger.DOCNO);
                                        SparseArray<String> result = GLOBAL_SESSION.connection.UpdateSysNumber(trigger.CO, trigger.BRANCH, trigger.PARAM_1, trigger.TXTP, docNumber);
                                        trigger.RES_MSG = Utils.Number_Map_String(result, 1);
                                        trigger.RES_DATE = GLOBAL_SESSION.dateFormat.format(myDate);
                                        trigger.RES_TIME = GLOBAL_SESSION.timeFormat.format(myDate);
                                        trigger.RES_USER = "SYS";

                                        // Result key 0 holds the code and key 1 the message. Code
                                        // "0" gives status "9", and code "13.3" gives "0". Any
                                        // other code gives "2" with an empty message or "5" with a
                                        // message; for example, code "7" with message "Bad number"
                                        // ends as status "5".
                                        if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0"))
                                            trigger.STATUS = "9";
                                        else if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("13.3")) {
                                            trigger.STATUS = "0";
                                        } else {
                                            if (trigger.RES_MSG.isEmpty()) {
                                                trigger.STATUS = "2";
                                            } else
                                                trigger.STATUS = "5";
                                        }
                                    }
                                    break;
                                case "SALES": {
                                    // Only the UPLOAD and SALES actions are handled; any other
                                    // action leaves the trigger as it was.
                                    switch (trigger.TASK_ACTION){
                                        case "UPLOAD":
                                        case "SALES": {
                                            if(Utils.isNetworkConnected(context)) {
                                                DOCHeader inv_header = GLOBAL_SESSION.myDB.getDOCHeader_DOCNO(trigger.CO, trigger.BRANCH, trigger.DOCNO, trigger.TXTP);
                                                // A DOCNO that is null throws here; the trigger is
                                                // then recorded as failed and the loop goes on.
                                                if (inv_header == null || inv_header.DOCNO.isEmpty()) {
                                                    trigger.RES_MSG = "Document Not Found";
                                                    trigger.RES_DATE = GLOBAL_SESSION.dateFormat.format(myDate);
                                                    trigger.RES_TIME = GLOBAL_SESSION.timeFormat.format(myDate);
                                                    trigger.RES_USER = "SYS";
                                                    trigger.STATUS = "2";
                                                } else {
                                                    List<DOCDetails> inv_details = GLOBAL_SESSION.myDB.getDOCDetails(trigger.CO, trigger.BRANCH, trigger.TXTP, trigger.DOCNO);
                                                    List<TempPayments> inv_payments = GLOBAL_SESSION.myDB.getTempPayment(trigger.CO, trigger.BRANCH, trigger.TXTP, trigger.DOCNO);
                                                    List<TempSerials> inv_serials = GLOBAL_SESSION.myDB.getDOCSerials(trigger.CO, trigger.BRANCH, trigger.TXTP, trigger.DOCNO);
                                                    List<DOCImports> inv_imports = GLOBAL_SESSION.myDB.getDOCImports(trigger.CO, trigger.BRANCH, trigger.TXTP, trigger.DOCNO);
                                                    // The header is marked as sent before SaveSale, so
                                                    // the uploaded copy carries "Y". Only a failure code
                                                    // reverts this, below. Codes "0" and "13.3" keep
                                                    // it.
                                                    inv_header.SERVERSTATUS = "Y";
                                                    inv_header.SERVERDATE = GLOBAL_SESSION.dateFormat.format(new Date());
                                                    inv_header.SERVERTIME = GLOBAL_SESSION.timeFormat.format(new Date());

                                                    // The version and user sent with the sale come from
                                                    // the stored header itself.
                                                    SparseArray<String> result = GLOBAL_SESSION.connection.SaveSale(inv_header, inv_details, inv_payments, inv_serials, inv_imports, inv_header.VERSION, inv_header.DTOUSER);


                                                    trigger.RES_MSG = Utils.Number_Map_String(result, 1);
                                                    trigger.RES_DATE = GLOBAL_SESSION.dateFormat.format(myDate);
                                                    trigger.RES_TIME = GLOBAL_SESSION.timeFormat.format(myDate);
                                                    trigger.RES_USER = "SYS";

                                                    if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0"))
                                                        trigger.STATUS = "9";
                                                    else if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("13.3")) {
                                                        trigger.STATUS = "0";
                                                    } else {
                                                        if (trigger.RES_MSG.isEmpty()) {
                                                            trigger.STATUS = "2";
                                                        } else
                                                            trigger.STATUS = "5";
                                                        // On a failure code the header goes back to "N" with
                                                        // empty server date and time, so it is stored as not
                                                        // sent.
                                                        inv_header.SERVERSTATUS = "N";
                                                        inv_header.SERVERDATE = "";
                                                        inv_header.SERVERTIME = "";
                                                    }
                                                    // Saves either the sent mark or its reversal. If
                                                    // SaveSale throws, this save is skipped and the
                                                    // stored header keeps its earlier server fields.
                                                    GLOBAL_SESSION.myDB.updateDOCHeader(inv_header);
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                        } catch (Throwable Error) {
                            // A trigger that fails is recorded as failed, and the loop goes on.
                            Log.e("TRIGGER", String.valueOf(Error.getMessage()), Error);
                            // String.valueOf turns a null exception message into the text "null",
                            // so RES_MSG is never null here.
                            trigger.RES_MSG = String.valueOf(Error.getMessage());
                            trigger.RES_DATE = GLOBAL_SESSION.dateFormat.format(myDate);
                            trigger.RES_TIME = GLOBAL_SESSION.timeFormat.format(myDate);
                            trigger.RES_USER = "SYS";
                            trigger.STATUS = "5";
                        }
                        // Every trigger is saved back, handled or not, before the next one is
                        // taken.
                        GLOBAL_SESSION.myDB.updateAppTrigger(trigger);
                    }

                }catch (Throwable Error){
                    // A failure outside the per-trigger catch, such as in the query, ends this
                    // poll, and the remaining triggers wait for a later poll.
                    Log.e("TRIGGER", String.valueOf(Error.getMessage()), Error);
                } finally {
                    // Cleared in finally so that a crash in the thread does not block every later
                    // poll.
                    running.set(false);
                }
            });
            worker.start();
        }catch (Exception ex){
            // If the thread cannot start, the flag is released here, because the finally in the
            // thread never runs.
            running.set(false);
            Log.e("TRIGGER",Objects.requireNonNull(ex.getMessage()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Lets the main thread, which runs onCreate, make disk and network calls without
            // StrictMode penalties.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        } catch (Exception ME) {
            ME.fillInStackTrace();
        }
        // Created in onCreate on the main thread, so the runnable runs on the main looper.
        handler = new Handler();
        broadcastRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                } catch (Exception ME) {
                    ME.fillInStackTrace();
                }
                RunTrigger();
                // Reposted as soon as RunTrigger returns, which happens right after its thread
                // starts. Ticks therefore stay DELAY apart whether or not the previous poll has
                // finished, and a tick during a busy poll does nothing.
                handler.postDelayed(this, DELAY);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        // A START_STICKY restart delivers a null intent and starts polling too. A second start
        // replaces the chain of polls instead of adding one.
        try {
            // Start the repeating task
            handler.removeCallbacks(broadcastRunnable);
            handler.postDelayed(broadcastRunnable, DELAY);
        } catch (Exception ex) {
            ex.fillInStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops future ticks only; a poll thread already running goes on to the end of its list.
        handler.removeCallbacks(broadcastRunnable);
    }

}
