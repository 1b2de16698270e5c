// Host stand-in for a device: starts the backend replacement on loopback, points the app's API base
// at it and launches the real MainActivity under Robolectric (which needs its JUnit runner, hence
// the @Test). It lets the splash pass and saves what the screen shows to target/screenshot.png.
// Not a test: surefire runs it only when asked by name (README's start command).
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import androidx.test.core.app.ActivityScenario;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import pl.brimera.fridgook.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class StartApp {
    @Test
    public void run() throws Exception {
        Backend backend = Backend.start();
        System.setProperty("fridgook.api", backend.base());
        try (ActivityScenario<MainActivity> app = ActivityScenario.launch(MainActivity.class)) {
            // The server answers on another thread; the splash's own timer ends it after about 3 s.
            for (int i = 0; i < 50; i++) {
                // Unlike a device, where the main looper keeps real time, these 50 passes advance
                // the splash clock 5 s within about 1 s of real sleep.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            app.onActivity(activity -> {
                View root = activity.getWindow().getDecorView();
                Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } finally {
            backend.stop();
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
