/*
 * Builds the media server's download progress notification from one shared Notification.Builder,
 * refilled on every buildNotification call from the given TaskInfo. The last TaskInfo passed is
 * held for getTask until clearTask. The movie id, episode and title come from the task's extra
 * string. If parsing or building throws, the trace is printed and null is returned. Tapping the
 * notification opens DownDetailActivity with that id and title.
 */
package com.alnolia.anime.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.alnolia.anime.R;
import com.alnolia.anime.database.SimpleTaskInfo;
import com.alnolia.anime.local.DownDetailActivity;
import com.alnolia.anime.support.AppUtils;
import com.alnolia.mediaserver.MediaServer;
import com.alnolia.mediaserver.download.TaskInfo;


public class DownloadNotifier implements MediaServer.NotificationProvider {
    private Notification.Builder builder = null;
    
    DownloadNotifier() {
      // Reads KankanApplication.instance, so it must already be set; onCreate sets it before
      // creating this notifier.
      builder = new Notification.Builder(KankanApplication.instance);
      builder.setSmallIcon(R.drawable.notify_logo).setAutoCancel(true)
          .setOngoing(true);
    }
    
    private PendingIntent createContentIntent(int id, String title) {
      Intent intent =
          new Intent(KankanApplication.instance, DownDetailActivity.class);
      Bundle bundle = new Bundle();
      bundle.putInt("MOVIE_ID", id);
      bundle.putString("MOVIE_TITLE", title);
      intent.putExtras(bundle);
      // Request code 0 with FLAG_UPDATE_CURRENT means every call shares one PendingIntent and
      // replaces its extras with the latest id and title.
      return PendingIntent.getActivity(KankanApplication.instance, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private TaskInfo task = null;
    
    @Override
    public Notification buildNotification(TaskInfo taskInfo) {
      Notification notification = null;
      // Sizes go in KB, so the casts to int hold for files of 2 GB and larger.
      builder.setProgress((int) (taskInfo.fileSize >> 10),
          (int) (taskInfo.downloadedSize >> 10), false);
      // Stored before parsing, so getTask returns this task even when the build then fails and
      // null is returned.
      task = taskInfo;
      try {
        // extra holds "_"-separated fields, with id at index 0, episode at 1 and the title from 4 up
        // to the two counts at the end; with fewer than six fields this returns null.
        String extra[] = taskInfo.extra.split("_");
        int id = Integer.parseInt(extra[0]);
        int episode = Integer.parseInt(extra[1]);
        String title = SimpleTaskInfo.titleOf(extra);
        builder.setContentTitle(title + "第" + episode + "集下载中");
        builder.setContentText(AppUtils
            .formatFileSize(taskInfo.downloadRate, 2)
            + "/s");
        // The bar is indeterminate when fileSize is 0 or less; for example, 3145728 downloaded
        // bytes >> 10 gives 3072 KB of progress.
        builder.setProgress((int) (taskInfo.fileSize >> 10),
            (int) (taskInfo.downloadedSize >> 10),
            taskInfo.fileSize > 0 ? false : true);
        notification = builder.build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = createContentIntent(id, title);
      } catch (NumberFormatException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Null is returned when any exception occurs in parsing or building.
      return notification;
    }

    @Override
    public TaskInfo getTask() {
      return task;
    }

    @Override
    public void clearTask() {
      task = null; 
    }
    
  }
