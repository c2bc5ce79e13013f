package com.w38s;

import core.AppSession;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: the shared session as app and this screen as context.
 */
public class BaseActivity extends AppCompatActivity {
    public AppSession app;
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        app = AppSession.getInstance(this);
    }
}
