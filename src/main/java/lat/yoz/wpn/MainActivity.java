/*
 * Hosts the app's main screen: onCreate builds a MainScreen controller wired to connect and
 * disconnect callbacks, and the lifecycle methods start and stop its status poller and refresh it.
 * VIEW intents are parsed into an activation code and placed in the bot code field. A pending
 * account id survives recreation through the saved-instance bundle. It becomes a CONNECT start of
 * WpnVpnService only after the result for request code 1 comes back OK and AccountState.sequence
 * still matches the id.
 */
package lat.yoz.wpn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import unnamed.VpnConnectAction;
import unnamed.AccountState;
import unnamed.StatelessDispatcher;
import unnamed.ActivationCodes;
import unnamed.AppExecutors;
import unnamed.ConnectParams;
import unnamed.DebugLog;
import unnamed.DialogController;
import unnamed.DialogRegistry;
import unnamed.FunnelEvent;
import unnamed.HomeTab;
import unnamed.ListUtil;
import unnamed.LocaleUtil;
import unnamed.MainScreen;
import unnamed.MethodReference;
import unnamed.ExtraPanel;
import unnamed.SealedAccountStore;
import unnamed.ServiceLocator;
import unnamed.FunnelReporter;
import unnamed.StatusPoller;
import unnamed.StringUtils;
import unnamed.UninitializedThrower;
import unnamed.VpnHelper;
import unnamed.WindowUtils;

public final class MainActivity extends Activity {
    /**
     * Null until onCreate finishes. onDestroy marks it dead through formsHidden rather than
     * clearing it, so callers check both.
     */
    public MainScreen controller;
    /**
     * The account waiting for VPN consent. Set from the saved bundle, cleared once the connection
     * starts or the sequence is released.
     */
    public Long pendingAccountId;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final UninitializedThrower pendingTask = new UninitializedThrower();

    /**
     * Returns early unless this is a VIEW intent. resolve ends up null when there is no data or
     * the data does not match BLANK_PATTERN, and then the intent is left alone.
     * ConnectParams(null, null) means the link was rejected, and a non-null first value carries
     * the normalized code.
     */
    public final void handleIntent(Intent intent) {
        if (intent != null && VpnHelper.equalsNullSafe(intent.getAction(), "android.intent.action.VIEW")) {
            // Skip intents relaunched from history.
            if ((intent.getFlags() & 0x100000) == 0) {
                String dataString = intent.getDataString();
                String formatted = null;
                ConnectParams resolve;
                // Each failure sets resolve and breaks out of this labeled block, so the code
                // after it sees one result either way.
                parse: {
                    if (dataString != null) {
                        if (((Pattern) ActivationCodes.BLANK_PATTERN.pattern).matcher(dataString).find()) {
                            // Links over 2048 characters are rejected before any URI parsing.
                            if (dataString.length() > 2048) {
                                resolve = new ConnectParams(null, null);
                            } else {
                                URI uri;
                                try {
                                    uri = new URI(dataString);
                                } catch (Exception e) {
                                    resolve = new ConnectParams(null, null);
                                    break parse;
                                }
                                // Only root-path links carrying exactly one "c" parameter hold a code.
                                if (!ListUtil.listOf(new String[]{"", "/"}).contains(uri.getRawPath())) {
                                    resolve = new ConnectParams(null, null);
                                } else {
                                    String rawQuery = uri.getRawQuery();
                                    // For "?c=AB%20CD&x=1" the pieces are "c=AB%20CD" and "x=1".
                                    // Only the first has the key "c", so it is the single match.
                                    Iterable params = StringUtils.split(rawQuery == null ? "" : rawQuery, new char[]{'&'}, 6);
                                    ArrayList<Object> matches = new ArrayList<>();
                                    for (Object param : params) {
                                        if (StringUtils.substringBefore((String) param, '=').equals("c")) {
                                            matches.add(param);
                                        }
                                    }
                                    // Zero or several "c" parameters, for example "c=1&c=2", give
                                    // no code, so a link never picks between them.
                                    String codeParam = (String) (matches.size() == 1 ? matches.get(0) : null);
                                    if (codeParam != null) {
                                        int indexOf = codeParam.indexOf('=', 0);
                                        // A parameter with no '=' yields an empty value. Otherwise
                                        // "c=AB%20CD" gives "AB%20CD", which decodes to "AB CD"
                                        // before normalizing.
                                        String encoded = indexOf == -1 ? "" : codeParam.substring(indexOf + 1, codeParam.length());
                                        String decoded;
                                        try {
                                            decoded = URLDecoder.decode(encoded, "UTF-8");
                                        } catch (Exception e) {
                                            resolve = new ConnectParams(null, null);
                                            break parse;
                                        }
                                        resolve = new ConnectParams(ActivationCodes.normalizeCode(decoded), null);
                                    } else {
                                        resolve = new ConnectParams(null, null);
                                    }
                                }
                            }
                        } else {
                            resolve = null;
                        }
                    } else {
                        resolve = null;
                    }
                }
                if (resolve != null) {
                    // Clearing the data stops the same link from being applied again if this
                    // intent object is handled later.
                    intent.setData(null);
                    MainScreen mainScreen = this.controller;
                    if (mainScreen != null) {
                        String code = (String) resolve.first;
                        // A rejected link still switches to the bot screen, with an empty field
                        // and no pending code.
                        if (!mainScreen.formsHidden) {
                            mainScreen.botScreen = true;
                            mainScreen.statusMessage = "";
                            mainScreen.statusError = false;
                            TextView view = (EditText) mainScreen.botCodeField.getValue();
                            if (code != null) {
                                // The field shows the code chunked and joined with spaces, while
                                // pendingBotCode keeps the unformatted code.
                                formatted = ListUtil.joinToString(StringUtils.chunked(code), " ", null, 62);
                            }
                            view.setText(formatted != null ? formatted : "");
                            mainScreen.pendingBotCode = code;
                            mainScreen.updateScreen();
                            mainScreen.retryPendingCode();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void attachBaseContext(Context context) {
        // Fails fast with a NullPointerException on a null context.
        context.getClass();
        // Wraps the base context so that resources resolve in the locale chosen by LocaleUtil.
        super.attachBaseContext(LocaleUtil.localizedContext(context));
    }

    /**
     * Starts the service in the foreground with the pending account id only if
     * AccountState.sequence still matches it. On a mismatch pendingAccountId stays set. A throw
     * from startForegroundService propagates to onActivityResult, which releases the sequence.
     */
    public final void startPendingConnection() {
        Intent action = new Intent(this, (Class<?>) WpnVpnService.class).setAction("lat.yoz.wpn.CONNECT");
        action.getClass();
        Long l2 = this.pendingAccountId;
        if (l2 != null) {
            long j = l2.longValue();
            if (AccountState.sequence.matches(j)) {
                action.putExtra("account_connect", j);
                startForegroundService(action);
                // Cleared only after the start call returns, so a failed start leaves the id for
                // the caller to release.
                this.pendingAccountId = null;
            }
        }
    }

    /**
     * The disconnect button: the service tears the tunnel down on DISCONNECT. A plain start is
     * enough, since the service stops itself at once and never goes to the foreground for it.
     */
    public final void disconnectAccount() {
        startService(new Intent(this, (Class<?>) WpnVpnService.class).setAction("lat.yoz.wpn.DISCONNECT"));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new SealedAccountStore(this);
        getSharedPreferences("wpn", 0).edit().remove("sub_url").apply();
        getIntent();
        Long l2 = null;
        // Restores the id written by onSaveInstanceState under the same key.
        if (bundle != null && bundle.containsKey("account_connect")) {
            l2 = Long.valueOf(bundle.getLong("account_connect"));
        }
        this.pendingAccountId = l2;
        // Connect and disconnect callbacks bound to this activity.
        MainScreen mainScreen = new MainScreen(this,
                new VpnConnectAction(1, this, MainActivity.class, "connectAccount", "connectAccount$app(J)V", 0),
                new MethodReference(0, this, MainActivity.class, "disconnectAccount", "disconnectAccount$app()V", 0, (byte) 2),
                new ExtraPanel(this), new DialogController(this), AppExecutors.teamTracker);
        // FLAG_SECURE (8192) keeps the window out of screenshots and recent-app previews.
        mainScreen.activity.getWindow().addFlags(8192);
        Activity activity = mainScreen.viewFactory.activity;
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowUtils.applySystemBars(window);
        } else {
            boolean lightBars = activity.getResources().getBoolean(R.bool.ui_light_bars);
            // Before API 30, 8208 requests light status and navigation bars, and 0x700 lays the
            // content out behind the system bars.
            window.getDecorView().setSystemUiVisibility((lightBars ? 8208 : 0) | 0x700);
        }
        // The screen starts in the connect-requested state whenever the sequence already holds a
        // current account.
        mainScreen.connectRequested = AccountState.sequence.current() != null;
        mainScreen.updateScreen();
        this.controller = mainScreen;
        // Only a fresh start handles the launch intent. A recreated activity already handled it.
        if (bundle == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        ServiceLocator.INSTANCE.initialize(this);
        MainScreen mainScreen = this.controller;
        if (mainScreen != null) {
            Handler screenHandler = mainScreen.mainHandler;
            StatusPoller poller = mainScreen.statusPoller;
            // Removing before posting keeps a single queued poller even when onResume repeats.
            screenHandler.removeCallbacks(poller);
            screenHandler.post(poller);
            mainScreen.refreshWith(new StatelessDispatcher((byte) 4));
        }
    }

    @Override
    public final void onPause() {
        // Both callbacks are dropped while paused. The poller is posted again in onResume.
        this.handler.removeCallbacks(this.pendingTask);
        MainScreen mainScreen = this.controller;
        if (mainScreen != null) {
            mainScreen.mainHandler.removeCallbacks(mainScreen.statusPoller);
        }
        super.onPause();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        MainScreen mainScreen = this.controller;
        if (mainScreen != null) {
            // The team alert notification sends this action with CLEAR_TOP|SINGLE_TOP, so it
            // arrives here rather than in onCreate.
            if (VpnHelper.equalsNullSafe(intent.getAction(), "lat.yoz.wpn.TRIAL_END_OPEN")) {
                if (mainScreen.formsHidden) {
                    return;
                }
                Dialog dialog = mainScreen.dialog;
                if (dialog != null) {
                    // dialog2 and dialogs that are no longer showing are left alone, and only
                    // another visible dialog is dismissed.
                    if (dialog == mainScreen.dialog2 || !dialog.isShowing()) {
                        dialog = null;
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                mainScreen.screen = HomeTab.HOME;
                AccountState.pendingInvite = null;
                // A bot session with no pending code is dropped. One waiting on a link code is
                // kept.
                if (mainScreen.botScreen && mainScreen.pendingBotCode == null) {
                    mainScreen.clearBotSession();
                }
                mainScreen.statusMessage = "";
                mainScreen.updateScreen();
                mainScreen.refreshWith(new StatelessDispatcher((byte) 5));
                return;
            }
        }
        // Any other action, including VIEW links, goes through the link parser.
        handleIntent(intent);
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Request code 1 carries the VPN consent result, and -1 is RESULT_OK. The funnel event is
        // recorded before the id is checked.
        if (i == 1) {
            FunnelReporter.enqueueOnce(this, i2 == -1 ? FunnelEvent.VPN_OK : FunnelEvent.VPN_NO);
            Long l2 = this.pendingAccountId;
            // A result for an account that is no longer current in the sequence is ignored and
            // keeps the pending id.
            if (l2 != null && AccountState.sequence.matches(l2.longValue())) {
                if (i2 == -1) {
                    try {
                        startPendingConnection();
                        return;
                    } catch (Exception e) {
                        // A failed start releases the sequence slot just as a refusal does, so the
                        // id never stays reserved.
                        AccountState.sequence.release(l2);
                        this.pendingAccountId = null;
                        Log.i("wpn", "VPN start unavailable");
                        DebugLog.INSTANCE.add("VPN start unavailable");
                        return;
                    }
                }
                AccountState.sequence.release(l2);
                this.pendingAccountId = null;
                Log.i("wpn", "VPN consent not given");
                DebugLog.INSTANCE.add("VPN consent not given");
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        bundle.getClass();
        Long l2 = this.pendingAccountId;
        if (l2 != null) {
            // A null id writes nothing, so onCreate restores null.
            bundle.putLong("account_connect", l2.longValue());
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onDestroy() {
        MainScreen mainScreen = this.controller;
        if (mainScreen != null) {
            // formsHidden makes later link and TRIAL_END_OPEN handling skip this controller.
            mainScreen.formsHidden = true;
            mainScreen.mainHandler.removeCallbacks(mainScreen.statusPoller);
            DialogRegistry registry = DialogRegistry.INSTANCE;
            // The registry is cleared under its own lock, which other users of its dialogs list
            // presumably share.
            synchronized (registry) {
                registry.dialogs.clear();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        MainScreen mainScreen = this.controller;
        // The controller gets the first chance to consume back, and the activity only handles it
        // when handleBack returns false.
        if (mainScreen == null || !mainScreen.handleBack()) {
            super.onBackPressed();
        }
    }
}
