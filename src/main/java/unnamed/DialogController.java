/*
 * Provides the main screen's abroad-mode dialogs and status. The constructor reuses or creates the
 * process-wide SessionManager and defers building the UI helper until ui() is first called.
 * showConsent ties its confirm button to a checkbox. maybePromptConnect and openUrl each act only
 * under their guards. computeState combines the session's cached state with the core's status,
 * which is read only while a tunnel descriptor exists.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;
import lat.yoz.wpn.WpnVpnService;

import garledor.Garledor;

/**
 * Builds the abroad consent and connect-prompt dialogs, opens help links, and maps session and
 * core state to an AbroadStatus.
 */
public final class DialogController {

    /**
     * Yields the ConnectionState that maybePromptConnect checks.
     */
    public final Supplier statusProvider;
    /**
     * Boolean gate: the help link is shown and URLs are opened only while it yields true.
     */
    public final Supplier shownFlag;
    public final SessionManager sessionManager;
    public Supplier connectAction;
    public final String helpUrl;
    /**
     * Built on the first ui() call, not in the constructor.
     */
    public final LazyValue uiKit;
    public final MainActivity activity;
    // -1 until a state has been stored.
    public int lastState;
    public AbroadStatus shownStatus;


    /**
     * Posts a VpnStateAction of kind 3 to the session listener; it does nothing when there is no
     * session.
     */
    public final void refresh() {
        SessionManager session = sessionManager;
        if (session != null) {
            session.listener.transform(new VpnStateAction(session, (byte) 3));
        }
    }

    public final void showConsent(SessionManager s) {
        final Context c = activity;
        LinearLayout ll = new LinearLayout(c);
        ll.setOrientation(LinearLayout.VERTICAL);
        // The padded vertical column goes inside a ScrollView, so long consent text can scroll.
        ll.setPadding(ui().dp(24.0f), ui().dp(8.0f), ui().dp(24.0f), ui().dp(8.0f));

        TextView law = ViewFactory.labelText(ui(), c.getString(R.string.abroad_consent_law), TextStyle.BODY, 0, 12);
        addWithTopMargin(ll, law, ui().dp(0.0f));

        String moreUrl = this.helpUrl;
        // The "more" button is added only when there is a help URL and shownFlag yields true.
        if (!(moreUrl == null || !(Boolean) shownFlag.get())) {
            String moreUrl2 = moreUrl;
            View more = ui().styledButton(c.getString(R.string.abroad_consent_more), ButtonStyle.TEXT, new OpenUrlAction(this, moreUrl2, (byte) 1));
            more.setPadding(0, more.getPaddingTop(), ui().dp(12.0f), more.getPaddingBottom());
            LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(-2, -2);
            moreParams.topMargin = ui().dp(8.0f);
            ll.addView(more, moreParams);
        }

        CheckBox cb = new CheckBox(c);
        cb.setText(c.getString(R.string.abroad_consent_check));
        // With state saving off, a recreated dialog does not restore a checked box, so the box
        // always starts unchecked while the confirm button starts disabled.
        cb.setSaveEnabled(false);
        cb.setTextColor(ui().activity.getColor(R.color.ui_text));
        addWithTopMargin(ll, cb, ui().dp(12.0f));

        ScrollView scroll = new ScrollView(c);
        scroll.addView(ll);

        AlertDialog alertDialog = new AlertDialog.Builder(c).setTitle(R.string.abroad_consent_title).setView(scroll).setPositiveButton(R.string.abroad_consent_enable, new ApplyCheckListener(cb, s, this)).setNegativeButton(R.string.abroad_consent_cancel, null).show();
        DialogRegistry.INSTANCE.register(alertDialog, new DismissAction(alertDialog, (byte) 0));
        // The positive button starts disabled; the checkbox listener toggles it.
        final Button okBtn = alertDialog.getButton(-1);
        // getButton can return null, so each button is touched only when present.
        if (okBtn != null) {
            okBtn.setEnabled(false);
        }
        cb.setOnCheckedChangeListener(new ButtonToggleListener(okBtn));
        Button noBtn = alertDialog.getButton(-2);
        if (noBtn != null) {
            // Initial focus goes to the negative button.
            noBtn.requestFocus();
        }
    }

    public static void addWithTopMargin(LinearLayout ll, TextView v, int topMargin) {
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so each child spans the full width at its
        // natural height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = topMargin;
        ll.addView(v, lp);
    }

    public final void maybePromptConnect(boolean asInitial, ApplyMode mode) {
        ConnectionState state = (ConnectionState) statusProvider.get();
        // The prompt appears only when all three hold: asInitial is true, mode is APPLY, and the
        // connection is OFF or FAILED. With any other mode or connection state, nothing is shown.
        if (asInitial && mode == ApplyMode.APPLY && (state == ConnectionState.OFF || state == ConnectionState.FAILED)) {
            new AlertDialog.Builder(activity).setMessage(R.string.abroad_connect_body).setPositiveButton(R.string.abroad_connect_enable, new ConfirmClick(connectAction, (byte) 0)).setNegativeButton(R.string.abroad_connect_later, null).show();
        }
    }

    public final void openUrl(String url) {
        // Opening a URL is refused silently while shownFlag yields false.
        if (!(Boolean) this.shownFlag.get()) {
            return;
        }
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url))
                    .addCategory("android.intent.category.BROWSABLE"));
        } catch (Exception e) {
            Toast.makeText(this.activity, R.string.err_browser, 0).show();
        }
    }

    public final ViewFactory ui() {
        return (ViewFactory) this.uiKit.getValue();
    }

    public DialogController(MainActivity activity2) {
        CurrentLinkGetter statusProvider2 = CurrentLinkGetter.CURRENT_LINK;
        MethodReference shownFlag2 = new MethodReference(0, ServiceLocator.INSTANCE, ServiceLocator.class, "shown", "shown()Z", 0, (byte) 0);
        Context appContext = activity2.getApplicationContext();
        SessionManager sessionManager2 = AppState.sessionManager;
        // The manager is read once without the lock and read again inside it, so one created
        // meanwhile by another caller is reused rather than replaced.
        if (sessionManager2 == null) {
            synchronized (AppState.lock) {
                sessionManager2 = AppState.sessionManager;
                if (sessionManager2 == null) {
                    Context context = appContext.getApplicationContext();
                    RuAbroadStore store = AppState.getStore(context);
                    ContextSupplier first = new ContextSupplier(context, (byte) 1);
                    ContextSupplier second = new ContextSupplier(context, (byte) 2);
                    VpnTask third = new VpnTask((byte) 3);
                    VpnTask fourth = new VpnTask((byte) 4);
                    ContextSupplier fifth = new ContextSupplier(context, (byte) 3);
                    ScheduleAction component = new ScheduleAction();
                    StatelessDispatcher dispatcher = new StatelessDispatcher((byte) 0);
                    sessionManager2 = new SessionManager(store, first, second, third, fourth, fifth, component, dispatcher);
                    AppState.sessionManager = sessionManager2;
                }
            }
        }
        this.activity = activity2;
        this.statusProvider = statusProvider2;
        this.shownFlag = shownFlag2;
        this.sessionManager = sessionManager2;
        this.connectAction = new VpnTask((byte) 5);
        this.helpUrl = TextFormats.buildUrl("https://yoz.lat", "/help/abroad");
        KindedTask task = new KindedTask(this, (byte) 0);
        this.uiKit = new LazyValue(task);
        this.lastState = -1;
    }


    /**
     * The order of checks sets priority. A seen value of limited, not_paid or disabled wins over
     * everything else. A null seen value with enabled false means the user never answered.
     * Otherwise, a disabled setting gives OFF unless the core reports a state other than "off". An
     * enabled setting gives PREPARING for "pending", then SERVER_UNAVAILABLE or FAILED from the
     * core state, else ON. For example, enabled with seen "ready" and core state "off" gives
     * FAILED.
     */
    public static AbroadStatus computeState(SessionManager s) {
        CoreStatus coreStatus;
        AbroadStatus out = AbroadStatus.ON;
        // Without a tunnel descriptor, coreStatus stays null. That yields OFF for a disabled
        // setting, and for an enabled one it matches neither "unavailable" nor "off", so the
        // result is ON.
        if (WpnVpnService.tunFd != null) {
            String statusJson = Garledor.status();
            coreStatus = NetworkParsers.parseAbroad(statusJson);
        } else {
            coreStatus = null;
        }
        CacheState st = s.lastState;
        String status = st.seen;
        if (status != null) {
            switch (status) {
                case "limited":
                    return AbroadStatus.LIMITED;
                case "not_paid":
                    return st.reason == StopReason.ENDED ? AbroadStatus.ENDED : AbroadStatus.PAID_ONLY;
                case "disabled":
                    return AbroadStatus.STOPPED;
                default:
                    break;
            }
        } else if (!st.enabled) {
            return AbroadStatus.UNANSWERED;
        }
        if (!st.enabled) {
            // A disabled setting whose core still reports a state other than "off" falls through
            // to ON.
            return (coreStatus == null || VpnHelper.equalsNullSafe(coreStatus.state, "off")) ? AbroadStatus.OFF : out;
        } else if (VpnHelper.equalsNullSafe(status, "pending")) {
            return AbroadStatus.PREPARING;
        } else {
            if (VpnHelper.equalsNullSafe(coreStatus != null ? coreStatus.state : null, "unavailable")) {
                return AbroadStatus.SERVER_UNAVAILABLE;
            }
            return VpnHelper.equalsNullSafe(coreStatus != null ? coreStatus.state : null, "off") ? AbroadStatus.FAILED : out;
        }
    }
}
