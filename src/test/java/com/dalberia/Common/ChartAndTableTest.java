/*
 * Drives the ChartAndTable activity under Robolectric. It opens the activity with a PICTURE extra
 * listing picture names and reads the WebView's last loaded URL to see which picture is shown. One
 * test steps forward and back through three names and checks the toasts at each end. The other
 * checks that a single picture hides both buttons, and that getHttpBitmap decodes a served image
 * but gives null once the server is gone.
 */
package com.dalberia.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.dalberia.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import sqlservice.SQLService;

@RunWith(RobolectricTestRunner.class)
public class ChartAndTableTest {
    /**
     * Each name is shown as this prefix plus the name plus ".jpg"; port 18080 is the one the
     * second test serves on.
     */
    private static final String CHARTS = "http://localhost:18080/chart/old/";
    @Rule
    public TemporaryFolder web = new TemporaryFolder();

    private ChartAndTable open(String pictures) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChartAndTable.class).putExtra("PICTURE", pictures);
        return Robolectric.buildActivity(ChartAndTable.class, intent).setup().get();
    }

    private static String shown(ChartAndTable chart) {
        return shadowOf((WebView) chart.findViewById(R.id.chartWebView)).getLastLoadedUrl();
    }

    @Test
    public void priorAndNextStepThroughTheListWithToastsAtTheEnds() {
        // Both the ASCII comma and the full-width semicolon split the names, giving three
        // pictures: A1, B2 and C3.
        ChartAndTable chart = open("A1,B2；C3");
        View prior = chart.findViewById(R.id.BtnPriorChart);
        View next = chart.findViewById(R.id.BtnNextChart);
        assertEquals(CHARTS + "A1.jpg", shown(chart));
        next.performClick();
        assertEquals(CHARTS + "B2.jpg", shown(chart));
        // The second click at C3 stays on C3 and shows the last-picture toast.
        next.performClick();
        next.performClick();
        assertEquals(CHARTS + "C3.jpg", shown(chart));
        assertEquals(chart.getString(R.string.LastPicture), ShadowToast.getTextOfLatestToast());
        prior.performClick();
        prior.performClick();
        assertEquals(CHARTS + "A1.jpg", shown(chart));
        // Prior at the first picture keeps A1 on screen and shows the first-picture toast.
        prior.performClick();
        assertEquals(chart.getString(R.string.FirstPicture), ShadowToast.getTextOfLatestToast());
        assertEquals(CHARTS + "A1.jpg", shown(chart));
    }

    @Test
    public void onePictureHidesTheButtonsAndPicturesAreFetched() throws Exception {
        ChartAndTable chart = open("D4");
        assertEquals(CHARTS + "D4.jpg", shown(chart));
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.BtnPriorChart).getVisibility());
        assertEquals(View.INVISIBLE, chart.findViewById(R.id.BtnNextChart).getVisibility());

        // The folder chart/old under the served root matches the URL path, so the server finds
        // D4.jpg there.
        File pictures = web.newFolder("chart", "old");
        // A 7 by 5 image lets the test check the decoded bitmap's size.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "jpg", new File(pictures, "D4.jpg"));
        SQLService server = SQLService.start(18080, web.getRoot());
        try {
            Bitmap bitmap = ChartAndTable.getHttpBitmap(CHARTS + "D4.jpg");
            assertEquals(7, bitmap.getWidth());
            assertEquals(5, bitmap.getHeight());
        } finally {
            // Stopped in finally so that a failed assertion doesn't leave port 18080 taken for
            // later tests.
            server.stop();
        }
        // With the server stopped the fetch fails, and getHttpBitmap gives null instead of
        // throwing.
        assertNull(ChartAndTable.getHttpBitmap(CHARTS + "D4.jpg"));
    }
}
