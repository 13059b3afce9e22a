/*
 * Opens the Pdf activity on a five-page blank document written with PDFBox into the cache folder;
 * the file is named by the PDFADDRESS extra and the title comes from FILENAME. goTo drives the
 * page-jump dialog as a user would. The tests check the title, the "Page n of 5" line, the toast
 * for an empty entry, and that back must be pressed twice to close.
 */
package com.dalberia.Document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalberia.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    private Pdf pdf;
    private TextView pageLine;

    @Before
    public void setUp() throws Exception {
        // try-with-resources closes the document after the save, so the activity opens a complete
        // file.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 5; i++)
                document.addPage(new PDPage());
            // The activity is given only "rules.pdf" and finds the file under that name in the
            // cache folder.
            document.save(new File(RuntimeEnvironment.getApplication().getCacheDir(), "rules.pdf"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pdf.class)
                .putExtra("FILENAME", "Dispatch rules").putExtra("PDFADDRESS", "rules.pdf");
        pdf = Robolectric.buildActivity(Pdf.class, intent).setup().get();
        pageLine = pdf.findViewById(R.id.tvBookCurrentPage);
    }

    // a long press on the page line, the number entered, then OK
    private void goTo(String page) {
        pageLine.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText entry = (EditText) shadowOf(dialog).getView();
        // The entry's hint ends with the page count, 5.
        assertTrue(entry.getHint().toString().endsWith("5"));
        entry.setText(page);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the work posted by the OK handler finishes before the page line
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheTitleAndJumpsToTheEnteredPage() {
        assertEquals("Dispatch rules", ((TextView) pdf.findViewById(R.id.tvBookTitle)).getText().toString());
        assertEquals("Page 1 of 5", pageLine.getText().toString());
        goTo("3");
        // Entering 3 moves the page line to the third page.
        assertEquals("Page 3 of 5", pageLine.getText().toString());
    }

    @Test
    public void emptyPageEntryToastsAndBackTwiceCloses() {
        goTo("");
        // An empty entry shows the page-hint toast and leaves the page at 1.
        assertEquals(pdf.getString(R.string.PageHintString), ShadowToast.getTextOfLatestToast());
        assertEquals("Page 1 of 5", pageLine.getText().toString());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        pdf.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back press only shows a warning, and the activity stays open.
        assertEquals(pdf.getString(R.string.ExitActivity), ShadowToast.getTextOfLatestToast());
        assertFalse(pdf.isFinishing());
        pdf.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second back press finishes the activity.
        assertTrue(pdf.isFinishing());
    }
}
