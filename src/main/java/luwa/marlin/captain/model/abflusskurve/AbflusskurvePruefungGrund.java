/*
 * Reasons for a curve check, each tied to the number stored in ak_pruefung_grund.grund; the
 * numbers are explicit, so reordering constants leaves them unchanged.
 */
package luwa.marlin.captain.model.abflusskurve;

public enum AbflusskurvePruefungGrund {

    Abflussmessung(1),
    Vermessung(2),
    Flussgebietsuntersuchung(3),
    HydraulischeBerechnung(4),
    ProjektHWGK_AK_Abgleich(5),
    Sonstiges(6);

    private final int datenbankId;

    AbflusskurvePruefungGrund(int datenbankId) {
        this.datenbankId = datenbankId;
    }

    public int datenbankId() {
        return this.datenbankId;
    }
}
