package luwa.marlin.captain.repository;

import java.time.ZonedDateTime;

import luwa.marlin.captain.model.abflusskurve.AbflusskurvePrufcfung;
import luwa.marlin.captain.model.abflusskurve.AbflusskurvePrufcfungGrund;

public interface AbflusskurvenPrufcfungRepository {
    /**
     * Returns the generated id, which the erstelleGrund methods take as their first argument.
     */
    long erstellePrüfung(AbflusskurvePrufcfung prüfung);
    void erstelleGrund(long abflusskurvePrüfungId, AbflusskurvePrufcfungGrund grund);
    /**
     * Variant of a reason that also stores a date, a free text title and an office.
     */
    void erstelleGrundMitTitelUndBüro(long abflusskurvePrüfungId, AbflusskurvePrufcfungGrund grund, ZonedDateTime vom, String titel, String büro);
    void erstelleGrundMitProjektstand(long abflusskurvePrüfungId, AbflusskurvePrufcfungGrund grund, ZonedDateTime vom, int projektstand);
}
