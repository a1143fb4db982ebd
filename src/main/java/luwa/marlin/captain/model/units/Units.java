/*
 * Defines cubic metre per second, built as METRE cubed divided by SECOND, and types it as a Unit
 * of Abfluss so it cannot be mixed up with plain volume or length units.
 */
package luwa.marlin.captain.model.units;

import javax.measure.Unit;

import tech.units.indriya.unit.ProductUnit;

public final class Units {

    public static final Unit<Abfluss> CUBIC_METRE_PER_SECOND = new ProductUnit<>(tech.units.indriya.unit.Units.METRE
            .pow(3)
            .divide(tech.units.indriya.unit.Units.SECOND));

}
