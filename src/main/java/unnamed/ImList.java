/*
 * Singleton list of the extra IM accounts, read from PreferenceStore on the first getInstance call
 * and written back only when save is called. Each account takes four "!"-terminated fields after a
 * leading count, and load and save must keep the same field order. Changes to the list itself,
 * such as removeOtherIm, stay in memory until the next save.
 */
package unnamed;

import java.util.Vector;

/**
 * The other IM accounts, kept in PreferenceStore under "imindex" as
 * "count!profile!host!user!password!...".
 */
public final class ImList {
    private static ImList instance;
    public Vector items = new Vector();

    public static ImList getInstance() {
        if (instance == null) {
            instance = new ImList();
            // The list is loaded once, when the first caller asks for it.
            instance.load();
        }
        return instance;
    }

    private void load() {
        // Without a stored value the default "0!" yields an empty list.
        String saved = PreferenceStore.getInstance().getString("imindex", "0!");
        DelimitedReader r = new DelimitedReader();
        String count = DelimitedReader.nextField(r, saved, "!");
        try {
            // A count that is not a number is printed and leaves the list empty; a count larger
            // than the stored data gives accounts with "" fields, since nextField returns "" past
            // the end.
            for (int i = Integer.parseInt(count); i > 0; i--) {
                // Java evaluates arguments left to right, so the fields are read as profile, host,
                // user and password, the same order save writes them.
                this.items.addElement(new OtherIm(DelimitedReader.nextField(r, saved, "!"), DelimitedReader.nextField(r, saved, "!"),
                        DelimitedReader.nextField(r, saved, "!"), DelimitedReader.nextField(r, saved, "!"), false));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public final void save() {
        // Two accounts are written as "2!" followed by four "!"-terminated fields for each
        // account, which load reads back in the same order.
        StringBuffer saved = new StringBuffer().append(this.items.size()).append("!");
        for (int i = 0; i < this.items.size(); i++) {
            OtherIm im = getOtherIm(i);
            saved.append(im.profileName).append("!").append(im.host).append("!").append(im.user).append("!").append(im.password).append("!");
        }
        PreferenceStore.getInstance().putString("imindex", saved.toString());
    }

    public final OtherIm getOtherIm(int index) {
        return (OtherIm) this.items.elementAt(index);
    }

    public final OtherIm findByProfile(String profileName) {
        for (int i = 0; i < this.items.size(); i++) {
            if (getOtherIm(i).profileName.equals(profileName)) {
                return getOtherIm(i);
            }
        }
        // Gives null when no account has that profile name.
        return null;
    }

    public final void removeOtherIm(int index) {
        this.items.removeElementAt(index);
    }
}
