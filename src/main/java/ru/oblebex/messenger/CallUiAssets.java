/*
 * Serves the locked call screen shown in a WebView. response handles requests for a fixed
 * placeholder origin and returns only a short list of bundled assets, answering everything else
 * with an empty 403. info builds the JSON the page reads for caller, ringing state and theme.
 * attach lays the WebView out edge to edge and passes the top inset to the page script.
 */
package ru.oblebex.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

final class CallUiAssets {
    /**
     * Uses the reserved .invalid top-level domain, which never resolves in public DNS.
     */
    static final String ORIGIN = "https://locked-call.invalid/";

    // Serves only the known call UI assets; everything else is blocked.
    static WebResourceResponse response(Context context, WebResourceRequest request, String html) {
        // True only for a main-frame request to the exact origin root.
        boolean main = request.isForMainFrame()
                && ORIGIN.equals(request.getUrl().toString());
        String asset = null;
        String type = null;
        String path = request.getUrl().getPath();
        // Only a GET over https to that host qualifies; html is an asset name, opened the same way
        // as the other assets.
        if ("GET".equals(request.getMethod()) && "https".equals(request.getUrl().getScheme())
                && "locked-call.invalid".equals(request.getUrl().getHost())) {
            if (main) {
                asset = html;
                type = "text/html";
            } else if (!request.isForMainFrame()) {
                if ("/locked-call-ui.css".equals(path)) {
                    asset = "locked-call-ui.css";
                    type = "text/css";
                } else if ("/locked-call-ui.js".equals(path) || "/locked-call-media.js".equals(path)) {
                    asset = path.substring(1);
                    type = "application/javascript";
                } else if ("/fonts/inter-4.1/InterVariable.woff2".equals(path)
                        || "/fonts/inter-4.1/InterVariable-Italic.woff2".equals(path)) {
                    // Fonts map under ui/assets, e.g. /fonts/inter-4.1/InterVariable.woff2 opens
                    // ui/assets/fonts/inter-4.1/InterVariable.woff2; the stylesheet and scripts
                    // sit at the asset root.
                    asset = "ui/assets" + path;
                    type = "font/woff2";
                }
            }
        }
        // A missing asset falls through to the same empty 403 as an unknown path.
        if (asset != null) {
            try { return new WebResourceResponse(type, "utf-8", context.getAssets().open(asset)); }
            catch (Exception ignored) {}
        }
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
                null, new ByteArrayInputStream(new byte[0]));
    }

    static String info(Context context, String caller, boolean ringing) {
        try {
            // The system night mode gives the default theme and a saved call-ui preference
            // overrides it; any failure returns an empty JSON object.
            String fallback = (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    ? "dark" : "light";
            String theme = context.getSharedPreferences("call-ui", Context.MODE_PRIVATE)
                    .getString("theme", fallback);
            return new JSONObject().put("caller", caller).put("ringing", ringing)
                    .put("theme", theme).toString();
        } catch (Exception ignored) { return "{}"; }
    }

    static void attach(Activity activity, WebView web) {
        // Lets content draw behind the system bars, so the listener below handles the insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.getWindow().setDecorFitsSystemWindows(false);
        activity.getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        FrameLayout root = new FrameLayout(activity);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                // On API 30 and later, left, right and bottom become padding, and the top is
                // handed to the page in dp. Example: 96 px at density 3.0 passes 32.0; the insets
                // are then consumed.
                view.setPadding(bars.left, 0, bars.right, bars.bottom);
                float top = bars.top / activity.getResources().getDisplayMetrics().density;
                web.evaluateJavascript("window.callUi&&callUi.insets(" + top + ")", null);
                return WindowInsets.CONSUMED;
            }
            // Older releases pad all four sides and pass the insets on unchanged.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Requests an inset pass so the listener runs once the WebView is attached.
        root.requestApplyInsets();
    }
}
