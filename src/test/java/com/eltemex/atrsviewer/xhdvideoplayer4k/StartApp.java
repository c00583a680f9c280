/*
 * Copies the folder named by the start.videos property, subfolders included, into external
 * storage, launches the app through TestSupport and prints which activity is in front. It then
 * prints every visible non-empty text of that screen, depth first, and saves a PNG drawing of its
 * window under target/screenshots.
 */
package com.eltemex.atrsviewer.xhdvideoplayer4k;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: the start command. Runs the app in its host, Robolectric, from the launcher
 * activity, with the video files of -Dstart.videos=DIR served by the media-store stand-in, and
 * prints the screen in front. Its name is outside Surefire's test patterns:
 *   mvn test -Dtest=StartApp -Dstart.videos=/path/to/videos
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty or unset property skips the copy and starts the app with no videos.
        String videos = System.getProperty("start.videos", "");
        if (!videos.isEmpty()) {
            Path source = Paths.get(videos);
            // The copy goes into a folder named after the source's last path segment, as in
            // /path/to/videos becoming videos.
            Path target = TestSupport.folder(source.getFileName().toString()).toPath();
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    // The walk visits the source itself first; its relative path is empty, so it
                    // maps to the target folder, which createDirectories accepts even when it
                    // already exists.
                    Path copy = target.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) Files.createDirectories(copy);
                    else Files.copy(file, copy);
                }
            }
        }
        Activity front = TestSupport.launch();
        // Lets delayed work and layout run before the screen is read.
        TestSupport.idle(1000);
        System.out.println("[start] in front: " + front.getClass().getName());
        printTexts(front.getWindow().getDecorView());
        View decor = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + front.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Invisible or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[start]   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
