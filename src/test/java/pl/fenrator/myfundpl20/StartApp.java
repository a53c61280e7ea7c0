package pl.fenrator.myfundpl20;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): Robolectric plays the device, the replacement server the app's
 * server. Starts the app, saves a picture of its window to target/start.png and prints the texts on
 * screen. Not one of the tests; run it by name.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "pl-w360dp-h640dp-xhdpi")
public class StartApp extends ServerTest {
    @Test
    public void run() throws Exception {
        String login = System.getProperty("login", "");
        Start activity = login.isEmpty() ? start() : startLoggedIn(login, false);
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + file.getAbsolutePath());
        System.out.println("Screen: " + texts(activity.findViewById(R.id.container)));
        System.out.println("Drawer: " + texts(activity.findViewById(R.id.menuLayout)));
    }
}
