/*
 * Declares one operation that recomputes discharge for a station within an interval, given the
 * name of the source time series table and the edit type.
 */
package luwa.marlin.captain.repository;

import luwa.marlin.captain.bearbeitung.zeitreihen.BearbeitungsTyp;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.Interval;

public interface AbflussBerechnungsRepository {
    void berechneAbflussNeuFürZeitraum(Messstelle messstelle, String originalZeitreihenTabelle, Interval intervall, BearbeitungsTyp bearbeitungsTyp);
}
