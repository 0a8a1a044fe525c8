/*
 * Holds one setting's group, key, preference name and integer default in final fields that only
 * the constructor sets.
 */
package app.messaging;

/** One entry of {@link SettingsRegistry}. */
public final class SettingDef {

    public final String group;
    public final String key;
    public final String prefName;
    public final int defaultValue;

    public SettingDef(String group, String key, String prefName, int defaultValue) {
        this.group = group;
        this.key = key;
        this.prefName = prefName;
        this.defaultValue = defaultValue;
    }
}
