/*
 * Static file helpers: recursive deletion, including the whole app data directory, a
 * mounted-storage check, copying a file into the public Downloads folder, and handing a file to
 * other apps through FileProvider content URIs for sending or viewing. Failures are reported to
 * the user through DialogHelper dialogs or toasts rather than thrown to callers, except where
 * getUriForFile itself throws.
 */
package com.quatalor.app.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.quatalor.app.app.BaseFragment;
import com.quatalor.app.old.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils {


    /**
     * Removes the app's whole data directory, shared preferences and databases included.
     */
    public static void deleteAppData(Context context) {
        deleteRecursively(new File(context.getApplicationInfo().dataDir));
    }

    public static void deleteRecursively(File file) {

        // Null and missing files end the recursion quietly.
        if (file == null || !file.exists()) return;

        // Children are removed first because a directory can only be deleted once it is empty;
        // results of delete are ignored.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        file.delete();
    }

    /**
     * Returns true only when external storage is mounted with read and write access; otherwise
     * shows a dialog and returns false.
     */
    public static boolean checkExternalStorage(Context context, FragmentManager manager) {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            DialogHelper.getInstance(context).showNeutralDialogFromResources(
                    manager,
                    -1,
                    R.string.external_storage_not_mounted,
                    true, true, -1, null);
            return false;
        }
        return true;
    }

    public static void saveToDownloads(BaseFragment baseFragment, File sourceFile) {

        final FragmentActivity activity = baseFragment.getActivity();
        // When requestPermissionsIfNeeded returns false, nothing is copied and no toast is shown.
        if (!baseFragment.requestPermissionsIfNeeded(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) return;

        try {
            File baseDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File destinationFile = new File(baseDirectory, sourceFile.getName());

            // Any existing file with the same name in Downloads is replaced.
            if (destinationFile.exists()) {
                destinationFile.delete();
            }

            destinationFile.createNewFile();

            // try-with-resources closes both streams even when the copy fails; each chunk of up to
            // 2048 bytes is written as soon as it is read.
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile));
                 BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinationFile))) {
                byte[] buffer = new byte[2048];
                while (bis.available() > 0) {
                    int read = bis.read(buffer);
                    bos.write(buffer, 0, read);
                }
            }

            DialogHelper.getInstance(activity).makeToastFromResource(activity,
                    R.string.file_save_to_download_directory_successfully,
                    Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            // Any failure, including creating the destination file, shows the same failure toast.
            DialogHelper.getInstance(activity).makeToastFromResource(activity,
                    R.string.save_to_download_directory_failed,
                    Toast.LENGTH_LONG).show();
        }

    }

    public static void shareFile(Context context, FragmentManager manager, File file, String mimeType) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        // The authority, package name plus ".files", must match the FileProvider declared for the
        // app, or getUriForFile throws outside the try block.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".files", file));
        // NEW_TASK is needed when context is not an activity. The receiving app may read the file.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // When no app can handle the intent, the catch shows a dialog instead.
            context.startActivity(intent);
        } catch (Exception e) {
            DialogHelper.getInstance(context).showNeutralDialogFromResources(
                    manager,
                    -1,
                    R.string.no_app_to_share_file,
                    true, true, -1, null
            );
        }
    }

    public static void openFile(Context context, FragmentManager manager, File file, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Same content URI and flags as shareFile, but opened for viewing through ACTION_VIEW with
        // the MIME type set alongside the data.
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files", file), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            DialogHelper.getInstance(context).showNeutralDialogFromResources(
                    manager,
                    -1,
                    R.string.no_app_to_open_file,
                    true, true, -1, null
            );
        }

    }
}
