/*
 * Holds a curve id as an immutable value, and toString yields only the bare number, so 42 prints
 * as 42.
 */
package luwa.marlin.captain.model.abflusskurve;

/**
 * Abflusskurve, bestimmt durch ihre Datenbank-ID.
 */
public class Abflusskurve {

    private final long id;

    public Abflusskurve(long id) {
        this.id = id;
    }

    public long id() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
