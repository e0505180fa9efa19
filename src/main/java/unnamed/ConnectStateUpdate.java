/*
 * Applies the result of an account refresh to MainScreen in one run, reading each value from the
 * holders passed at construction. It sets login, subscription and invite state, and stores the
 * session's account number only when no newer request has stamped the store. It turns any error
 * into a localized status message and adjusts the device list, the referral and the current tab.
 * It then either clears the entry fields for a logged-in user or wipes the session state, and
 * redraws last through updateScreen.
 */
package unnamed;

import android.widget.EditText;

import lat.yoz.wpn.R;

public final class ConnectStateUpdate implements Runnable {
    public final BooleanHolder certConfirmed;
    public final Supplier deviceUpdated;
    public final Exception error;
    public final PatternHolder extras;
    public final BooleanHolder hasExtras;
    public final BooleanHolder hasProfile;
    public final LongBox loginTs;
    public final BooleanHolder loginVerified;
    public final BooleanHolder onMainSubscription;
    public final PatternHolder profile;
    public final PatternHolder session;
    public final PatternHolder subscription;
    public final MainScreen mainScreen;

    public ConnectStateUpdate(MainScreen mainScreen, BooleanHolder booleanHolder, PatternHolder patternHolder, PatternHolder patternHolder2, BooleanHolder booleanHolder2, LongBox longBox, BooleanHolder booleanHolder3, Exception exc, BooleanHolder booleanHolder4, PatternHolder patternHolder3, BooleanHolder booleanHolder5, PatternHolder patternHolder4, Supplier provider) {
        this.mainScreen = mainScreen;
        this.loginVerified = booleanHolder;
        this.session = patternHolder;
        this.subscription = patternHolder2;
        this.onMainSubscription = booleanHolder2;
        this.loginTs = longBox;
        this.certConfirmed = booleanHolder3;
        this.error = exc;
        this.hasProfile = booleanHolder4;
        this.profile = patternHolder3;
        this.hasExtras = booleanHolder5;
        this.extras = patternHolder4;
        this.deviceUpdated = provider;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String string;
        MainScreen mainScreen = this.mainScreen;
        // While formsHidden is set the whole result is dropped: even loading stays as it was and
        // no redraw happens.
        if (mainScreen.formsHidden) {
            return;
        }
        // Loading ends and initialized is set first, so both flags hold even when no message is
        // chosen later.
        mainScreen.loading = false;
        mainScreen.initialized = true;
        // The Boolean holders are unboxed directly, so each must hold a non-null value or a
        // NullPointerException follows.
        mainScreen.loggedIn = ((Boolean) this.loginVerified.value).booleanValue();
        this.mainScreen.subscription = (AccessInfo) this.session.pattern;
        this.mainScreen.fallbackVersion = (String) this.subscription.pattern;
        this.mainScreen.connectAllowed = ((Boolean) this.onMainSubscription.value).booleanValue();
        // The session id is stored only if stateStore.version still equals the loginTs taken with
        // this result. A newer stamp means a later request took over, so this older id must not
        // overwrite it.
        if (this.session.pattern != null) {
            UiStateStore stateStore = this.mainScreen.stateStore;
            long longValue = ((Number) this.loginTs.value).longValue();
            AccessInfo authState = (AccessInfo) this.session.pattern;
            synchronized (stateStore) {
                if (longValue == stateStore.version) {
                    stateStore.accountNumber = authState.cardNumber;
                }
            }
        } else if (!this.loginVerified.value) {
            // With no session and no verified login, the stored state is reset instead.
            this.mainScreen.stateStore.reset();
        }
        this.mainScreen.isInvited = ((Boolean) this.certConfirmed.value).booleanValue();
        // The subscription is saved when a session exists or the login is not verified, so a
        // verified login without a session leaves the saved one untouched.
        if (this.session.pattern != null || !this.loginVerified.value) {
            this.mainScreen.saveSubscription((AccessInfo) this.session.pattern);
        }
        // INVITE_REQUIRED only opens the invite field here; the message chosen below does not
        // depend on it.
        if ((this.error instanceof WpnException) && ((WpnException) this.error).type == ErrorCode.INVITE_REQUIRED) {
            this.mainScreen.showInviteField = true;
        }
        if (this.error != null) {
            Exception exc = this.error;
            // err_rate is the starting message and survives only for ordinal 9, because every
            // other path below assigns its own.
            int resId = R.string.err_rate;
            if (exc instanceof StatusException) {
                StatusException statusException = (StatusException) exc;
                ConnectParams resolveRateLimit;
                // INVALID_CODE takes precedence over any wait time the exception carries.
                if (statusException.code == ErrorCode.INVALID_CODE) {
                    resolveRateLimit = new ConnectParams(Integer.valueOf(R.string.bot_code_invalid), null);
                } else {
                    Number retryAfter = statusException.timestamp;
                    // A negative wait counts as absent and falls back to err_rate.
                    if (retryAfter != null && retryAfter.longValue() < 0L) {
                        retryAfter = null;
                    }
                    if (retryAfter != null) {
                        // seconds rounded up to whole minutes, kept between 1 and 1440
                        long minutes = (retryAfter.longValue() + 59L) / 60L;
                        // For example, 61 seconds gives (61 + 59) / 60 = 2 minutes, 0 seconds
                        // gives 0 and is raised to 1, and 100000 seconds gives 1667 and is cut to
                        // 1440.
                        if (minutes < 1L) {
                            minutes = 1L;
                        } else if (minutes > 1440L) {
                            minutes = 1440L;
                        }
                        resolveRateLimit = new ConnectParams(Integer.valueOf(R.string.bot_code_rate), Long.valueOf(minutes));
                    } else {
                        resolveRateLimit = new ConnectParams(Integer.valueOf(R.string.err_rate), null);
                    }
                }
                int intValue = ((Number) resolveRateLimit.first).intValue();
                Object waitMinutes = resolveRateLimit.second;
                // The minute count fills the format argument of bot_code_rate; messages without a
                // wait are fetched with no arguments.
                string = waitMinutes == null ? this.mainScreen.getString(intValue) : this.mainScreen.getString(intValue, waitMinutes);
            } else {
                // Storage and account-key failures share err_storage. Other WpnExceptions are
                // mapped by error code, and any other exception gets err_other.
                if (!(exc instanceof SecureStorageException) && !(exc instanceof AccountKeyNotSavedException)) {
                    if (exc instanceof WpnException) {
                        ErrorCode errorCode = ((WpnException) exc).type;
                        boolean invited = this.mainScreen.isInvited;
                        Integer limitMessage;
                        // The first switch covers ordinals 14 to 18, and any match there skips the
                        // second switch. For 15 the message depends on isInvited, which was just
                        // set from certConfirmed, so the fresh value is used.
                        switch (errorCode.ordinal()) {
                            case 14:
                                limitMessage = R.string.err_limited;
                                break;
                            case 15:
                                limitMessage = invited ? R.string.limit_invited : R.string.limit_owner;
                                break;
                            case 16:
                                limitMessage = R.string.err_no_place;
                                break;
                            case 17:
                                limitMessage = R.string.err_too_many_invites;
                                break;
                            case 18:
                                limitMessage = R.string.err_invalid_code;
                                break;
                            default:
                                limitMessage = null;
                                break;
                        }
                        if (limitMessage != null) {
                            resId = limitMessage;
                        } else {
                            // Ordinals not listed here, such as 1 or 10, get err_unavailable.
                            switch (errorCode.ordinal()) {
                                case 0:
                                    resId = R.string.err_not_configured;
                                    break;
                                case 2:
                                case 6:
                                    resId = R.string.err_session;
                                    break;
                                case 3:
                                    resId = R.string.err_credentials;
                                    break;
                                case 4:
                                    resId = R.string.err_invite;
                                    break;
                                case 5:
                                    resId = R.string.err_closed;
                                    break;
                                case 7:
                                    resId = R.string.err_trial_used;
                                    break;
                                case 8:
                                    resId = R.string.err_no_access;
                                    break;
                                case 9:
                                    // keeps the rate-limit message
                                    break;
                                case 20:
                                    resId = R.string.err_team_seat_held;
                                    break;
                                default:
                                    resId = R.string.err_unavailable;
                                    break;
                            }
                        }
                    } else {
                        resId = R.string.err_other;
                    }
                } else {
                    resId = R.string.err_storage;
                }
                string = this.mainScreen.getString(resId);
            }
        } else {
            // Without an error the message is pendingCode, which may be null.
            string = this.mainScreen.pendingCode;
        }
        // Profile and extras are applied only when their flag is set; a set flag with a null value
        // means the item is gone.
        if (((Boolean) this.hasProfile.value).booleanValue()) {
            this.mainScreen.deviceList = (DeviceList) this.profile.pattern;
            // ownerFlag is true exactly when a device list came back.
            this.mainScreen.ownerFlag = this.profile.pattern != null;
            if (this.profile.pattern == null) {
                MainScreen mainScreen2 = this.mainScreen;
                // When the device list is lost, a user on the devices or invite tab is sent home
                // and the pending invite is dropped. devices_gone is shown only if no message is
                // already set.
                if (mainScreen2.screen == HomeTab.DEVICES || mainScreen2.screen == HomeTab.INVITE) {
                    this.mainScreen.screen = HomeTab.HOME;
                    AccountState.pendingInvite = null;
                    if (string == null) {
                        string = this.mainScreen.getString(R.string.devices_gone);
                    }
                }
            }
        }
        if (((Boolean) this.hasExtras.value).booleanValue()) {
            this.mainScreen.referral = (Referral) this.extras.pattern;
            // referralPending is set even when the referral is null.
            this.mainScreen.referralPending = true;
            if (this.extras.pattern == null && this.mainScreen.screen == HomeTab.REFERRAL) {
                this.mainScreen.screen = HomeTab.HOME;
                if (string == null) {
                    string = this.mainScreen.getString(R.string.referral_gone);
                }
            }
        }
        // When certConfirmed holds, the referral is cleared and the referral tab is left, which
        // overrides what the extras step just stored.
        if (this.certConfirmed.value) {
            this.mainScreen.referral = null;
            if (this.mainScreen.screen == HomeTab.REFERRAL) {
                this.mainScreen.screen = HomeTab.HOME;
            }
        }
        // With no message, the previous statusMessage and statusError stay. A LIMITED WpnException
        // is shown as a non-error.
        if (string != null) {
            this.mainScreen.statusMessage = string;
            boolean isError;
            if (this.error != null) {
                if (this.error instanceof WpnException) {
                    isError = ((WpnException) this.error).type != ErrorCode.LIMITED;
                } else {
                    isError = true;
                }
            } else {
                isError = false;
            }
            this.mainScreen.statusError = isError;
        }
        // A logged-in result returns the auth flow to WELCOME and empties the entry fields. Fields
        // still holding UnitValue.ZERO are skipped, so getValue is not called on them.
        if (this.mainScreen.loggedIn) {
            this.mainScreen.authStep = AuthStep.WELCOME;
            if (this.mainScreen.loginCodeField.value != UnitValue.ZERO) {
                ((EditText) this.mainScreen.loginCodeField.getValue()).getText().clear();
            }
            if (this.mainScreen.secretField.value != UnitValue.ZERO) {
                this.mainScreen.getSecretField().getText().clear();
            }
            if (this.mainScreen.redeemCodeField.value != UnitValue.ZERO) {
                ((EditText) this.mainScreen.redeemCodeField.getValue()).getText().clear();
            }
            // The device callback runs only for a logged-in result without an error.
            if (this.error == null && this.deviceUpdated != null) {
                this.deviceUpdated.get();
            }
        } else {
            // Otherwise every per-account view state is dropped and the session cleared, which
            // overwrites any device list stored above.
            this.mainScreen.screen = HomeTab.HOME;
            this.mainScreen.deviceList = null;
            this.mainScreen.ownerFlag = null;
            AccountState.pendingInvite = null;
            this.mainScreen.referral = null;
            this.mainScreen.referralPending = false;
            this.mainScreen.tgLinkDismissed = false;
            this.mainScreen.clearSession();
        }
        // updateScreen runs last, so the redraw sees every field set above.
        this.mainScreen.updateScreen();
    }
}
