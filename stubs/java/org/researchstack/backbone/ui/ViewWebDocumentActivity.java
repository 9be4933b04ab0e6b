// Stand-in for ResearchStack (not served): shows a document under its title in a WebView. The content is
// HTML, or a URL (what the step layouts hand over), which is loaded.
package org.researchstack.backbone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

public class ViewWebDocumentActivity extends Activity {
    public static final String KEY_TITLE = "ViewWebDocumentActivity.title";
    public static final String KEY_CONTENT = "ViewWebDocumentActivity.content";

    public static Intent newIntentForContent(Context context, String title, String content) {
        return new Intent(context, ViewWebDocumentActivity.class).putExtra(KEY_TITLE, title).putExtra(KEY_CONTENT, content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(KEY_TITLE));
        WebView webView = new WebView(this);
        setContentView(webView);
        String content = getIntent().getStringExtra(KEY_CONTENT);
        if (content.matches("(?s)(file|https?|content):.*")) {
            webView.loadUrl(content);
        } else {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }
}
