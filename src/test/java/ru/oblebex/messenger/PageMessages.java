package ru.oblebex.messenger;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Host part: records what the app posts to its page, which Robolectric's WebView drops. */
@Implements(WebView.class)
public class PageMessages extends ShadowWebView {
  static final List<String> posted = new CopyOnWriteArrayList<>();

  @Implementation
  protected void postWebMessage(WebMessage message, Uri targetOrigin) {
    posted.add(targetOrigin + " " + message.getData());
  }
}
