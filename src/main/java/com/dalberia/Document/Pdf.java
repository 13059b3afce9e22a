/*
 * Shows a PDF file from the app's cache directory; the file is named by the PDFADDRESS extra and
 * the title comes from the FILENAME extra. Long-pressing the page counter opens a dialog for a
 * 1-based page number, and the whole file is reloaded at that page. Each page change updates the
 * counter and CurrentPage. Back must be pressed twice within two seconds to leave.
 */
package com.dalberia.Document;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalberia.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;

public class Pdf extends Activity {
    String   myFile,CurretPDF,UpdateSQL;
    PDFView myPDFView;
    TextView tvCurretnPage,tvBookTitle;
    private int CurrentPage =0;

    private long exitTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent  intent=getIntent();
        intent.getSerializableExtra("AIRPORT");
        myFile=intent.getStringExtra("FILENAME");
        CurretPDF=intent.getStringExtra("PDFADDRESS");
        setContentView(R.layout.pdfview);
        myPDFView=findViewById(R.id.fragpdfView);
        tvCurretnPage=findViewById(R.id.tvBookCurrentPage);
        tvBookTitle=findViewById(R.id.tvBookTitle);
        tvCurretnPage.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {

                final EditText et = new EditText(v.getContext());
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                // The hint ends with the current page count, taken from the view at the time of
                // the long press.
                et.setHint(getString(R.string.PageHint)+myPDFView.getPageCount());
                new AlertDialog.Builder(v.getContext()).setTitle(R.string.PageTitle).setView(et).setIcon(R.drawable.search)
                        .setPositiveButton(R.string.POSITIVEBUTTON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //按下确定键后的事件
                                try{
                                    // Empty input only shows a toast. Otherwise the 1-based entry
                                    // is made 0-based, e.g. 5 loads index 4. Non-numeric or
                                    // overflowing input throws NumberFormatException, which is
                                    // swallowed, so the dialog closes with no change.
                                    if (et.getText().toString().isEmpty()) {
                                        Toast.makeText(v.getContext(), R.string.PageHintString, Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        LoadPDFFile(CurretPDF, Integer.parseInt(et.getText().toString())-1);
                                    }
                                }catch (Exception e){

                                }
                            }
                        }).setNegativeButton(R.string.NEGATIVEBUTTON, null).show().getWindow()
                        .setBackgroundDrawableResource(R.drawable.dialogbg);

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        // The first load opens at index 0 with no title change pending.
        LoadPDFFile(CurretPDF,0);
    }
    private void LoadPDFFile(String File, int Page)
    {
        try{
            tvBookTitle.setText(myFile);
            // The path is resolved against getCacheDir(), so PDFADDRESS must be a name relative to
            // that directory. Any load error is swallowed and leaves the view as it was.
            myPDFView.fromFile(new File(getCacheDir().getAbsolutePath(),File))
                    .defaultPage(Page)
                    .pageFitPolicy(FitPolicy.BOTH)
                    .swipeHorizontal(true)
                    .onPageChange(new OnPageChangeListener() {
                        @Override
                        public void onPageChanged(int page, int pageCount) {
                            // The library reports pages from 0, so page 0 of 12 shows "Page 1 of
                            // 12".
                            tvCurretnPage.setText("Page " +  (page + 1)+" of "+pageCount);
                            CurrentPage=page;
                        }
                    })
                    .load();
        }catch (Exception e) {
        }
    }

    /**
     * windows back event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A first press, or one more than 2000 ms after the last, shows a toast and records
            // the time. A second press within 2000 ms finishes the activity.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.ExitActivity,

                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Returning true consumes the back key, so the default handling never closes the
            // activity on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
