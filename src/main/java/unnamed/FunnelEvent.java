/*
 * Lists funnel analytics events, each with a key and an optional group. The setup and connect
 * steps have no group, and the payment events fall into one of two payment groups.
 */
package unnamed;

public enum FunnelEvent {
    CREDS_SHOWN("funnel_creds_shown", null),
    CREDS_SAVED("funnel_creds_saved", null),
    CONNECT_TAP("funnel_connect_tap", null),
    DISCLOSURE_OK("funnel_disclosure_ok", null),
    DISCLOSURE_NO("funnel_disclosure_no", null),
    VPN_OK("funnel_vpn_ok", null),
    VPN_NO("funnel_vpn_no", null),
    CONNECTED("funnel_connected", null),
    PAY_GOOGLE_RU("funnel_pay_google_ru", "group_pay_google"),
    PAY_GOOGLE_OTHER("funnel_pay_google_other", "group_pay_google"),
    PAY_GOOGLE_UNAVAILABLE("funnel_pay_google_unavailable", "group_pay_google"),
    PAY_GOOGLE_ERROR("funnel_pay_google_error", "group_pay_google"),
    PAY_GOOGLE_TIMEOUT("funnel_pay_google_timeout", "group_pay_google"),
    PAY_OPEN_GOOGLE("funnel_pay_open_google", "group_pay_open"),
    PAY_OPEN_SIM("funnel_pay_open_sim", "group_pay_open"),
    PAY_OPEN_NET("funnel_pay_open_net", "group_pay_open"),
    PAY_OPEN_SERVER("funnel_pay_open_server", "group_pay_open"),
    PAY_CLOSED("funnel_pay_closed", "group_pay_open");

    /**
     * null for events that belong to no group.
     */
    public final String group;
    /**
     * Each constant has a distinct key.
     */
    public final String key;

    FunnelEvent(String str, String str2) {
        this.key = str;
        this.group = str2;
    }
}
