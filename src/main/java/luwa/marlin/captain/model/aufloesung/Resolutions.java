/*
 * Collects the raster spans of one Messstelle and returns the span covering a given timestamp, or
 * a fallback raster when no span covers it.
 */
package luwa.marlin.captain.model.aufloesung;

import java.util.ArrayList;
import java.util.List;

import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;

public class Resolutions {

    private final Messstelle messstelle;
    private final List<Resolution> resolutions;

    public Resolutions(Messstelle messstelle) {
        this.messstelle = messstelle;
        resolutions = new ArrayList<>();
    }

    public void add(Resolution resolution) {
        resolutions.add(resolution);
    }

    /**
     * Scans in insertion order and returns the first span whose contains matches, so where spans
     * overlap the earliest added wins. The fallback is unbounded on both sides and takes
     * messstelle.nummer() as its station ID.
     */
    public Resolution resolutionFor(DateTime timestamp) {
        for (Resolution resolution : resolutions) {
            if (resolution.contains(timestamp)) {
                return resolution;
            }
        }
        return new Resolution(messstelle.nummer(), null, null, 15); // wenn nicht definiert dann angenommen 15 Minuten
    }

    public int rasterMinutesFor(DateTime timestamp) {
        return resolutionFor(timestamp).rasterMinutes();
    }

}
