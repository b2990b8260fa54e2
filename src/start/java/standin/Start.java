package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app under Robolectric as a phone runs it. The phone's setup is finished, it
 * boots, the glasses are plugged in (not with -Dglasses=none), and the launcher icon is tapped.
 * It prints the screen that shows with its visible texts and writes it to target/start.png.
 * Run it with: mvn -q test -Dtest=Start [-Dglasses=none]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInConnection.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws IOException {
        Phone phone = new Phone(true);
        phone.boot();
        if (!"none".equals(System.getProperty("glasses"))) {
            new Glasses().plug();
        }
        phone.waitFor(() -> false, 1000);
        phone.launch();
        phone.waitFor(() -> false, 1500);
        Activity screen = phone.top();
        System.out.println("Showing: " + (screen == null ? "nothing" : screen.getClass().getSimpleName()));
        if (screen != null) {
            View content = screen.getWindow().getDecorView();
            print(content);
            Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
            content.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png");
        }
        phone.shutdown();
    }

    private static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            System.out.println("  " + button.getText() + (button.isChecked() ? " [on]" : " [off]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            System.out.println("  [" + bar.getProgress() + "/" + bar.getMax() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
