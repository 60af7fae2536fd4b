/*
 * Checks for and installs a newer release in three steps. updateCheck fetches the release
 * properties off the main thread and compares versionCode with the installed one; if the release
 * is newer, a dialog is shown. The dialog's OK starts download, which saves the file under
 * external storage and passes it to the package installer through a FileProvider URI. Both
 * background jobs use the static request helper, which makes the blocking HTTP call and returns
 * the whole body. Results are handled on the main thread in onPostExecute, where a toast reports
 * failure or being up to date.
 */
package com.zalterel.wiiwatch.module.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.zalterel.wiiwatch.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Checks the web service (R.string.server_url) for a newer release and installs it. The release
 * query answers "versionCode", "versionName" and "file" as properties; the file is served under
 * /files/.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private final Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    public void updateCheck() {
        new AsyncTask<Void, Void, Properties>() {
            @Override
            protected Properties doInBackground(Void... voids) {
                try {
                    Properties release = new Properties();
                    // The body is decoded as UTF-8 and parsed as key=value lines, so
                    // "versionCode=13" gives the property versionCode the value "13".
                    release.load(new StringReader(new String(request(mContext, "/release", null), "UTF-8")));
                    return release;
                } catch (IOException e) {
                    // Network errors and any answer other than 200 end up here. Returning null
                    // tells onPostExecute to show the update_failed toast.
                    Log.e(TAG, "update check failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Properties release) {
                if (release == null) {
                    Toast.makeText(mContext, R.string.update_failed, Toast.LENGTH_SHORT).show();
                } else if (Integer.parseInt(release.getProperty("versionCode", "0").trim()) > installedVersionCode()) {
                    showUpdateDialog(release.getProperty("versionName"), release.getProperty("file"));
                } else {
                    Toast.makeText(mContext, R.string.update_latest, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private int installedVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives 0, so any release with a positive versionCode then counts as
            // newer.
            return 0;
        }
    }

    private void showUpdateDialog(String versionName, final String fileName) {
        new AlertDialog.Builder(mContext)
                .setMessage(mContext.getString(R.string.update_found, versionName))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the main thread. download moves the network and file work onto
                        // its own background task.
                        download(fileName);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void download(final String fileName) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                File dir = new File(Environment.getExternalStorageDirectory(), "WiiWatch_update");
                // The result of mkdirs is not checked. If the folder cannot be made, opening the
                // file throws an IOException, and the task returns null.
                dir.mkdirs();
                File file = new File(dir, fileName);
                try {
                    OutputStream out = new FileOutputStream(file);
                    // request holds the whole file in memory before it is written in one call.
                    // Uri.encode escapes the name for the URL path, so a space becomes "%20".
                    out.write(request(mContext, "/files/" + Uri.encode(fileName), null));
                    out.close();
                    return file;
                } catch (IOException e) {
                    Log.e(TAG, "download failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                if (file == null) {
                    Toast.makeText(mContext, R.string.update_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The authority is the package name plus ".fileprovider". It must match a
                // FileProvider declared for the app, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI. NEW_TASK lets
                // startActivity work when mContext is not an Activity.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }.execute();
    }

    /**
     * Calls the web service at path: a GET, or a form POST when postBody is given. Returns the
     * answer's body; any answer but 200 is an IOException. Blocks, so never on the main thread.
     */
    public static byte[] request(Context context, String path, String postBody) throws IOException {
        // path is appended to server_url as it is, so callers pass it with a leading "/", as in
        // "/release" and "/files/…".
        URL url = new URL(context.getString(R.string.server_url) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connection may take up to 5 s to open, and each read may wait up to 10 s. Either
        // timeout raises an IOException to the caller.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            if (postBody != null) {
                // Enabling output makes the request a POST. The body is sent in full before
                // getResponseCode is read below.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(postBody.getBytes("UTF-8"));
                out.close();
            }
            // The status check comes before the body is read. A non-200 answer therefore never
            // returns a body and surfaces as an IOException that names the status and path.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop. Each chunk of up to
            // 8192 bytes is appended in order.
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
