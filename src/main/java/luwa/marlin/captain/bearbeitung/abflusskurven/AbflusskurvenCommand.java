/*
 * Holds the data for one Abflusskurve command: the curve, its Messstelle, the acting Benutzer, the
 * event time and a remark. All five values are set once in the constructor and are afterwards only
 * read through the same-named accessors.
 */
package luwa.marlin.captain.bearbeitung.abflusskurven;

import luwa.marlin.captain.model.abflusskurve.Abflusskurve;
import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;

public class AbflusskurvenCommand {

  private final Abflusskurve abflusskurve;
  private final Messstelle messstelle;
  private final Benutzer benutzer;
  private final DateTime eventZeitpunkt;
  private final String bemerkung;

  /**
   * Values are stored exactly as passed, with no null check, so an accessor returns null if its
   * argument was null.
   */
  public AbflusskurvenCommand(Abflusskurve abflusskurve, Messstelle messstelle, Benutzer benutzer,
                              DateTime eventZeitpunkt, String bemerkung) {
    this.abflusskurve = abflusskurve;
    this.messstelle = messstelle;
    this.benutzer = benutzer;
    this.eventZeitpunkt = eventZeitpunkt;
    this.bemerkung = bemerkung;
  }

  public Abflusskurve abflusskurve() {
    return abflusskurve;
  }

  public Messstelle messstelle() {
    return messstelle;
  }

  public Benutzer benutzer() {
    return benutzer;
  }

  public DateTime eventZeitpunkt() {
    return eventZeitpunkt;
  }

  public String bemerkung() {
    return bemerkung;
  }
}
