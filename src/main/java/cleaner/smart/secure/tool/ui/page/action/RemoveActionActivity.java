/*
 * Shows a transparent-backed prompt whose tips text contains a random number from 1 to 20,
 * coloured red. The confirm button routes through SplashActivity to the clean screen. The cancel
 * button only closes the prompt. initView sets the app's splash-open flag to false and onDestroy
 * sets it back to true, so the flag stays false while this screen exists. Every resume broadcasts
 * "REMOVE_VIEW_SHOW" and cancels notification 203. Views are reached through findCachedView, which
 * remembers each one by its id.
 */
package cleaner.smart.secure.tool.ui.page.action;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import cleaner.smart.secure.tool.CleanApp;
import cleaner.smart.secure.tool.R;
import cleaner.smart.secure.tool.ui.page.clean.CleanActivity;
import cleaner.smart.secure.tool.ui.page.splash.SplashActivity;
import ui.ViewIds;
import java.util.LinkedHashMap;
import java.util.Map;
import app.ads.Analytics;
import base.BaseActivity;
import kotlin.random.Random;

public final class RemoveActionActivity extends BaseActivity {
  /**
   * Views already found, keyed by resource id and filled on demand by findCachedView.
   */
  public Map<Integer, View> views = new LinkedHashMap<>();

  /**
   * Logs step "2" of the event that initView logs as "1". It then starts SplashActivity with the
   * "PushMsg" extra set to CleanActivity's simple name, and finishes so this prompt is not left
   * behind on the back stack.
   */
  private static final void onRemoveConfirmClick(RemoveActionActivity removeActionActivity, View view) {
    Analytics.Companion.logEvent("TO_REMOVE", "2");
    Intent intent = new Intent(removeActionActivity, SplashActivity.class);
    intent.putExtra("PushMsg", CleanActivity.class.getSimpleName());
    removeActionActivity.startActivity(intent);
    removeActionActivity.finish();
  }

  private static final void onCancelClick(RemoveActionActivity removeActionActivity, View view) {
    removeActionActivity.finish();
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_package_remove;
  }

  @Override
  public void initView(Bundle bundle) {
    Analytics.Companion.logEvent("TO_REMOVE", "1");
    // Paired with onDestroy, which restores the flag to true.
    CleanApp.Companion.setSplashOpen(false);
    Window window = getWindow();
    if (window != null) {
      View decorView = window.getDecorView();
      if (decorView != null) {
        // A transparent background lets whatever lies behind the window show around the
        // layout.
        decorView.setBackgroundColor(Color.TRANSPARENT);
      }
    }
    // Bounds are inclusive: a draw of 7 yields "7", which replaces the placeholder in the tips
    // format string.
    String number = String.valueOf(RangesKt.random(new IntRange(1, 20), Random.Default));
    String string = getString(R.string.package_remove_tips);
    String format = String.format(string, number);
    // The layout must contain removeTips; if it does not, findCachedView returns null and setText
    // fails.
    TextView textView = (TextView) findCachedView(ViewIds.removeTips);
    // Colour the random number inside the tips text
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(format);
    // The span starts at the first match of the digits, so the tips string needs a format
    // placeholder. Without one, indexOf yields -1 and setSpan throws.
    spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.junk_red)), format.indexOf(number), format.indexOf(number) + number.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    textView.setText(spannableStringBuilder);
    findCachedView(ViewIds.removeClean).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        RemoveActionActivity.onRemoveConfirmClick(RemoveActionActivity.this, view);
      }
    });
    findCachedView(ViewIds.removeCancel).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        RemoveActionActivity.onCancelClick(RemoveActionActivity.this, view);
      }
    });
  }

  // Looks a view up once and caches it by id
  public View findCachedView(int id) {
    View findViewById;
    Map<Integer, View> map = this.views;
    View view = map.get(Integer.valueOf(id));
    // Only a non-null result is stored, so an id that is absent from the layout is searched again
    // on every call and keeps returning null.
    if (view == null && (findViewById = findViewById(id)) != null) {
      map.put(Integer.valueOf(id), findViewById);
      return findViewById;
    }
    return view;
  }

  @Override
  protected void onDestroy() {
    CleanApp.Companion.setSplashOpen(true);
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every return to the foreground, not only the first, so the broadcast may be sent
    // many times and notification 203 is cleared each time.
    sendBroadcast(new Intent("REMOVE_VIEW_SHOW"));
    NotificationManagerCompat.from(this).cancel(203);
  }
}
