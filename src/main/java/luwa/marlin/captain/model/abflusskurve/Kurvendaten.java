/*
 * Bundles the descriptive data of a discharge curve with its measured points and forced points,
 * plus an optional Abflusskurve whose id the debug output treats as the database id. All fields
 * are final, so mitAbflusskurve returns a new instance that differs only in that curve reference.
 * toString delegates to toDebugString, which produces a multi-line listing.
 */
package luwa.marlin.captain.model.abflusskurve;

import java.util.List;
import java.util.Optional;

import luwa.marlin.captain.model.benutzer.Benutzer;
import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;

public class Kurvendaten {

    /**
     * An empty value means there is no stored curve, and toDebugString then prints (keine) as the
     * database id.
     */
    private final Optional<Abflusskurve> abflusskurve;

    private final Messstelle messstelle;
    private final String name;
    private final String bemerkung;
    private final Benutzer ersteller;

    private final DateTime erstellungsDatum;

    private final List<Datenpunkt> punkte;
    private final List<Datenpunkt> zwangspunkte;

    private final boolean canEditValidCurves;

    public Kurvendaten(
        Optional<Abflusskurve> abflusskurve,
        Messstelle messstelle,
        String name,
        String bemerkung,
        Benutzer ersteller,
        DateTime erstellungsDatum,
        List<Datenpunkt> punkte,
        List<Datenpunkt> zwangspunkte,
        boolean canEditValidCurves
    ) {
        this.abflusskurve = abflusskurve;
        this.messstelle = messstelle;
        this.name = name;
        this.bemerkung = bemerkung;
        this.ersteller = ersteller;
        this.erstellungsDatum = erstellungsDatum;
        this.punkte = punkte;
        this.zwangspunkte = zwangspunkte;
        this.canEditValidCurves = canEditValidCurves;
    }

    /**
     * The point lists are passed on as the same instances, so the copy and the original share
     * them.
     */
    public Kurvendaten mitAbflusskurve(Optional<Abflusskurve> abflusskurve) {
        return new Kurvendaten(
            abflusskurve,
            this.messstelle(),
            this.name(),
            this.bemerkung(),
            this.ersteller(),
            this.erstellungsDatum(),
            this.punkte(),
            this.zwangspunkte(),
            this.canEditValidCurves()
        );
    }

    public Optional<Abflusskurve> abflusskurve() {
        return abflusskurve;
    }

    public Messstelle messstelle() {
        return messstelle;
    }

    public String name() {
        return name;
    }

    public String bemerkung() {
        return bemerkung;
    }

    public Benutzer ersteller() {
        return ersteller;
    }

    public DateTime erstellungsDatum() {
        return erstellungsDatum;
    }

    public List<Datenpunkt> punkte() {
        return punkte;
    }

    public List<Datenpunkt> zwangspunkte() {
        return zwangspunkte;
    }

    public boolean canEditValidCurves() {
        return canEditValidCurves;
    }

    @Override
    public String toString() {
        return this.toDebugString();
    }

    /**
     * Requires a non-null ersteller, since its id is read directly. The other values go through
     * StringBuilder.append, which prints null for a missing one.
     */
    private String toDebugString() {
        StringBuilder sb = new StringBuilder();
        String newline = "\n";

        sb.append("--- Abflusskurve ---").append(newline);
        sb.append("Datenbank-ID: ").append(
            abflusskurve().map(Abflusskurve::id).map(String::valueOf).orElse("(keine)")
        ).append(newline);
        sb.append("Messstelle: ").append(this.messstelle()).append(newline);
        sb.append("Name: ").append(this.name()).append(newline);
        sb.append("Bemerkung: ").append(this.bemerkung()).append(newline);
        sb.append("Benutzer-ID des Erstellers: ").append(this.ersteller().id()).append(newline);
        sb.append("Erstellungsdatum: ").append(this.erstellungsDatum()).append(newline);

        // Each point uses Datenpunkt.toString, so values appear in centimetres and cubic metres
        // per second; measured points are listed before forced points.
        for (Datenpunkt punkt : this.punkte()) {
            sb.append("Punkt: ").append(punkt).append(newline);
        }

        for (Datenpunkt zwangspunkt : this.zwangspunkte()) {
            sb.append("Zwangspunkt: ").append(zwangspunkt).append(newline);
        }

        return sb.toString();
    }
}
