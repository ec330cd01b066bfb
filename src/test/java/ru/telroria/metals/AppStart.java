/*
 * Runs under Robolectric with native graphics, so drawing the window produces real pixels in the
 * bitmap. It resets the shared statics and starts the price server on a free port. The app reads
 * the server's base URL from the cbr.base.url system property. After one sync it lays the window
 * out at 1080×1920, prints the header, each list row and the footer, then saves the picture.
 * Stopping the server and clearing the property sit in finally, so both happen even when a step
 * throws.
 */
package ru.telroria.metals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import cbr.CbrServer;

/**
 * The README's start command (not part of the test run): starts the CBR replacement with the
 * prices file of -Dprices (stubs/cbr-server/prices.txt by default), starts the app through its
 * launcher intent, presses the sync button once, prints the rows of the main list and writes the
 * screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // resetState also makes AsyncTasks run inline, so the download started by the button
        // finishes within the idle call below.
        AppTestSupport.resetState();
        String prices = System.getProperty("prices", "stubs/cbr-server/prices.txt");
        CbrServer server = new CbrServer(Files.readAllLines(Paths.get(prices), StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port. The returned base URL reaches the app through
        // the system property.
        System.setProperty("cbr.base.url", server.start(0));
        try {
            MainActivity main = AppTestSupport.startApp().get();
            main.findViewById(R.id.fabBtn).performClick();
            // Draining the main looper lets the click's download and the list updates it posts
            // finish before the screen is read.
            AppTestSupport.idle();

            View screen = main.getWindow().getDecorView();
            // Measure and layout at a fixed phone size give the views their bounds. The list needs
            // them before it binds rows that findViewHolderForAdapterPosition can return, and
            // drawing needs them too.
            screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 1080, 1920);
            RecyclerView list = main.findViewById(R.id.listView1);
            System.out.println(((TextView) main.findViewById(R.id.textView3)).getText() + " - "
                    + ((TextView) main.findViewById(R.id.textView2)).getText());
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = list.findViewHolderForAdapterPosition(i).itemView;
                System.out.println(text(row, R.id.nameShown) + " | " + text(row, R.id.metalPrice) + " | "
                        + text(row, R.id.dailyDynamic) + " | " + text(row, R.id.realDate));
            }
            System.out.println(((TextView) main.findViewById(R.id.textView4)).getText());

            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist there.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            server.stop();
            System.clearProperty("cbr.base.url");
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
