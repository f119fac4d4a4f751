/*
 * Tracks the device's active network from connectivity broadcasts and holds back work on mobile
 * data until the user confirms. init builds the single instance, registers the receiver and binds
 * a Handler to the calling thread; every queued Runnable and listener notice later runs there.
 * getInstance returns null before init and after release. runWithMobileConfirm pools callbacks in
 * shared sets that one dialog answers, and mobileAllowed records a confirmation until the network
 * switches to Wi-Fi. The receiver also pauses eligible downloads when the mobile warning applies,
 * and resumes them through that same confirmation.
 */
package com.alnolia.anime.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.app.CountryDetector;
import com.alnolia.anime.download.DownloadManager2;
import com.alnolia.mediaserver.download.TaskInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NetworkStateManager {

    public static interface NetworkStateListener {
        void onNetworkChanged(NetworkInfo info);
    }
    private static final Logger logger = Logger.getLogger(NetworkStateManager.class);

    private static NetworkStateManager instance = null;

    public static void init(Context context) {
        instance = new NetworkStateManager(context);
    }

    /**
     * Requires a prior init, because it dereferences the instance to unregister the receiver from
     * the context it was registered on.
     */
    public static void release() {
        instance.context.unregisterReceiver(instance.receiver);
        instance = null;
    }

    public static NetworkStateManager getInstance() {
        return instance;
    }

    public void addListener(NetworkStateListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkStateListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Outside China only a toast is shown and onCancel is posted, as if the user had declined.
     * Callbacks are pooled in sets, so one dialog answer runs every queued request, and the same
     * Runnable is queued once.
     */
    public void runWithMobileConfirm(final Context context, final Runnable onConfirm, final Runnable onCancel, boolean forceShow) {
        if (CountryDetector.getInstance().isOutsideChina()) {
            ToastUtils.show(context, R.string.over_ip_tips, Toast.LENGTH_SHORT);
            if (onCancel != null) {
                handler.post(onCancel);
            }
            return;
        }

        if (shouldWarnMobile()) {
            if (onConfirm != null) {
                pendingOnConfirm.add(onConfirm);
            }

            if (onCancel != null) {
                pendingOnCancel.add(onCancel);
            }

            // Without forceShow the callbacks stay queued with no dialog shown. They run only when
            // a later forced dialog is answered.
            if (forceShow) {
                // A new dialog is built on each forced call, and its reference replaces any
                // earlier one in mobileDialog.
                mobileDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.tips)
                    .setMessage(R.string.tips_mobile_network)
                    .setPositiveButton(R.string.go_on, confirmListener)
                    .setNegativeButton(R.string.cancel, cancelListener)
                    .create();

                mobileDialog.setOnDismissListener(dismissListener);
                // Touching outside does not dismiss it, but the back key still does, and the
                // dismiss listener treats that as cancel.
                mobileDialog.setCanceledOnTouchOutside(false);

                if (!(context instanceof Activity)) {
                    // A non-Activity context has no window token of its own, so the dialog is
                    // given a system alert window type instead.
                    mobileDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
                mobileDialog.show();
            }
        }
        else if (onConfirm != null) {
            // When no warning is needed, onConfirm is posted at once and onCancel is dropped.
            handler.post(onConfirm);
        }
    }

    public void runWithMobileConfirm(final Context context, final Runnable onConfirm, final Runnable onCancel) {
        // Defaults forceShow to true, so a dialog appears whenever the warning applies.
        runWithMobileConfirm(context, onConfirm, onCancel, true);
    }

    public void runWithMobileConfirm(final Context context, final Runnable onConfirm) {
        runWithMobileConfirm(context, onConfirm, null);
    }

    public boolean shouldWarnMobile() {
        boolean useableWhenMobile = PlaybackSettings.getInstance(context).isUseableWhenMobile();

        // Warns only when all three hold: a mobile connection is active, the stored
        // useable-when-mobile setting is off, and the user has not confirmed since the last switch
        // to Wi-Fi.
        return isMobileConnected() && !useableWhenMobile && !mobileAllowed;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        // Any active network counts, including one that is still connecting.
        return activeInfo != null;
    }

    public boolean isMobileConnected() {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        // Parses as (active and mobile) ? isConnectedOrConnecting : false, so no network or a
        // network of another type gives false.
        return activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_MOBILE ? activeInfo.isConnectedOrConnecting() : false;
    }

    public boolean isMobileAllowed() {
        return mobileAllowed;
    }

    private NetworkStateManager(Context context) {
        this.context = context;
        mobileDialog = null;
        pendingOnConfirm = new HashSet<Runnable>();
        pendingOnCancel = new HashSet<Runnable>();
        listeners = new HashSet<NetworkStateListener>();
        // Binds to the Looper of the thread that calls init.
        handler = new Handler();
        mobileAllowed = false;
        receiver = new ConnectivityReceiver();
        // The receiver is an inner class, so the broadcasts it handles update this instance's
        // fields.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void clearPending() {
        pendingOnConfirm.clear();
        pendingOnCancel.clear();
        mobileDialog = null;
    }

    private final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Set before posting, so the posted tasks, which run after this method returns, see
            // shouldWarnMobile as false.
            mobileAllowed = true;
            for (Runnable task : pendingOnConfirm) {
                handler.post(task);
            }
            // The posts already hold each Runnable, so clearing here does not stop them. It also
            // empties the sets before the dismiss listener fires.
            clearPending();
        }
    };

    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (Runnable task : pendingOnCancel) {
                handler.post(task);
            }
            clearPending();
        }
    };

    /**
     * A dialog closed with the back key counts as cancelled. The dismiss listener also fires after
     * a button click; the lists are empty by then, so nothing runs a second time.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    };

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo info = cm.getActiveNetworkInfo();

                boolean changed = false;
                // Only a change between no network and some network, or between network types,
                // counts. For example, WIFI followed by MOBILE notifies listeners, but a repeated
                // MOBILE broadcast does not.
                if (lastNetworkInfo == null && info == null) {
                    changed = false;
                } else if (lastNetworkInfo == null && info != null) {
                    changed = true;
                } else if (lastNetworkInfo != null && info == null) {
                    changed = true;
                } else {
                    changed = lastNetworkInfo.getType() != info.getType();
                }

                if (changed) {
                    if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                        // Reaching Wi-Fi withdraws the earlier mobile confirmation, so a later
                        // switch back to mobile asks again.
                        mobileAllowed = false;
                    }

                    for (final NetworkStateListener listener : listeners) {
                        // Each listener is posted separately with the captured info, so it runs on
                        // the handler thread after onReceive returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onNetworkChanged(info);
                            }
                        });
                    }
                }


                // Updated on every broadcast, changed or not, so the next comparison uses the
                // latest report.
                lastNetworkInfo = info;

                NetworkStateManager manager = NetworkStateManager.getInstance();
                if (manager != null) {
                    if (manager.shouldWarnMobile()) {
                        // A non-empty list means an earlier batch is still waiting for an answer,
                        // so repeat broadcasts neither pause more tasks nor ask again.
                        if (pendingTasks.isEmpty()) {
                            pendingTasks = collectPausableTasks();

                            if (!pendingTasks.isEmpty()) {
                                // Pausing happens before the question, so the tasks stay paused
                                // while the dialog is open.
                                pauseTasks();

                                // confirmRunnable and cancelRunnable are the same objects on every
                                // call, so the pending sets hold each of them only once.
                                NetworkStateManager.getInstance().runWithMobileConfirm
                                        (context, confirmRunnable, cancelRunnable);

                            }
                        }
                    }
                }
            }
        }

        private void pauseTasks() {
            DownloadManager2.getInstance().pauseTasks(pendingTasks);
        }

        /**
         * Confirming restarts the same paused tasks and then empties the list, which lets the next
         * mobile broadcast collect tasks again.
         */
        private final Runnable confirmRunnable = new Runnable() {
            @Override
            public void run() {
                resumeTasks();
            }
        };

        /**
         * Cancelling only forgets the tasks without restarting them. The empty list lets a later
         * broadcast collect tasks again.
         */
        private final Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                pendingTasks.clear();
            }
        };

        private void resumeTasks() {
            DownloadManager2.getInstance().startTasks(pendingTasks);
            pendingTasks.clear();
        }

        private ArrayList<TaskInfo> pendingTasks = new ArrayList<TaskInfo>();

        /**
         * Returns an empty list when DownloadManager2 has no instance or no task list.
         */
        private ArrayList<TaskInfo> collectPausableTasks() {
            ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
            DownloadManager2 manager = DownloadManager2.getInstance();
            if (manager != null) {
                List<TaskInfo> currentTaskList = manager.getTasks();
                if (currentTaskList != null) {
                    for (TaskInfo task : currentTaskList) {
                        if (task.state == 1
                                || task.state == 0
                                || task.state == 6) {
                            tasks.add(task);
                        }
                    }
                }
            }
            // Sorts by state in ascending order; for example, states 6, 0, 1 become 0, 1, 6.
            // Collections.sort is stable, so tasks with equal states keep their list order.
            Collections.sort(tasks, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareByState((TaskInfo) obj1, (TaskInfo) obj2);
                }

                public int compareByState(TaskInfo task1, TaskInfo task2) {
                    return Integer.valueOf(task1.state).compareTo(task2.state);
                }
            });
            return tasks;
        }
    }

    private Context context;
    /**
     * The previous active network seen by the receiver. It is null before the first broadcast and
     * after a broadcast that reported no active network.
     */
    private NetworkInfo lastNetworkInfo;
    private Dialog mobileDialog;
    private Set<Runnable> pendingOnConfirm, pendingOnCancel;
    private Set<NetworkStateListener> listeners;
    private Handler handler;
    private boolean mobileAllowed;
    private ConnectivityReceiver receiver;
}
