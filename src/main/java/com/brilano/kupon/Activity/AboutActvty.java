/*
 * Shows the about screen by setting activity_about as the content view in onCreate; nothing else
 * is done, so every word shown comes from that layout.
 */
package com.brilano.kupon.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brilano.kupon.R;

/**
 * About screen, opened from MainActivity's drawer; it shows the text of its layout.
 */
public class AboutActvty extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

}
