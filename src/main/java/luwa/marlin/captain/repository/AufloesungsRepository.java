/*
 * Loads the Resolutions for one Messstelle; the SQL implementation reads them from table
 * aufloesungen.
 */
package luwa.marlin.captain.repository;

import luwa.marlin.captain.model.aufloesung.Resolutions;
import luwa.marlin.captain.model.messtelle.Messstelle;

public interface AufloesungsRepository {
    Resolutions auflösungen(Messstelle messstelle);
}
