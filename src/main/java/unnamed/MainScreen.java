/*
 * Builds and rebuilds the whole activity screen of a VPN client from its current state. Each
 * updateScreen call first syncs link and plan state, then picks exactly one destination:
 * credentials backup, splash, data disclosure, bot code, login, redeem, welcome, devices,
 * referral, invite or home. It builds a fresh view tree in a width-capped column inside a new
 * ScrollView and installs it as the content view. Buttons carry small action objects that call
 * back into this instance, and network work goes through startRefresh, which marks the screen as
 * loading and hands a RefreshTask to a shared executor. State is spread over instance fields and
 * static AccountState fields, and most changes to it are followed by another updateScreen call.
 * Connecting and redeeming first require an accepted disclosure stored in a file; without it the
 * action is parked in disclosureStore and the disclosure screen is shown instead.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.credentials.CredentialManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.RandomAccess;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;

public final class MainScreen {
    /**
     * Copied from AccountState.deviceLimitReached on every updateScreen. When loggedIn is also
     * true, the home screen shows the limit card, and a link error shows the limit title instead
     * of the parsed error text.
     */
    public boolean limitReached;
    /**
     * Checked in many places. It hides the trial and renew buttons, the delete and invite menu
     * items, the per-device disconnect buttons and the create invite button, and it switches the
     * limit card to its invited wording. It also stops saveSubscription from computing an offer.
     */
    public boolean isInvited;
    /**
     * While true the bonus-days card stays off the home screen; clearSession sets it back to
     * false.
     */
    public boolean tgLinkDismissed;
    /**
     * Result of trialEndState, stored by each addHomeScreen run; null when no trial end card
     * applies.
     */
    public TrialStatus trialStatus;
    /**
     * Offer computed by addHomeScreen for the current subscription. It is null when there is no
     * subscription or trialEndState returns null for it.
     */
    public ApiUtils nextOffer;
    /**
     * Value of the shown flag when saveSubscription last ran with a non-null account, or null when
     * there was no save, the account was null, or clearSession ran. updateScreen saves again when
     * this differs from the current flag.
     */
    public Boolean lastSubscribed;
    /**
     * Set by updateScreen when a cached team plan exists and the shown flag turns true. It is
     * consumed at the end of a redraw that lands on HOME while not loading, and resetTeamPlan
     * clears it.
     */
    public boolean pendingNotifyAsk;
    /**
     * True while a refresh started by startRefresh is running. It makes isBusy true, dims most
     * buttons, and makes addErrorMessage show the wait text instead of statusMessage.
     */
    public boolean loading;
    /**
     * While true, startRefresh, submitCode, retryPendingCode, showBotConfirm and handleBack do
     * nothing, and the notification prompts are skipped.
     */
    public boolean formsHidden;
    /**
     * Chooses between the signed-out flows (welcome, login, redeem) and the signed-in tabs. When
     * it is true, submitCode clears the old session before activating a new code.
     */
    public boolean loggedIn;
    /**
     * While false the splash destination is shown. Bot code retry, bot confirmation and
     * isOnboarding also wait for it.
     */
    public boolean initialized;
    /**
     * Current account access data, possibly null. It drives the access chip, whether connect is
     * allowed, the trial card, and the trial and renew buttons.
     */
    public AccessInfo subscription;
    /**
     * Lets the connect button work even when the subscription tier is not active, because
     * canConnect is ORed with this flag.
     */
    public boolean connectAllowed;
    /**
     * Chooses danger colours for statusMessage in addErrorMessage; it is ignored while loading.
     */
    public boolean statusError;
    /**
     * Declared volatile so that a write from one thread is seen by reads on another; startRefresh
     * resets it to null before each refresh.
     */
    public volatile String pendingCode;
    /**
     * Set just before the connector is called and reset only when that call throws. While true,
     * isLinkActive returns true whatever linkState says.
     */
    public boolean connectRequested;
    public Long cachedId;
    /**
     * When true, the welcome screen shows an invite code field above the trial button.
     */
    public boolean showInviteField;
    public NewAccount credentials;
    /**
     * Refreshed from stateSource at the start of every updateScreen. addHomeScreen treats null as
     * OFF.
     */
    public ConnectionState linkState;
    /**
     * Copied from AccountState.accountMoved on every updateScreen; with loggedIn it adds the
     * moved-account card to home.
     */
    public boolean moved;
    /**
     * Holds the shown flag from the last updateScreen. It selects plan-dependent wording, gates
     * the referral tab, the bonus card, renew and invite, and the due text on the team card.
     */
    public boolean planActive;
    /**
     * Destination drawn by the last updateScreen. It is compared with the next one to decide
     * whether the scroll offset is kept, and the notification prompt requires it to be HOME.
     */
    public Destination lastScreen;
    /**
     * ScrollView installed by the last updateScreen; its scroll offset is read before the next
     * tree replaces it.
     */
    public ScrollView scrollView;
    /**
     * Last dialog opened by showConfirm or showBotConfirm.
     */
    public AlertDialog dialog;
    /**
     * True while the bot code screen is shown; clearBotSession and handleBack turn it off.
     */
    public boolean botScreen;
    /**
     * Code waiting to be submitted automatically by retryPendingCode. Manual submission and
     * clearBotSession drop it.
     */
    public String pendingBotCode;
    /**
     * Bot confirmation dialog only, kept so that showBotConfirm does not open a second one while
     * it is showing.
     */
    public AlertDialog dialog2;
    /**
     * Held as Object and cast only inside the SDK 33 branch of updateScreen. It is non-null while
     * a back callback registered there is still active.
     */
    public Object backCallback;
    /**
     * Null until loaded and after clearSession. While null, the devices screen shows only its
     * header and message, and the invite text leaves out the places count.
     */
    public DeviceList deviceList;
    /**
     * Null means unknown, which makes startRefresh ask for it. The devices menu item appears only
     * when it is TRUE.
     */
    public Boolean ownerFlag;
    /**
     * Null until loaded. The invite menu item and the referral screen content both need it.
     */
    public Referral referral;
    /**
     * startRefresh passes its negation as referralMissing; clearSession sets it to false.
     */
    public boolean referralPending;
    public final MainActivity activity;
    public final VpnConnectAction connector;
    public final MethodReference stateHolder;
    public final Supplier accountServiceSource;
    public final Supplier linkLoader;
    public final Supplier stateSource;
    public final String serverUrl;
    /**
     * Called afresh at each use, so a single screen build may read several slightly different
     * instants.
     */
    public final Supplier clockSource;
    /**
     * Supplies the DeviceClaims of this device; they mark the current entry in the device list and
     * go with a redeem request.
     */
    public final Supplier deviceKeySource;
    public final ExtraPanel extraPanel;
    public final DialogController abroadController;
    /**
     * Its Boolean result is unboxed in updateScreen and saveSubscription, so it must never return
     * null.
     */
    public final Supplier shownSource;
    public final Supplier accountSource;
    public final Supplier tokenSource;
    public final Supplier plansSource;
    public final Supplier elapsedSource;
    /**
     * Receives FunnelEvent values at points such as the connect tap, a connected redraw and the
     * shown credentials.
     */
    public final Transformer analytics;
    public final UiStateStore stateStore;
    /**
     * Holds a Context in first and SharedPreferences in second. The preferences keep the "asked"
     * flag that limits each notification prompt to one showing.
     */
    public final TrialAlertStore prefStore;
    /**
     * May be null, and every use checks for that. Its cached TeamRecord drives the team card,
     * reminder scheduling and notification prompts.
     */
    public final StrikeTracker vpnSession;
    public final SettingsStore settingsStore;
    /**
     * Signed-in tab. updateScreen forces it back to HOME when REFERRAL is selected without
     * planActive.
     */
    public HomeTab screen;
    public final Handler mainHandler;
    public final ViewFactory viewFactory;
    /**
     * Stands in for AccountState.lastStatus when that is empty while the home screen decides on
     * the update note.
     */
    public String fallbackVersion;
    /**
     * Message shown by addErrorMessage, with lastStatusMessage as its value at the last redraw. An
     * unchanged message is one condition for keeping the scroll offset.
     */
    public String statusMessage;
    /**
     * Signed-out step. Only LOGIN and REDEEM have their own screens; any other value shows the
     * welcome screen.
     */
    public AuthStep authStep;
    public String lastStatusMessage;
    /**
     * Pair whose first is the acceptance pair (file and marker) and whose second is the parked
     * ActionType, or null when no action waits.
     */
    public final ConnectParams disclosureStore;
    /**
     * Each lazily built field creates its EditText on the first getValue and then reuses it across
     * redraws, so typed text survives a rebuild of the tree.
     */
    public final LazyValue loginCodeField;
    public final LazyValue secretField;
    public final LazyValue redeemCodeField;
    public final LazyValue botCodeField;
    public final LazyValue welcomeInviteField;
    public final StatusPoller statusPoller;

    /**
     * Creates the supplier objects, the disclosure acceptance file and the preference stores, then
     * wires the lazily built input fields and the abroad controller's connect action back to this
     * instance. It only assigns state; nothing is drawn until updateScreen runs.
     */
    public MainScreen(MainActivity activity, VpnConnectAction connector, MethodReference stateHolder, ExtraPanel extraPanel,
            DialogController abroadController, StrikeTracker vpnSession) {
        MainActivityTask accountServiceSource = new MainActivityTask(activity, (byte) 0);
        MainActivityTask linkLoader = new MainActivityTask(activity, (byte) 1);
        CurrentLinkGetter stateSource = CurrentLinkGetter.CURRENT_LINK;
        InstantNow clockSource = InstantNow.NOW;
        VpnTask deviceKeySource = new VpnTask((byte) 8);
        MethodReference shownSource = new MethodReference(0, ServiceLocator.INSTANCE, ServiceLocator.class, "shown", "shown()Z", 0, (byte) 1);
        Context applicationContext = activity.getApplicationContext();
        // The acceptance file sits in the no-backup files directory, which Android auto backup
        // leaves out. Acceptance later compares the file text with this marker string, so a
        // changed marker makes every stored acceptance stale and brings the disclosure back.
        ConnectParams disclosureFile = new ConnectParams(new File(applicationContext.getNoBackupFilesDir(), "data-disclosure"),
                "data-disclosure-1-".concat("site"));
        MainActivityTask accountSource = new MainActivityTask(activity, (byte) 2);
        VpnTask tokenSource = new VpnTask((byte) 9);
        VpnTask plansSource = new VpnTask((byte) 10);
        ElapsedRealtimeFunction elapsedSource = ElapsedRealtimeFunction.INSTANCE;
        MultiFunction analytics = new MultiFunction(activity, (byte) 2);
        // Fails at once with NullPointerException if the application context is null.
        TrialAlertStore prefStore = new TrialAlertStore(Objects.requireNonNull(activity.getApplicationContext()));
        SettingsStore settingsStore = new SettingsStore(Objects.requireNonNull(activity.getApplicationContext()));
        this.activity = activity;
        this.connector = connector;
        this.stateHolder = stateHolder;
        this.accountServiceSource = accountServiceSource;
        this.linkLoader = linkLoader;
        this.stateSource = stateSource;
        // Read once. Links built from it with TextFormats.buildUrl are hidden wherever that
        // returns null.
        this.serverUrl = ApiUtils.baseUrl();
        this.clockSource = clockSource;
        this.deviceKeySource = deviceKeySource;
        this.extraPanel = extraPanel;
        this.abroadController = abroadController;
        this.shownSource = shownSource;
        this.accountSource = accountSource;
        this.tokenSource = tokenSource;
        this.plansSource = plansSource;
        this.elapsedSource = elapsedSource;
        this.analytics = analytics;
        // Shared instance from ServiceLocator, so clearSession's clear also affects any other
        // holder of the same store.
        this.stateStore = ServiceLocator.store;
        this.prefStore = prefStore;
        this.vpnSession = vpnSession;
        this.settingsStore = settingsStore;
        // A new screen starts on the HOME tab and the WELCOME step with empty messages. With
        // initialized still false, the first updateScreen shows the splash.
        this.screen = HomeTab.HOME;
        mainHandler = new Handler(Looper.getMainLooper());
        viewFactory = new ViewFactory(activity);
        fallbackVersion = "";
        statusMessage = "";
        authStep = AuthStep.WELCOME;
        lastStatusMessage = "";
        // disclosureStore is a pair. first holds the acceptance (file and marker) and second holds
        // the pending ActionType. While second is non-null, updateScreen shows the
        // disclosure screen ahead of the bot, login and home screens.
        ConnectParams disclosure = new ConnectParams();
        // second is left null, so no action is parked at start.
        disclosure.first = disclosureFile;
        disclosureStore = disclosure;
        // Hands the abroad controller a command bound to this screen, so connect requests from the
        // abroad card come back here.
        abroadController.connectAction = new ScreenCommand(this, (byte) 3);
        loginCodeField = new LazyValue(new ScreenCommand(this, (byte) 4));
        secretField = new LazyValue(new ScreenCommand(this, (byte) 5));
        redeemCodeField = new LazyValue(new ScreenCommand(this, (byte) 6));
        botCodeField = new LazyValue(new ScreenCommand(this, (byte) 7));
        welcomeInviteField = new LazyValue(new ScreenCommand(this, (byte) 8));
        statusPoller = new StatusPoller(this, (byte) 0);
    }

    // Bits in mask leave the optional arguments unset.
    public static void startRefresh(MainScreen target, Transformer task, Supplier onDone, Transformer callback,
            int mask) {
        // Bit 2 drops onDone and bit 4 drops callback. For example, refreshWith passes 4, so only
        // the task reaches RefreshTask and its done action is null.
        Supplier done = (mask & 2) != 0 ? null : onDone;
        Transformer after = (mask & 4) != 0 ? null : callback;
        // While busy or while forms are hidden the request is dropped. There is no queue and the
        // caller gets no signal.
        if (!target.isBusy() && !target.formsHidden) {
            // The flags are set and the screen redrawn before the task is queued. The wait text
            // and dimmed buttons appear first, and a second call in this window already sees
            // isBusy as true.
            target.loading = true;
            target.statusMessage = "";
            target.pendingCode = null;
            target.updateScreen();
            // Flags are captured here on the calling thread and passed into RefreshTask, so the
            // task uses the values from request time. For example, on the DEVICES tab with
            // ownerFlag null, needDevices and needOwner are true and needReferral is false.
            boolean loggedIn = target.loggedIn;
            boolean initialized = target.initialized;
            HomeTab tab = target.screen;
            boolean needDevices = tab == HomeTab.DEVICES || tab == HomeTab.INVITE;
            boolean needOwner = target.ownerFlag == null;
            boolean needReferral = tab == HomeTab.REFERRAL;
            boolean referralMissing = !target.referralPending;
            AppExecutors.executor.execute(new RefreshTask(loggedIn, target, task, after, initialized, needDevices, needOwner,
                    needReferral, referralMissing, done));
        }
    }

    public static Button makeButton(MainScreen target, int textRes, ButtonStyle style, Supplier action, int mask) {
        // Bit 8 set makes alwaysEnabled false, so the button is dimmed while isBusy. Most callers
        // pass 12; addDisconnectButton passes 4, so disconnect stays enabled during a refresh. The
        // state is fixed when the button is built, and later changes show up only after the next
        // updateScreen.
        boolean alwaysEnabled = (mask & 8) == 0;
        Button button = target.viewFactory.styledButton(target.getString(textRes), style,
                new ConnectTask(alwaysEnabled, target, action));
        ViewFactory.setEnabledWithDim(button, alwaysEnabled || !target.isBusy());
        return button;
    }

    // Bits in mask replace the layout arguments with their defaults.
    public static void addToLayout(MainScreen target, LinearLayout layout, View view, int topMargin, int width,
            int height, int gravity, int mask) {
        // Each bit replaces one argument with a default: 4 sets the top margin to 0, 8 the width
        // to -1 (MATCH_PARENT), 0x10 the height to -2 (WRAP_CONTENT) and 0x20 the gravity to -1,
        // the LinearLayout default. Mask 56 keeps the caller's margin; 60 also zeroes it; 20 keeps
        // a width of -2 and gravity 8388611 (START), as for the back buttons.
        target.addWithMargin(layout, view, (mask & 4) != 0 ? 0 : topMargin, (mask & 8) != 0 ? -1 : width,
                (mask & 0x10) != 0 ? -2 : height, (mask & 0x20) != 0 ? -1 : gravity);
    }

    public static void addMenuRow(MainScreen target, LinearLayout layout, int textRes, Supplier action) {
        // Mask 12 dims the row while busy; mask 60 makes it full width with no top margin.
        addToLayout(target, layout, makeButton(target, textRes, ButtonStyle.ROW, action, 12), 0, 0, 0, 0, 60);
    }

    public final void redeemCode() {
        // The first use builds the field.
        Editable text = ((EditText) redeemCodeField.getValue()).getText();
        // A null result means the input was rejected; the error is shown and nothing is sent.
        String code = InputSanitizer.normalizeSerial(text);
        if (code == null) {
            statusMessage = getString(R.string.redeem_bad_code);
            statusError = true;
            updateScreen();
            return;
        }
        ConnectParams disclosure = this.disclosureStore;
        ConnectParams acceptance = (ConnectParams) disclosure.first;
        File file = (File) acceptance.first;
        // The disclosure counts as accepted when the stored file holds the expected marker.
        boolean accepted;
        // A missing file, a read error or text that differs from the marker all count as not
        // accepted; exceptions while reading are absorbed here.
        try {
            accepted = file.isFile() && VpnHelper.readFileText(file).equals((String) acceptance.second);
        } catch (Exception e) {
            accepted = false;
        }
        if (accepted) {
            // The device key is read at submit time and goes to ApiTask with the code. refreshWith
            // may still drop the task if a refresh is already running.
            DeviceClaims key = (DeviceClaims) deviceKeySource.get();
            refreshWith(new ApiTask(this, code, key, (byte) 4));
            return;
        }
        // REDEEM is parked, so the next redraw shows the disclosure screen. The typed code stays
        // in the lazily built field.
        disclosure.second = ActionType.REDEEM;
        statusMessage = "";
        updateScreen();
    }

    /**
     * Rebuilds the whole content view from the fields and from static AccountState. It first syncs
     * link, plan and dialog state, then builds the chosen destination, installs it, restores the
     * scroll offset, updates the back callback and may show the notification prompt.
     * setContentView must run on the main thread. Every call creates new views except the lazily
     * held fields.
     */
    public final void updateScreen() {
        // Read once per redraw. The CONNECTED event is sent on every redraw while the link is ON,
        // not only when it changes.
        ConnectionState state = linkState = (ConnectionState) stateSource.get();
        if (state == ConnectionState.ON) {
            analytics.transform(FunnelEvent.CONNECTED);
        }
        // POST_NOTIFICATIONS became a runtime permission in API 33, and checkSelfPermission
        // returns 0 only when it is granted. "asked" is written before the post, so later redraws
        // do not post again; the posted task runs after this redraw finishes.
        if (linkState == ConnectionState.ON && Build.VERSION.SDK_INT >= 33 && !formsHidden) {
            if (SubscriptionRules.hasPlan(subscription)
                    && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                SharedPreferences prefs = (SharedPreferences) prefStore.second;
                if (!prefs.getBoolean("asked", false)) {
                    prefs.edit().putBoolean("asked", true).apply();
                    mainHandler.post(new ScreenUpdateTask(this, (byte) 3));
                }
            }
        }
        moved = AccountState.accountMoved;
        limitReached = AccountState.deviceLimitReached;
        // Unboxing right away means a null from shownSource throws NullPointerException here.
        Boolean shown = (Boolean) shownSource.get();
        boolean shownValue = shown;
        DialogRegistry registry = DialogRegistry.INSTANCE;
        List pending;
        // The registry lock is held only while the flag is swapped and the dismiss actions are
        // taken out; they run after it is released. When lastShown is null the flag is only
        // recorded. Each failing dismiss is swallowed, so the remaining dialogs still close.
        synchronized (registry) {
            Boolean lastFlag = registry.lastShown;
            boolean changed = lastFlag != null && !lastFlag.equals(shown);
            registry.lastShown = shown;
            if (changed) {
                Collection dialogs = registry.dialogs.values();
                pending = ListUtil.toList(dialogs);
                registry.dialogs.clear();
            } else {
                pending = null;
            }
        }
        if (pending != null) {
            for (Object item : pending) {
                Supplier dismiss = (Supplier) item;
                try {
                    dismiss.get();
                } catch (Exception e) {}
            }
        }
        StrikeTracker session = vpnSession;
        PromptMode notifyAction;
        // With a cached plan and planActive false, a shown value of true gives ASK, which sets
        // pendingNotifyAsk. A change from true to false gives CLEAR, which cancels reminders.
        // Without a cached plan the result is NONE either way.
        if ((session != null ? session.cached : null) != null && planActive != shownValue) {
            if (shownValue) {
                notifyAction = PromptMode.ASK;
            } else {
                notifyAction = PromptMode.CLEAR;
            }
        } else {
            notifyAction = PromptMode.NONE;
        }
        if (notifyAction == PromptMode.ASK) {
            pendingNotifyAsk = true;
        }
        // Updated only after the comparison above; updating it earlier would make planActive and
        // shownValue always equal there.
        this.planActive = shownValue;
        Boolean saved = lastSubscribed;
        // Saves again only when an earlier save recorded a shown value and the value has changed
        // since. A null lastSubscribed skips this.
        if (saved != null && !saved.equals(shown)) {
            saveSubscription(subscription);
        }
        if (notifyAction == PromptMode.CLEAR) {
            cancelNotifications();
        }
        StrikeTracker currentSession = vpnSession;
        // Runs on every redraw while a plan is cached, so reminders are rescheduled from the
        // current members each time.
        if ((currentSession != null ? currentSession.cached : null) != null) {
            updateVpnState(shownValue);
        }
        // The referral tab needs planActive; without it the screen falls back to HOME.
        if (screen == HomeTab.REFERRAL && !this.planActive) {
            screen = HomeTab.HOME;
        }
        ViewFactory ui = viewFactory;
        // The column is capped at 520dp wide; orientation 1 is VERTICAL.
        BoundedLinearLayout content = new BoundedLinearLayout(ui.activity, ui.dp(520.0F));
        content.setOrientation(1);
        content.setPadding(ui.dp(20.0F), ui.dp(12.0F), ui.dp(20.0F), ui.dp(24.0F));
        // The branches are checked in order and the first match sets the destination. Pending
        // backup credentials win even over the splash, then come the splash while not initialized,
        // a parked disclosure, the bot screen, the signed-out steps and finally the signed-in
        // tabs.
        NewAccount creds = AccountState.currentAccount;
        Destination current;
        if (creds != null) {
            current = Destination.BACKUP;
            analytics.transform(FunnelEvent.CREDS_SHOWN);
            addToLayout(this, content, ViewFactory.labelText(viewFactory, getString(R.string.creds_title), TextStyle.TITLE, 0, 12),
                    12, 0, 0, 0, 56);
            addToLayout(this, content, ViewFactory.labelText(viewFactory, getString(R.string.creds_why), TextStyle.LEAD, 0, 12), 8,
                    0, 0, 0, 56);
            LinearLayout credCard = ui.createCard();
            addToLayout(this, credCard,
                    ViewFactory.labelText(viewFactory, getString(R.string.creds_number), TextStyle.LABEL, 0, 12), 0, 0, 0, 0, 60);
            addToLayout(this, credCard, ViewFactory.labelText(viewFactory, creds.code, TextStyle.CODE, 0, 12), 4, 0, 0, 0, 56);
            addToLayout(this, credCard,
                    ViewFactory.labelText(viewFactory, getString(R.string.creds_secret), TextStyle.LABEL, 0, 12), 16, 0, 0, 0, 56);
            // StringUtils.chunked splits the secret into groups, which are joined with spaces for
            // display.
            String secretFormatted = ListUtil.joinToString(StringUtils.chunked(creds.id), " ", null, 62);
            addToLayout(this, credCard, ViewFactory.labelText(viewFactory, secretFormatted, TextStyle.CODE, 0, 12), 4, 0, 0, 0,
                    56);
            addToLayout(this, content, credCard, 20, 0, 0, 0, 56);
            addToLayout(this, content,
                    ViewFactory.labelText(viewFactory, getString(R.string.creds_not_kept), TextStyle.SMALL, 0, 12), 10, 0, 0, 0,
                    56);
            int sdk = Build.VERSION.SDK_INT;
            // The CredentialManager system service exists from API 34; the save button is added
            // only when the service is present.
            if (sdk >= 34 && activity.getSystemService(CredentialManager.class) != null) {
                Button saveBtn = ui.styledButton(getString(R.string.creds_save), ButtonStyle.PRIMARY,
                        new CredentialAction(this, creds, (byte) 0));
                addToLayout(this, content, saveBtn, 20, 0, 0, 0, 56);
            }
            Button copyBtn = ui.styledButton(getString(R.string.creds_copy), ButtonStyle.OUTLINE,
                    new CredentialAction(this, creds, (byte) 1));
            Button shareBtn = ui.styledButton(getString(R.string.creds_share), ButtonStyle.OUTLINE,
                    new CredentialAction(this, creds, (byte) 2));
            addToLayout(this, content, ui.buttonRow(copyBtn, shareBtn), 12, 0, 0, 0, 56);
            content.addView(ui.createSpacer());
            Button doneBtn = ui.styledButton(getString(R.string.creds_done), ButtonStyle.TONAL,
                    new CredentialAction(this, creds, (byte) 3));
            addToLayout(this, content, doneBtn, 24, 0, 0, 0, 56);
        } else if (!initialized) {
            current = Destination.SPLASH;
            content.addView(ui.createSpacer());
            // The icon is 72dp and centred horizontally with gravity 1. Mask 4 only zeroes the
            // margin and keeps the explicit size and gravity.
            addToLayout(this, content, ui.createAppIcon(72), 0, ui.dp(72.0F), ui.dp(72.0F), 1, 4);
            addToLayout(this, content, ViewFactory.labelText(viewFactory, getString(R.string.wait), TextStyle.LEAD, 0, 8), 16, 0,
                    0, 0, 56);
            addDisconnectButton(content);
            content.addView(ui.createSpacer());
        } else if ((ActionType) disclosureStore.second != null) {
            current = Destination.DISCLOSURE;
            addToLayout(this, content, ViewFactory.labelText(ui, getString(R.string.disclosure_title), TextStyle.TITLE, 0, 12), 12,
                    0, 0, 0, 56);
            addToLayout(this, content,
                    ViewFactory.labelText(viewFactory, getString(R.string.disclosure_lead), TextStyle.LEAD, 0, 12), 8, 0, 0, 0,
                    56);
            // listOfNotNull drops the null entry, so 13 text rows are added in array order.
            ArrayList rows = ListUtil.listOfNotNull(new Integer[]{R.string.disclosure_account,
                    R.string.disclosure_secret, R.string.disclosure_key, R.string.disclosure_link,
                    R.string.disclosure_hwid, R.string.disclosure_access, R.string.disclosure_panel,
                    R.string.disclosure_ip, R.string.disclosure_device, R.string.disclosure_never,
                    R.string.disclosure_hosting, null, R.string.disclosure_sdk, R.string.disclosure_delete});
            int rowCount = rows.size();
            for (int index = 0; index < rowCount; index++) {
                int rowId = ((Number) rows.get(index)).intValue();
                addToLayout(this, content, ViewFactory.labelText(viewFactory, getString(rowId), TextStyle.BODY, 0, 12), 12, 0, 0,
                        0, 56);
            }
            // The privacy button is added only when buildUrl yields a URL.
            String url = TextFormats.buildUrl(serverUrl, "/privacy");
            if (url != null) {
                // Mask 16 keeps a width of -2 and gravity 8388611 (START), so the link is compact
                // and start-aligned.
                addToLayout(this, content, ui.styledButton(getString(R.string.disclosure_privacy), ButtonStyle.TEXT,
                        new MultiTask(this, url, (byte) 1)), 8, -2, 0, 8388611, 16);
            }
            addErrorMessage(content, 16);
            addToLayout(this, content,
                    ui.styledButton(getString(R.string.proceed), ButtonStyle.PRIMARY, new ScreenTask(this, (byte) 1)),
                    20, 0, 0, 0, 56);
            addToLayout(this, content, ui.styledButton(getString(R.string.disclosure_decline), ButtonStyle.TEXT,
                    new ScreenTask(this, (byte) 3)), 4, 0, 0, 0, 56);
        } else if (botScreen) {
            current = Destination.BOT;
            addToLayout(this, content,
                    makeButton(this, R.string.back, ButtonStyle.TEXT, new ScreenTask(this, (byte) 25), 12), 0,
                    -2, 0, 8388611, 20);
            addToLayout(this, content, ViewFactory.labelText(viewFactory, getString(R.string.bot_title), TextStyle.TITLE, 0, 12), 4,
                    0, 0, 0, 56);
            addToLayout(this, content, ViewFactory.labelText(viewFactory, getString(R.string.bot_intro), TextStyle.LEAD, 0, 12), 8,
                    0, 0, 0, 56);
            addToLayout(this, content, ViewFactory.labelText(viewFactory, getString(R.string.bot_label), TextStyle.LABEL, 0, 12),
                    24, 0, 0, 0, 56);
            addToLayout(this, content, (EditText) botCodeField.getValue(), 6, 0, 0, 0, 56);
            Button pasteBtn = makeButton(this, R.string.login_paste, ButtonStyle.OUTLINE,
                    new ScreenTask(this, (byte) 26), 12);
            addToLayout(this, content, viewFactory.buttonRow(pasteBtn, null), 16, 0, 0, 0, 56);
            addErrorMessage(content, 20);
            Button submitBtn = makeButton(this, R.string.login_submit, ButtonStyle.PRIMARY,
                    new ScreenTask(this, (byte) 27), 12);
            addToLayout(this, content, submitBtn, 16, 0, 0, 0, 56);
            addDisconnectButton(content);
        } else {
            boolean signedIn = loggedIn;
            // authStep matters only while signed out; once loggedIn is true these steps are
            // skipped whatever it holds.
            if (!signedIn && authStep == AuthStep.LOGIN) {
                current = Destination.LOGIN;
                addToLayout(this, content,
                        makeButton(this, R.string.back, ButtonStyle.TEXT, new ScreenTask(this, (byte) 20), 12),
                        0, -2, 0, 8388611, 20);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.login_title), TextStyle.TITLE, 0, 12), 4, 0, 0, 0,
                        56);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.login_intro), TextStyle.LEAD, 0, 12), 8, 0, 0, 0, 56);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.creds_number), TextStyle.LABEL, 0, 12), 24, 0, 0, 0,
                        56);
                addToLayout(this, content, (EditText) loginCodeField.getValue(), 6, 0, 0, 0, 56);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.creds_secret), TextStyle.LABEL, 0, 12), 16, 0, 0, 0,
                        56);
                addToLayout(this, content, getSecretField(), 6, 0, 0, 0, 56);
                int sdk = Build.VERSION.SDK_INT;
                // Without CredentialManager this is null, and buttonRow receives null as its
                // second button.
                Button pickBtn = sdk >= 34 && activity.getSystemService(CredentialManager.class) != null
                        ? makeButton(this, R.string.login_pick, ButtonStyle.OUTLINE,
                                new ScreenTask(this, (byte) 21), 12)
                        : null;
                Button fillBtn = makeButton(this, R.string.login_paste, ButtonStyle.OUTLINE,
                        new ScreenTask(this, (byte) 22), 12);
                addToLayout(this, content, viewFactory.buttonRow(fillBtn, pickBtn), 16, 0, 0, 0, 56);
                addErrorMessage(content, 20);
                Button submitBtn = makeButton(this, R.string.login_submit, ButtonStyle.PRIMARY,
                        new ScreenTask(this, (byte) 23), 12);
                addToLayout(this, content, submitBtn, 16, 0, 0, 0, 56);
                addDisconnectButton(content);
            } else if (!signedIn && authStep == AuthStep.REDEEM) {
                current = Destination.REDEEM;
                Button backBtn = makeButton(this, R.string.back, ButtonStyle.TEXT,
                        new ScreenCommand(this, (byte) 0), 12);
                addToLayout(this, content, backBtn, 0, -2, 0, 8388611, 20);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.redeem_title), TextStyle.TITLE, 0, 12), 4, 0, 0, 0,
                        56);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.redeem_intro), TextStyle.LEAD, 0, 12), 8, 0, 0, 0,
                        56);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.invite_label), TextStyle.LABEL, 0, 12), 24, 0, 0, 0,
                        56);
                addToLayout(this, content, (EditText) redeemCodeField.getValue(), 6, 0, 0, 0, 56);
                Button pasteBtn = makeButton(this, R.string.login_paste, ButtonStyle.OUTLINE,
                        new ScreenCommand(this, (byte) 2), 12);
                addToLayout(this, content, viewFactory.buttonRow(pasteBtn, null), 16, 0, 0, 0, 56);
                addErrorMessage(content, 20);
                Button submitBtn = makeButton(this, R.string.login_submit, ButtonStyle.PRIMARY,
                        new ScreenCommand(this, (byte) 9), 12);
                addToLayout(this, content, submitBtn, 16, 0, 0, 0, 56);
                addDisconnectButton(content);
            } else if (!signedIn) {
                current = Destination.WELCOME;
                content.addView(ui.createSpacer());
                // Called directly rather than through addToLayout because the icon needs a 24dp
                // margin, an explicit 88dp size and gravity 1 together.
                addWithMargin(content, ui.createAppIcon(88), 24, ui.dp(88.0F), ui.dp(88.0F), 1);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.app_name), TextStyle.DISPLAY, 0, 8), 20, 0, 0, 0, 56);
                addToLayout(this, content,
                        ViewFactory.labelText(viewFactory, getString(R.string.welcome_tagline), TextStyle.LEAD, 0, 8), 8, 0, 0, 0,
                        56);
                content.addView(ui.createSpacer());
                addErrorMessage(content, 24);
                if (showInviteField) {
                    addToLayout(this, content,
                            ViewFactory.labelText(viewFactory, getString(R.string.invite_label), TextStyle.LABEL, 0, 12), 16, 0, 0,
                            0, 56);
                    addToLayout(this, content, (EditText) welcomeInviteField.getValue(), 6, 0, 0, 0, 56);
                }
                Button trialBtn = makeButton(this, R.string.welcome_try, ButtonStyle.PRIMARY,
                        new ScreenTask(this, (byte) 6), 12);
                addToLayout(this, content, trialBtn, 16, 0, 0, 0, 56);
                Button haveBtn = makeButton(this, R.string.welcome_have_account, ButtonStyle.TEXT,
                        new ScreenTask(this, (byte) 7), 12);
                addToLayout(this, content, haveBtn, 4, 0, 0, 0, 56);
                Button botBtn = makeButton(this, R.string.welcome_bot_code, ButtonStyle.TEXT,
                        new ScreenTask(this, (byte) 8), 12);
                addToLayout(this, content, botBtn, 0, 0, 0, 0, 60);
                Button redeemBtn = makeButton(this, R.string.welcome_have_code, ButtonStyle.TEXT,
                        new ScreenTask(this, (byte) 9), 12);
                addToLayout(this, content, redeemBtn, 0, 0, 0, 0, 60);
                addDisconnectButton(content);
            } else if (screen != HomeTab.INVITE && AccountState.pendingInvite == null) {
                HomeTab tab = screen;
                if (tab == HomeTab.DEVICES) {
                    current = Destination.DEVICES;
                    addDevicesScreen(content);
                } else if (tab == HomeTab.REFERRAL) {
                    current = Destination.REFERRAL;
                    addToLayout(this, content, makeButton(this, R.string.back, ButtonStyle.TEXT,
                            new ScreenTask(this, (byte) 24), 12), 0, -2, 0, 8388611, 20);
                    addToLayout(this, content,
                            ViewFactory.labelText(viewFactory, getString(R.string.referral_title), TextStyle.TITLE, 0, 12), 4, 0, 0,
                            0, 56);
                    addErrorMessage(content, 16);
                    Referral ref = referral;
                    if (ref != null) {
                        String referralTerms = getString(R.string.referral_terms, referralDaysText(ref.friendTrialDays),
                                referralDaysText(ref.joinBonusDays), referralDaysText(ref.paidBonusDays));
                        addToLayout(this, content, ViewFactory.labelText(viewFactory, referralTerms, TextStyle.LEAD, 0, 12), 12, 0,
                                0, 0, 56);
                        LinearLayout linkCard = ui.createCard();
                        addToLayout(this, linkCard,
                                ViewFactory.labelText(viewFactory, getString(R.string.referral_link), TextStyle.LABEL, 0, 12), 0, 0,
                                0, 0, 60);
                        addToLayout(this, linkCard, ViewFactory.labelText(viewFactory, ref.link, TextStyle.BODY, 0, 12), 6, 0, 0, 0,
                                56);
                        addToLayout(this, content, linkCard, 20, 0, 0, 0, 56);
                        LinearLayout shareRow = ui.buttonRow(
                                ui.styledButton(getString(R.string.creds_copy), ButtonStyle.OUTLINE,
                                        new ReferralShareAction(this, ref, (byte) 0)),
                                ui.styledButton(getString(R.string.creds_share), ButtonStyle.OUTLINE,
                                        new ReferralShareAction(this, ref, (byte) 1)));
                        addToLayout(this, content, shareRow, 16, 0, 0, 0, 56);
                        LinearLayout friends = ui.createCard();
                        addToLayout(this, friends,
                                ViewFactory.labelText(viewFactory, getString(R.string.referral_counts), TextStyle.HEADLINE, 0, 12),
                                0, 0, 0, 0, 60);
                        ConnectParams[] statuses = new ConnectParams[4];
                        Integer invitedLabel = R.string.referral_invited;
                        statuses[0] = new ConnectParams(invitedLabel, ref.invited);
                        Integer connectedLabel = R.string.referral_connected;
                        statuses[1] = new ConnectParams(connectedLabel, ref.connected);
                        Integer paidLabel = R.string.referral_paid;
                        statuses[2] = new ConnectParams(paidLabel, ref.paid);
                        Integer daysLabel = R.string.referral_days_got;
                        statuses[3] = new ConnectParams(daysLabel, ref.days);
                        Iterator referralRows = ListUtil.listOf(statuses).iterator();
                        while (referralRows.hasNext()) {
                            ConnectParams row = (ConnectParams) referralRows.next();
                            int labelRes = ((Number) row.first).intValue();
                            int value = ((Number) row.second).intValue();
                            addToLayout(this, friends,
                                    ViewFactory.labelText(viewFactory, getString(labelRes, value), TextStyle.BODY, 0, 12), 8, 0, 0,
                                    0, 56);
                        }
                        addToLayout(this, content, friends, 20, 0, 0, 0, 56);
                    }
                } else {
                    current = Destination.HOME;
                    addHomeScreen(content);
                }
            } else {
                // Until AccountState.pendingInvite is set, the INVITE screen kind shows the device list.
                current = Destination.INVITE;
                // Read again here. It can be null on the INVITE tab, and then the device list is
                // shown instead.
                DeviceInvite invite = AccountState.pendingInvite;
                if (invite == null) {
                    addDevicesScreen(content);
                } else {
                    Button back = makeButton(this, R.string.back, ButtonStyle.TEXT,
                            new ScreenTask(this, (byte) 28), 12);
                    addToLayout(this, content, back, 0, -2, 0, 8388611, 20);
                    addToLayout(this, content,
                            ViewFactory.labelText(viewFactory, getString(R.string.invite_create), TextStyle.TITLE, 0, 12), 4, 0, 0,
                            0, 56);
                    LinearLayout card = viewFactory.createCard();
                    addToLayout(this, card,
                            ViewFactory.labelText(viewFactory, getString(R.string.invite_title), TextStyle.LABEL, 0, 12), 0, 0, 0,
                            0, 60);
                    // Dashes become spaces, and the code is shown at 30sp (unit 2 is
                    // COMPLEX_UNIT_SP).
                    String code = invite.code.replace('-', ' ');
                    TextView codeView = ViewFactory.labelText(viewFactory, code, TextStyle.CODE, 0, 12);
                    codeView.setTextSize(2, 30.0F);
                    addToLayout(this, card, codeView, 6, 0, 0, 0, 56);
                    Instant now = (Instant) clockSource.get();
                    // Formats the expiry against the current clock in the system zone;
                    // isDisplayLocale selects the formatting variant.
                    String until = InputSanitizer.formatTimestamp(invite.expiresAt, now, ZoneId.systemDefault(),
                            isDisplayLocale());
                    addToLayout(this, card,
                            ViewFactory.labelText(viewFactory, getString(R.string.invite_until, until), TextStyle.SMALL, 0, 12), 8,
                            0, 0, 0, 56);
                    addToLayout(this, content, card, 20, 0, 0, 0, 56);
                    LinearLayout actions = viewFactory.buttonRow(
                            viewFactory.styledButton(getString(R.string.creds_copy), ButtonStyle.OUTLINE,
                                    new InviteShareAction(this, invite, (byte) 0)),
                            viewFactory.styledButton(getString(R.string.creds_share), ButtonStyle.OUTLINE,
                                    new InviteShareAction(this, invite, (byte) 1)));
                    addToLayout(this, content, actions, 16, 0, 0, 0, 56);
                    String inviteHint = getString(R.string.invite_hint, getString(R.string.app_name));
                    DeviceList devices = deviceList;
                    String places;
                    Number limit;
                    // The places text needs a device list with a known limit. getQuantityString
                    // picks the plural form by count and also formats the count into it; for
                    // example, a limit of 3 gives the form for 3.
                    if (devices != null && (limit = devices.limit) != null) {
                        int count = limit.intValue();
                        Resources resources = activity.getResources();
                        places = resources.getQuantityString(R.plurals.invite_places, count, count);
                    } else {
                        places = null;
                    }
                    // listOfNotNull drops a null places text, and then the joined string is just
                    // the hint.
                    String inviteDescription = ListUtil.joinToString(
                            ListUtil.listOfNotNull(new String[]{inviteHint, places}), " ", null, 62);
                    addToLayout(this, content, ViewFactory.labelText(viewFactory, inviteDescription, TextStyle.LEAD, 0, 12), 20, 0,
                            0, 0, 56);
                    addErrorMessage(content, 16);
                    content.addView(viewFactory.createSpacer());
                    Button closeBtn = viewFactory.styledButton(getString(R.string.creds_done), ButtonStyle.TONAL,
                            new ScreenTask(this, (byte) 29));
                    addToLayout(this, content, closeBtn, 24, 0, 0, 0, 56);
                }
            }
        }
        int savedScroll;
        View previous;
        // The offset is kept only when the destination and the message are unchanged and an
        // earlier ScrollView exists. A refresh that stays on HOME with an empty message keeps the
        // position; a new error message starts the screen at the top.
        if (current == lastScreen && VpnHelper.equalsNullSafe(statusMessage, lastStatusMessage)
                && (previous = scrollView) != null) {
            savedScroll = previous.getScrollY();
        } else {
            savedScroll = 0;
        }
        Activity host = viewFactory.activity;
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        // The tree is rebuilt on every call, so saved-state restore is turned off and the offset
        // is restored by hand below.
        scroll.setSaveEnabled(false);
        scroll.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        ViewGroup outer = new FrameLayout(host);
        // FrameLayout.LayoutParams with gravity 1 (CENTER_HORIZONTAL) centres the width-capped
        // column on wide screens.
        outer.addView(content, new FrameLayout.LayoutParams(-1, -1, 1));
        scroll.addView(outer, new ViewGroup.LayoutParams(-1, -2));
        // Replaces the previous tree. Reused views, such as the lazily built fields, attach to the
        // new tree because addWithMargin detaches them from their old parent first.
        activity.setContentView(scroll);
        scrollView = scroll;
        lastScreen = current;
        lastStatusMessage = statusMessage;
        // Only a positive offset is applied, from a pre-draw listener, after the new tree has been
        // laid out.
        if (savedScroll > 0) {
            scroll.getViewTreeObserver().addOnPreDrawListener(new ScrollRestorer(scroll, savedScroll));
        }
        if (Build.VERSION.SDK_INT >= 33) {
            // Onboarding counts as false while backup credentials are shown. The callback is
            // registered once and kept across redraws while onboarding lasts, then unregistered
            // and dropped when it ends.
            boolean onboarding = creds == null && isOnboarding();
            Activity owner = activity;
            OnBackInvokedCallback callback = (OnBackInvokedCallback) backCallback;
            if (onboarding && callback == null) {
                BackInvokeHandler handler = new BackInvokeHandler(this);
                callback = handler;
                BackCallbacks.registerBackCallback(owner.getOnBackInvokedDispatcher(), handler);
            } else {
                if (!onboarding && callback != null) {
                    owner.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(callback);
                }
                if (!onboarding) {
                    callback = null;
                }
            }
            backCallback = callback;
        }
        // The pending request is consumed only on a HOME redraw that is not loading. The flag is
        // cleared before the inner checks, so if they fail the request is dropped until
        // updateScreen sets it again.
        if (pendingNotifyAsk && current == Destination.HOME && !loading) {
            pendingNotifyAsk = false;
            if (Build.VERSION.SDK_INT >= 33 && !formsHidden && !loading && lastScreen == Destination.HOME) {
                StrikeTracker planSession = vpnSession;
                TeamRecord plan;
                if (planSession != null) {
                    plan = planSession.cached;
                } else {
                    plan = null;
                }
                boolean shownNow = (Boolean) shownSource.get();
                Instant now = (Instant) clockSource.get();
                // Needs at least one recent plan member while the shown flag is set; otherwise the
                // Empty list makes the check fail. The permission must also still be missing.
                if (!(plan != null && shownNow ? RecentItems.selectRecent(plan.members, now) : Empty.INSTANCE)
                        .isEmpty()
                        && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                    SharedPreferences prefs = (SharedPreferences) prefStore.second;
                    // Uses the same "asked" preference as the prompt near the top of this method,
                    // so once either prompt sets it both are skipped while it stays true.
                    if (!prefs.getBoolean("asked", false)) {
                        prefs.edit().putBoolean("asked", true).apply();
                        new AlertDialog.Builder(activity).setMessage(R.string.team_notify_ask)
                                .setNegativeButton(R.string.trial_notify_later, null)
                                .setPositiveButton(R.string.trial_notify_allow, new PermissionClickListener(this, (byte) 0))
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Resets per-account state on this screen and AccountState.pendingInvite, removes stored trial
     * alerts, cancels notifications 101 and 102, clears the shared store and the team plan. It
     * does not redraw; callers do that.
     */
    public final void clearSession() {
        screen = HomeTab.HOME;
        deviceList = null;
        ownerFlag = null;
        AccountState.pendingInvite = null;
        referral = null;
        referralPending = false;
        tgLinkDismissed = false;
        try {
            TrialAlertStore prefs = this.prefStore;
            // One removal per TrialAlertKind. Any exception in this block is swallowed, so the
            // resets after it still run, but one thrown inside the loop skips the notification
            // cancelling.
            ReadOnlyIterator kinds = new ReadOnlyIterator(TrialAlertKind.entries, (byte) 0);
            while (kinds.hasNext()) {
                prefs.remove((TrialAlertKind) kinds.next());
            }
            NotificationManager manager = ((Context) prefs.first).getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.cancel(101);
                manager.cancel(102);
            }
        } catch (Exception e) {}
        // With null, the next updateScreen does not save again until saveSubscription records a
        // new value.
        lastSubscribed = null;
        stateStore.clear();
        resetTeamPlan();
    }

    public final void refreshWith(Transformer task) {
        // Mask 4 only drops a callback that is already null; the task is ignored if a refresh is
        // running.
        startRefresh(this, task, null, null, 4);
    }

    /**
     * Submits a code saved in pendingBotCode once the screen is ready: initialized, forms visible
     * and not busy. Otherwise the code stays for a later call.
     */
    public final void retryPendingCode() {
        String code = this.pendingBotCode;
        if (code != null && !formsHidden && initialized && !isBusy()) {
            // While a disclosure is parked the code is kept, not submitted.
            if ((ActionType) disclosureStore.second != null) {
                return;
            }
            // Submits only when no backup credentials or bot confirmation is pending. The code is
            // cleared before submitCode, so one saved code is submitted once; submitCode's own
            // guards were already checked above.
            if (AccountState.currentAccount == null && AccountState.pendingConfirm == null) {
                this.pendingBotCode = null;
                submitCode(code);
            }
        }
    }

    /**
     * Starts a VPN connection once the disclosure is accepted, or else parks CONNECT so that the
     * disclosure screen appears.
     */
    public final void connect() {
        analytics.transform(FunnelEvent.CONNECT_TAP);
        ConnectParams disclosure = this.disclosureStore;
        ConnectParams acceptance = (ConnectParams) disclosure.first;
        File file = (File) acceptance.first;
        boolean accepted;
        try {
            accepted = file.isFile() && VpnHelper.readFileText(file).equals((String) acceptance.second);
        } catch (Exception e) {
            accepted = false;
        }
        if (accepted) {
            // A null from the sequence means no request is made. The method then returns with no
            // message and no redraw.
            Long request = AccountState.sequence.next();
            if (request != null) {
                // Set before the redraw, so isLinkActive is true at once and the screen shows the
                // disconnect state while the connector runs.
                connectRequested = true;
                updateScreen();
                try {
                    connector.transform(request);
                    return;
                } catch (Exception e) {
                    // The request is released on failure so the sequence does not stay pending;
                    // isBusy reads isPending, and without the release buttons would stay dimmed.
                    AccountState.sequence.release(request);
                    connectRequested = false;
                    statusMessage = getString(R.string.connect_failed);
                    statusError = true;
                    updateScreen();
                    return;
                }
            }
            return;
        }
        // The tap is not lost: CONNECT is parked and the disclosure screen shows on the redraw
        // below.
        disclosure.second = ActionType.CONNECT;
        statusMessage = "";
        updateScreen();
    }

    public final void addDisconnectButton(BoundedLinearLayout content) {
        // The button exists only while the link is active or requested. Mask 4 leaves bit 8 clear,
        // so it stays enabled during a refresh.
        if (isLinkActive()) {
            ScreenTask action = new ScreenTask(this, (byte) 10);
            addToLayout(this, content, makeButton(this, R.string.disconnect, ButtonStyle.OUTLINE, action, 4), 12, 0, 0,
                    0, 56);
        }
    }

    public final String getString(int resId, Object... args) {
        // The varargs are copied and handed to Activity.getString as format arguments; for
        // example, getString(R.string.devices_used, 2, 3) formats both numbers into that resource.
        Object[] copy = Arrays.copyOf(args, args.length);
        return activity.getString(resId, copy);
    }

    public final void submitCode(String code) {
        if (!isBusy() && !formsHidden) {
            // The guards run first; then an existing session is cleared so the new activation does
            // not mix with old account data.
            if (loggedIn) {
                clearSession();
            }
            startRefresh(this, new ActivationStep(this, code, (byte) 0), new ScreenCommand(this, (byte) 17), null, 4);
        }
    }

    public final void showToast(int resId) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(activity, resId, 0).show();
    }

    /**
     * Stores the account with offer text through prefStore and records the shown flag in
     * lastSubscribed.
     */
    public final void saveSubscription(AccessInfo account) {
        Boolean shown = (Boolean) shownSource.get();
        boolean shownValue = shown;
        Supplier clock = this.clockSource;
        Instant now = (Instant) clock.get();
        boolean invited = isInvited;
        ApiUtils offer;
        if (account != null) {
            AccessInfo eligible;
            // An offer is computed only when the shown flag is true and the user is not invited;
            // for example, an invited user gets null offer text.
            if (shownValue && !invited) {
                eligible = account;
            } else {
                eligible = null;
            }
            if (eligible != null) {
                offer = SubscriptionRules.expiryFor(eligible, now);
            } else {
                offer = null;
            }
        } else {
            offer = null;
        }
        String offerText = offer != null ? formatOffer(offer) : null;
        // Records the shown flag at save time, or null for a null account so that updateScreen
        // does not save again.
        lastSubscribed = account == null ? null : shown;
        try {
            // The clock is read again for the save time. Save errors are swallowed.
            this.prefStore.save(account, offerText, (Instant) clock.get());
        } catch (Exception e) {}
    }

    /**
     * Adds a view to a LinearLayout with a top margin in dp, the given size and the given gravity,
     * first detaching it from any parent it has.
     */
    public final void addWithMargin(LinearLayout layout, View view, int topMargin, int width, int height,
            int gravity) {
        // addView throws IllegalStateException for a child that already has a parent, and lazily
        // held views move between rebuilt trees, so they are detached first.
        ViewParent parent = view.getParent();
        ViewGroup group;
        if (parent instanceof ViewGroup) {
            group = (ViewGroup) parent;
        } else {
            group = null;
        }
        if (group != null) {
            group.removeView(view);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // topMargin is given in dp and converted to pixels here.
        params.topMargin = viewFactory.dp(topMargin);
        params.gravity = gravity;
        layout.addView(view, params);
    }

    /**
     * Shows a confirmation dialog for AccountState.pendingConfirm when the screen is ready and not
     * busy, masking the phone number it carries.
     */
    public final void showBotConfirm() {
        ConfirmEvent request = AccountState.pendingConfirm;
        if (request != null && !formsHidden && initialized && !isBusy()) {
            Dialog shownDialog = dialog2;
            // No second dialog is opened while the earlier one is still showing.
            if (shownDialog == null || !shownDialog.isShowing()) {
                String phone = request.text;
                String message;
                if (phone != null) {
                    StringBuilder digits = new StringBuilder();
                    int length = phone.length();
                    for (int index = 0; index < length; index++) {
                        char ch = phone.charAt(index);
                        if ('0' <= ch && ch <= '9') {
                            digits.append(ch);
                        }
                    }
                    String onlyDigits = digits.toString();
                    // Only the digits are kept. For "ab12-34 5" they are "12345", count is 5 and
                    // substring(1) gives "2345"; for "12" min(4, 2) is 2 and the whole "12" is
                    // shown; with no digits an empty string follows the bullets.
                    int count = onlyDigits.length();
                    // Only the last four digits are shown.
                    message = getString(R.string.bot_confirm,
                            "\u2022\u2022\u2022\u2022 ".concat(onlyDigits.substring(count - Math.min(4, count))));
                } else {
                    message = getString(R.string.bot_confirm_unknown);
                }
                // Stored in both fields. All three handlers get the same request object, so
                // finishBotRequest can ignore any one that is no longer current.
                dialog = dialog2 = new AlertDialog.Builder(this.activity).setMessage(message)
                        .setNegativeButton(R.string.cancel, new DialogClickHandler(this, request, (byte) 0))
                        .setPositiveButton(R.string.login_submit, new DialogClickHandler(this, request, (byte) 1))
                        .setOnCancelListener(new DialogCancelListener(this, request)).show();
            }
        }
    }

    /**
     * Handles back steps inside onboarding and returns true when it consumed the press.
     */
    public final boolean handleBack() {
        if (!formsHidden) {
            // While backup credentials are shown nothing is handled, and the method returns false.
            if (AccountState.currentAccount == null) {
                ConnectParams disclosure = this.disclosureStore;
                if ((ActionType) disclosure.second != null) {
                    // The parked action is dropped and a decline message is shown, not marked as
                    // an error.
                    disclosure.second = null;
                    analytics.transform(FunnelEvent.DISCLOSURE_NO);
                    statusMessage = getString(R.string.disclosure_declined);
                    statusError = false;
                    updateScreen();
                    return true;
                }
                // Leaves the bot screen and drops its pending code and text.
                if (initialized && botScreen) {
                    clearBotSession();
                    statusMessage = "";
                    updateScreen();
                    return true;
                }
                if (isOnboarding()) {
                    if (loggedIn) {
                        // Signed in: from the invite code view, back goes to DEVICES and the
                        // pending invite is dropped; from DEVICES or REFERRAL, it goes to HOME.
                        screen = screen != HomeTab.INVITE && AccountState.pendingInvite == null ? HomeTab.HOME : HomeTab.DEVICES;
                        AccountState.pendingInvite = null;
                    } else {
                        authStep = AuthStep.WELCOME;
                    }
                    statusMessage = "";
                    updateScreen();
                    return true;
                }
            }
        }
        // false leaves the back press to the caller.
        return false;
    }

    /**
     * Adds the status box when there is text. While loading it shows the wait text, never in
     * danger colours.
     */
    public final void addErrorMessage(BoundedLinearLayout content, int topMargin) {
        String message;
        if (loading) {
            message = getString(R.string.wait);
        } else {
            message = statusMessage;
        }
        // An empty message adds nothing.
        if (message.length() > 0) {
            boolean error = statusError && !loading;
            ViewFactory ui = viewFactory;
            int textColor = error ? R.color.ui_danger_text : R.color.ui_text_2;
            TextView view = ViewFactory.labelText(ui, message, TextStyle.BODY, textColor, 4);
            int background = error ? R.color.ui_danger_bg : R.color.ui_surface_2;
            view.setBackground(ViewFactory.roundedShape(ui, ui.activity.getColor(background), 14, 0, 0, 28));
            view.setPadding(ui.dp(16.0F), ui.dp(12.0F), ui.dp(16.0F), ui.dp(12.0F));
            addToLayout(this, content, view, topMargin, 0, 0, 0, 56);
        }
    }

    public final boolean isBusy() {
        // Also busy while a connect request is still pending in AccountState.sequence, even when
        // no refresh runs.
        return loading || AccountState.sequence.isPending();
    }

    public final void submitBotCode() {
        // Cleared before validation, so a manual submit replaces any automatic retry.
        pendingBotCode = null;
        Editable text = ((EditText) botCodeField.getValue()).getText();
        // A null result means the code was rejected; the error is shown and nothing is submitted.
        String code = ActivationCodes.normalizeCode(text);
        if (code == null) {
            statusMessage = getString(R.string.bot_bad_code);
            statusError = true;
            updateScreen();
            return;
        }
        submitCode(code);
    }

    /**
     * Opens the URL through ACTION_VIEW with the BROWSABLE category. When no activity can handle
     * it, the exception is caught and a toast is shown.
     */
    public final void openUrl(String url) {
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url))
                    .addCategory("android.intent.category.BROWSABLE"));
        } catch (Exception e) {
            showToast(R.string.err_browser);
        }
    }

    /**
     * Under SettingsStore.lock, cancels the alarms for slots 0 to 2 and notifications 11 to 13,
     * then resets SettingsStore.scheduled to Empty. A failure on one notification does not stop
     * the others, and the outer catch absorbs the rest.
     */
    public final void cancelNotifications() {
        try {
            SettingsStore store = this.settingsStore;
            synchronized (SettingsStore.lock) {
                for (int slot = 0; slot < 3; slot++) {
                    store.cancelAlarm(slot);
                }
                NotificationManager manager = store.context.getSystemService(NotificationManager.class);
                for (int slot = 0; slot < 3; slot++) {
                    if (manager != null) {
                        try {
                            manager.cancel(slot + 11);
                        } catch (Exception e) {}
                    }
                }
                SettingsStore.scheduled = Empty.INSTANCE;
            }
        } catch (Exception e) {}
    }

    /**
     * Leaves the bot screen and drops its saved code and typed text.
     */
    public final void clearBotSession() {
        botScreen = false;
        pendingBotCode = null;
        // UnitValue.ZERO marks a field that was never built; the check avoids building an EditText
        // just to clear it.
        if (botCodeField.value != UnitValue.ZERO) {
            ((EditText) botCodeField.getValue()).getText().clear();
        }
    }

    /**
     * Shows a dialog with cancel and a positive button that runs onConfirm. With
     * dismissOnFlagChange it is registered so that updateScreen dismisses it when the shown flag
     * flips.
     */
    public final void showConfirm(String message, int positiveRes, boolean dismissOnFlagChange, Supplier onConfirm) {
        AlertDialog confirm = new AlertDialog.Builder(activity).setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(positiveRes, new ConfirmClick(onConfirm, (byte) 1)).show();
        dialog = confirm;
        if (dismissOnFlagChange) {
            DialogRegistry.INSTANCE.register(confirm, new DismissAction(confirm, (byte) 1));
        }
    }

    /**
     * Asks SubscriptionRules for the trial-ending state at the current instant. Whether a buy URL
     * can be built is passed as the last argument.
     */
    public final TrialStatus trialEndState(AccessInfo account, boolean invited) {
        Instant now = (Instant) clockSource.get();
        boolean team = this.planActive;
        return SubscriptionRules.endingState(account, now, team, invited,
                TextFormats.buildUrl(serverUrl, "/cabinet/buy") != null);
    }

    /**
     * Plural days text; for example, 5 picks the form for 5 and also formats 5 into it.
     */
    public final String referralDaysText(int days) {
        return activity.getResources().getQuantityString(R.plurals.referral_days, days, Integer.valueOf(days));
    }

    /**
     * Finishes a bot confirmation request and dispatches it on the executor.
     */
    public final void finishBotRequest(ConfirmEvent request) {
        // Compares by identity. A second call with the same request, say cancel after a button,
        // does nothing because the field was cleared by the first.
        if (AccountState.pendingConfirm != request) {
            return;
        }
        AccountState.pendingConfirm = null;
        clearBotSession();
        statusMessage = "";
        if (!formsHidden) {
            updateScreen();
        }
        // The UI is reset first; the request is then handed to a DispatchRunnable on the shared
        // executor.
        AppExecutors.executor.execute(new DispatchRunnable(this, request, (byte) 0));
    }

    /**
     * Builds the device list screen with a back button, an optional hint, one card per device and,
     * for non-invited users, a create-invite button.
     */
    public final void addDevicesScreen(BoundedLinearLayout content) {
        ScreenTask back = new ScreenTask(this, (byte) 4);
        addToLayout(this, content, makeButton(this, R.string.back, ButtonStyle.TEXT, back, 12), 0, -2, 0, 8388611, 20);
        ViewFactory ui = viewFactory;
        addToLayout(this, content, ViewFactory.labelText(ui, getString(R.string.devices_title), TextStyle.TITLE, 0, 12), 4, 0, 0,
                0, 56);
        addErrorMessage(content, 16);
        DeviceList list = deviceList;
        // Without a loaded list only the back button, title and status box are shown.
        if (list == null) {
            return;
        }
        Integer limit = list.limit;
        ArrayList devices = list.devices;
        // A null limit shows the no-access text instead of the used-of-limit count.
        addToLayout(this, content, ViewFactory.labelText(ui,
                limit != null ? getString(R.string.devices_used, Integer.valueOf(devices.size()), limit)
                        : getString(R.string.devices_no_access),
                TextStyle.LEAD, 0, 12), 12, 0, 0, 0, 56);
        boolean invited = isInvited;
        Supplier keySource = deviceKeySource;
        // Returns the id of the device that matches this device's key, or null when none does.
        String currentId = InputSanitizer.findMatchingId(devices, (DeviceClaims) keySource.get());
        boolean empty = devices.isEmpty();
        if (empty) {
            addToLayout(this, content, ViewFactory.labelText(ui, getString(R.string.devices_empty), TextStyle.SMALL, 0, 12), 12, 0,
                    0, 0, 56);
        }
        DeviceClaims key = (DeviceClaims) keySource.get();
        boolean active = isLinkActive();
        // The hint shows only while the link is inactive, a limit is known, places remain and this
        // device is not in the list. For example, a limit of 3 with 2 devices, none of them this
        // one, adds it.
        if (!active && limit != null && devices.size() < limit.intValue()
                && InputSanitizer.findMatchingId(devices, key) == null) {
            addToLayout(this, content,
                    ViewFactory.labelText(ui, getString(R.string.devices_place_on_connect), TextStyle.SMALL, 0, 12), 12, 0, 0, 0,
                    56);
        }
        int size = devices.size();
        int index = 0;
        while (index < size) {
            DeviceRecord device = (DeviceRecord) devices.get(index);
            index++;
            LinearLayout card = ui.createCard();
            String model = device.platform;
            String title = device.model;
            // The title uses model first, then platform, then the unknown-device text.
            if (title == null) {
                title = model;
            }
            if (title == null) {
                title = getString(R.string.devices_unknown);
            }
            TextView titleView = ViewFactory.labelText(ui, title, TextStyle.HEADLINE, 0, 12);
            addToLayout(this, card, titleView, 0, 0, 0, 0, 60);
            Instant now = (Instant) clockSource.get();
            String added = getString(R.string.devices_added,
                    TextFormats.formatDate(device.addedAt, now, ZoneId.systemDefault(), isDisplayLocale()));
            String hardware = ListUtil.joinToString(ListUtil.listOfNotNull(new String[]{model, device.osVersion}),
                    " ", null, 62);
            // An empty join becomes null, so listOfNotNull below leaves it out instead of adding
            // an empty piece.
            if (hardware.length() == 0) {
                hardware = null;
            }
            String invitedNote = getString(R.string.devices_invited);
            // kind must not be null. Only entries whose kind equals "app" get the invited note.
            if (!device.kind.equals("app")) {
                invitedNote = null;
            }
            addToLayout(this, card, ViewFactory.labelText(ui, ListUtil.joinToString(
                    ListUtil.listOfNotNull(new String[]{hardware, invitedNote, added}), " \u00b7 ", null, 62),
                    TextStyle.SMALL, 0, 12), 4, 0, 0, 0, 56);
            // A null currentId matches no device, since equals(null) is false.
            if (device.id.equals(currentId)) {
                addToLayout(this, card, ui.createChip(getString(R.string.devices_this), true), 10, -2, 0, 8388611, 16);
            }
            // Invited users get no disconnect buttons.
            if (!invited) {
                DisconnectConfirm disconnect = new DisconnectConfirm(this, device, (byte) 0);
                addToLayout(this, card,
                        makeButton(this, R.string.devices_disconnect, ButtonStyle.OUTLINE, disconnect, 12), 12, 0, 0,
                        0, 56);
            }
            addToLayout(this, content, card, 12, 0, 0, 0, 56);
        }
        // Invited users get the limited-devices note and no create-invite button.
        if (invited) {
            addToLayout(this, content, ViewFactory.labelText(ui, getString(R.string.limited_devices), TextStyle.SMALL, 0, 12), 20,
                    0, 0, 0, 56);
            return;
        }
        ScreenTask create = new ScreenTask(this, (byte) 5);
        addToLayout(this, content, makeButton(this, R.string.invite_create, ButtonStyle.PRIMARY, create, 12), 24, 0, 0,
                0, 56);
    }

    public final boolean isDisplayLocale() {
        return LocaleUtil.isAllowedLanguage(LocaleUtil.currentLanguage(activity));
    }

    public final EditText getSecretField() {
        return (EditText) secretField.getValue();
    }

    /**
     * Builds the home destination: header, status, warning cards, the connect button and link
     * state, the access chip, trial and bonus cards, the team and abroad cards, the trial and
     * renew buttons, an optional extra panel and the menu.
     */
    public final void addHomeScreen(BoundedLinearLayout content) {
        Integer secondaryColor = R.color.ui_text_2;
        String note = "";
        LinearLayout header = new LinearLayout(this.activity);
        // 16 is Gravity.CENTER_VERTICAL.
        header.setGravity(16);
        header.addView(viewFactory.createAppIcon(36),
                new LinearLayout.LayoutParams(viewFactory.dp(36.0F), viewFactory.dp(36.0F)));
        TextView appName = ViewFactory.labelText(viewFactory, getString(R.string.app_name), TextStyle.TITLE, 0, 12);
        ViewGroup.MarginLayoutParams nameParams = new LinearLayout.LayoutParams(-2, -2);
        nameParams.setMarginStart(viewFactory.dp(12.0F));
        header.addView(appName, nameParams);
        addToLayout(this, content, header, 4, 0, 0, 0, 56);
        // On home the status box is left out while loading; the wait text then shows in the access
        // chip when there is no subscription.
        if (!loading) {
            addErrorMessage(content, 16);
        }
        if (loggedIn && moved) {
            LinearLayout card = viewFactory.createCard();
            addToLayout(this, card, ViewFactory.labelText(viewFactory, getString(R.string.moved_title), TextStyle.HEADLINE, 0, 12),
                    0, 0, 0, 0, 60);
            addToLayout(this, card,
                    makeButton(this, R.string.moved_use, ButtonStyle.PRIMARY, new ScreenCommand(this, (byte) 10),
                            12), 12, 0, 0, 0, 56);
            addToLayout(this, content, card, 16, 0, 0, 0, 56);
        }
        if (loggedIn && limitReached) {
            LinearLayout card = viewFactory.createCard();
            addToLayout(this, card, ViewFactory.labelText(viewFactory, getString(R.string.limit_title), TextStyle.HEADLINE, 0, 12),
                    0, 0, 0, 0, 60);
            boolean invitedUser = isInvited;
            addToLayout(this, card, ViewFactory.labelText(viewFactory,
                    getString(!invitedUser ? R.string.limit_owner : R.string.limit_invited), TextStyle.BODY, 0, 12), 8,
                    0, 0, 0, 56);
            if (!invitedUser) {
                addToLayout(this, card, makeButton(this, R.string.more_devices, ButtonStyle.PRIMARY,
                        new ScreenCommand(this, (byte) 1), 12), 12, 0, 0, 0, 56);
            }
            addToLayout(this, content, card, 16, 0, 0, 0, 56);
        }
        AccessInfo account = subscription;
        if (account != null) {
            addToLayout(this, content,
                    ViewFactory.labelText(viewFactory, getString(R.string.account_line, account.cardNumber), TextStyle.SMALL, 0, 8),
                    20, 0, 0, 0, 56);
        }
        boolean invited = isInvited;
        if (invited) {
            addToLayout(this, content, ViewFactory.labelText(viewFactory,
                    getString(VpnHelper.resolveStatusString(R.string.limited_note, this.planActive)), TextStyle.SMALL, 0, 8), 8, 0, 0, 0,
                    56);
        }
        ConnectionState shownState = linkState == null ? ConnectionState.OFF : linkState;
        AccessInfo accessAccount = subscription;
        // Evaluated as (account present and tier active) OR connectAllowed.
        boolean canConnect = accessAccount != null && accessAccount.tier.isActive() || connectAllowed;
        boolean active = isLinkActive();
        ViewFactory ui = viewFactory;
        Button button;
        // While active the hero button offers disconnect, styled ON only when the state is ON and
        // BUSY otherwise. When inactive it offers connect, and DeferredAction carries canConnect.
        if (active) {
            button = ui.createHeroButton(getString(R.string.disconnect),
                    shownState == ConnectionState.ON ? HeroStyle.ON : HeroStyle.BUSY,
                    new ScreenTask(this, (byte) 11));
        } else {
            button = ui.createHeroButton(getString(R.string.connect), HeroStyle.READY, new DeferredAction(this, canConnect, (byte) 1));
        }
        // Disconnect stays enabled during a refresh; connect needs not busy and canConnect.
        boolean enabled = isLinkActive() || !isBusy() && canConnect;
        ViewFactory.setEnabledWithDim(button, enabled);
        // 184dp square, centred by gravity 1.
        addWithMargin(content, button, 20, viewFactory.dp(184.0F), viewFactory.dp(184.0F), 1);
        ConnectParams stateLabel;
        // ON gets the accent "on" label. Otherwise an active link that is not HELD reads
        // "connecting", and a state that is neither HELD nor FAILED reads "off". HELD counts as
        // active in isLinkActive but still gets the failed label.
        if (shownState == ConnectionState.ON) {
            Integer onText = R.string.link_on;
            Integer onColor = R.color.ui_accent_text;
            stateLabel = new ConnectParams(onText, onColor);
        } else if (isLinkActive() && shownState != ConnectionState.HELD) {
            Integer connectingText = R.string.link_connecting;
            stateLabel = new ConnectParams(connectingText, secondaryColor);
        } else if (shownState != ConnectionState.HELD && shownState != ConnectionState.FAILED) {
            Integer offText = R.string.link_off;
            stateLabel = new ConnectParams(offText, secondaryColor);
        } else {
            Integer failedText = R.string.link_failed;
            Integer failedColor = R.color.ui_danger_text;
            stateLabel = new ConnectParams(failedText, failedColor);
        }
        int textRes = ((Number) stateLabel.first).intValue();
        int colorRes = ((Number) stateLabel.second).intValue();
        addToLayout(this, content, viewFactory.createTextView(getString(textRes), TextStyle.STATE, true, colorRes), 20, 0, 0,
                0, 56);
        // Ordinals 2, 3 and 4 follow the declaration order of ConnectionState; reordering it
        // changes which note appears.
        int ordinal = shownState.ordinal();
        if (ordinal == 2) {
            // AccountState.lastStatus must not be null here, since its length is read.
            String reason = AccountState.lastStatus;
            // An empty reason falls back to fallbackVersion.
            if (VpnHelper.equalsNullSafe(reason.length() == 0 ? fallbackVersion : reason, "update")) {
                note = getString(R.string.settings_update);
            }
        } else if (ordinal == 3) {
            note = getString(R.string.settings_error);
        } else if (ordinal == 4) {
            if (limitReached) {
                note = getString(R.string.limit_title);
            } else {
                // Only the latest 20 log lines are inspected.
                List recent;
                // Only the latest 20 log lines are copied, under DebugLog.INSTANCE. They are parsed
                // after the lock is released. With 20 or fewer lines, all are kept.
                synchronized (DebugLog.INSTANCE) {
                    List lines = ListUtil.toList(DebugLog.entries);
                    int size = lines.size();
                    if (20 >= size) {
                        recent = ListUtil.toList(lines);
                    } else {
                        ArrayList tail = new ArrayList<>(20);
                        if (lines instanceof RandomAccess) {
                            for (int index = size - 20; index < size; index++) {
                                tail.add(lines.get(index));
                            }
                        } else {
                            Iterator iterator = lines.listIterator(size - 20);
                            while (iterator.hasNext()) {
                                tail.add(iterator.next());
                            }
                        }
                        recent = tail;
                    }
                }
                // A null parse result gives the generic error text.
                ConsentStep error = TextFormats.parseVpnError(recent);
                int messageRes;
                if (error == null) {
                    messageRes = R.string.link_err_other;
                } else {
                    switch (error) {
                        case CONSENT:
                            messageRes = R.string.link_err_consent;
                            break;
                        case ACCOUNT:
                            messageRes = R.string.link_err_account;
                            break;
                        case SETTINGS:
                            messageRes = R.string.link_err_settings;
                            break;
                        case STORAGE:
                            messageRes = R.string.err_storage;
                            break;
                        case MOVE:
                            messageRes = R.string.link_err_move;
                            break;
                        default:
                            messageRes = R.string.link_err_other;
                            break;
                    }
                }
                note = getString(messageRes);
            }
        }
        if (note.length() > 0) {
            addToLayout(this, content, ViewFactory.labelText(viewFactory, note, TextStyle.SMALL, 0, 8), 4, 0, 0, 0, 56);
        }
        String accessText;
        // The wait text appears only when loading with no subscription yet. During a refresh with
        // a subscription the previous access text stays.
        if (loading && subscription == null) {
            accessText = getString(R.string.wait);
        } else {
            AccessInfo statusAccount = subscription;
            if (statusAccount == null) {
                accessText = null;
            } else {
                Instant expiresAt = statusAccount.validUntil;
                String until;
                // A null validUntil leaves until null, which selects the open-ended text variant
                // in each case below.
                if (expiresAt != null) {
                    Instant now = (Instant) this.clockSource.get();
                    until = TextFormats.formatDate(expiresAt, now, ZoneId.systemDefault(), isDisplayLocale());
                } else {
                    until = null;
                }
                // This switch depends on the order of the Tier constants. Adding one
                // without a case throws AppRuntimeException.
                switch (statusAccount.tier.ordinal()) {
                    case 0:
                        accessText = getString(
                                statusAccount.trialAvailable ? R.string.access_none_trial : R.string.access_none);
                        break;
                    case 1:
                        if (until != null) {
                            accessText = getString(R.string.access_trial, until);
                            break;
                        }
                        accessText = getString(R.string.access_trial_open);
                        break;
                    case 2: {
                        boolean team = this.planActive;
                        if (until != null) {
                            accessText = getString(VpnHelper.resolveStatusString(R.string.access_paid, team), until);
                            break;
                        }
                        accessText = getString(VpnHelper.resolveStatusString(R.string.access_paid_open, team));
                        break;
                    }
                    case 3: {
                        boolean team = this.planActive;
                        if (until != null) {
                            accessText = getString(VpnHelper.resolveStatusString(R.string.access_grace, team), until);
                            break;
                        }
                        accessText = getString(VpnHelper.resolveStatusString(R.string.access_grace_open, team));
                        break;
                    }
                    case 4:
                        accessText = getString(R.string.access_expired);
                        break;
                    case 5:
                        accessText = getString(R.string.access_revoked);
                        break;
                    case 6:
                        accessText = getString(R.string.access_unknown);
                        break;
                    default:
                        throw new AppRuntimeException();
                }
            }
        }
        if (accessText != null) {
            AccessInfo chipAccount = subscription;
            // The chip is highlighted when the tier is active. Mask 16 keeps a width of -2 and
            // gravity 1, so the chip is centred.
            addToLayout(this, content,
                    viewFactory.createChip(accessText, chipAccount != null && chipAccount.tier.isActive()), 16, -2, 0, 1,
                    16);
        }
        AccessInfo trialAccount = subscription;
        // endState is stored in trialStatus. It also decides whether the offer is computed and
        // whether the trial card is drawn.
        TrialStatus endState = trialEndState(trialAccount, invited);
        trialStatus = endState;
        ApiUtils offer;
        if (trialAccount != null) {
            AccessInfo eligible;
            if (trialEndState(trialAccount, invited) != null) {
                eligible = trialAccount;
            } else {
                eligible = null;
            }
            if (eligible != null) {
                offer = SubscriptionRules.expiryFor(eligible, (Instant) this.clockSource.get());
            } else {
                offer = null;
            }
        } else {
            offer = null;
        }
        // The offer is non-null only for a subscription whose trialEndState is non-null.
        nextOffer = offer;
        if (trialAccount != null && endState != null) {
            Supplier clock = this.clockSource;
            LinearLayout card = viewFactory.createCard();
            ZoneId zone = ZoneId.systemDefault();
            Instant expiresAt = trialAccount.validUntil;
            String endsText;
            // ENDED gets the over text, and a missing expiry gets the soon text. Otherwise the day
            // relation below decides.
            if (endState == TrialStatus.ENDED) {
                endsText = getString(R.string.trial_end_over);
            } else if (expiresAt == null) {
                endsText = getString(R.string.trial_end_soon);
            } else {
                Instant now = (Instant) clock.get();
                DayRelation day;
                if (!expiresAt.isAfter(now)) {
                    day = DayRelation.PAST;
                } else {
                    // Dates are compared as local dates in the system zone. Now at 23:00 on one
                    // day and expiry at 01:00 the next gives 1, so TOMORROW, although only two
                    // hours remain.
                    long days = expiresAt.atZone(zone).toLocalDate().toEpochDay()
                            - now.atZone(zone).toLocalDate().toEpochDay();
                    day = days == 0L ? DayRelation.TODAY : days == 1L ? DayRelation.TOMORROW : DayRelation.LATER;
                }
                int dayOrdinal = day.ordinal();
                // Ordinal 1 gets the today text and 2 the tomorrow text, both with the expiry time
                // as HH:mm in the system zone. Any other ordinal, past or later, gets the soon
                // text.
                if (dayOrdinal != 1) {
                    if (dayOrdinal != 2) {
                        endsText = getString(R.string.trial_end_soon);
                    } else {
                        endsText = getString(R.string.trial_end_tomorrow,
                                DateTimeFormatter.ofPattern("HH:mm").format(expiresAt.atZone(zone)));
                    }
                } else {
                    endsText = getString(R.string.trial_end_today,
                            DateTimeFormatter.ofPattern("HH:mm").format(expiresAt.atZone(zone)));
                }
            }
            addToLayout(this, card, ViewFactory.labelText(viewFactory, endsText, TextStyle.HEADLINE, 0, 12), 0, 0, 0, 0, 60);
            // The offer is computed again at this moment to fill the card body; a null result
            // leaves the body out.
            ApiUtils cardOffer = SubscriptionRules.expiryFor(trialAccount, (Instant) clock.get());
            if (cardOffer != null) {
                addToLayout(this, card, ViewFactory.labelText(viewFactory, formatOffer(cardOffer), TextStyle.BODY, 0, 12), 8, 0, 0,
                        0, 56);
            }
            addToLayout(this, card, makeButton(this, R.string.trial_end_pay, ButtonStyle.PRIMARY,
                    new ScreenCommand(this, (byte) 15), 12), 12, 0, 0, 0, 56);
            addToLayout(this, content, card, 20, 0, 0, 0, 56);
        }
        Integer bonusDays;
        if (trialAccount != null) {
            bonusDays = trialAccount.bonusDays;
        } else {
            bonusDays = null;
        }
        if (bonusDays != null) {
            boolean dismissed = tgLinkDismissed;
            // The bonus card needs planActive and the card not dismissed.
            if (this.planActive && !dismissed) {
                int days = bonusDays;
                boolean trialShown = trialAccount != null && endState != null;
                LinearLayout card = viewFactory.createCard();
                PluralForm form;
                if (!isDisplayLocale()) {
                    // Outside the display locale it is ONE for 1 and MANY otherwise. In it, a
                    // last-two-digits value of 11 to 14 gives MANY, a last digit of 1 gives ONE
                    // and 2 to 4 gives FEW. For example, 1 and 21 give ONE, 3 gives FEW, 12 and 25
                    // give MANY.
                    form = days == 1 ? PluralForm.ONE : PluralForm.MANY;
                } else {
                    int lastDigit = days % 10;
                    int lastTwo = days % 100;
                    form = 11 <= lastTwo && lastTwo < 15 ? PluralForm.MANY
                            : lastDigit == 1 ? PluralForm.ONE
                            : 2 <= lastDigit && lastDigit < 5 ? PluralForm.FEW : PluralForm.MANY;
                }
                int formOrdinal = form.ordinal();
                int dayRes;
                // Ordinals 0, 1 and 2 map to the one, few and many strings; a fourth form would
                // throw.
                if (formOrdinal != 0) {
                    if (formOrdinal != 1) {
                        if (formOrdinal != 2) {
                            throw new AppRuntimeException();
                        }
                        dayRes = R.string.tg_link_day_many;
                    } else {
                        dayRes = R.string.tg_link_day_few;
                    }
                } else {
                    dayRes = R.string.tg_link_day_one;
                }
                addToLayout(this, card, ViewFactory.labelText(viewFactory,
                        getString(R.string.tg_link_row, getString(dayRes, bonusDays)), TextStyle.HEADLINE, 0, 12), 0, 0,
                        0, 0, 60);
                addToLayout(this, card, ViewFactory.labelText(viewFactory, getString(R.string.tg_link_why), TextStyle.BODY, 0, 12),
                        8, 0, 0, 0, 56);
                // The button is PRIMARY only when no trial card is above it; otherwise it is
                // TONAL.
                addToLayout(this, card, makeButton(this, R.string.tg_link_button,
                        !trialShown ? ButtonStyle.PRIMARY : ButtonStyle.TONAL, new ScreenCommand(this, (byte) 13),
                        12), 12, 0, 0, 0, 56);
                addToLayout(this, content, card, 16, 0, 0, 0, 56);
            }
        }
        StrikeTracker session = vpnSession;
        TeamRecord plan;
        if (session != null) {
            plan = session.cached;
        } else {
            plan = null;
        }
        boolean team = this.planActive;
        TeamBlockView teamCard;
        // Built from the cached plan. id is the title, username the body, token an optional note,
        // and host is the due text only while planActive.
        if (plan != null) {
            String title = plan.id;
            String body = plan.username;
            String teamNote = plan.token;
            String dueText = team ? plan.host : null;
            String statusKey = plan.domain;
            ExpiryStatus teamStatus;
            // domain must not be null, since a switch on a null String throws. Unknown keys map to
            // OTHER.
            switch (statusKey) {
                case "soon":
                    teamStatus = ExpiryStatus.SOON;
                    break;
                case "ok":
                    teamStatus = ExpiryStatus.OK;
                    break;
                case "overdue":
                    teamStatus = ExpiryStatus.OVERDUE;
                    break;
                default:
                    teamStatus = ExpiryStatus.OTHER;
                    break;
            }
            // A pay button needs planActive and an enabled plan.
            boolean payable = team && plan.enabled;
            teamCard = new TeamBlockView(title, body, teamNote, dueText, teamStatus, payable);
        } else {
            teamCard = null;
        }
        LinearLayout teamLayout;
        if (teamCard == null) {
            teamLayout = null;
        } else {
            teamLayout = viewFactory.createCard();
            addToLayout(this, teamLayout, ViewFactory.labelText(viewFactory, teamCard.id, TextStyle.HEADLINE, 0, 12), 0, 0, 0, 0,
                    60);
            addToLayout(this, teamLayout, ViewFactory.labelText(viewFactory, teamCard.name, TextStyle.BODY, 0, 12), 8, 0, 0, 0, 56);
            String teamNote = teamCard.subtitle;
            if (teamNote != null) {
                addToLayout(this, teamLayout, ViewFactory.labelText(viewFactory, teamNote, TextStyle.BODY, 0, 12), 8, 0, 0, 0, 56);
            }
            String dueText = teamCard.footer;
            if (dueText != null) {
                // Due text turns red only when OVERDUE.
                int dueColor = teamCard.role == ExpiryStatus.OVERDUE ? R.color.ui_danger_text : R.color.ui_text;
                addToLayout(this, teamLayout, ViewFactory.labelText(viewFactory, dueText, TextStyle.BODY, dueColor, 4), 8, 0, 0, 0,
                        56);
            }
            if (teamCard.active) {
                // Pay is TONAL when the status is OK and PRIMARY otherwise.
                addToLayout(this, teamLayout, makeButton(this, R.string.team_pay,
                        teamCard.role == ExpiryStatus.OK ? ButtonStyle.TONAL : ButtonStyle.PRIMARY,
                        new ScreenCommand(this, (byte) 11), 12), 12, 0, 0, 0, 56);
            }
        }
        if (teamLayout != null) {
            addToLayout(this, content, teamLayout, 16, 0, 0, 0, 56);
        }
        DialogController abroad = this.abroadController;
        if (abroad != null) {
            ViewFactory abroadUi = viewFactory;
            SessionManager abroadState = abroad.sessionManager;
            LinearLayout abroadCard;
            // The abroad card is built only when the controller has a session manager.
            if (abroadState == null) {
                abroadCard = null;
            } else {
                CacheState toggle = abroadState.lastState;
                AbroadStatus abroadStatus = DialogController.computeState(abroadState);
                // The version and computed status are recorded on the controller each time the
                // card is built.
                abroad.lastState = abroadState.version;
                abroad.shownStatus = abroadStatus;
                abroadCard = abroadUi.createCard();
                String title = abroad.activity.getString(R.string.abroad_title);
                LinearLayout titleRow = new LinearLayout(abroad.activity);
                titleRow.setGravity(16);
                titleRow.addView(ViewFactory.labelText(abroadUi, title, TextStyle.HEADLINE, 0, 12),
                        new LinearLayout.LayoutParams(0, -2, 1.0F));
                Switch toggleView = new Switch(abroad.activity);
                // Saved-state restore is off so that the rebuilt switch shows toggle.enabled
                // rather than a restored checked state.
                toggleView.setChecked(toggle.enabled);
                toggleView.setSaveEnabled(false);
                toggleView.setContentDescription(title);
                boolean toggleEnabled;
                // The toggle is enabled only when the manager is not running and the status is in
                // this five-value set.
                if (!abroadState.running) {
                    toggleEnabled = VpnHelper.setOf(new AbroadStatus[]{AbroadStatus.OFF, AbroadStatus.ON,
                            AbroadStatus.SERVER_UNAVAILABLE, AbroadStatus.PREPARING, AbroadStatus.FAILED})
                            .contains(abroadStatus);
                } else {
                    toggleEnabled = false;
                }
                ViewFactory.setEnabledWithDim(toggleView, toggleEnabled);
                toggleView.setOnClickListener(new AbroadSwitchListener(toggleView, abroadState, abroad));
                ViewGroup.MarginLayoutParams toggleParams = new LinearLayout.LayoutParams(-2, -2);
                toggleParams.setMarginStart(abroadUi.dp(12.0F));
                titleRow.addView(toggleView, toggleParams);
                abroadCard.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
                String subtitle = abroad.activity.getString(R.string.abroad_subtitle);
                DialogController.addWithTopMargin(abroadCard, ViewFactory.labelText(abroadUi, subtitle, TextStyle.SMALL, 0, 12),
                        abroadUi.dp(4.0F));
                int colorOrdinal = abroadStatus.ordinal();
                // Ordinal 2 gets the accent colour, 3 the danger colour, and all others the
                // secondary text colour.
                int statusColor = colorOrdinal != 2
                        ? colorOrdinal != 3 ? R.color.ui_text_2 : R.color.ui_danger_text
                        : R.color.ui_accent_text;
                boolean teamFlag = (Boolean) abroad.shownFlag.get();
                Context context = abroad.activity;
                int statusRes;
                // Ordinals 0 and 5 share the preparing text, and 4 and 9 share the paid-only
                // title. resolveStatusString then picks the variant for the team flag.
                switch (abroadStatus.ordinal()) {
                    case 0:
                    case 5:
                        statusRes = R.string.abroad_status_preparing;
                        break;
                    case 1:
                        statusRes = R.string.abroad_status_off;
                        break;
                    case 2:
                        statusRes = R.string.abroad_status_on;
                        break;
                    case 3:
                        statusRes = R.string.abroad_status_server_unavailable_title;
                        break;
                    case 4:
                    case 9:
                        statusRes = R.string.abroad_status_paid_only_title;
                        break;
                    case 6:
                        statusRes = R.string.abroad_status_failed;
                        break;
                    case 7:
                        statusRes = R.string.abroad_status_ended;
                        break;
                    case 8:
                        statusRes = R.string.abroad_status_stopped;
                        break;
                    default:
                        throw new AppRuntimeException();
                }
                String statusText = context.getString(VpnHelper.resolveStatusString(statusRes, teamFlag));
                DialogController.addWithTopMargin(abroadCard, ViewFactory.labelText(abroadUi, statusText, TextStyle.BODY, statusColor, 4),
                        abroadUi.dp(8.0F));
                int bodyOrdinal = abroadStatus.ordinal();
                Number bodyRes;
                // Ordinal 3 adds the server-unavailable body; ordinal 4 adds the paid-only body
                // only while the team flag is set. Ordinal 9 shares the paid-only title but gets
                // no body.
                if (bodyOrdinal != 3) {
                    if (bodyOrdinal == 4) {
                        bodyRes = R.string.abroad_status_paid_only_body;
                        if (!teamFlag) {
                            bodyRes = null;
                        }
                    } else {
                        bodyRes = null;
                    }
                } else {
                    bodyRes = R.string.abroad_status_server_unavailable_body;
                }
                if (bodyRes != null) {
                    String bodyText = abroad.activity.getString(bodyRes.intValue());
                    DialogController.addWithTopMargin(abroadCard, ViewFactory.labelText(abroadUi, bodyText, TextStyle.SMALL, 0, 12),
                            abroadUi.dp(4.0F));
                }
                // Both hints appear only while the toggle state is enabled.
                if (toggle.enabled) {
                    String bankHint = abroad.activity.getString(R.string.abroad_hint_bank);
                    DialogController.addWithTopMargin(abroadCard, ViewFactory.labelText(abroadUi, bankHint, TextStyle.SMALL, 0, 12),
                            abroadUi.dp(8.0F));
                    String backHint = abroad.activity.getString(R.string.abroad_hint_back_in_russia);
                    DialogController.addWithTopMargin(abroadCard, ViewFactory.labelText(abroadUi, backHint, TextStyle.SMALL, 0, 12),
                            abroadUi.dp(4.0F));
                }
                String consentUrl = abroad.helpUrl;
                // The consent link needs a helpUrl and the shown flag set.
                if (consentUrl == null || !(Boolean) abroad.shownFlag.get()) {
                    consentUrl = null;
                }
                if (consentUrl != null) {
                    String more = abroad.activity.getString(R.string.abroad_consent_more);
                    View link = abroadUi.styledButton(more, ButtonStyle.TEXT, new OpenUrlAction(abroad, consentUrl, (byte) 0));
                    // The start padding is removed so the text link lines up with the card's text.
                    link.setPadding(0, link.getPaddingTop(), abroadUi.dp(12.0F), link.getPaddingBottom());
                    LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(-2, -2);
                    linkParams.gravity = 8388611;
                    abroadCard.addView(link, linkParams);
                }
            }
            if (abroadCard != null) {
                addToLayout(this, content, abroadCard, 24, 0, 0, 0, 56);
            }
        }
        AccessInfo startAccount = subscription;
        // The trial button needs an available trial and a user who is not invited.
        boolean offerTrial = startAccount != null && startAccount.trialAvailable && !invited;
        if (offerTrial) {
            addToLayout(this, content, makeButton(this, R.string.start_trial, ButtonStyle.PRIMARY,
                    new ScreenTask(this, (byte) 12), 12), 24, 0, 0, 0, 56);
        }
        boolean canBuy = TextFormats.buildUrl(serverUrl, "/cabinet/buy") != null;
        AccessInfo renewAccount = subscription;
        Tier access = renewAccount != null ? renewAccount.tier : null;
        // Renew needs planActive, a buy URL, a tier other than REVOKED and a user who is not
        // invited. A missing subscription still passes, with TONAL style. PRIMARY applies only
        // with an inactive tier and no trial button, and the margin shrinks to 12 under a trial
        // button.
        if (this.planActive && canBuy && access != Tier.REVOKED && !invited) {
            addToLayout(this, content, makeButton(this, R.string.renew,
                    renewAccount != null && !offerTrial && !renewAccount.tier.isActive() ? ButtonStyle.PRIMARY
                            : ButtonStyle.TONAL,
                    new ScreenTask(this, (byte) 13), 12), offerTrial ? 12 : 24, 0, 0, 0, 56);
        }
        LinearLayout menu = viewFactory.createCard();
        menu.setPadding(viewFactory.dp(4.0F), viewFactory.dp(4.0F), viewFactory.dp(4.0F), viewFactory.dp(4.0F));
        String supportUrl = TextFormats.supportLink(serverUrl, this.planActive);
        Referral ref = referral;
        boolean teamMenu = this.planActive;
        boolean canInvite = ref != null && !invited && teamMenu;
        boolean hasSupport = supportUrl != null;
        boolean owner = VpnHelper.equalsNullSafe(this.ownerFlag, Boolean.TRUE);
        // REFRESH and LOGOUT are always listed. DEVICES needs ownerFlag TRUE, INVITE needs a
        // loaded referral, no invite status and planActive, SUPPORT needs a support link and
        // DELETE needs a user who is not invited. listOfNotNull keeps them in this order.
        ArrayList items = ListUtil.listOfNotNull(new MenuAction[]{MenuAction.REFRESH, owner ? MenuAction.DEVICES : null,
                canInvite && !invited ? MenuAction.INVITE : null, hasSupport ? MenuAction.SUPPORT : null, MenuAction.LOGOUT,
                !invited ? MenuAction.DELETE : null});
        int count = items.size();
        int position = 0;
        while (position < count) {
            Object item = items.get(position);
            position++;
            // The cases follow the MenuAction ordinal order. A new item without a case throws.
            switch (((MenuAction) item).ordinal()) {
                case 0:
                    addMenuRow(this, menu, R.string.more_refresh, new ScreenTask(this, (byte) 14));
                    break;
                case 1:
                    addMenuRow(this, menu, R.string.more_devices, new ScreenTask(this, (byte) 15));
                    break;
                case 2:
                    addMenuRow(this, menu, R.string.more_invite, new ScreenTask(this, (byte) 16));
                    break;
                case 3:
                    addMenuRow(this, menu, R.string.more_support, new ScreenTask(this, (byte) 17));
                    break;
                case 4:
                    addMenuRow(this, menu, R.string.more_logout, new ScreenTask(this, (byte) 18));
                    break;
                case 5:
                    // Delete is drawn with the DANGER style but uses the same dimming and layout
                    // as the other rows.
                    addToLayout(this, menu, makeButton(this, R.string.more_delete, ButtonStyle.DANGER,
                            new ScreenTask(this, (byte) 19), 12), 0, 0, 0, 0, 60);
                    break;
                default:
                    throw new AppRuntimeException();
            }
        }
        ExtraPanel panel = extraPanel;
        // The extra panel may return null, and then nothing is added.
        if (panel != null) {
            LinearLayout extra = panel.buildView(viewFactory);
            if (extra != null) {
                addToLayout(this, content, extra, 24, 0, 0, 0, 56);
            }
        }
        // The menu is added last, below any extra panel.
        addToLayout(this, content, menu, 32, 0, 0, 0, 56);
    }

    /**
     * Returns true while the user is on an onboarding step that back can undo: disclosure, bot,
     * login or redeem, or a signed-in screen other than plain HOME. Before initialization it
     * returns false.
     */
    public final boolean isOnboarding() {
        if (initialized) {
            if ((ActionType) disclosureStore.second == null && !botScreen) {
                if (loggedIn) {
                    if (screen == HomeTab.HOME) {
                        if (AccountState.pendingInvite == null) {
                            return false;
                        }
                    }
                } else if (authStep == AuthStep.WELCOME) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Drops the cached team plan and resets the tracker under its own monitor, then clears the
     * pending prompt and cancels reminders. A null tracker skips all of it, including the
     * cancelling.
     */
    public final void resetTeamPlan() {
        StrikeTracker session = vpnSession;
        if (session == null) {
            return;
        }
        synchronized (session) {
            session.cached = null;
            session.strikes = 0;
            session.pending = null;
            session.dirty = false;
            // generation is incremented, not reset, so it keeps growing across resets.
            session.generation += 1L;
        }
        pendingNotifyAsk = false;
        cancelNotifications();
    }

    /**
     * true when a connect was requested or the state is CONNECTING, ON or HELD; a null state
     * counts as inactive.
     */
    public final boolean isLinkActive() {
        if (!connectRequested) {
            ConnectionState state = linkState;
            if (state != ConnectionState.CONNECTING && state != ConnectionState.ON && state != ConnectionState.HELD) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the account number as typed and asks for confirmation before the login runs with it.
     */
    public final void confirmLogin() {
        String number = ((EditText) loginCodeField.getValue()).getText().toString();
        Editable text = getSecretField().getText();
        String parsed = TextFormats.normalizeCode(text);
        // When normalizeCode rejects the text, the trimmed raw secret is used instead.
        String secret = parsed == null ? StringUtils.trim(getSecretField().getText().toString()).toString() : parsed;
        DeferredTask task = new DeferredTask(this, number, secret, (byte) 0);
        // Passes false, so this dialog is not dismissed when the shown flag flips.
        showConfirm(getString(R.string.transfer_warning), R.string.proceed, false, task);
    }

    /**
     * Schedules or cancels reminders according to the cached plan and the team flag.
     */
    public final void updateVpnState(boolean team) {
        StrikeTracker session = vpnSession;
        TeamRecord plan = null;
        // The ordinals are mapped directly. 0 does nothing, 1 schedules the upcoming reminders and
        // 2 cancels them. Reordering PromptMode changes which action runs.
        int ordinal = ((session != null ? session.cached : null) != null
                ? team ? PromptMode.ASK : PromptMode.CLEAR
                : PromptMode.NONE).ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    throw new AppRuntimeException();
                }
                cancelNotifications();
                return;
            }
            try {
                SettingsStore store = this.settingsStore;
                StrikeTracker current = vpnSession;
                if (current != null) {
                    plan = current.cached;
                }
                Instant now = (Instant) clockSource.get();
                // Schedules reminders for the recent plan members when team is true, or an empty
                // list otherwise. Any failure is swallowed.
                store.scheduleAlarms(plan != null && team ? RecentItems.selectRecent(plan.members, now) : Empty.INSTANCE);
            } catch (Exception e) {}
        }
    }

    /**
     * Formats an offer as text. TimedExpiry uses its first amount and optional regular amount, and
     * MonthPrice its monthly amount.
     */
    public final String formatOffer(ApiUtils offer) {
        if (offer instanceof TimedExpiry) {
            TimedExpiry discount = (TimedExpiry) offer;
            Number regular = discount.then;
            int amount = discount.first;
            // The text with the regular amount is used when one is present. Otherwise the
            // first-offer text shows only the amount. An ApiUtils subtype other than the two handled
            // here throws.
            if (regular != null) {
                int regularValue = regular.intValue();
                return getString(R.string.trial_end_offer, amount, regularValue);
            }
            return getString(R.string.trial_end_offer_first, amount);
        }
        if (!(offer instanceof MonthPrice)) {
            throw new AppRuntimeException();
        }
        // MonthPrice shows its rub amount in the monthly text.
        return getString(R.string.trial_end_month, ((MonthPrice) offer).rub);
    }
}
