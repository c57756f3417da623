package tv.welnenia.km3.data;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import tv.welnenia.km3.view.CustomWebView;

/**
 * The main pager's pages: one CustomWebView per APP_DATA.urls entry, made up front so getWV works
 * right after setAdapter. The side pages load their own URL here; the center page is set up and
 * loaded by MainActivity.
 */
public class Adapter_Main extends PagerAdapter {
    private final Handler mainHandler;
    private final ArrayList<CustomWebView> webViews = new ArrayList<>();
    /**
     * types.get(i) is the page type of webViews.get(i). Both lists are filled together in the
     * constructor and never change after it.
     */
    private final ArrayList<Integer> types = new ArrayList<>();

    public Adapter_Main(Activity context, Handler mainHandler) {
        this.mainHandler = mainHandler;

        for (URL_DATA url_data : APP_DATA.getInstance().urls) {
            CustomWebView webView = new CustomWebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            APP_DATA.getInstance().setUserAgent(context, webView.getSettings());

            // Only the center page (type 1) is left here without a client or a URL.
            if (url_data.isType != 1) {
                webView.setWebViewClient(new SideWebClient());
                webView.loadUrl(url_data.url);
            }

            webViews.add(webView);
            types.add(url_data.isType);
        }
    }

    /**
     * The WebView of the page type 0 (left), 1 (center) or 2 (right), or null if there is none.
     */
    public WebView getWV(int type) {
        // If a type appears twice, the first page of that type wins.
        int index = types.indexOf(type);
        return index < 0 ? null : webViews.get(index);
    }

    @Override
    public int getCount() {
        return webViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = webViews.get(position);
        // The views live as long as the adapter, and addView throws for a child that already has a
        // parent. So a page still attached is not added again.
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the WebView and its loaded page are kept and reattached later.
        container.removeView((View) object);
    }

    /**
     * Side pages: wappcall page switches (wmove?t=l|c|r, l_url/c_url/r_url?u=) go to the main
     * handler as 1003 like the center page's; other links load in place.
     */
    class SideWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("wappcall")) {
                return false;
            }

            // A letter's index is the page type: l = 0, c = 1, r = 2.
            String pages = "lcr";
            if (url.contains("wmove")) {
                String[] splitValues = url.split("t=");
                if (splitValues.length > 1 && splitValues[1].length() == 1 && pages.contains(splitValues[1])) {
                    mainHandler.sendMessage(mainHandler.obtainMessage(1003, pages.indexOf(splitValues[1]), 0));
                }
            } else if (url.contains("_url")) {
                int type = pages.indexOf(url.charAt(url.indexOf("_url") - 1));
                String[] splitValues = url.split("u=");
                if (type >= 0 && splitValues.length > 1) {
                    mainHandler.sendMessage(mainHandler.obtainMessage(1003, type, 0, splitValues[1]));
                }
            }
            // Every wappcall link is consumed, matched or not, so the WebView never tries to load
            // one.
            return true;
        }
    }
}
