/*
 * Builds and drives a settings card for the direct-list feature, and syncs, refreshes and repairs
 * that list's state. buildView and getState read settings from a shared cache, derive a
 * DirectCardState and lay out a header switch, a subtitle, a status line and an optional help
 * button. activate sends the subscription through Garledor.setRuDirect, parses the JSON reply into
 * an Answer and stores the list and an update via the host store. refresh and repairIfDamaged
 * serialize on the lock field. host, shownCheck and helpUrl hold different types depending on the
 * constructor, and each method casts them to the type it expects, so a method works only on a
 * panel built by the matching constructor.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;

import org.json.JSONObject;

import garledor.Garledor;

public final class ExtraPanel {
   /**
    * A MainActivity, SettingsStore or StateStore, depending on the constructor.
    */
   public final Object host;
   /**
    * In the activity constructor a method reference to ServiceLocator.shown that yields a Boolean
    * gating links; refresh instead reads an ItemList from it.
    */
   public final Supplier shownCheck;
   /**
    * A URL string in the activity constructor, otherwise a callback or an ActionDispatcher;
    * buildView reads it as a String and refresh as an ActionDispatcher.
    */
   public final Object helpUrl;
   /**
    * Monitor held by refresh and repairIfDamaged, so the two never interleave on one panel.
    */
   public final Object lock;

   public ExtraPanel(MainActivity activity) {
      MethodReference check = new MethodReference(0, ServiceLocator.INSTANCE, ServiceLocator.class, "shown", "shown()Z", 0, (byte)4);
      this.host = activity;
      this.shownCheck = (Supplier)check;
      this.helpUrl = TextFormats.buildUrl("https://vpn-service.example", "/help/ru-direct");
      SubscriptionStatus status = new SubscriptionStatus();
      status.value = -1;
      this.lock = status;
   }

   public static final ConnectParams fromConfig(Settings settings) {
      Boolean accepted = VpnHelper.equalsNullSafe(settings.status, "accepted");
      Long expiresAt = settings.expiresAt;
      return new ConnectParams(accepted, expiresAt);
   }

   public final Answer activate(SubscriptionClient subStore, String subUrl, Long expiresAt) {
      SettingsStore settingsStore = (SettingsStore)this.host;
      byte[] ekPublic = (byte[])subStore.transport;
      String baseUrl = (String)subStore.baseUrl;
      // These getClass() calls act as null checks: a null value throws NullPointerException here
      // rather than later.
      baseUrl.getClass();
      String response = Garledor.setRuDirect(ekPublic, baseUrl, "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6cZMQ53xhwKDOsdEpgJra_nADnUM71TnYfVMvKwcJMPW4S37qp9yNElnwNoTVmUD9zPjyyf-7JyjfS1sNO-7WQ", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBXb8_fmAdBC7aLPWT09U5eXQol6jOCEVZB79X93emWp_H-EaN0_jmub013gvkKhtBAVXujdTixpeceP72mRkjw", subUrl);
      response.getClass();

      Answer status;
      try {
         JSONObject json = new JSONObject(response);
         String keyOjb = json.optString("status");
         keyOjb.getClass();
         String reasonOjb = json.optString("reason");
         reasonOjb.getClass();
         status = VpnHelper.buildStatus(keyOjb, reasonOjb, json.optLong("expiresAt"), json.has("state") ? json.getString("state") : null);
      } catch (Exception e) {
         // Any parse failure becomes an Answer with empty key and reason and expiry 0; its key is
         // not "accepted", so it takes the else branch below.
         status = VpnHelper.buildStatus("", "", 0L, null);
      }

      // A non-null extra on the answer replaces the base URL kept in the rebuilt client; otherwise
      // the original base URL is reused.
      String extra = status.extra;
      if (extra != null) {
         baseUrl = extra;
      }

      SubscriptionClient normalizedStore = new SubscriptionClient(ekPublic, (String)subStore.settings, baseUrl);
      ActionDispatcher update = new ActionDispatcher(status, expiresAt, (byte)10);
      // Accepted: the list is written before the update, and a write failure propagates. Otherwise
      // the update is applied first and the list write is attempted afterwards, with failures
      // swallowed.
      if (status.key.equals("accepted")) {
         settingsStore.saveDirectList(normalizedStore);
         settingsStore.saveUpdate(update);
      } else {
         settingsStore.applyUpdate(update);

         try {
            settingsStore.saveDirectList(normalizedStore);
         } catch (Exception e) {
            // the list could not be written: drop the stale file instead
            try {
               Context context = settingsStore.context;
               context.getClass();
               (new AtomicFile(new File(context.getNoBackupFilesDir(), "ru-direct.list"))).delete();
            } catch (Exception ignored) {
            }
         }
      }

      return status;
   }

   public final void resetPending() {
      StateStore store = (StateStore)this.host;
      // ready is cleared under the owner's lock, the same monitor other state changes hold.
      synchronized(store.owner.lock) {
         store.ready = false;
      }
   }

   /**
    * Callable from any panel whose host is a MainActivity; settings come from the same cache
    * buildView uses.
    */
   public final DirectCardState getState() {
      PatternHolder pattern = RuDirectCodec.reasonPattern;
      Context context = ((MainActivity)this.host).getApplicationContext();
      context.getClass();
      // Double-checked cache: the unlocked read is repeated under VpnHelper.lock so only one
      // caller parses the file, and a read failure hands null bytes to parseSettings.
      Settings settings = VpnHelper.settingsCache;
      if (settings == null) {
         synchronized(VpnHelper.lock) {
            Settings cached = VpnHelper.settingsCache;
            Settings loaded;
            if (cached == null) {
               byte[] bytes;
               try {
                  Context appContext = context.getApplicationContext();
                  appContext.getClass();
                  bytes = VpnHelper.getSettingsFile(appContext).readFully();
               } catch (Exception e) {
                  bytes = null;
               }

               loaded = RuDirectCodec.parseSettings(bytes);
               VpnHelper.settingsCache = loaded;
            } else {
               loaded = cached;
            }

            settings = loaded;
         }
      }

      boolean strict = VpnHelper.privateDnsActive;
      // Epoch seconds, the unit isAcceptedAt is checked against.
      long nowSec = System.currentTimeMillis() / 1000L;
      Object appStateLock = AppState.lock;
      Context stateContext = ((MainActivity)this.host).getApplicationContext();
      stateContext.getClass();
      boolean abroad = AppState.isEnabled(stateContext);
      // Checks run in priority order: an unavailable feature is HIDDEN even with the abroad mode
      // on, and a disabled one shows OFF even while private DNS is active.
      return !settings.available ? DirectCardState.HIDDEN : (abroad ? DirectCardState.ABROAD_ON : (!settings.enabled ? DirectCardState.OFF : (strict ? DirectCardState.STRICT_DNS : (!RuDirectCodec.isAcceptedAt(settings, nowSec) ? DirectCardState.LIST_MISSING : DirectCardState.ON))));
   }

   /**
    * Does nothing unless shownCheck yields true; if no activity can open the link, a short
    * err_browser toast is shown instead.
    */
   public final void openLink(String url) {
      Activity activity = (MainActivity)this.host;
      if ((Boolean)this.shownCheck.get()) {
         try {
            activity.startActivity((new Intent("android.intent.action.VIEW", Uri.parse(url))).addCategory("android.intent.category.BROWSABLE"));
         } catch (Exception e) {
            Toast.makeText((Context)activity, R.string.err_browser, 0).show();
         }
      }

   }

   public final RefreshResult refresh(Supplier repair) throws AuthException {
      RefreshResult account;
      synchronized(this.lock) {
         // True when the stored state is empty at entry; only then does a missing fetch result go
         // to the repair path.
         boolean retried = ((StateStore)this.host).readState().length == 0;
         String config = null;

         // Each failure breaks out of this block with an "error" result, so every path assigns
         // account before the lock is released.
         done: {
            ItemList items;
            try {
               items = (ItemList)((MethodReference)this.shownCheck).get();
            } catch (Exception e) {
               account = this.buildResult(null, "error");
               break done;
            }

            PackageAnswer result;
            try {
               result = ((PackageReader)((ActionDispatcher)this.helpUrl).transform(items)).fetch();
            } catch (Exception e) {
               account = this.buildResult(null, "error");
               break done;
            }

            // A null result or a deviceId of "none" counts as no usable result.
            if (result != null && !result.deviceId.equals("none")) {
               // Servers come first; nonempty rules follow a "#wpn-reserve" line, e.g. servers [a,
               // b] and rules [r] give "a\nb\n#wpn-reserve\nr".
               String joined = ListUtil.joinToString(ListUtil.plus(result.serverList, result.ruleList.isEmpty() ? Empty.INSTANCE : ListUtil.plus(VpnHelper.singletonListOf("#wpn-reserve"), result.ruleList)), "\n", null, 62);
               if (!result.serverList.isEmpty()) {
                  String summary = Garledor.summary(joined);
                  summary.getClass();
                  // The joined text becomes the config only when servers exist and
                  // Garledor.summary does not start with "error"; otherwise config stays null but
                  // the deviceId is still returned.
                  if (!summary.startsWith("error")) {
                     config = joined;
                  }
               }

               account = this.buildResult(config, result.deviceId);
            } else if (!retried) {
               account = this.buildResult(null, "error");
            } else {
               // Repair path: an entry with a tag gives "error"; otherwise the repair supplier's
               // string feeds a DeferredTask run through an ApiTask, whose result is returned.
               StateStore store = (StateStore)this.host;
               store.getClass();
               KindedTask task = new KindedTask(store, (byte)3);
               ServerEntry entry = (ServerEntry)store.owner.submitTransform(store, new ActionDispatcher(store, task, (byte)9));
               if (entry.tag != null) {
                  account = this.buildResult(null, "error");
               } else {
                  String repaired = (String)repair.get();
                  StateStore lockedStore = (StateStore)this.host;
                  DeferredTask repairTask = new DeferredTask(repaired, this, entry);
                  lockedStore.getClass();
                  account = (RefreshResult)lockedStore.owner.submitTransform(lockedStore, new ApiTask(entry, lockedStore, repairTask, (byte)5));
               }
            }
         }
      }

      return account;
   }

   /**
    * Pairs config and the sub label with the ServerEntry read through the owner at build time.
    */
   public final RefreshResult buildResult(String config, String sub) throws AuthException {
      StateStore store = (StateStore)this.host;
      store.getClass();
      KindedTask task = new KindedTask(store, (byte)3);
      ServerEntry entry = (ServerEntry)store.owner.submitTransform(store, new ActionDispatcher(store, task, (byte)9));
      return new RefreshResult(config, sub, true, store, entry);
   }

   /**
    * Acts only for accepted settings: a null list load yields reason "missing", a thrown one
    * "damaged", and either reason is applied as an update and reported as true.
    */
   public final boolean repairIfDamaged() {
      boolean repaired;
      synchronized(this.lock) {
         boolean accepted = VpnHelper.equalsNullSafe(((SettingsStore)this.host).getSettings().status, "accepted");
         repaired = false;
         if (accepted) {
            String reason;
            try {
               if (((SettingsStore)this.host).loadDirectList() == null) {
                  reason = "missing";
               } else {
                  reason = null;
               }
            } catch (Exception e) {
               reason = "damaged";
            }

            if (reason != null) {
               ((SettingsStore)this.host).applyUpdate(new MultiFunction(reason, (byte)4));
            }

            if (reason != null) {
               repaired = true;
            }
         }
      }

      return repaired;
   }

   public final LinearLayout buildView(final ViewFactory f) {
      f.getClass();
      Context ctx = ((MainActivity)this.host).getApplicationContext();
      ctx.getClass();
      // Loaded the same way as in getState; buildView reuses it for the switch's checked state.
      Settings settings = VpnHelper.settingsCache;
      String moreUrl = null;
      if (settings == null) {
         synchronized(VpnHelper.lock) {
            settings = VpnHelper.settingsCache;
            if (settings == null) {
               PatternHolder pattern = RuDirectCodec.reasonPattern;
               byte[] bytes = null;
               try {
                  Context appContext = ctx.getApplicationContext();
                  appContext.getClass();
                  bytes = VpnHelper.getSettingsFile(appContext).readFully();
               } catch (Exception e) {
                  // unreadable settings are decoded as missing
               }

               settings = RuDirectCodec.parseSettings(bytes);
               VpnHelper.settingsCache = settings;
            }
         }
      }

      DirectCardState state = this.getState();
      // Returns null so the caller can leave the card out.
      if (state == DirectCardState.HIDDEN) {
         return null;
      }

      LinearLayout card = f.createCard();
      String title = ((MainActivity)this.host).getString(R.string.ru_direct_title);
      title.getClass();
      LinearLayout headerRow = new LinearLayout((MainActivity)this.host);
      // 16 is Gravity.CENTER_VERTICAL; -2 and -1 below are WRAP_CONTENT and MATCH_PARENT.
      headerRow.setGravity(16);
      headerRow.addView(ViewFactory.labelText(f, title, TextStyle.HEADLINE, 0, 12), new LinearLayout.LayoutParams(0, -2, 1.0F));
      Switch swRuDirect = new Switch((MainActivity)this.host);
      // Checked only when enabled and not in abroad mode, where it is also dimmed and disabled;
      // setSaveEnabled(false) keeps Android's view-state restore from overwriting this value.
      swRuDirect.setChecked(settings.enabled && state != DirectCardState.ABROAD_ON);
      swRuDirect.setSaveEnabled(false);
      swRuDirect.setContentDescription(title);
      ViewFactory.setEnabledWithDim(swRuDirect, state != DirectCardState.ABROAD_ON);
      swRuDirect.setOnClickListener(new RuDirectSwitchListener(swRuDirect, this));
      ViewGroup.MarginLayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
      lp.setMarginStart(f.dp(12.0F));
      headerRow.addView(swRuDirect, lp);
      card.addView(headerRow, new LinearLayout.LayoutParams(-1, -2));
      String subtitle = ((MainActivity)this.host).getString(R.string.ru_direct_subtitle);
      subtitle.getClass();
      TextView subtitleView = ViewFactory.labelText(f, subtitle, TextStyle.SMALL, 0, 12);
      int subtitleMargin = f.dp(4.0F);
      LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
      subtitleParams.topMargin = subtitleMargin;
      card.addView(subtitleView, subtitleParams);
      Number statusRes;
      // These cases depend on DirectCardState's declaration order, so reordering the enum changes the
      // mapping. OFF and the remaining states get no status line.
      switch (state.ordinal()) {
         case 2:
            statusRes = R.string.ru_direct_status_on;
            break;
         case 3:
            statusRes = R.string.ru_direct_status_list_missing;
            break;
         case 4:
            statusRes = R.string.ru_direct_status_private_dns;
            break;
         case 5:
            statusRes = R.string.ru_direct_status_abroad_on;
            break;
         default:
            statusRes = null;
      }

      if (statusRes != null) {
         int statusTextRes = statusRes.intValue();
         boolean statusOn = state == DirectCardState.ON;
         // Only ON uses the accent colour.
         int statusColor = statusOn ? R.color.ui_accent_text : R.color.ui_text_2;
         String statusText = ((MainActivity)this.host).getString(statusTextRes);
         statusText.getClass();
         TextView statusView = ViewFactory.labelText(f, statusText, TextStyle.BODY, statusColor, 4);
         int statusMargin = f.dp(8.0F);
         LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
         statusParams.topMargin = statusMargin;
         card.addView(statusView, statusParams);
      }

      String it = (String)this.helpUrl;
      // The help button appears only when helpUrl holds a string and shownCheck yields true; its
      // tap goes through MultiTask with that URL.
      if (it != null && (Boolean)this.shownCheck.get()) {
         moreUrl = it;
      }

      if (moreUrl != null) {
         String moreText = ((MainActivity)this.host).getString(R.string.ru_direct_more);
         moreText.getClass();
         View btnMore = f.styledButton(moreText, ButtonStyle.TEXT, new MultiTask(this, moreUrl, (byte)5));
         btnMore.setPadding(0, btnMore.getPaddingTop(), f.dp(12.0F), btnMore.getPaddingBottom());
         LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(-2, -2);
         // 8388611 is Gravity.START.
         moreParams.gravity = 8388611;
         card.addView(btnMore, moreParams);
      }

      return card;
   }

   /**
    * Panel over a SettingsStore, for activate and repairIfDamaged; it gets its own lock.
    */
   public ExtraPanel(SettingsStore store, ScheduleAction scheduleAction, Supplier supplier, Supplier callback) {
      this.host = store;
      this.shownCheck = supplier;
      this.helpUrl = callback;
      this.lock = new Object();
   }

   /**
    * Panel over a StateStore, for refresh and resetPending; the dispatcher turns fetched items
    * into a PackageReader.
    */
   public ExtraPanel(StateStore store, MethodReference supplier, ActionDispatcher dispatcher) {
      store.getClass();
      this.host = store;
      this.shownCheck = supplier;
      this.helpUrl = dispatcher;
      this.lock = new Object();
   }
}
