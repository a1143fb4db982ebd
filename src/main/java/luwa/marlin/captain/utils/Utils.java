/*
 * Turns a loosely typed list of point maps into Datenpunkt objects, reading key "w" as a water
 * level in centimetres and key "q" as flow in cubic metres per second. The input is cast
 * unchecked, so wrong shapes fail at runtime.
 */
package luwa.marlin.captain.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.measure.MetricPrefix;
import javax.measure.quantity.Length;

import luwa.marlin.captain.model.abflusskurve.Datenpunkt;
import luwa.marlin.captain.model.units.Abfluss;

import tech.units.indriya.ComparableQuantity;
import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

public final class Utils {

  private Utils() {

  }

  public static List<Datenpunkt> extractDataPoints(Object pointEntry) {
    // A non-list input throws ClassCastException, a missing "w" or "q" throws
    // NullPointerException, and an empty list returns an empty result.
    List<Map> pointObjects = (List<Map>) pointEntry;
    List<Datenpunkt> points = new ArrayList<>();
    for (Map pointObject : pointObjects) {
      ComparableQuantity<Length> W = Quantities.getQuantity(((Number) pointObject.get("w")).doubleValue(),
          MetricPrefix.CENTI(Units.METRE));
      ComparableQuantity<Abfluss> Q = Quantities.getQuantity(((Number) pointObject.get("q")).doubleValue(),
          luwa.marlin.captain.model.units.Units.CUBIC_METRE_PER_SECOND);
      // For example, {w: 120, q: 3.5} becomes 120 cm with 3.5 m³/s.
      points.add(new Datenpunkt(W, Q));
    }
    return points;
  }
}
