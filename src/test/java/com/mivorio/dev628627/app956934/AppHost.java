package com.mivorio.dev628627.app956934;

import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not a test: opens the screen named by the system property
 * "screen" (Audio517620 by default) from its launcher entry under Robolectric, the app's host on
 * these machines, with LocalServer serving the tracks on localhost:8080, prints its visible texts
 * and writes a picture of it to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio517620");
        try (LocalServer server = new LocalServer(8080)) {
            ScreenHost host = new ScreenHost(screen);
            // An expandable list arrives once its playlist manager has loaded or expanded it.
            host.until(() -> ((RecyclerView) host.activity.findViewById(R.id.recycler)).getAdapter() != null);
            host.run(500);
            System.out.println("== " + screen + " ==");
            for (String text : host.visibleTexts()) {
                System.out.println(text);
            }
            File picture = new File("target/screens/" + screen + ".png");
            host.picture(picture);
            System.out.println("Picture: " + picture.getPath());
        }
    }
}
