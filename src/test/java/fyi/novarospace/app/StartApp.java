/*
 * Opens the activity through AppTest.open, draws its decor view into an ARGB bitmap using native
 * graphics, and writes it as PNG at full quality.
 */
package fyi.novarospace.app;

import android.graphics.*;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowVpnService;
import tunnel.ShadowTunBuilder;

/** The start, not a test: opens the app on the stand-ins and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTunBuilder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        // Makes VpnService.prepare report consent as already given, so a connect press would go
        // straight to the service.
        ShadowVpnService.setPrepareResult(null);
        View screen = AppTest.open().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
