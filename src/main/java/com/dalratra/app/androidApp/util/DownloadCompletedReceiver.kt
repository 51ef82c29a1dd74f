/*
 * Broadcast receiver that takes a download ID from the intent, looks that download up in
 * DownloadManager and opens its local file with an ACTION_VIEW intent using the stored media type.
 * Control runs intent, then ID, then cursor row, then view intent. Only the activity start is
 * guarded: a failure there, such as no app handling the type, goes to the shared logger.
 */
package com.dalratra.app.androidApp.util

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dalratra.app.shared.getCommonLogger

class DownloadCompletedReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            // A missing extra reads as 0L, which is treated as no ID, so the receiver does
            // nothing.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L).takeIf { it != 0L }
            id?.let {
                val downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val query = DownloadManager.Query().setFilterById(id)
                // use closes the cursor afterwards, and only the first matching row is read.
                downloadManager.query(query)?.use { cursor ->
                    if(cursor.moveToFirst()) {
                        val path: String? = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                        val type: String? = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE))
                        context?.let {
                            try {
                                context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(Uri.parse(path), type)
                                    // Assigning flags replaces any existing ones, leaving only
                                    // read permission on the URI for the viewing app.
                                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                })
                            } catch (t: Throwable) {
                                getCommonLogger().logE(t)
                            }
                        }
                    }
                }
            }
        }
    }

}
