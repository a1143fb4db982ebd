/*
 * Identifies a user solely by a numeric id fixed at construction.
 */
package luwa.marlin.captain.model.benutzer;

public class Benutzer {

    private final long id;

    public Benutzer(long id) {
        this.id = id;
    }

    public long id() {
        return id;
    }
}
