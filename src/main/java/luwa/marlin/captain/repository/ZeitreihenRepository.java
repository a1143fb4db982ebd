/*
 * Declares writes on a station's time series table, whose name the caller supplies: ensuring the
 * time grid over an interval at given resolutions, creating gap values in a range, and inserting
 * new values in a range. neueQValues is a raw list of lists, so its row layout is not checked at
 * compile time.
 */
package luwa.marlin.captain.repository;

import java.util.List;

import luwa.marlin.captain.model.aufloesung.Resolutions;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.Interval;

public interface ZeitreihenRepository {
    void stelleRasterSicher(Messstelle messstelle, String tabellenname, Interval intervall, Resolutions auflösungen);
    void erzeugeLückenWerteInZeitbereich(Messstelle messstelle, String tabellenname, Interval zeitraum);
    void fügeWerteInZeitbereichEin(Messstelle messstelle, String tabellenname, Interval intervall, List<List> neueQValues, Resolutions auflösungen);
}
