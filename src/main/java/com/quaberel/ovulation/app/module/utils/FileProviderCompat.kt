/*
 * Builds file Uris that work on each Android version, grants other apps access to a Uri, and
 * clears a directory tree. On API 24 and above it returns a FileProvider content Uri; below that
 * it returns a file Uri.
 */
package com.quaberel.ovulation.app.module.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File

object FileProviderCompat {
    /**
     * The authority must match a FileProvider declared in the manifest, or FileProvider throws on
     * API 24 and above.
     */
    fun getUriForFile(context: Context, file: File, authority: String): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getUriForFile24(context, file, authority)
        } else {
            Uri.fromFile(file)
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    fun getUriForFile24(context: Context, file: File, authority: String): Uri {
        return FileProvider.getUriForFile(context, authority, file)
    }

    fun grantPermissions(context: Context, intent: Intent, uri: Uri?, writeAble: Boolean) {
        // Write access always comes with read access. The same flag is added to the intent and
        // granted to each package.
        val flag = if (writeAble) Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION else Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.addFlags(flag)
        //遍历授权列表
        val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (resInfo in resInfoList) {
            val packageName = resInfo.activityInfo.packageName
            context.grantUriPermission(packageName, uri, flag)
        }
    }

    /**
     * Empties the directory but keeps the top directory itself. Subdirectories are emptied first,
     * then deleted. If listFiles returns null, the exception is caught and printed.
     */
    fun deleteFilesByDirectory(directory: File?) {
        try {
            if (directory != null && directory.exists() && directory.isDirectory) {
                for (file in directory.listFiles()) {
                    if (file.isDirectory) {
                        deleteFilesByDirectory(file)
                    }
                    file.delete()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
