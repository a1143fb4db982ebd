/*
 * Stores curve checks and their reasons. erstellePrüfung returns the new check's id, which every
 * reason method needs, so a check must be created before its reasons; the variants differ in the
 * extra reason data they take.
 */
package luwa.marlin.captain.repository;

import java.time.ZonedDateTime;

import luwa.marlin.captain.model.abflusskurve.AbflusskurvePruefung;
import luwa.marlin.captain.model.abflusskurve.AbflusskurvePruefungGrund;

public interface AbflusskurvenPruefungRepository {
    long erstellePrüfung(AbflusskurvePruefung prüfung);
    void erstelleGrund(long abflusskurvePrüfungId, AbflusskurvePruefungGrund grund);
    void erstelleGrundMitTitelUndBüro(long abflusskurvePrüfungId, AbflusskurvePruefungGrund grund, ZonedDateTime vom, String titel, String büro);
    void erstelleGrundMitProjektstand(long abflusskurvePrüfungId, AbflusskurvePruefungGrund grund, ZonedDateTime vom, int projektstand);
}
