/*
 * Holds the application object in a static field that the app.net helpers read, and on creation
 * starts the two update checks, the software one first.
 */
package com.dalberia;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    public static MyApplication myApp;  // 由MyApplication创建时赋值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //检查软件更新和题库更新
        new UpdateSoftware(this).CheckUpdate();
        new UpdateSubject(this).CheckSubjectUpdate();
    }
}
