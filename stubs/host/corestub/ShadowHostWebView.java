// Stand-in for the WebView's renderer, which the host lacks: Robolectric's WebView hands its
// frame and its page to a renderer that does nothing, so it never takes its laid-out size and
// its content height stays 0. Here the view takes its frame as the phone's renderer gives it
// (View's own), and a page loaded into it (loadData, loadDataWithBaseURL, or a file URL) is shown
// as plain text: its tags dropped (a new line for each block element or line break, by Android's
// own Html), laid out in lines at the view's width in one fixed text size, drawn in black with no
// background. The content height is the height of those lines. No CSS, images or script; the rest
// is Robolectric's WebView.
package corestub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {

    private static final float TEXT_SIZE = 16;

    @RealObject
    private WebView m_webView;

    // the loaded page's text, or null while no page is loaded.
    private String m_text = null;

    private void show(String html) {
        m_text = html == null ? null
                : Html.fromHtml(html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", ""), Html.FROM_HTML_MODE_COMPACT).toString().trim();
    }

    /** The page's lines at the view's width, or null while there is no page or no width. */
    private Layout lines() {
        if (m_text == null || m_webView.getWidth() <= 0)
            return null;
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        return StaticLayout.Builder.obtain(m_text, 0, m_text.length(), paint, m_webView.getWidth()).build();
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (url.startsWith("file:")) {
            try {
                show(new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath()))));
            } catch (IOException e) {
                // An unreadable file leaves no page and a height of 0, where WebView shows its
                // error page.
                show(null);
            }
        }
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        // Encoding is ignored: base64 data shows as its encoded text here, where WebView decodes
        // it.
        show(data);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        show(data);
    }

    @Implementation
    protected int getContentHeight() {
        Layout lines = lines();
        return lines == null ? 0 : lines.getHeight();
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        Layout lines = lines();
        if (lines != null)
            lines.draw(canvas);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return m_webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }
}
