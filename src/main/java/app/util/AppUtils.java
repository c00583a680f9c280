package app.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import com.eltemex.atrsviewer.xhdvideoplayer4k.activity.XHDMainActivity;
import com.google.android.material.snackbar.Snackbar;

/**
 * Messages, network and SD card checks, and the media-store update after a file is renamed,
 * hidden or deleted.
 */
public class AppUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showSnackbar(Context context, View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    public static void showMessageOnView(Context context, View view, String message) {
        showSnackbar(context, view, message);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a volume other than the primary one is mounted, so getStorageVolumes(..)[0] is
     * the SD card's root.
     */
    public static boolean hasSdCard(Context context) {
        return XHDMainActivity.getStorageVolumes(context).length > 0;
    }

    /**
     * Asks the media scanner to read the path again: a new file is added, a missing one dropped.
     */
    public void scanFile(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
