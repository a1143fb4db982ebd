/*
 * Pairs a regression parameter with a W span from W_start to W_end for a regression whose ID may
 * be absent; toString describes it in one line.
 */
package luwa.marlin.captain.model.regression;

import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.quantity.Length;

import tech.units.indriya.unit.Units;

public class RegressionWRange {

    private final Optional<Long> regressionId;
    private final RegressionParameter parameter;
    private final Quantity<Length> W_start;
    private final Quantity<Length> W_end;

    public RegressionWRange(Optional<Long> regressionId, RegressionParameter parameter, Quantity<Length> W_start, Quantity<Length> W_end) {
        this.regressionId = regressionId;
        this.parameter = parameter;
        this.W_start = W_start;
        this.W_end = W_end;
    }

    public Optional<Long> regressionId() {
        return regressionId;
    }

    public RegressionParameter parameter () {
        return parameter;
    }

    public Quantity<Length> W_start () {
        return W_start;
    }

    public Quantity<Length> W_end () {
        return W_end;
    }

    @Override
    public String toString() {
        return toDebugString();
    }

    private String toDebugString() {
        // Both bounds are converted to centimetres before formatting, so W_start 0.5 m and W_end 2
        // m show as 50.0000 cm - 200.000 cm. Nothing here requires W_start <= W_end.
        return String.format("W range for regression (ID): %s, parameter %s: %g cm - %g cm", regressionId().map(String::valueOf).orElse("(no ID)"), parameter().symbol(), W_start().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue(), W_end().to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    }

}
