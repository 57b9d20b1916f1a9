// Stand-in for the WebView's renderer, which the host lacks: Robolectric's WebView hands its
// frame and its page to a renderer that does nothing, so it never takes its laid-out size and
// its content height stays 0. Here the view takes its frame as the phone's renderer gives it
// (View's own), and the host's part, the page having loaded, gives the height the page laid out
// to. It still draws no HTML; the rest is Robolectric's WebView.
package corestub;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {

    @RealObject
    private WebView m_webView;

    private int m_contentHeight = 0;

    /**
     * The host's part: the loaded page has laid out to this height.
     */
    public void pageLoaded(int contentHeight) {
        m_contentHeight = contentHeight;
    }

    @Implementation
    protected int getContentHeight() {
        return m_contentHeight;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return m_webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }
}
