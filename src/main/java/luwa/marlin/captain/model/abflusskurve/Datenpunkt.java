/*
 * Holds one W/Q pair of a discharge curve: a water level W as a length, a discharge Q and an
 * optional label, all fixed at construction. The two-argument constructor leaves the label empty.
 * toString renders W in centimetres and Q in cubic metres per second, whatever units the values
 * were created with.
 */
package luwa.marlin.captain.model.abflusskurve;

import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.quantity.Length;

import luwa.marlin.captain.model.units.Abfluss;

import tech.units.indriya.ComparableQuantity;
import tech.units.indriya.unit.Units;

public class Datenpunkt {

    private final ComparableQuantity<Length> W;
    private final ComparableQuantity<Abfluss> Q;

    private final Optional<String> bezeichnung;

    public Datenpunkt(ComparableQuantity<Length> W, ComparableQuantity<Abfluss> Q) {
        this(W, Q, Optional.empty());
    }

    public Datenpunkt(ComparableQuantity<Length> W, ComparableQuantity<Abfluss> Q, Optional<String> bezeichnung) {
        this.W = W;
        this.Q = Q;
        this.bezeichnung = bezeichnung;
    }

    public ComparableQuantity<Length> W() {
        return this.W;
    }

    public ComparableQuantity<Abfluss> Q() {
        return this.Q;
    }

    public Optional<String> bezeichnung() {
        return this.bezeichnung;
    }

    @Override
    public String toString() {
        // %g prints six significant digits, so a W of 1.2 m appears as 120.000 cm.
        return String.format(
            "(W: %g cm, Q: %g m³/s, \"%s\")",
            W.to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue(),
            Q.to(luwa.marlin.captain.model.units.Units.CUBIC_METRE_PER_SECOND).getValue().doubleValue(),
            bezeichnung
        );
    }

}
