/*
 * Runs one UI action on a MainScreen, chosen by the action byte fixed at construction. get()
 * executes that branch and returns UnitValue.ONE, except for selectors 4 to 8, which build and
 * return a configured EditText. Branches that change state end with updateScreen or refreshWith,
 * and several choose a ScreenAction selector from the value of shownSource. Selector 10 hands a
 * new selector-16 ScreenCommand to showConfirm, and any selector above 16, or negative, falls
 * through to showBotConfirm.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import lat.yoz.wpn.R;

public final class ScreenCommand implements Supplier {

    public final MainScreen screen;
    public final byte action;

    public ScreenCommand(MainScreen screen,byte action){
        this.action=action;
        this.screen=screen;
    }
    @Override public Object get() {
        Object v=null;
        MainScreen main=screen;
        switch (action){
            case 0: {
                main.handleBack();
                v=UnitValue.ONE;
                break;
            }
            case 1: {
                // statusMessage is cleared before updateScreen so the redrawn devices tab shows no
                // leftover message.
                main.screen = HomeTab.DEVICES;
                main.statusMessage = "";
                main.updateScreen();
                main.refreshWith(new StatelessDispatcher((byte) 7));
                v=UnitValue.ONE;
                break;
            }
            case 2: {
                Context context = main.activity;
                // A missing clipboard service, no clip or a clip with no items leaves text null,
                // which ends in the redeem_paste_empty toast.
                ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
                ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
                CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(context) : null;
                PatternHolder SAFE_SERIAL = InputSanitizer.SAFE_TEXT_PATTERN;
                String serial = null;
                // Text longer than 4096 characters is never scanned and is treated like an empty
                // clipboard.
                if (text != null && text.length() <= 4096) {
                    IteratorSource matches = PatternHolder.findAll(InputSanitizer.GROUPED_PATTERN,text);
                    SourceIterator iterator = new SourceIterator(matches);
                    // First match that normalizes to a serial wins.
                    while (iterator.hasNext()) {
                        MatchResultImpl element = (MatchResultImpl) iterator.next();
                        PatternHolder SAFE_SERIAL1 = InputSanitizer.SAFE_TEXT_PATTERN;
                        // Drops the first entry of groups() and joins the remaining groups with an
                        // empty separator.
                        String joined=ListUtil.joinToString(ListUtil.tail(element.groups()), "", null, 62);
                        // normalizeSerial returns null for a string it rejects, and the loop then
                        // tries the next match.
                        String result=InputSanitizer.normalizeSerial(joined);
                        if (result != null) {
                            serial=result;
                            break;
                        }
                    }
                }
                if (serial == null) {
                    main.showToast(R.string.redeem_paste_empty);
                } else {
                    // The pasted serial overwrites whatever is in redeemCodeField.
                    EditText editText = (EditText) main.redeemCodeField.getValue();
                    PatternHolder SAFE_SERIAL1 = InputSanitizer.SAFE_TEXT_PATTERN;
                    // Dashes become spaces, e.g. AB12-CD34 is shown as AB12 CD34.
                    String whichStable = serial.replace('-', ' ');
                    whichStable.getClass();
                    editText.setText(whichStable);
                }
                v=UnitValue.ONE;
                break;
            }
            case 3: {
                AccessInfo sub = main.subscription;
                // Connecting needs an active subscription tier or connectAllowed, and no active
                // link or busy state; otherwise the tap does nothing.
                boolean subReady = (sub != null && sub.tier.isActive()) || main.connectAllowed;
                boolean busy = main.isLinkActive() || main.isBusy();
                if (!busy && subReady) {
                    main.connect();
                }
                v=UnitValue.ONE;
                break;
            }
            case 4: {
                EditText numberField = main.viewFactory.createTextField(main.getString(R.string.login_number_hint));
                // Selectors 4 and 5 pass 1 to setImportantForAutofill and give username or
                // password hints; selectors 6 to 8 pass 2 and give no hints.
                numberField.setInputType(2);
                numberField.setImportantForAutofill(1);
                numberField.setAutofillHints("username");
                numberField.setImeOptions(5);
                numberField.addTextChangedListener(new DigitFormatWatcher());
                v=numberField;
                break;
            }
            case 5: {
                EditText secretField = main.viewFactory.createTextField(main.getString(R.string.login_secret_hint));
                secretField.setInputType(528529);
                secretField.setImportantForAutofill(1);
                secretField.setAutofillHints("password");
                secretField.setImeOptions(6);
                // Editor actions go to EditorActionHandler selector 1; the redeem fields use 0 and
                // 2.
                secretField.setOnEditorActionListener((TextView.OnEditorActionListener) new EditorActionHandler(main, (byte) 1));
                v=secretField;
                break;
            }
            case 6: {
                EditText redeemField = main.viewFactory.createTextField(main.getString(R.string.redeem_hint));
                redeemField.setInputType(528529);
                redeemField.setImportantForAutofill(2);
                redeemField.setImeOptions(6);
                redeemField.setOnEditorActionListener((TextView.OnEditorActionListener) new EditorActionHandler(main, (byte) 0));
                redeemField.addTextChangedListener(new CodeFormatWatcher());
                v=redeemField;
                break;
            }
            case 7: {
                // Same setup as selector 6 except that editor actions go to EditorActionHandler
                // selector 2 instead of 0.
                EditText redeemCodeField = main.viewFactory.createTextField(main.getString(R.string.redeem_hint));
                redeemCodeField.setInputType(528529);
                redeemCodeField.setImportantForAutofill(2);
                redeemCodeField.setImeOptions(6);
                redeemCodeField.setOnEditorActionListener((TextView.OnEditorActionListener) new EditorActionHandler(main,(byte) 2));
                redeemCodeField.addTextChangedListener(new CodeFormatWatcher());
                v=redeemCodeField;
                break;
            }
            case 8: {
                EditText emailField = main.viewFactory.createTextField("");
                emailField.setInputType(524289);
                emailField.setImportantForAutofill(2);
                v=emailField;
                break;
            }
            case 9: {
                main.redeemCode();
                v=UnitValue.ONE;
                break;
            }
            case 10: {
                // The proceed action is a selector-16 command, which refreshes with
                // StatelessDispatcher 2.
                ScreenCommand confirmCmd=new ScreenCommand(main,(byte)16);
                main.showConfirm(main.getString(R.string.moved_confirm), R.string.proceed,false,(Supplier) confirmCmd);
                v=UnitValue.ONE;
                break;
            }
            case 11: {
                // The cast unboxes the result, so shownSource.get() must return a non-null
                // Boolean.
                boolean connected=(boolean) main.shownSource.get();
                StrikeTracker session=main.vpnSession;

                boolean codecEnabled;
                // A null session, or a session with no cached TeamRecord, counts as disabled.
                if(session != null) {
                    TeamRecord codec = session.cached;
                    if(codec != null ){
                        codecEnabled= codec.enabled;
                    }else{
                        codecEnabled=false;
                    }
                }else{
                    codecEnabled=false;
                }

                // ScreenAction 0 runs only when both the shown state and the cached record are
                // enabled; otherwise the screen is just redrawn.
                if(connected && codecEnabled){
                    ScreenAction action=new ScreenAction( main, (byte)0);
                    main.refreshWith(action);
                }else{
                    main.updateScreen();
                }
                v=UnitValue.ONE;
                break;
            }

            case 12: {
                ScreenAction action=new ScreenAction( main, (byte)1);
                main.refreshWith( action);
                v=UnitValue.ONE;
                break;
            }
            case 13: {
                // Same pattern as selector 15: false only redraws, true refreshes with
                // ScreenAction 4 where 15 uses 2.
                boolean connected=(boolean) main.shownSource.get();
                if(connected==false){
                    main.updateScreen();
                }else{
                    ScreenAction action=new ScreenAction( main, (byte)4);
                    main.refreshWith( action);
                }
                v=UnitValue.ONE;
                break;
            }
            case 14: {
                ScreenAction action=new ScreenAction( main, (byte)3);
                main.refreshWith( action);
                v=UnitValue.ONE;
                break;
            }
            case 15: {
                boolean connected=(boolean) main.shownSource.get();
                if(connected==false){
                    main.updateScreen();
                }else{
                    ScreenAction action=new ScreenAction( main, (byte)2);
                    main.refreshWith( action);
                }
                v=UnitValue.ONE;
                break;
            }
            case 16: {
                main.refreshWith( new StatelessDispatcher((byte)2));
                v=UnitValue.ONE;
                break;
            }

            default: {

                // Reached by every selector outside 0 to 16.
                main.showBotConfirm();
                v=UnitValue.ONE;
                break;
            }
        }
        return v;
    }
}
