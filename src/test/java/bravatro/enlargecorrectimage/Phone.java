package bravatro.enlargecorrectimage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the phone does around the app: the media store with its scan, the permission answer and
 * the clock. The start and the tests run on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final int[] BLOCKS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /** Background tasks handed to the executor that have not ended yet. */
    private static final AtomicInteger running = new AtomicInteger();
    private static final ExecutorService background = Executors.newCachedThreadPool();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startPhone() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // A new launch starts from an empty list, as after the process that MainActivity kills.
        MainActivity.images.clear();
        MainActivity.dataLoaded = false;
    }

    /** Adds each JPEG and PNG file to the media store, as a media scan would. */
    public static void scan(File... files) {
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (!name.matches(".*\\.(jpe?g|png)")) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, file.lastModified());
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /**
     * Writes an image of four flat blocks (red, green / blue, yellow), with an EXIF orientation
     * unless it is 0, taken at the given time, and scans it.
     */
    public File image(String name, int width, int height, int orientation, String taken) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(BLOCKS[i]);
            new Canvas(bitmap).drawRect(i % 2 * width / 2, i / 2 * height / 2, (i % 2 + 1) * width / 2, (i / 2 + 1) * height / 2, paint);
        }
        File file = write(bitmap, name);
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
            exif.saveAttributes();
        }
        file.setLastModified(Timestamp.valueOf(taken).getTime());
        scan(file);
        return file;
    }

    /** Writes a bitmap into the test's folder, as PNG or JPEG by the name's extension. */
    public File write(Bitmap bitmap, String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Starts MainActivity; with granted, the storage permissions were allowed before. */
    public static MainActivity launch(Intent intent, boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The app opened with an image shared to it: the media row with that id. */
    public static MainActivity share(long id) {
        return launch(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)), true);
    }

    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Answers the app's last permission request as the user would: every one allowed, or not. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, -1);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper and its clock until background work has ended and the splash is gone. */
    public static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = running.get() > 0;
            if (!busy && !shown(activity, R.id.rlt_start) && !shown(activity, R.id.lnr_anim)) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(busy ? 20 : 0);
        }
        throw new AssertionError("the app did not settle");
    }

    public static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
