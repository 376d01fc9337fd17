package call.recorder.auto.acr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in Robolectric, its host here, as a device would: prints what the home screen
 * shows and saves a picture of it to target/screen.png. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

   @Test
   public void start() throws IOException {
      MainActivity activity = launch();
      System.out.println(screen(activity));

      View window = activity.getWindow().getDecorView();
      Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
      window.draw(new Canvas(picture));
      try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
         picture.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
   }
}
