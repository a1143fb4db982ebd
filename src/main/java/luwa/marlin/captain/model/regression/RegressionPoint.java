/*
 * One regression point, pairing a length W with a value of one regression parameter for a
 * regression whose ID may be absent; toString prints it with W in centimetres.
 */
package luwa.marlin.captain.model.regression;

import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.quantity.Length;

import tech.units.indriya.unit.Units;

public class RegressionPoint {

    private final Optional<Long> regressionId;
    private final Quantity<Length> W;
    private final RegressionParameter parameter;
    private final double value;

    public RegressionPoint(Optional<Long> regressionId, Quantity<Length> W, RegressionParameter parameter, double value) {
        this.regressionId = regressionId;
        this.W = W;
        this.parameter = parameter;
        this.value = value;
    }

    public Optional<Long> regressionId() {
        return regressionId;
    }

    public Quantity<Length> W() {
        return W;
    }

    public RegressionParameter parameter() {
        return parameter;
    }

    public double value() {
        return value;
    }

    @Override
    public String toString() {
        return toDebugString();
    }

    public String toDebugString() {
        // W is converted to centimetres whatever unit it was stored in, so 1.2 m prints as
        // 120.000. %g gives six significant digits, and the symbol and unit of the parameter label
        // the value.
        return String.format("Point for regression (ID): %s - W: %g cm, %s: %g %s", regressionId().map(String::valueOf).orElse("(no ID)"), W().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue(), parameter().symbol(), value(), parameter().unit());
    }

}
