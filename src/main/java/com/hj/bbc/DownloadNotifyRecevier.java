/*
 * Handles download broadcasts: when a finished download's uid begins with "UPDATE", which is the
 * prefix MainActivity.CheckUpdate gives to update downloads, it opens the downloaded file with the
 * package installer. Download state is looked up through the HJDownloadManage instance for the
 * shared authority.
 */
package com.hj.bbc;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sellatec.download.DownloadStatus;
import com.sellatec.download.HJDownloadManage;

import java.io.File;

public class DownloadNotifyRecevier extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("DownloadNotifyReceiver", intent.getAction());
        HJDownloadManage dm = HJDownloadManage.newInstance(context,ConstantData.DOWNLOAD_AUTHORITY);
        // Two custom actions are matched by string, and any other action only gets the log line
        // above.
        if (intent.getAction().equals("android.intent.action.hj.download.complete")) {

            String uid = intent.getStringExtra("extra_click_download_uid");
            DownloadStatus.Status status = dm.getStatusByUid(uid);
            // A null status (unknown uid) or any status other than successful falls through to the
            // error log.
            if (status != null && status.mStatus == DownloadManager.STATUS_SUCCESSFUL) {

                //check update
                if (uid.startsWith("UPDATE")) {
                    Intent tempIntent = new Intent(Intent.ACTION_VIEW);
                    // The receiver's context is not an Activity, so starting an activity from it
                    // needs a new task.
                    tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    tempIntent.setDataAndType(Uri.fromFile(new File(status.mFileName)), "application/vnd.android.package-archive");
                    context.startActivity(tempIntent);

                }

            } else {
                Log.e("status---->",""+status);
            }

        } else if (intent.getAction().equals("android.intent.action.hj.notify.click")) {

        }
    }
}
