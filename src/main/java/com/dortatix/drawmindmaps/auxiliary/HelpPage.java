/*
 * Help activity that binds its WebView through ButterKnife and loads the bundled help.html from
 * raw resources. Pressing the action bar's up arrow closes it.
 */
package com.dortatix.drawmindmaps.auxiliary;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dortatix.drawmindmaps.R;

public class HelpPage extends AppCompatActivity {

    @BindView(R.id.webview1)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        ButterKnife.bind(this);

        // Requires a theme with an action bar; the up arrow it enables is handled by
        // onSupportNavigateUp.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView.loadUrl("file:///android_res/raw/help.html");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
