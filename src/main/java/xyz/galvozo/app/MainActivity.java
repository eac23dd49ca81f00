/*
 * Hosts a full-screen WebView that loads the server_url string resource and gives the page a
 * JavaScript bridge named PokelikeApp. Through it the page can close the app, open links outside
 * the app and ask for rewarded interstitial ads. An ad request goes load, show, reward, dismiss on
 * the UI thread, sharing the loading flag, the earned flag and the current ad field.
 * emitRewardedAdResult reports each stage to the page by calling a JavaScript function the page
 * defines. Immersive mode is applied again on create, resume and window focus, since the system
 * bars can reappear.
 */
package xyz.galvozo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String TAG = "Pokelike";
  private WebView web;
  private RewardedInterstitialAd rewardedInterstitialAd;
  /**
   * Set while a load is in flight, so a second request in that time is refused with "failed"
   * instead of starting a parallel load.
   */
  private boolean rewardedInterstitialLoading = false;
  /**
   * Reset at the start of each load; the dismiss callback reads it to know whether "earned" was
   * already reported for this ad.
   */
  private boolean rewardedInterstitialEarned = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prepareFullscreenWindow();

    // MobileAds initialization runs on its own thread, and its empty listener means nothing waits
    // for it before an ad load.
    new Thread(() -> MobileAds.initialize(MainActivity.this, initializationStatus -> {})).start();

    web = new WebView(this);
    web.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    ));

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // A marker is appended to the default user agent so the served page can tell it runs inside
    // this app, alongside isApp.
    settings.setUserAgentString(settings.getUserAgentString() + " PokelikeApp");

    web.setWebViewClient(new WebViewClient());
    web.setWebChromeClient(new WebChromeClient());
    web.addJavascriptInterface(new AppBridge(), "PokelikeApp");
    setContentView(web);
    enterImmersiveMode();

    // After the activity is recreated, the WebView history saved in onSaveInstanceState is
    // restored instead of reloading the start URL.
    if (savedInstanceState != null) {
      web.restoreState(savedInstanceState);
    } else {
      web.loadUrl(getString(R.string.server_url));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    web.saveState(outState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    enterImmersiveMode();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) enterImmersiveMode();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back moves through WebView history first, and is passed to the activity only when there is
    // no page to go back to.
    if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
      web.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void enterImmersiveMode() {
    Window window = prepareFullscreenWindow();
    View decorView = window.getDecorView();

    // The cutout attribute needs API 28; short-edges lets content extend into a display cutout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams params = window.getAttributes();
      params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(params);
    }

    // API 30 and later use the insets controller; older versions use the system UI flags, where
    // IMMERSIVE_STICKY gives the same swipe-to-show transient bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false);
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      //noinspection deprecation
      decorView.setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
      );
    }
  }

  private Window prepareFullscreenWindow() {
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    return window;
  }

  /**
   * JavascriptInterface methods are called on a WebView background thread, not the UI thread, so
   * UI and ad work is posted with runOnUiThread.
   */
  private class AppBridge {
    @JavascriptInterface
    public void exitApp() {
      runOnUiThread(() -> finishAndRemoveTask());
    }

    @JavascriptInterface
    public void showRewardedInterstitial(String adUnitId) {
      // A null or blank ID becomes empty and is reported as "failed" at once; emitRewardedAdResult
      // posts to the WebView, so calling it from this thread is fine.
      String cleanAdUnitId = adUnitId == null ? "" : adUnitId.trim();
      if (cleanAdUnitId.isEmpty()) {
        emitRewardedAdResult("failed", 0, "", "Ad Unit ID vacío.");
        return;
      }
      runOnUiThread(() -> loadAndShowRewardedInterstitial(cleanAdUnitId));
    }

    @JavascriptInterface
    public void openExternal(String url) {
      runOnUiThread(() -> {
        try {
          // The string from the page is parsed as given; if no activity can take the intent,
          // startActivity throws and a toast is shown instead.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          // With component and selector cleared, the target is resolved only from the action, the
          // browsable category and the URI.
          intent.setComponent(null);
          intent.setSelector(null);
          startActivity(intent);
        } catch (Exception e) {
          Toast.makeText(MainActivity.this, "No se pudo abrir el anuncio.", Toast.LENGTH_SHORT).show();
        }
      });
    }

    @JavascriptInterface
    public boolean isApp() {
      return true;
    }
  }

  private void loadAndShowRewardedInterstitial(String adUnitId) {
    // Example: two quick requests send "loading" for the first and "failed" for the second,
    // because the flag stays true until onAdLoaded or onAdFailedToLoad clears it.
    if (rewardedInterstitialLoading) {
      emitRewardedAdResult("failed", 0, "", "Ya se está cargando un anuncio.");
      return;
    }

    rewardedInterstitialLoading = true;
    rewardedInterstitialEarned = false;
    emitRewardedAdResult("loading", 0, "", "");

    AdRequest adRequest = new AdRequest.Builder().build();
    RewardedInterstitialAd.load(MainActivity.this, adUnitId, adRequest,
        new RewardedInterstitialAdLoadCallback() {
          @Override
          public void onAdLoaded(RewardedInterstitialAd ad) {
            Log.d(TAG, "Rewarded interstitial loaded.");
            rewardedInterstitialLoading = false;
            rewardedInterstitialAd = ad;
            // The ad is shown as soon as it loads; no ad is kept for a later request.
            showLoadedRewardedInterstitial();
          }

          @Override
          public void onAdFailedToLoad(LoadAdError error) {
            Log.w(TAG, "Rewarded interstitial failed to load: " + error.getMessage());
            rewardedInterstitialLoading = false;
            rewardedInterstitialAd = null;
            emitRewardedAdResult("failed", 0, "", error.getMessage());
          }
        });
  }

  private void showLoadedRewardedInterstitial() {
    // Guards against the field being null when this runs; in that case the failure is reported and
    // nothing is shown.
    if (rewardedInterstitialAd == null) {
      emitRewardedAdResult("failed", 0, "", "El anuncio no está listo.");
      return;
    }

    rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        Log.d(TAG, "Rewarded interstitial dismissed.");
        rewardedInterstitialAd = null;
        // If the reward callback already set the flag, dismissal emits nothing more, so for one ad
        // the page gets "earned" or "closed_no_reward", not both.
        if (!rewardedInterstitialEarned) {
          emitRewardedAdResult("closed_no_reward", 0, "", "");
        }
      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError error) {
        Log.w(TAG, "Rewarded interstitial failed to show: " + error.getMessage());
        rewardedInterstitialAd = null;
        emitRewardedAdResult("failed", 0, "", error.getMessage());
      }

      @Override
      public void onAdShowedFullScreenContent() {
        Log.d(TAG, "Rewarded interstitial shown.");
        emitRewardedAdResult("shown", 0, "", "");
      }
    });

    // The amount and type sent to the page are taken from the rewardItem the ad passes in.
    rewardedInterstitialAd.show(MainActivity.this, rewardItem -> {
      rewardedInterstitialEarned = true;
      emitRewardedAdResult("earned", rewardItem.getAmount(), rewardItem.getType(), "");
    });
  }

  private void emitRewardedAdResult(String status, int amount, String rewardType, String message) {
    if (web == null) return;
    // JSONObject.quote turns each string into a quoted, escaped literal, and the && guard skips
    // the call if the page has no handler. For example, ("earned", 10, "coins", null) builds a
    // call with ("earned",10,"coins","").
    final String js = "window.__pokelikeRewardedAdResult && window.__pokelikeRewardedAdResult(" +
        JSONObject.quote(status) + "," +
        amount + "," +
        JSONObject.quote(rewardType == null ? "" : rewardType) + "," +
        JSONObject.quote(message == null ? "" : message) +
        ");";
    // Posting to the WebView runs evaluateJavascript on the UI thread, whichever thread emitted
    // the result.
    web.post(() -> web.evaluateJavascript(js, null));
  }
}
