/*
 * Holds one validity period of a station's curve: an optional curve id kurve, an optional second
 * id zuKurve, a start, an optional end and a remark, all fixed at construction.
 * SqlKurvengueltigkeitenRepository builds these from ak_gueltigkeit rows and writes them back. The
 * two predicates classify a period by which ids are present.
 */
package luwa.marlin.captain.model.abflusskurve;

import java.util.Optional;

import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;

public class Kurvengueltigkeit {

    private final Messstelle messstelle;
    private final Optional<Long> kurve;
    private final Optional<Long> zuKurve;
    private final DateTime gültigVon;
    private final Optional<DateTime> gültigBis;
    private final String bemerkung;

    public Kurvengueltigkeit(
        Messstelle messstelle,
        Optional<Long> kurve,
        Optional<Long> zuKurve,
        DateTime gültigVon,
        Optional<DateTime> gültigBis,
        String bemerkung
    ) {
        this.messstelle = messstelle;
        this.kurve = kurve;
        this.zuKurve = zuKurve;
        this.gültigVon = gültigVon;
        this.gültigBis = gültigBis;
        this.bemerkung = bemerkung;
    }

    public Messstelle messstelle() {
        return this.messstelle;
    }

    public Optional<Long> kurve() {
        return this.kurve;
    }

    public Optional<Long> zuKurve() {
        return this.zuKurve;
    }

    public DateTime gültigVon() {
        return this.gültigVon;
    }

    public Optional<DateTime> gültigBis() {
        return this.gültigBis;
    }

    public String bemerkung() {
        return this.bemerkung;
    }

    /**
     * True whenever kurve is empty, whatever zuKurve holds.
     */
    public boolean istAusfall() {
        return kurve.isEmpty();
    }

    /**
     * Needs both ids; a period with zuKurve but no kurve counts as istAusfall, not as this.
     */
    public boolean istKurvenübergang() {
        return kurve.isPresent() && zuKurve.isPresent();
    }

    /**
     * The Optionals print in their Optional.toString form, so a missing value shows as
     * Optional.empty.
     */
    @Override
    public String toString() {
        return "Kurvengültigkeit{" +
                "messstelle=" + messstelle +
                ", kurve=" + kurve +
                ", zuKurve=" + zuKurve +
                ", gültigVon=" + gültigVon +
                ", gültigBis=" + gültigBis +
                ", bemerkung=" + bemerkung +
                '}';
    }
}
