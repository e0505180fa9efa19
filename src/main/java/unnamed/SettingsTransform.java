/*
 * Transforms settings, with kind choosing the job. Kinds 0 and 1 return a copy of the given
 * Settings that differ only in one boolean (false or true), carrying the long read from the
 * Supplier held in owner.helpUrl. Any other kind takes a string, activates the loaded direct list
 * with it, and returns whether the config pair derived by fromConfig changed.
 */
package unnamed;

public final class SettingsTransform implements Transformer {

    public final byte kind;

    public final ExtraPanel owner;

    @Override
    public final Object transform(Object obj) {
        byte b = kind;
        ExtraPanel ruDirectController = owner;
        switch (b) {
            case 0:
                return Settings.copy((Settings) obj, false, false, ((Number) ((Supplier) ruDirectController.helpUrl).get()).longValue(), null, null, 0L, 57);
            case 1:
                return Settings.copy((Settings) obj, false, true, ((Number) ((Supplier) ruDirectController.helpUrl).get()).longValue(), null, null, 0L, 57);
            default:
                String str = (String) obj;
                str.getClass();
                SettingsStore settingsStore = (SettingsStore) ruDirectController.host;
                SubscriptionClient client = settingsStore.loadDirectList();
                boolean changed;
                // With no direct list loaded, nothing is activated and the result is false.
                if (client == null) {
                    changed = false;
                } else {
                    ConnectParams before = ExtraPanel.fromConfig(settingsStore.getSettings());
                    ruDirectController.activate(client, str, null);
                    // The pairs before and after are compared field by field through
                    // ConnectParams.equals, so only a change in either derived value reports true.
                    changed = !before.equals(ExtraPanel.fromConfig(settingsStore.getSettings()));
                }
                return changed;
        }
    }

    public SettingsTransform(ExtraPanel owner, byte b) {
        this.kind = b;
        this.owner = owner;
    }
}
