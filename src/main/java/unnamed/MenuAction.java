package unnamed;

public enum MenuAction {
    REFRESH,
    DEVICES,
    INVITE,
    SUPPORT,
    LOGOUT,
    DELETE;

    MenuAction() {
    }
}
