/*
 * Marker quantity type with no members that gives Units.CUBIC_METRE_PER_SECOND its own Quantity
 * type.
 */
package luwa.marlin.captain.model.units;

import javax.measure.Quantity;

public interface Abfluss extends Quantity<Abfluss> {
}
