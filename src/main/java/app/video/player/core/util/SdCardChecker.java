package app.video.player.core.util;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * File name helpers, and the check that a picked document tree is the root of an SD card.
 */
public class SdCardChecker {

    /**
     * An SD card root picked in the tree picker is "com.android.externalstorage.documents" with
     * a tree id such as "ABCD-1234:"; the primary volume's id starts with "primary".
     */
    public boolean isSdCardUri(Uri uri) {
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) return false;
        String treeId = DocumentsContract.getTreeDocumentId(uri);
        return treeId.endsWith(":") && !treeId.startsWith("primary");
    }

    public static String fileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String nameWithoutExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
