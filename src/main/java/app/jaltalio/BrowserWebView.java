/*
 * The constructor must be given an Activity: setupViews casts the context at once, and the close
 * button, title and progress callbacks cast it again. The view places itself inside an inflated
 * panel, so callers add the wrapper returned by getLayout to their hierarchy, not this view.
 * customView and customViewCallback are shared by the chrome client, hideCustomView, hasCustomView
 * and onKeyDown; a non-null customView means a full-screen view covers the page and the back key
 * stops walking page history.
 */
package app.jaltalio;

import app.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/*
 * BrowserWebView is a WebView that presents itself as a standard web browser.
 * Besides displaying web pages, it provides buttons for backwards/forwards navigation,
 * reloading, and closing the activity. It also displays the
 * loading progress and page title in the application chrome (title and progress bar).
 * HTML5 video is supported, with a full-screen video view and a buffering indicator.
 */
public class BrowserWebView extends WebView
{
  /**
   * Static, so every instance reuses this one MATCH_PARENT object to make the panel fill its
   * wrapper.
   */
  static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams
    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

  private ImageButton backButton;
  private ImageButton forwardButton;
  private ImageButton reloadButton;
  private ImageButton closeButton;

  /**
   * setupViews casts this to Activity, so passing any other Context fails at construction with
   * ClassCastException.
   */
  private Context context;
  private FrameLayout webContainer;
  private FrameLayout wrapperLayout;
  /**
   * Holds the full-screen custom view while one is showing and is hidden the rest of the time.
   */
  private FrameLayout customViewContainer;
  private FrameLayout layoutRoot;

  /**
   * Set together with customView in onShowCustomView and invoked in onHideCustomView to tell the
   * WebView that the custom view has gone.
   */
  private WebChromeClient.CustomViewCallback customViewCallback;
  private View customView;
  private FullscreenChromeClient chromeClient;

  /**
     Constructor.
  */
  public BrowserWebView(Context ctx) { super(ctx); setupViews(ctx); }

  /**
     Setup UI elements.
  */
  private void setupViews(Context ctx) {
    this.context = ctx;
    Activity activity = (Activity)ctx;

    // Outer container returned by getLayout, so callers get one view holding the panel with this
    // WebView inside it.
    wrapperLayout = new FrameLayout(ctx);

    // set up the view hierarchy
    LayoutInflater inflater = LayoutInflater.from(activity);
    // Inflated without a parent, so its layout params come from the addView call on the wrapper
    // below.
    layoutRoot = (FrameLayout) inflater.inflate(R.layout.browser_panel_layout, null);
    webContainer = (FrameLayout) layoutRoot.findViewById(R.id.browser_panel_web_container);
    customViewContainer = (FrameLayout) layoutRoot.findViewById(R.id.browser_panel_custom_view_container);
    backButton = (ImageButton) layoutRoot.findViewById(R.id.browser_panel_back);
    backButton.setOnClickListener(new View.OnClickListener() {
        // Back and forward check history first, so a tap at either end of history does nothing.
        @Override public void onClick(View v) { if (BrowserWebView.this.canGoBack()) BrowserWebView.this.goBack(); }
      });
    forwardButton = (ImageButton) layoutRoot.findViewById(R.id.browser_panel_forward);
    forwardButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { if (BrowserWebView.this.canGoForward()) BrowserWebView.this.goForward(); }
      });
    reloadButton = (ImageButton) layoutRoot.findViewById(R.id.browser_panel_reload);
    reloadButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { BrowserWebView.this.reload(); }
      });

    closeButton = (ImageButton)layoutRoot.findViewById(R.id.browser_panel_close);
    // Close finishes the whole activity rather than removing the panel.
    closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((Activity)context).finish();
        }
    });

    wrapperLayout.addView(layoutRoot, fullScreenParams);

    // configure the webview
    WebSettings s = this.getSettings();
    s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
    // Wide viewport together with overview mode loads pages zoomed out to fit the screen width.
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSaveFormData(true);
    s.setJavaScriptEnabled(true);

    // enable HTML5 video support
    this.setWebChromeClient(chromeClient = new FullscreenChromeClient());
    // A plain WebViewClient makes clicked links load inside this view instead of being handed to
    // another app.
    this.setWebViewClient(new WebViewClient());

    this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    s.setDomStorageEnabled(true);
    // The view adds itself to the panel's web container here, so it already has a parent and
    // cannot be added anywhere else.
    webContainer.addView(this);
  }

  /*
     Close custom view of the web view (eg. going out of full-screen video).
  */
  public void hideCustomView() {
    // Goes through the chrome client, which returns at once when no custom view is showing.
    this.chromeClient.onHideCustomView();
  }

  /**
     Embedded browser Chrome client. Handles video playback in full-screen view.
  */
  private class FullscreenChromeClient extends WebChromeClient {
    private View loadingView;

    /**
     * WebView reports progress as 0–100 while the window progress bar runs 0–10000, hence the
     * scaling; for example 45 becomes 4500.
     */
    @Override public void onProgressChanged(WebView view, int newProgress) {
      ((Activity)context).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
    }

    @Override public void onReceivedTitle(WebView view, String title) {
      ((Activity)context).setTitle(title);
    }

    /**
     * The page is hidden before the check; if a custom view is already showing, the new one is
     * refused by telling its callback it is hidden, and the existing one stays in place.
     */
    @Override public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
      BrowserWebView.this.setVisibility(View.GONE);
      if (customView != null) {
        callback.onCustomViewHidden();
        return;
      }
      customViewContainer.addView(view);
      customView = view;
      customViewCallback = callback;
      customViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Inflated once on first use and then reused for every later video load.
     */
    @Override public View getVideoLoadingProgressView() {
      if (loadingView == null) loadingView = LayoutInflater.from(context).inflate(R.layout.video_loading_progress, null);
      return loadingView;
    }

    /**
     * Each request shows its own dialog: OK grants the origin, while Cancel or dismissing the
     * dialog denies it. The last false in every invoke means the answer is not remembered, so the
     * site is asked again next time.
     */
    @Override public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      new AlertDialog.Builder(context)
        .setMessage("Allow " + origin + " to access your location?")
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { callback.invoke(origin, true, false); }
          })
        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) { callback.invoke(origin, false, false); }
          })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) { callback.invoke(origin, false, false); }
          })
        .show();
    }

    @Override
    public void onHideCustomView() {
      // The early return makes repeated calls, such as through hideCustomView, harmless.
      if (customView == null) return;

      customView.setVisibility(View.GONE);
      customViewContainer.removeView(customView);
      customView = null;
      customViewContainer.setVisibility(View.GONE);
      // The view is detached and the fields cleared before the callback runs, and the page is
      // shown again only after it.
      customViewCallback.onCustomViewHidden();

      BrowserWebView.this.setVisibility(View.VISIBLE);
    }
  }

  /**
     Provide a wrapper browser view.
  */
  public FrameLayout getLayout() {
    return wrapperLayout;
  }

  /**
     Check to see if the web view has a custom video view.
  */
  public boolean hasCustomView() {
    return (customView != null);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back walks page history only when no custom view is showing and history exists; in every
    // other case the superclass gets the key, so the activity's normal back handling applies.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && customView == null) {
      if (this.canGoBack()) {
        this.goBack();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

}
