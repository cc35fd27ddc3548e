package cleaner.smart.secure.tool.ui.page.action;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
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
import kotlin.text.StringsKt;
import ui.ViewIds;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import app.ads.Analytics;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import base.BaseActivity;
import kotlin.random.Random;

public final class RemoveActionActivity extends BaseActivity {
  public Map<Integer, View> views = new LinkedHashMap();

  /**
   * Confirm goes through SplashActivity rather than opening CleanActivity directly. The target is
   * passed as the simple class name in "PushMsg", so renaming CleanActivity changes the value the
   * splash screen receives.
   */
  private static final void onRemoveConfirmClick(RemoveActionActivity removeActionActivity, View view) {
    Intrinsics.checkNotNullParameter(removeActionActivity, "this$0");
    // Step 2 of "TO_REMOVE" marks the confirm tap. Step 1 is logged when the screen is set up.
    Analytics.Companion.logEvent("TO_REMOVE", String.valueOf(2));
    Intent intent = new Intent(removeActionActivity, SplashActivity.class);
    intent.putExtra("PushMsg", CleanActivity.class.getSimpleName());
    removeActionActivity.startActivity(intent);
    removeActionActivity.finish();
  }

  private static final void onCancelClick(RemoveActionActivity removeActionActivity, View view) {
    Intrinsics.checkNotNullParameter(removeActionActivity, "this$0");
    removeActionActivity.finish();
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_package_remove;
  }

  @Override
  public void initView(Bundle bundle) {
    Analytics.Companion.logEvent("TO_REMOVE", String.valueOf(1));
    // Cleared here and set back to true in onDestroy, so the flag stays false for as long as this
    // screen exists.
    CleanApp.Companion.setSplashOpen(false);
    Window window = getWindow();
    if (window != null) {
      View decorView = window.getDecorView();
      if (decorView != null) {
        // Colour 0 is fully transparent, so whatever lies behind the window shows around the
        // layout.
        decorView.setBackgroundColor(0);
      }
    }
    // The number shown is random. It is drawn from the range 1..20 each time the screen is set up
    // and is not measured from the device.
    String valueOf = String.valueOf(RangesKt.random(new IntRange(1, 20), Random.Default));
    StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
    String string = getString(R.string.package_remove_tips);
    Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.package_remove_tips)");
    String format = String.format(string, Arrays.copyOf(new Object[]{valueOf}, 1));
    Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
    TextView textView = (TextView) findCachedView(ViewIds.removeTips);
    // Colour the random number inside the tips text
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(format);
    // Flag 34 is SPAN_EXCLUSIVE_INCLUSIVE. The span starts at the first match of the digits, so
    // the tips string needs a format placeholder. Without one, indexOf yields -1 and setSpan
    // throws.
    spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.junk_red)), StringsKt.indexOf(format, valueOf, 0, false), StringsKt.indexOf(format, valueOf, 0, false) + valueOf.length(), 34);
    textView.setText(spannableStringBuilder);
    ((TextView) findCachedView(ViewIds.removeClean)).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        RemoveActionActivity.onRemoveConfirmClick(RemoveActionActivity.this, view);
      }
    });
    ((TextView) findCachedView(ViewIds.removeCancel)).setOnClickListener(new View.OnClickListener() {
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
    // A view that is not found is not cached. A later call looks it up again and returns null
    // until the view exists.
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
    // Sent on every resume, not only the first, and notification 203 is cancelled each time as
    // well.
    sendBroadcast(new Intent("REMOVE_VIEW_SHOW"));
    NotificationManagerCompat.from(this).cancel(203);
  }
}
