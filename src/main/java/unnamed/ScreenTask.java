/*
 * Runs one of many MainScreen actions when get is called, chosen by the kind byte fixed at
 * construction, and every branch returns UnitValue.ONE. Most kinds set screen state such as
 * statusMessage, authStep or screen and call updateScreen, or start a refresh through startRefresh
 * or refreshWith with another task object. Kind 1 writes a pending disclosure record from
 * disclosureStore to a file and then carries on with the action that was waiting for it. Kinds 22
 * and 26 fill input fields from clipboard text, kind 21 goes through CredentialHelper, and kinds
 * 4, 20, 24, 25, 28 and every unlisted value call handleBack.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;

import lat.yoz.wpn.MainActivity;
import lat.yoz.wpn.R;

public final class ScreenTask implements Supplier {
    /**
     * Picks the branch in get: values 0 to 28 have their own cases, and any other value goes to
     * default.
     */
    public final byte kind;
    /**
     * The screen that every branch reads and changes.
     */
    public final MainScreen viewModel;

    public ScreenTask(MainScreen mainScreen, byte b) {
        this.kind = b;
        this.viewModel = mainScreen;
    }

    @Override
    public final Object get() {
        byte b = this.kind;
        MainScreen mainScreen = this.viewModel;
        switch (b) {
            case 0:
                // Starts a refresh with StatelessDispatcher 3 and passes a ScreenTask of kind 2, which
                // calls connect.
                MainScreen.startRefresh(mainScreen, new StatelessDispatcher((byte) 3), new ScreenTask(mainScreen, (byte) 2), null, 4);
                return UnitValue.ONE;
            case 1:
                {
                    // disclosureStore.first holds a pair of the target File and the text to write.
                    // disclosureStore.second holds the ActionType waiting for that write, or null
                    // when nothing is pending.
                    ConnectParams counter = mainScreen.disclosureStore;
                    // While formsHidden is set, nothing is written and any pending action stays
                    // stored untouched.
                    if (!mainScreen.formsHidden) {
                        ActionType payload = (ActionType) counter.second;
                        ActionType savedKind = null;
                        writeFile: {
                            // With no pending action the save is skipped and savedKind stays null,
                            // so neither an action nor an error message follows.
                            if (payload != null) {
                                ConnectParams pair = (ConnectParams) counter.first;
                                String temp = (String) pair.second;
                                File target = (File) pair.first;
                                // Breaking out of failed or writeFile leaves savedKind null and
                                // the action still in counter.second, and the storage error below
                                // reports that.
                                failed: {
                                    File file;
                                    Charset charset;
                                    FileOutputStream stream;
                                    // Written to a sibling ".new" file first, then moved over the target.
                                    try {
                                        file = new File(target.getParentFile(), target.getName() + ".new");
                                        charset = StandardCharsets.UTF_8;
                                        charset.getClass();
                                        // A failure while building the temporary file or opening
                                        // its stream abandons the save before anything is written.
                                        stream = new FileOutputStream(file);
                                    } catch (Exception ignored) {
                                        break failed;
                                    }
                                    try {
                                        VpnHelper.writeStringChunked(stream, temp, charset);
                                    } catch (Throwable writeError) {
                                        try {
                                            VpnHelper.closeWithSuppressed(stream, writeError);
                                        } catch (Exception ignored) {
                                            break failed;
                                        }
                                        if (writeError instanceof Error) {
                                            throw (Error) writeError;
                                        }
                                        break failed;
                                    }
                                    try {
                                        stream.close();
                                        // A failed rename deletes the temporary file. After a
                                        // rename the target must be a regular file whose re-read
                                        // text equals the written text exactly, and any mismatch
                                        // abandons the save.
                                        if (!file.renameTo(target)) {
                                            file.delete();
                                            break writeFile;
                                        }
                                        if (!target.isFile()) {
                                            break writeFile;
                                        }
                                        if (!VpnHelper.readFileText(target).equals(temp)) {
                                            break writeFile;
                                        }
                                    } catch (Exception ignored) {
                                        break failed;
                                    }
                                    // Only after a verified write is the pending action cleared
                                    // from the store and passed on as savedKind.
                                    counter.second = null;
                                    savedKind = payload;
                                }
                            }
                        }
                        // accountSource and the DISCLOSURE_OK event run only after a successful
                        // save.
                        if (savedKind != null) {
                            mainScreen.accountSource.get();
                        }
                        if (savedKind != null) {
                            mainScreen.analytics.transform(FunnelEvent.DISCLOSURE_OK);
                        }
                        int i;
                        if (savedKind == null) {
                            i = -1;
                        } else {
                            // Mapped values 1 to 3 are handled below. Any other mapped value
                            // throws AppRuntimeException.
                            i = savedKind.ordinal() + 1;
                        }
                        // Example: a savedKind with ordinal 0 gives i = 1 and may connect, ordinal
                        // 1 gives i = 2 and may redeem, and ordinal 2 gives i = 3 and only clears
                        // the message and redraws.
                        if (i != -1) {
                            if (i != 1) {
                                if (i != 2) {
                                    if (i != 3) {
                                        throw new AppRuntimeException();
                                    }
                                    mainScreen.statusMessage = "";
                                    mainScreen.updateScreen();
                                } else {
                                    mainScreen.statusMessage = "";
                                    mainScreen.updateScreen();
                                    // Kind 2: redeems the typed code only when logged out and idle.
                                    if (!mainScreen.loggedIn && !mainScreen.isBusy()) {
                                        mainScreen.redeemCode();
                                    }
                                }
                            } else {
                                mainScreen.statusMessage = "";
                                mainScreen.updateScreen();
                                AccessInfo statusRef = mainScreen.subscription;
                                // Connect proceeds only when the user is logged in, no link is
                                // active and nothing is busy. Access must also come from either an
                                // active subscription tier or the connectAllowed flag.
                                boolean hasAccess = (statusRef != null && statusRef.tier.isActive()) || mainScreen.connectAllowed;
                                if (mainScreen.loggedIn && !mainScreen.isLinkActive() && !mainScreen.isBusy() && hasAccess) {
                                    mainScreen.connect();
                                }
                            }
                        } else if ((ActionType) counter.second != null) {
                            mainScreen.statusMessage = mainScreen.getString(R.string.err_storage);
                            mainScreen.statusError = true;
                            mainScreen.updateScreen();
                        }
                    }
                    return UnitValue.ONE;
                }
            case 2:
                mainScreen.connect();
                return UnitValue.ONE;
            // Declining drops the pending action without writing the file, records DISCLOSURE_NO
            // and shows a notice that is not flagged as an error.
            case 3:
                mainScreen.disclosureStore.second = null;
                mainScreen.analytics.transform(FunnelEvent.DISCLOSURE_NO);
                mainScreen.statusMessage = mainScreen.getString(R.string.disclosure_declined);
                mainScreen.statusError = false;
                mainScreen.updateScreen();
                return UnitValue.ONE;
            case 4:
                mainScreen.handleBack();
                return UnitValue.ONE;
            case 5:
                {
                    // The same PatternHolder instance goes to both the dispatcher and the
                    // MultiTask, so both work on one shared object.
                    PatternHolder shared = new PatternHolder((byte) 0);
                    MainScreen.startRefresh(mainScreen, new ActionDispatcher(shared, mainScreen, (byte) 5), new MultiTask(shared, mainScreen, (byte) 2), null, 4);
                    return UnitValue.ONE;
                }
            case 6:
                {
                    // The invite code is sent only when the invite field is shown and its trimmed
                    // text is non-empty. In every other case ActivationStep receives null.
                    String inviteCode;
                    if (!mainScreen.showInviteField
                            || (inviteCode = StringUtils.trim(((EditText) mainScreen.welcomeInviteField.getValue()).getText().toString()).toString()).length() == 0) {
                        inviteCode = null;
                    }
                    MainScreen.startRefresh(mainScreen, new ActivationStep(mainScreen, inviteCode, (byte) 1), null, new ScreenAction(mainScreen, (byte) 7), 2);
                    return UnitValue.ONE;
                }
            case 7:
                mainScreen.authStep = AuthStep.LOGIN;
                mainScreen.statusMessage = "";
                mainScreen.updateScreen();
                return UnitValue.ONE;
            case 8:
                mainScreen.botScreen = true;
                mainScreen.statusMessage = "";
                mainScreen.updateScreen();
                return UnitValue.ONE;
            case 9:
                mainScreen.authStep = AuthStep.REDEEM;
                mainScreen.statusMessage = "";
                mainScreen.updateScreen();
                return UnitValue.ONE;
            // Kinds 10 and 11 behave the same way.
            case 10:
                mainScreen.stateHolder.get();
                return UnitValue.ONE;
            case 11:
                mainScreen.stateHolder.get();
                return UnitValue.ONE;
            case 12:
                mainScreen.refreshWith(new StatelessDispatcher((byte) 9));
                return UnitValue.ONE;
            case 13:
                // Unboxing throws if shownSource yields null. False only redraws, true
                // refreshes with ScreenAction 5.
                if (!(Boolean) mainScreen.shownSource.get()) {
                    mainScreen.updateScreen();
                } else {
                    mainScreen.refreshWith(new ScreenAction(mainScreen, (byte) 5));
                }
                return UnitValue.ONE;
            case 14:
                mainScreen.refreshWith(new StatelessDispatcher((byte) 8));
                return UnitValue.ONE;
            case 15:
                // The tab changes and redraws at once, before the refresh for that tab is started.
                mainScreen.screen = HomeTab.DEVICES;
                mainScreen.statusMessage = "";
                mainScreen.updateScreen();
                mainScreen.refreshWith(new StatelessDispatcher((byte) 7));
                return UnitValue.ONE;
            case 16:
                mainScreen.screen = HomeTab.REFERRAL;
                mainScreen.statusMessage = "";
                mainScreen.updateScreen();
                mainScreen.refreshWith(new StatelessDispatcher((byte) 6));
                return UnitValue.ONE;
            case 17:
                {
                    // A null link opens nothing. A mailto: link goes to a SENDTO intent and any
                    // other link goes to openUrl, and an exception while starting the intent, such
                    // as no app to handle it, shows err_other instead of propagating.
                    String start = TextFormats.supportLink(mainScreen.serverUrl, (Boolean) mainScreen.shownSource.get());
                    if (start != null) {
                        if (!start.startsWith("mailto:")) {
                            mainScreen.openUrl(start);
                        } else {
                            try {
                                mainScreen.activity.startActivity(new Intent("android.intent.action.SENDTO", Uri.parse(start)));
                            } catch (Exception e) {
                                mainScreen.showToast(R.string.err_other);
                            }
                        }
                    }
                    return UnitValue.ONE;
                }
            case 18:
                {
                    // Logout and delete run only after the user confirms the dialog, through
                    // ScreenCommand 14 or ScreenCommand 12.
                    ScreenCommand command = new ScreenCommand(mainScreen, (byte) 14);
                    mainScreen.showConfirm(mainScreen.getString(R.string.logout_confirm), R.string.more_logout, false, command);
                    return UnitValue.ONE;
                }
            case 19:
                {
                    ScreenCommand command = new ScreenCommand(mainScreen, (byte) 12);
                    mainScreen.showConfirm(mainScreen.getString(R.string.delete_confirm), R.string.delete, false, command);
                    return UnitValue.ONE;
                }
            case 20:
                mainScreen.handleBack();
                return UnitValue.ONE;
            case 21:
                {
                    // Below API level 34 nothing is requested and the callback gets UNAVAILABLE
                    // directly. An exception from CredentialHelper is reported to the callback as
                    // FAILED instead of propagating.
                    MainActivity activity = mainScreen.activity;
                    SearchFunction request = new SearchFunction(mainScreen, (byte) 0);
                    ScreenAction callback = new ScreenAction(mainScreen, (byte) 6);
                    activity.getClass();
                    if (Build.VERSION.SDK_INT < 34) {
                        callback.transform(SaveResult.UNAVAILABLE);
                    } else {
                        try {
                            CredentialHelper.getPassword(activity, request, callback);
                        } catch (Exception e) {
                            callback.transform(SaveResult.FAILED);
                        }
                    }
                    return UnitValue.ONE;
                }
            case 22:
                {
                    // Only the first clipboard item is read, coerced to text. A missing clipboard
                    // service, an empty clip, or text longer than 4096 characters all count as
                    // nothing to paste.
                    Context context = mainScreen.activity;
                    ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
                    ClipData primaryClip;
                    if (clipboard != null) {
                        primaryClip = clipboard.getPrimaryClip();
                    } else {
                        primaryClip = null;
                    }
                    CharSequence sequence;
                    if (primaryClip != null && primaryClip.getItemCount() > 0) {
                        sequence = primaryClip.getItemAt(0).coerceToText(context);
                    } else {
                        sequence = null;
                    }
                    ConnectParams result = null;
                    if (sequence != null && sequence.length() <= 4096) {
                        String filter = sequence.toString();
                        // loginCode stays null when secondaryPattern finds no match in the text.
                        MatchResultImpl loginMatch = PatternHolder.find(TextFormats.secondaryPattern, filter);
                        String loginCode;
                        if (loginMatch != null) {
                            loginCode = ListUtil.joinToString(ListUtil.tail(loginMatch.groups()), " ", null, 62);
                        } else {
                            loginCode = null;
                        }
                        if (loginMatch != null) {
                            // Blank out the login match so the code search below does not pick it up.
                            Matcher matcher = loginMatch.matcher;
                            // rangeUntil followed by last + 1 gives back the match's end offset.
                            // The match is replaced with a single space, so the text on either
                            // side of it is not joined together.
                            IntProgression range = ApiUtils.rangeUntil(matcher.start(), matcher.end());
                            range.getClass();
                            int startIndex = range.first;
                            int endIndex = range.last + 1;
                            if (endIndex < startIndex) {
                                throw new IndexOutOfBoundsException("End index (" + endIndex + ") is less than start index ("
                                        + startIndex + ").");
                            }
                            filter = new StringBuilder().append(filter, 0, startIndex).append((CharSequence) " ")
                                    .append(filter, endIndex, filter.length()).toString();
                        }
                        IteratorSource matches = PatternHolder.findAll(TextFormats.codePattern, filter);
                        SourceIterator iterator = new SourceIterator(matches);
                        String inviteCode;
                        // Takes the first codePattern match that normalizeCode returns a non-null
                        // value for. Matches it rejects are skipped, and running out of matches
                        // leaves inviteCode null.
                        do {
                            if (!iterator.hasNext()) {
                                inviteCode = null;
                                break;
                            }
                            MatchResultImpl match = (MatchResultImpl) iterator.next();
                            String group = match.matcher.group();
                            group.getClass();
                            inviteCode = TextFormats.normalizeCode(group);
                        } while (inviteCode == null);
                        // Either code alone counts as a paste. Each field is set only for the code
                        // that was found, so the other field keeps its current text.
                        if (loginCode != null || inviteCode != null) {
                            result = new ConnectParams(loginCode, inviteCode);
                        }
                    }
                    if (result == null) {
                        mainScreen.showToast(R.string.login_paste_empty);
                    } else {
                        String loginCode = (String) result.first;
                        if (loginCode != null) {
                            ((EditText) mainScreen.loginCodeField.getValue()).setText(loginCode);
                        }
                        String inviteCode = (String) result.second;
                        if (inviteCode != null) {
                            mainScreen.getSecretField().setText(inviteCode);
                        }
                    }
                    return UnitValue.ONE;
                }
            case 23:
                mainScreen.confirmLogin();
                return UnitValue.ONE;
            case 24:
                mainScreen.handleBack();
                return UnitValue.ONE;
            case 25:
                mainScreen.handleBack();
                return UnitValue.ONE;
            case 26:
                {
                    // Reads the clipboard in the same way as kind 22, with the same 4096-character
                    // limit.
                    Context context = mainScreen.activity;
                    ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
                    ClipData primaryClip;
                    if (clipboard != null) {
                        primaryClip = clipboard.getPrimaryClip();
                    } else {
                        primaryClip = null;
                    }
                    CharSequence sequence;
                    if (primaryClip != null && primaryClip.getItemCount() > 0) {
                        sequence = primaryClip.getItemAt(0).coerceToText(context);
                    } else {
                        sequence = null;
                    }
                    String botCode;
                    found: {
                        notFound: {
                            if (sequence != null && sequence.length() <= 4096) {
                                // The first GROUPED_PATTERN match whose groups, after
                                // ListUtil.tail and joined with no separator, pass normalizeCode
                                // wins. The labels send both unusable text and a run with no
                                // accepted match to botCode = null.
                                IteratorSource matches = PatternHolder.findAll(ActivationCodes.GROUPED_PATTERN, sequence);
                                SourceIterator iterator = new SourceIterator(matches);
                                do {
                                    if (!iterator.hasNext()) {
                                        break notFound;
                                    }
                                    MatchResultImpl match = (MatchResultImpl) iterator.next();
                                    botCode = ActivationCodes.normalizeCode(ListUtil.joinToString(ListUtil.tail(match.groups()), "", null, 62));
                                } while (botCode == null);
                                break found;
                            }
                        }
                        botCode = null;
                    }
                    if (botCode == null) {
                        mainScreen.showToast(R.string.bot_paste_empty);
                    } else {
                        TextView view = (EditText) mainScreen.botCodeField.getValue();
                        // Shown as the groups from StringUtils.chunked joined with single spaces.
                        view.setText(ListUtil.joinToString(StringUtils.chunked(botCode), " ", null, 62));
                    }
                    return UnitValue.ONE;
                }
            case 27:
                mainScreen.submitBotCode();
                return UnitValue.ONE;
            case 28:
                mainScreen.handleBack();
                return UnitValue.ONE;
            // Every kind without its own case, including values outside 0 to 28, goes back just as
            // kind 28 does.
            default:
                mainScreen.handleBack();
                return UnitValue.ONE;
        }
    }
}
