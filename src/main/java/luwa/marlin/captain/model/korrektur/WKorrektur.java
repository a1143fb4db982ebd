/*
 * Immutable record of a W correction for one Messstelle: a length offset deltaW, a gültigVon
 * instant and an optional gültigBis instant. The factory keine builds a correction for the same
 * kind of validity span, with an offset of zero.
 */
package luwa.marlin.captain.model.korrektur;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.quantity.Length;

import luwa.marlin.captain.model.messtelle.Messstelle;

import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

public class WKorrektur {

    private final Messstelle messstelle;
    private final Quantity<Length> deltaW;
    private final ZonedDateTime gültigVon;
    private final Optional<ZonedDateTime> gültigBis;

    public WKorrektur(Messstelle messstelle, Quantity<Length> deltaW, ZonedDateTime gültigVon, Optional<ZonedDateTime> gültigBis) {
        this.messstelle = messstelle;
        this.deltaW = deltaW;
        this.gültigVon = gültigVon;
        this.gültigBis = gültigBis;
    }

    public Messstelle messstelle() {
        return messstelle;
    }

    public Quantity<Length> deltaW() {
        return deltaW;
    }

    public ZonedDateTime gültigVon() {
        return gültigVon;
    }

    public Optional<ZonedDateTime> gültigBis() {
        return gültigBis;
    }

    /**
     * The zero offset is expressed in centimetres through the unit library, and the validity
     * bounds are taken as given.
     */
    public static WKorrektur keine(Messstelle messstelle, ZonedDateTime gültigVon, Optional<ZonedDateTime> gültigBis) {
        return new WKorrektur(messstelle, Quantities.getQuantity(0, MetricPrefix.CENTI(Units.METRE)), gültigVon, gültigBis);
    }

}
