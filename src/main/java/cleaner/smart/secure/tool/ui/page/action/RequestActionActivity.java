/*
 * Builds a reminder card from the "ACTION_TYPE" extra. handleIntent logs that action with "1",
 * cancels the notification id tied to it, and fills in the icon, title, body and button text. It
 * then binds the button to a handler that logs the same action with "2", opens the matching screen
 * and finishes. handleIntent runs from initView for the launching intent and again from
 * onNewIntent, so a reused instance is refilled in place. The splash-open flag is set to false on
 * each resume and true on destroy.
 */
package cleaner.smart.secure.tool.ui.page.action;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import cleaner.smart.secure.tool.CleanApp;
import cleaner.smart.secure.tool.R;
import cleaner.smart.secure.tool.ui.page.battery.BatteryActivity;
import cleaner.smart.secure.tool.ui.page.clean.CleanActivity;
import cleaner.smart.secure.tool.ui.page.function.FunctionActivity;
import cleaner.smart.secure.tool.ui.page.secure.SecureActivity;
import ui.ViewIds;
import java.util.LinkedHashMap;
import java.util.Map;
import app.ads.Analytics;
import base.BaseActivity;

public final class RequestActionActivity extends BaseActivity {
  /**
   * Views already found, keyed by resource id and filled on demand by findCachedView.
   */
  public Map<Integer, View> views = new LinkedHashMap<>();

  /**
   * All five action handlers follow this shape. Each logs step "2" under the action name that
   * opened the card, starts its target screen, then finishes this one so the card does not stay on
   * the back stack.
   */
  private static final void onCleanAction(String action, RequestActionActivity requestActionActivity, View view) {
    Analytics.Companion.logEvent(action, "2");
    Intent intent = new Intent(requestActionActivity, CleanActivity.class);
    requestActionActivity.startActivity(intent);
    requestActionActivity.finish();
  }

  private static final void onBatteryAction(String action, RequestActionActivity requestActionActivity, View view) {
    Analytics.Companion.logEvent(action, "2");
    Intent intent = new Intent(requestActionActivity, BatteryActivity.class);
    requestActionActivity.startActivity(intent);
    requestActionActivity.finish();
  }

  /**
   * Booster and cooler both open FunctionActivity; only the "FUNCTION_TYPE" extra tells that
   * screen which function to show.
   */
  private static final void onBoosterAction(String action, RequestActionActivity requestActionActivity, View view) {
    Analytics.Companion.logEvent(action, "2");
    Intent intent = new Intent(requestActionActivity, FunctionActivity.class);
    intent.putExtra("FUNCTION_TYPE", "FUNCTION_BOOSTER");
    requestActionActivity.startActivity(intent);
    requestActionActivity.finish();
  }

  private static final void onCoolerAction(String action, RequestActionActivity requestActionActivity, View view) {
    Analytics.Companion.logEvent(action, "2");
    Intent intent = new Intent(requestActionActivity, FunctionActivity.class);
    intent.putExtra("FUNCTION_TYPE", "FUNCTION_COOLER");
    requestActionActivity.startActivity(intent);
    requestActionActivity.finish();
  }

  private static final void onVpnAction(String action, RequestActionActivity requestActionActivity, View view) {
    Analytics.Companion.logEvent(action, "2");
    Intent intent = new Intent(requestActionActivity, SecureActivity.class);
    requestActionActivity.startActivity(intent);
    requestActionActivity.finish();
  }

  private static final void onCloseClick(RequestActionActivity requestActionActivity, View view) {
    requestActionActivity.finish();
  }

  private final void handleIntent(Intent intent) {
    // A null intent or a missing extra returns early, leaving the layout's default content and no
    // listener on the action button.
    String stringExtra = intent == null ? null : intent.getStringExtra("ACTION_TYPE");
    if (stringExtra == null) {
      return;
    }
    // Logged before the switch, so an unrecognised type is still counted even though the default
    // branch changes nothing on screen.
    Analytics.Companion.logEvent(stringExtra, "1");
    // Each recognised type cancels its own notification id: TO_CLEAN 201, TO_BATTERY 202,
    // TO_BOOSTER 205, TO_COOLER 206, TO_VPN 207.
    switch (stringExtra) {
      case "TO_CLEAN": {
        NotificationManagerCompat.from(this).cancel(201);
        ((ImageView) findCachedView(ViewIds.noticeIcon)).setImageResource(R.mipmap.ic_result_clean);
        ((TextView) findCachedView(ViewIds.noticeTitle)).setText(getString(R.string.phone_cleaner));
        ((TextView) findCachedView(ViewIds.noticeContent)).setText(getString(R.string.fast_your_phone));
        // Every case reuses the same button view; setOnClickListener replaces any listener set by
        // an earlier intent, so only the latest action responds.
        int actionId = ViewIds.noticeAction;
        ((TextView) findCachedView(actionId)).setText(getString(R.string.speed_up));
        ((TextView) findCachedView(actionId)).setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            // stringExtra is captured here, so the click logs the action that built this card even
            // if another intent arrives later.
            RequestActionActivity.onCleanAction(stringExtra, RequestActionActivity.this, view);
          }
        });
        break;
      }
      case "TO_COOLER": {
        NotificationManagerCompat.from(this).cancel(206);
        ((ImageView) findCachedView(ViewIds.noticeIcon)).setImageResource(R.mipmap.ic_main_cooler);
        ((TextView) findCachedView(ViewIds.noticeTitle)).setText(getString(R.string.cpu_cooler));
        ((TextView) findCachedView(ViewIds.noticeContent)).setText(getString(R.string.notice_cpu_cooler));
        int actionId = ViewIds.noticeAction;
        ((TextView) findCachedView(actionId)).setText(getString(R.string.go));
        ((TextView) findCachedView(actionId)).setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            RequestActionActivity.onCoolerAction(stringExtra, RequestActionActivity.this, view);
          }
        });
        break;
      }
      case "TO_VPN": {
        NotificationManagerCompat.from(this).cancel(207);
        ((ImageView) findCachedView(ViewIds.noticeIcon)).setImageResource(R.mipmap.shield);
        ((TextView) findCachedView(ViewIds.noticeTitle)).setText(getString(R.string.vpn));
        ((TextView) findCachedView(ViewIds.noticeContent)).setText(getString(R.string.notice_vpn));
        int actionId = ViewIds.noticeAction;
        ((TextView) findCachedView(actionId)).setText(getString(R.string.protect_now));
        ((TextView) findCachedView(actionId)).setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            RequestActionActivity.onVpnAction(stringExtra, RequestActionActivity.this, view);
          }
        });
        break;
      }
      case "TO_BATTERY": {
        // Only the battery case also sends a broadcast, and it does so before cancelling its
        // notification.
        sendBroadcast(new Intent("BATTERY_VIEW_SHOW"));
        NotificationManagerCompat.from(this).cancel(202);
        ((ImageView) findCachedView(ViewIds.noticeIcon)).setImageResource(R.mipmap.battery);
        ((TextView) findCachedView(ViewIds.noticeTitle)).setText(getString(R.string.battery_saver));
        ((TextView) findCachedView(ViewIds.noticeContent)).setText(getString(R.string.notice_battery_saver));
        int actionId = ViewIds.noticeAction;
        ((TextView) findCachedView(actionId)).setText(getString(R.string.save_now));
        ((TextView) findCachedView(actionId)).setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            RequestActionActivity.onBatteryAction(stringExtra, RequestActionActivity.this, view);
          }
        });
        break;
      }
      case "TO_BOOSTER": {
        NotificationManagerCompat.from(this).cancel(205);
        ((ImageView) findCachedView(ViewIds.noticeIcon)).setImageResource(R.mipmap.rocket);
        ((TextView) findCachedView(ViewIds.noticeTitle)).setText(getString(R.string.phone_booster));
        ((TextView) findCachedView(ViewIds.noticeContent)).setText(getString(R.string.notice_phone_booster));
        int actionId = ViewIds.noticeAction;
        ((TextView) findCachedView(actionId)).setText(getString(R.string.go));
        ((TextView) findCachedView(actionId)).setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            RequestActionActivity.onBoosterAction(stringExtra, RequestActionActivity.this, view);
          }
        });
        break;
      }
      default:
        break;
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_notice_reminder;
  }

  @Override
  public void initView(Bundle bundle) {
    // initView handles only the first intent; later ones reach handleIntent through onNewIntent.
    handleIntent(getIntent());
    ((ImageView) findCachedView(ViewIds.noticeClose)).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        RequestActionActivity.onCloseClick(RequestActionActivity.this, view);
      }
    });
  }

  // Looks a view up once and caches it by id
  public View findCachedView(int id) {
    View findViewById;
    Map<Integer, View> map = this.views;
    View view = map.get(Integer.valueOf(id));
    // Only a non-null result is stored, so a missing id is searched again on every call.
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
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Without this, an intent delivered to an existing instance would leave the previous card's
    // content and listener in place.
    handleIntent(intent);
  }

  @Override
  protected void onResume() {
    // The flag is cleared on every resume, not only once at creation as RemoveActionActivity does;
    // onDestroy sets it back to true.
    CleanApp.Companion.setSplashOpen(false);
    super.onResume();
  }
}
