/*
 * Declares the storage operations on rating curves. Deleting, locking and unlocking are driven by
 * a command, while creating takes curve data and returns curve data.
 */
package luwa.marlin.captain.repository;

import luwa.marlin.captain.bearbeitung.abflusskurven.AbflusskurvenCommand;
import luwa.marlin.captain.model.abflusskurve.Kurvendaten;

public interface AbflusskurvenRepository {
    void löscheAbflusskurve(AbflusskurvenCommand command);
    void sperreAbflusskurve(AbflusskurvenCommand command);
    void entsperreAbflusskurve(AbflusskurvenCommand command);
    Kurvendaten erstelleAbflusskurve(Kurvendaten kurvendaten);
}
