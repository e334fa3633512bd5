package com.renrivia.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Part of the page stand-in: Robolectric's WebView keeps only the last script the app evaluates,
 * this shadow keeps every one, in order, for {@link Page} to read. Listed in robolectric.properties.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    static final List<String> SCRIPTS = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SCRIPTS.add(script);
    }
}
