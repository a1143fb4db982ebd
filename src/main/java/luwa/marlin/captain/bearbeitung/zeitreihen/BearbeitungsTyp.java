/*
 * Maps the event keys found in incoming messages to the three edit types.
 */
package luwa.marlin.captain.bearbeitung.zeitreihen;

public enum BearbeitungsTyp {
    werteLöschen("delete"),
    werteSetzen("insert"),
    hintergrundScanVerschieben("move_scan");

    private final String key;

    BearbeitungsTyp(String key) {
        this.key = key;
    }

    /**
     * Searches all constants in order. An unknown or null key throws IllegalArgumentException
     * instead of returning null.
     */
    public static BearbeitungsTyp forKey(String key) {
        for(BearbeitungsTyp typ : BearbeitungsTyp.values()) {
            if(typ.key().equals(key)) {
                return typ;
            }
        }

        throw new IllegalArgumentException("Der Bearbeitungstyp '" + key + "' ist nicht bekannt.");
    }

    public String key() {
        return key;
    }
}
