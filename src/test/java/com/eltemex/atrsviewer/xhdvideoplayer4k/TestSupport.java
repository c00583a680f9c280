package com.eltemex.atrsviewer.xhdvideoplayer4k;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.eltemex.atrsviewer.xhdvideoplayer4k.stub.ExternalStorageStub;
import com.eltemex.atrsviewer.xhdvideoplayer4k.stub.MediaStoreStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;

import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.Function;
import org.robolectric.util.TempDirectory;

/**
 * Runs the app as Android would: from the launcher activity, starting each activity that the app
 * asks for with its intent; the device's media store is the stand-in over external storage.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The device: media store stand-in registered, storage permissions granted. */
    public static void device() {
        // AsyncTask work runs at once, its result posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the launcher activity, lets the splash pass, and returns the screen it opened. */
    public static Activity launch() throws Exception {
        device();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = start(launch);
        idle(1600);
        return follow(splash);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Starts the activity that the given one asked for last; fails when it asked for none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        return start(next);
    }

    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A layout pass of the list on a 1080 x 4000 screen area, so its rows exist. */
    public static void layOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
    }

    /** The view of the row at position, after a layout pass of the list. */
    public static View row(RecyclerView rv, int position) {
        layOut(rv);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static AlertDialog dialog() {
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's button and lets the app's delayed updates run. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        idle(1200);
    }

    /** Opens the row's options sheet, taps the action with the label; returns the sheet's labels. */
    public static String sheetAction(FragmentActivity activity, View row, String label) {
        row.findViewById(R.id.img_row_more_videoList).performClick();
        idle(100);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bottom_view_video_list");
        ViewGroup actions = (ViewGroup) sheet.getView();
        StringBuilder labels = new StringBuilder();
        View tapped = null;
        for (int i = 1; i < actions.getChildCount(); i++) {
            String text = ((TextView) actions.getChildAt(i)).getText().toString();
            labels.append(i > 1 ? " " : "").append(text);
            if (text.equals(label)) tapped = actions.getChildAt(i);
        }
        tapped.performClick();
        idle(100);
        return labels.toString();
    }

    /** A folder under external storage, where the media store finds videos. */
    public static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        dir.mkdirs();
        return dir;
    }

    /** A playable video stand-in: a mono 8 kHz 16-bit WAV file of the given length. */
    public static File video(File dir, String name, int millis) throws IOException {
        int rate = 8000, dataLength = rate * 2 * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** The SD card's root, at the depth of /storage/ABCD-1234 (e.g. /tmp/robolectric-card123): segment 2 is its name. */
    static File card;

    /** A device with an SD card: the app's files dir on it is the second of getExternalFilesDirs. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Card extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{super.getExternalFilesDirs(type)[0], new File(card, "Android/data/" + app().getPackageName() + "/files")};
        }
    }

    /** A folder on a new SD card, whose documents provider is registered (tests with the Card shadow). */
    public static File cardFolder(String name) {
        card = new TempDirectory("card").getBasePath().toFile();
        Robolectric.setupContentProvider(ExternalStorageStub.class, "com.android.externalstorage.documents");
        File dir = new File(card, name);
        dir.mkdirs();
        return dir;
    }

    /** Answers the SD-card hint, if shown, as the user does: Yes, then the card's root in the tree picker. */
    public static void grantCard(Activity activity) {
        View yes = dialog().findViewById(R.id.tv_sdcard_hint_yes);
        if (yes == null) return;
        yes.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", card.getName() + ":")));
        idle(1200);
    }

    /**
     * Runs tests as on a device whose SD card apps cannot write directly: in code that a test
     * instruments, File.delete of a file on the card fails, so the app's deletes there go through
     * the card's documents provider (the stand-in, which is not instrumented, still deletes).
     */
    public static class CardRunner extends RobolectricTestRunner {
        public CardRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new CardDelete());
            return interceptors;
        }
    }

    /** CardRunner's File.delete; Robolectric makes it in the test's sandbox, where card is the test's own. */
    public static class CardDelete extends Interceptor {
        public CardDelete() {
            super(new MethodRef(File.class, "delete"));
        }

        static boolean delete(File file) {
            return (card == null || !file.getAbsolutePath().startsWith(card.getPath() + File.separator)) && file.delete();
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, file, params) -> delete((File) file);
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(CardDelete.class, "delete", MethodType.methodType(boolean.class, File.class));
        }
    }
}
