/*
 * Checks a remote service for a newer app build and, depending on the answer, shows a toast or an
 * update dialog, or queues an APK download. `startCheck` builds an `UpdateCheckTask` that calls
 * the listener around each phase. It fetches `UpdateInfo` off the UI thread and branches on its
 * type back on the UI thread. A silent check suppresses the "up to date" and "failed" toasts and
 * honours a version the user chose to skip. Any download goes through `enqueueDownload`, which
 * hands the URL to the system `DownloadManager`.
 */
package com.alnolia.anime.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.data.DataProxy;
import com.alnolia.anime.data.UpdateInfo;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.anime.support.PlaybackSettings;
import com.alnolia.anime.support.ToastUtils;

import java.lang.ref.WeakReference;

public class AppUpdater {

    private static final Logger LOG = Logger.getLogger(AppUpdater.class);

    private Activity activity;

    /**
     * The most recent task only; `startCheck` replaces it without cancelling the old one, so
     * `cancelCheck` reaches just the latest check.
     */
    private UpdateCheckTask task;

    private UpdateListener listener;

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * The current listener is captured when the task is built, so `setListener` must be called
     * before this to have any effect on this check. The thread-pool executor lets the check run
     * alongside other AsyncTasks instead of queueing behind them.
     */
    public void startCheck(boolean silentCheck) {
        task = new UpdateCheckTask(activity, silentCheck, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * `cancel(true)` may interrupt the worker thread, and nulling the field makes a second call a
     * no-op.
     */
    public void cancelCheck() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Only http and https URLs are queued; any other scheme, or a URL with no scheme, is logged
     * and dropped with no message to the user. The file lands in the app-specific external files
     * directory under one fixed name, so every download of this kind targets the same path.
     */
    private static void enqueueDownload(Context context, String url) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            try {
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Both mobile and Wi-Fi are allowed, so a large APK may download over metered
                // data.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);
                request.setShowRunningNotification(true);
                request.setVisibleInDownloadsUi(true);
                request.setDestinationInExternalFilesDir(context, null,
                        "VideoClient.apk");
                dm.enqueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(context, "下载应用失败，请您去应用市场升级", Toast.LENGTH_LONG);
            }
        } else {
            LOG.error("only supports http/https url={}", url);
        }
    }

    /**
     * Static so it holds no implicit reference to the `AppUpdater`; it reaches the Activity only
     * through a weak reference.
     */
    private static final class UpdateCheckTask extends AsyncTask<Void, Void, UpdateInfo> {

        private boolean silent;

        private UpdateListener listener;

        /**
         * Weak so a check that outlives its Activity does not keep that Activity alive; every use
         * must handle `get()` returning null.
         */
        private WeakReference<Activity> activityRef;

        /**
         * Set by the "remind later" checkbox and read only when the dialog is cancelled.
         */
        protected boolean remindLater;

        public UpdateCheckTask(Activity activity, boolean silent, UpdateListener listener) {
            activityRef = new WeakReference<Activity>(activity);
            this.silent = silent;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onPrepare();
            }
        }

        /**
         * Runs on a worker thread, so `onRequest` is called off the UI thread. If the Activity has
         * already been collected, the channel is sent as an empty string. The version name comes
         * from the application instance, so it does not depend on the Activity.
         */
        @Override
        protected UpdateInfo doInBackground(Void... args) {
            if (listener != null) {
                listener.onRequest();
            }
            Context context = activityRef.get();
            String channel = "";
            if (context != null) {
                channel = AppUtils.getUmengChannel(context);
            }
            String version = AppUtils.getVersionName(KankanApplication.instance);
            return DataProxy.getInstance().getUpdateInfo(
                    version, AppUtils.getOsVersion(), channel);
        }

        /**
         * A null result means the request failed; it produces a toast only for a non-silent check.
         */
        @Override
        protected void onPostExecute(UpdateInfo updateInfo) {
            if (listener != null) {
                listener.onResult();
            }
            if (isCancelled())
                return;

            if (updateInfo == null) {
                if (!silent) {
                    ToastUtils.show(KankanApplication.instance, "检查更新失败",
                            Toast.LENGTH_SHORT);
                }
                return;
            }

            switch (updateInfo.type) {
            case UpdateInfo.NO_UPGRADE:
                if (!silent) {
                    ToastUtils.show(KankanApplication.instance, "已经是最新版本，没有更新",
                            Toast.LENGTH_SHORT);
                }
                break;
            // For this type, a silent check skips the dialog entirely and starts the download at
            // once.
            case UpdateInfo.UPDATE_NOT_TIPS:
                if (!silent) {
                    showUpdateDialog(updateInfo);
                } else {
                    enqueueDownload(KankanApplication.instance, updateInfo.latestUrl);
                }
                break;
            case UpdateInfo.UPDATE_TIPS:
            case UpdateInfo.UPDATE_FOURCE:
                // A manual check always shows the dialog. A silent check shows it unless this
                // exact `latestVersion` was stored as skipped by an earlier "remind later".
                if (!silent || !PlaybackSettings.getInstance(activityRef.get()).isSkipVersion(updateInfo.latestVersion)) {
                    showUpdateDialog(updateInfo);
                }
                break;
            }
        }

        /**
         * Shows nothing if the Activity is gone. The checkbox is offered only on silent,
         * non-forced prompts. The negative button, the back key and the cancel listener all lead
         * to `onCancel`. Outside touches are disabled so they cannot cancel the dialog.
         */
        private void showUpdateDialog(final UpdateInfo updateInfo) {
            final Activity activity = activityRef.get();
            if (activity != null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                        .setTitle("更新提醒");

                // type 3 is a forced update: no "remind later" option
                if (silent && updateInfo.type != UpdateInfo.UPDATE_FOURCE) {
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View content = inflater.inflate(R.layout.update_dialog_content, null);
                    CheckBox cb = (CheckBox) content.findViewById(R.id.isTipsAfter);
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            remindLater = isChecked;
                        }
                    });

                    dialogBuilder.setView(content);
                }

                dialogBuilder.setMessage(joinLines(updateInfo.featured));

                final String cancelText = updateInfo.type == UpdateInfo.UPDATE_FOURCE ? "退出" : "取消";
                final String confirmText = updateInfo.type == UpdateInfo.UPDATE_FOURCE ? "更新" : "确定";

                // The negative button uses `cancel()`, not `dismiss()`, so it reaches the cancel
                // listener below. The positive button uses `dismiss()`, so accepting never records
                // a skip or terminates.
                dialogBuilder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        enqueueDownload(activity, updateInfo.latestUrl);
                    }
                });

                AlertDialog dialog = dialogBuilder.create();
                // For a forced update, declining calls the application's `onTerminate`.
                // Independently, a checked box stores `latestVersion` as skipped, which later
                // silent checks consult.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (updateInfo.type == UpdateInfo.UPDATE_FOURCE) {
                            KankanApplication.instance.onTerminate();
                        }

                        if (remindLater) {
                            PlaybackSettings.getInstance(activity).setSkipVersion(updateInfo.latestVersion);
                        }
                    }
                });

                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        /**
         * Each line is followed by CRLF, including the last. For example, ["a","b"] becomes
         * "a\r\nb\r\n", and an empty array gives "".
         */
        private String joinLines(String[] lines) {
            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                builder.append(line).append("\r\n");
            }

            return builder.toString();
        }

    }

    /**
     * The task calls these in the order `onPrepare` (UI thread, before the request), `onRequest`
     * (worker thread), then `onResult` (UI thread, before the result is handled).
     */
    public static interface UpdateListener {
        void onRequest();
        void onPrepare();
        void onResult();
    }
}
