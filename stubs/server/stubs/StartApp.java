/*
 * The start command's runner (see README): Robolectric stands in for the device. It starts the feed
 * server stand-in, then the app as the manifest does (LorlaLinApp, then StoreActivity) pointed at
 * it, waits for the shelf, prints what the store tab's rows show and the downloads tab's state, and
 * saves a picture of the store screen. `mvn test` does not run it (its name is no test's).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import gr.lorlalin.magazine.R;
import gr.lorlalin.magazine.model.Store;
import gr.lorlalin.magazine.model.StoreItemWrapper;
import gr.lorlalin.magazine.store.StoreActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedServer.start();
        System.setProperty("gr.lorlalin.magazine.server", server.getBaseUrl());
        System.out.println("Feed server stand-in at " + server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        final StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().visible().get();
        final RecyclerView grid = activity.findViewById(R.id.grid_all);
        final long deadline = System.currentTimeMillis() + 20000;
        while ((Store.getIssues().isEmpty() || Store.getBanners().getBanners().isEmpty()
                || grid.getAdapter().getItemCount() == 0) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Lets the covers arrive and fade in: Ion fetches an image when its view is drawn.
        final View decor = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            decor.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        System.out.println("Store tab: " + grid.getAdapter().getItemCount() + " rows");
        for (StoreItemWrapper row : StoreItemWrapper.from(Store.getIssues(), Store.getBanners(), StoreItemWrapper.MODE_STORE)) {
            System.out.println("  " + kind(row.getType()) + " | " + row.getTitle() + " | " + row.getSubtitle());
        }
        final boolean empty = activity.findViewById(R.id.grid_downloaded_empty_state).getVisibility() == View.VISIBLE
                || Store.getDownloadedIssues().isEmpty();
        System.out.println("Downloads tab: " + (empty ? "empty state shown" : Store.getDownloadedIssues().size() + " issues"));

        decor.draw(new Canvas(bitmap));
        final File picture = new File("target/store-screen.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the store screen: " + picture);
    }

    private static String kind(int type) {
        final String[] kinds = {"promoted", "latest", "recent", "latest", "recent", "index", "annual", "featured",
                "legacy", "search"};
        return kinds[type];
    }
}
