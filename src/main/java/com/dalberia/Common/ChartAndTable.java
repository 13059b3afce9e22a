/*
 * Shows one or more chart images in a zoomable WebView, using picture names from the launching
 * intent's "PICTURE" extra. The names are split on commas and on two separators held in string
 * resources. Each name becomes a URL made of the global base URL, "chart/old/", the name and
 * ".jpg", and the Prior and Next buttons move one index through that list. The static
 * getHttpBitmap helper fetches a bitmap over HTTP independently and does not touch the activity's
 * fields.
 */
package com.dalberia.Common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalberia.MainActivity;
import com.dalberia.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChartAndTable extends Activity {
    ImageView imageView;
    String PictureAddress = "";
    /**
     * Base of every picture URL; it is built during field initialisation, so MainActivity.myApp
     * must already be set when this activity is instantiated.
     */
    String strPicURL = MainActivity.myApp.GetGlobalURL() + "chart/old/";
    String[] PictureList;
    /**
     * Index into PictureList of the picture on screen; only the two button handlers change it.
     */
    int position;
    Button BtnNext, BtnPrior;
    WebView myWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chartandtable);
        BtnPrior = findViewById(R.id.BtnPriorChart);
        BtnNext = findViewById(R.id.BtnNextChart);

        myWebView = findViewById(R.id.chartWebView);
        //图片自动缩放
        WebSettings Wsetting = myWebView.getSettings();
        // Wide viewport plus overview mode fit the loaded image to the screen width, and the zoom
        // settings let the user enlarge it.
        Wsetting.setUseWideViewPort(true);
        Wsetting.setLoadWithOverviewMode(true);
        Wsetting.setSupportZoom(true);
        Wsetting.setBuiltInZoomControls(true);

        Intent receiveIntent = getIntent();
        PictureAddress = receiveIntent.getStringExtra("PICTURE");
        // Every separator is turned into ";" so a single split handles mixed input, e.g. "a,b;c"
        // yields ["a","b","c"].
        PictureAddress = PictureAddress.replace(",", ";");
        PictureAddress = PictureAddress.replace(getString(R.string.Douhao), ";");
        PictureAddress = PictureAddress.replace(getString(R.string.Fenhao), ";");
        PictureList = PictureAddress.split(";");
        // The first picture always loads, even for a single name; an empty extra splits into one
        // empty name.
        myWebView.loadUrl(strPicURL + PictureList[0] + ".jpg");
        // With only one name the buttons are hidden and position keeps its default 0.
        if (PictureList.length < 2) {
            BtnNext.setVisibility(View.INVISIBLE);
            BtnPrior.setVisibility(View.INVISIBLE);
        } else {
            position = 0;
        }
        BtnPrior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0 the handler shows a toast and reloads picture 0 rather than going
                // below zero.
                if (position == 0) {
                    Toast.makeText(v.getContext(), R.string.FirstPicture, Toast.LENGTH_SHORT).show();
                    myWebView.loadUrl(strPicURL + PictureList[0] + ".jpg");
                } else {
                    position--;
                    myWebView.loadUrl(strPicURL + PictureList[position] + ".jpg");
                }
            }
        });
        BtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the last index the handler shows a toast and reloads the current picture;
                // with 3 names Next moves 0→1→2 and then stays at 2.
                if (position == PictureList.length - 1) {
                    Toast.makeText(v.getContext(), R.string.LastPicture, Toast.LENGTH_SHORT).show();
                    myWebView.loadUrl(strPicURL + PictureList[position] + ".jpg");
                } else {
                    position++;
                    myWebView.loadUrl(strPicURL + PictureList[position] + ".jpg");
                }
            }
        });
    }
    /**
     * Connects with a 6-second connect timeout and no caching, then decodes the response body into
     * a Bitmap; any exception is printed and null is returned. It does blocking network I/O, so
     * Android requires callers to run it off the UI thread.
     */
    public static Bitmap getHttpBitmap(String url) {
        URL myFileUrl;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setConnectTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
