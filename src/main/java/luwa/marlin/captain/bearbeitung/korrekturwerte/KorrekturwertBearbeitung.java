/*
 * Base for a Korrekturwert edit at one Messstelle. It keeps the Messstelle, the editing Benutzer
 * and the edit time, while subclasses define how the value is applied and logged. Both abstract
 * steps take a JDBC Connection from the caller, so both run on whatever connection that caller
 * supplies.
 */
package luwa.marlin.captain.bearbeitung.korrekturwerte;

import java.sql.Connection;
import java.util.Optional;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public abstract class KorrekturwertBearbeitung {

  private final Messstelle messstelle;
  private final Benutzer bearbeiter;
  private final DateTime bearbeitungsDatum;

  public KorrekturwertBearbeitung(Messstelle messstelle,
                                  Benutzer bearbeiter, DateTime bearbeitungsDatum) {
    this.messstelle = messstelle;
    this.bearbeiter = bearbeiter;
    this.bearbeitungsDatum = bearbeitungsDatum;
  }

  public Messstelle messstelle() {
    return messstelle;
  }

  public Benutzer bearbeiter() {
    return bearbeiter;
  }

  public DateTime bearbeitungsDatum() {
    return bearbeitungsDatum;
  }

  /**
   * Wendet Korrekturwert an und gibt ggf. den betroffenen Zeitbereich zurück.
   */
  public abstract Optional<Interval> anwenden(Connection connection) throws Exception;

  /**
   * The base class calls neither this method nor anwenden itself, so the caller decides whether
   * and in which order the two run.
   */
  public abstract void loggen(Connection connection) throws Exception;
}
