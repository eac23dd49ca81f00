/*
 * Robolectric tests of MainActivity, which hosts the game in a full-screen WebView with a
 * JavaScript bridge named PokelikeApp. start brings the activity up to resumed, and attach reads
 * the activity and its WebView; attach must run again after recreate, because a new activity
 * replaces the old one. Bridge methods are invoked by reflection, as the page would call them. Ad
 * outcomes arrive through posted main-looper tasks and are read back by pageResults from the
 * scripts the activity evaluates in the WebView.
 */
package xyz.galvozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Has the ca-app-pub-digits/digits form that RewardedInterstitialAd.load accepts, so loads with
   * this id succeed.
   */
  private static final String GOOD_ID = "ca-app-pub-3940256099942544/5354046379";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    attach();
  }

  private void attach() {
    activity = controller.get();
    // Assumes the WebView is the first child of the content view; the cast fails otherwise.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Every argument is typed as String, so only bridge methods whose parameters are all Strings are
   * found, and passing no arguments looks up a parameterless method. A (String) null argument
   * still counts as one argument. setAccessible allows the call even when the bridge's class is
   * not public.
   */
  private Object call(String name, String... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("PokelikeApp");
    Class<?>[] types = new Class<?>[args.length];
    Arrays.fill(types, String.class);
    Method method = bridge.getClass().getMethod(name, types);
    method.setAccessible(true);
    return method.invoke(bridge, (Object[]) args);
  }

  /** The arguments of each result that reaches the page while the main looper runs. */
  private List<String> pageResults() {
    List<String> results = new ArrayList<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Results are compared by reference, so each new evaluation counts even when its text repeats
    // the previous one.
    String last = shadowOf(web).getLastEvaluatedJavascript();
    // Tasks run one at a time so that each evaluated script is seen; running them all at once
    // would leave only the last.
    while (!looper.isIdle()) {
      looper.runOneTask();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js != null && js != last) {
        // Keeps the text after the last '(' and drops the final two characters and all quotes. For
        // a script such as cb("shown,0,,") this gives shown,0,, so a result whose text contains
        // '(' would be cut short.
        results.add(js.substring(js.lastIndexOf('(') + 1, js.length() - 2).replace("\"", ""));
      }
      last = js;
    }
    return results;
  }

  /**
   * Clicking an AlertDialog button also dismisses it, which fires the ad's dismiss listener in
   * addition to any reward.
   */
  private void pressAdButton(int which) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
  }

  @Test
  public void startShowsTheGameFullScreenWithTheBridge() {
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" PokelikeApp"));
    assertTrue(shadowOf(web).getJavascriptInterface("PokelikeApp") != null);
    assertImmersive();
    assertEquals(activity.getString(R.string.server_url), shadowOf(web).getLastLoadedUrl());
  }

  /**
   * Undoes both settings that assertImmersive checks, so a later passing check proves the activity
   * set them again.
   */
  private void leaveImmersive() {
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
    activity.getWindow().setAttributes(params);
  }

  private void assertImmersive() {
    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
    assertTrue((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
  }

  @Test
  public void resumeAndFocusMakeTheWindowImmersiveAgain() {
    leaveImmersive();
    controller.pause().resume();
    assertImmersive();
    leaveImmersive();
    activity.onWindowFocusChanged(true);
    assertImmersive();
  }

  @Test
  public void backKeyGoesBackInThePageHistoryOnlyWhenItCan() {
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // With an empty history the back key must not reach goBack; its return value is not checked
    // here.
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    shadowOf(web).pushEntryToHistory("http://localhost:8080/a");
    shadowOf(web).pushEntryToHistory("http://localhost:8080/b");
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(web).getGoBackInvocations());
  }

  @Test
  public void recreationRestoresThePageInsteadOfReloading() {
    shadowOf(web).pushEntryToHistory("http://localhost:8080/level2");
    // recreate saves the instance state and builds a new activity, so the fields must be refreshed
    // by attach.
    controller.recreate();
    attach();
    assertEquals("http://localhost:8080/level2", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void isAppTellsThePageItRunsInTheApp() throws Exception {
    assertEquals(true, call("isApp"));
  }

  @Test
  public void exitAppFinishesTheActivity() throws Exception {
    call("exitApp");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void openExternalStartsABrowsableViewOrShowsAToast() throws Exception {
    call("openExternal", "https://example.com/offer");
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("https://example.com/offer"), intent.getData());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

    // A single null argument must start no activity and show only the toast.
    call("openExternal", (String) null);
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("No se pudo abrir el anuncio.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void rewardedInterstitialReportsRewardOrCloseToThePage() throws Exception {
    call("showRewardedInterstitial", GOOD_ID);
    // Each result has four comma-separated fields: a status, the reward amount and type, and a
    // message. "earned,1,reward," carries the amount 1 and the type "reward" that the dialog's
    // Watch button supplies.
    assertEquals(List.of("loading,0,,", "shown,0,,"), pageResults());
    pressAdButton(DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of("earned,1,reward,"), pageResults());

    call("showRewardedInterstitial", GOOD_ID);
    assertEquals(List.of("loading,0,,", "shown,0,,"), pageResults());
    pressAdButton(DialogInterface.BUTTON_NEGATIVE);
    // Close earns nothing, so dismissal is reported as closed_no_reward.
    assertEquals(List.of("closed_no_reward,0,,"), pageResults());
  }

  @Test
  public void rewardedInterstitialReportsEachFailure() throws Exception {
    // A blank id fails before any load starts, so no loading result appears and no dialog exists.
    call("showRewardedInterstitial", "  ");
    assertEquals(List.of("failed,0,,Ad Unit ID vacío."), pageResults());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    call("showRewardedInterstitial", "bad-id");
    assertEquals(List.of("loading,0,,", "failed,0,,No ad for ad unit id bad-id"), pageResults());

    // The second call comes while the first load is still queued, so it fails at once, before the
    // first load's shown result.
    call("showRewardedInterstitial", GOOD_ID);
    call("showRewardedInterstitial", GOOD_ID);
    assertEquals(List.of("loading,0,,", "failed,0,,Ya se está cargando un anuncio.", "shown,0,,"), pageResults());
    pressAdButton(DialogInterface.BUTTON_NEGATIVE);
    // Drains the closed result so that the next assertion sees only the new calls.
    pageResults();

    call("showRewardedInterstitial", GOOD_ID);
    // The activity is finishing before the queued load runs, so show reports the failure instead
    // of opening a dialog.
    call("exitApp");
    assertEquals(List.of("loading,0,,", "failed,0,,The activity is finishing."), pageResults());
  }
}
