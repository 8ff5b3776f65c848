package com.wellator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.wellator.xearn.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would (README): the server replacement from stubs/, then the manifest's
 * launcher under Robolectric; leaves a picture of the first screen in target/start-screen.png.
 */
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity main = startMain().get();
        waitFor(() -> main.findViewById(R.id.launch).getVisibility() == View.GONE);
        waitFor(() -> main.findViewById(R.id.task_container) != null);

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + main.getClass().getName() + ", points "
                + ((TextView) main.findViewById(R.id.point_title)).getText() + "; screen in target/start-screen.png");
    }
}
