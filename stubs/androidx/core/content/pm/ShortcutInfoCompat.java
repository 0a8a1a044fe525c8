// Stand-in for androidx.core.content.pm.ShortcutInfoCompat (androidx.core, served only as an AAR):
// the parts of a launcher shortcut, built into a framework ShortcutInfo.
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.text.TextUtils;

import androidx.core.app.Person;
import androidx.core.content.LocusIdCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Set;

public class ShortcutInfoCompat {
    private final Context context;
    private final String id;
    private final CharSequence label;
    private final IconCompat icon;
    private final Person[] persons;
    private final LocusIdCompat locusId;
    private final Set<String> categories;
    private final Intent[] intents;
    private final boolean longLived;

    ShortcutInfoCompat(Builder b) {
        context = b.context;
        id = b.id;
        label = b.label;
        icon = b.icon;
        persons = b.persons;
        locusId = b.locusId;
        categories = b.categories;
        intents = b.intents;
        longLived = b.longLived;
    }

    ShortcutInfoCompat(Context context, ShortcutInfo info) {
        this.context = context;
        id = info.getId();
        label = info.getShortLabel();
        icon = null;
        persons = null;
        locusId = info.getLocusId() == null ? null : new LocusIdCompat(info.getLocusId().getId());
        categories = info.getCategories();
        intents = info.getIntents();
        longLived = info.isCached();
    }

    public String getId() {
        return id;
    }

    public ShortcutInfo toShortcutInfo() {
        ShortcutInfo.Builder b = new ShortcutInfo.Builder(context, id)
                .setShortLabel(label)
                .setIntents(intents)
                .setLongLived(longLived);
        if (icon != null) b.setIcon(icon.toIcon(context));
        if (categories != null) b.setCategories(categories);
        if (locusId != null) b.setLocusId(locusId.toLocusId());
        if (persons != null && persons.length > 0) {
            android.app.Person[] people = new android.app.Person[persons.length];
            for (int i = 0; i < persons.length; i++) people[i] = persons[i].toAndroidPerson();
            b.setPersons(people);
        }
        return b.build();
    }

    public static class Builder {
        private final Context context;
        private final String id;
        private CharSequence label;
        private IconCompat icon;
        private Person[] persons;
        private LocusIdCompat locusId;
        private Set<String> categories;
        private Intent[] intents;
        private boolean longLived;

        public Builder(Context context, String id) {
            this.context = context;
            this.id = id;
        }

        public Builder setShortLabel(CharSequence label) {
            this.label = label;
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            this.icon = icon;
            return this;
        }

        public Builder setPerson(Person person) {
            return setPersons(new Person[]{person});
        }

        public Builder setPersons(Person[] persons) {
            this.persons = persons;
            return this;
        }

        public Builder setLocusId(LocusIdCompat locusId) {
            this.locusId = locusId;
            return this;
        }

        public Builder setCategories(Set<String> categories) {
            this.categories = categories;
            return this;
        }

        public Builder setIntent(Intent intent) {
            return setIntents(new Intent[]{intent});
        }

        public Builder setIntents(Intent[] intents) {
            this.intents = intents;
            return this;
        }

        public Builder setLongLived(boolean longLived) {
            this.longLived = longLived;
            return this;
        }

        public ShortcutInfoCompat build() {
            if (TextUtils.isEmpty(label)) throw new IllegalArgumentException("Shortcut must have a non-empty label");
            if (intents == null || intents.length == 0) throw new IllegalArgumentException("Shortcut must have an intent");
            return new ShortcutInfoCompat(this);
        }
    }
}
