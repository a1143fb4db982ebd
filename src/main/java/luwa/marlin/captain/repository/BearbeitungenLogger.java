/*
 * Declares a single hook that records the edits contained in an edit package.
 */
package luwa.marlin.captain.repository;

import luwa.marlin.captain.bearbeitung.zeitreihen.BearbeitungsPaket;

public interface BearbeitungenLogger {
    void loggeBearbeitungenFür(BearbeitungsPaket paket);
}
