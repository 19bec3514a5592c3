package ru.oblebex.messenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithThePageAndAnswersTheBridge() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) activity.findViewById(android.R.id.content).getRootView().findViewWithTag(null);
    MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(webOf(activity)).getJavascriptInterface("Native");
    assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(webOf(activity)).getLastLoadedUrl());
    assertEquals(CompanyServer.DEFAULT, new JSONObject(bridge.server()).getString("origin"));
    bridge.ready();
    webOf(activity).postWebMessage(new android.webkit.WebMessage("x"), android.net.Uri.parse("https://a"));
  }

  static WebView webOf(MainActivity activity) {
    return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }
}
