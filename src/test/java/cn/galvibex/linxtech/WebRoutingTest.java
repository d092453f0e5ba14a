/*
 * Calls MainActivity's WebView clients directly through Robolectric shadows. open() hands the
 * WebViewClient a main-frame GET with a gesture and returns whether the app took the URL over.
 * choose() calls the chrome client's file chooser and keeps what its callback receives. The tests
 * check which URLs stay in the view, which go to another app or the browser, which are dropped,
 * and how accept types become the picker intent.
 */
package cn.galvibex.linxtech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebRoutingTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final ShadowActivity shadow = shadowOf(activity);

    private boolean open(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void eachLinkReachesItsPlace() {
        // false leaves loading to the WebView, so site pages and the weixin https page stay in the
        // app.
        assertFalse(open(UrlPolicy.HOME + "post/1"));
        assertFalse(open("https://open.weixin.qq.com/connect"));
        assertNull(shadow.getNextStartedActivity());
        assertTrue(open("weixin://dl/business"));
        assertEquals("weixin://dl/business", shadow.getNextStartedActivity().getDataString());
        assertTrue(open("https://news.example/a"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/a", browser.getDataString());
        // The http and intent URLs are taken over yet start nothing: a started intent would be the
        // next one popped and would fail the null check.
        assertTrue(open("http://news.example/a"));
        assertTrue(open("intent://scan#Intent;end"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void externalAppWithoutHandlerOpensNothing() {
        // With checkActivities on, Robolectric throws when no activity resolves an intent. The app
        // must therefore catch that and still report the URL as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(open("alipays://platformapi/startapp"));
        assertNull(shadow.getNextStartedActivity());
    }

    private Uri[][] choose(String[] accept, int mode) {
        // Starts as an empty array, not null, so a null after cancel shows that the callback was
        // given null.
        Uri[][] result = {new Uri[0]};
        ValueCallback<Uri[]> callback = value -> result[0] = value;
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        return result;
    }

    @Test
    public void pickReturnsFilesAndCancelReturnsNull() {
        Uri[][] result = choose(new String[] {".JPG, application/pdf", "bogus"}, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.intent.getType());
        assertArrayEquals(new String[] {"image/jpeg", "application/pdf"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri file = Uri.parse("content://media/external/images/7");
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, result[0]);

        result = choose(new String[] {"video/*"}, WebChromeClient.FileChooserParams.MODE_OPEN);
        picker = shadow.getNextStartedActivityForResult();
        assertEquals("video/*", picker.intent.getType());
        // Asking with a default of true proves that single mode sets allow-multiple to false
        // rather than leaving it out.
        assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(result[0]);
    }

    @Test
    public void unknownTypesAllowAnyFile() {
        // With no usable type, the intent allows any file and carries no type list.
        choose(new String[] {"", "bogus"}, WebChromeClient.FileChooserParams.MODE_OPEN);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("*/*", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
    }
}
