/*
 * The argument's type depends on kind: an AccountService for the request kinds and a SaveResult
 * for kind 6. Network calls run inline on the caller's thread. Anything that touches the screen is
 * posted to mainHandler, so it runs on the main thread.
 */
package unnamed;

import lat.yoz.wpn.R;

/**
 * Account work that a screen button hands to MainScreen.refreshWith, run on the refresh thread with
 * the account service; kind picks the request. Kinds 0, 2 and 5 open the cabinet through a web
 * login (team pay, trial pay, renew), 1 deletes the account, 3 logs out, 4 opens the Telegram link
 * for the bonus. Kind 6 takes the password manager's answer to Pick, kind 7 runs after an account
 * was created. A thrown error reaches the screen as the refresh's error.
 */
public final class ScreenAction implements Transformer {
    public final MainScreen screen;
    public final byte kind;

    public ScreenAction(MainScreen screen, byte kind) {
        this.screen = screen;
        this.kind = kind;
    }

    @Override
    public final Object transform(Object arg) {
        MainScreen main = this.screen;
        switch (kind) {
            case 0:
            case 2:
            case 5: {
                // The URL is fetched here on the calling thread, and only the opening is posted to
                // the main handler.
                String url = ((AccountService) arg).fetchWebLoginUrl();
                main.mainHandler.post(() -> main.openUrl(url));
                return null;
            }
            case 1: {
                AccountService session = (AccountService) arg;
                // clearSession runs only if the delete returns; if the request throws, the local
                // session stays.
                session.executeWithRetry(new ApiAction(session, (byte) 1));
                session.clearSession();
                return null;
            }
            case 3: {
                AccountService session = (AccountService) arg;
                // The local session goes even when the server cannot be told.
                try {
                    session.executeWithRetry(new ApiAction(session, (byte) 2));
                } finally {
                    session.clearSession();
                }
                return null;
            }
            case 4: {
                AccountService session = (AccountService) arg;
                // A null URL means there is no link, so nothing is opened and the bonus card
                // stays.
                String url = (String) session.executeWithRetry(new ApiAction(session, (byte) 7));
                if (url != null) {
                    main.mainHandler.post(() -> main.openUrl(url));
                    // The bonus card goes once its link was opened.
                    main.mainHandler.post(new ScreenUpdateTask(main, (byte) 1));
                }
                return null;
            }
            case 6: {
                SaveResult result = (SaveResult) arg;
                // An error toast appears only for a save that was neither saved nor cancelled, and
                // only while forms are shown.
                if (result != SaveResult.SAVED && result != SaveResult.CANCELLED && !main.formsHidden) {
                    main.showToast(R.string.err_other);
                }
                // Returns UnitValue.ONE, while every other kind returns null.
                return UnitValue.ONE;
            }
            default:
                // The new account no longer needs the invite field.
                main.mainHandler.post(() -> main.showInviteField = false);
                return null;
        }
    }
}
