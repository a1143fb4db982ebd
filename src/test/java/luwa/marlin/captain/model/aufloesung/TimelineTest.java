/*
 * Tests Resolutions and Timeline directly, without the HTTP environment. They cover the 15-minute
 * default raster, splitting timestamped values into intervals wherever a gap exceeds the raster in
 * force, and the step back from a boundary between two resolution windows. Each Resolution is
 * built with a start, an end (null meaning open) and a raster length in minutes.
 */
package luwa.marlin.captain.model.aufloesung;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import luwa.marlin.captain.model.messtelle.Messstelle;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.jupiter.api.Test;

class TimelineTest {

    /**
     * Builds a UTC instant on 2024-03-01 at the given "HH:mm".
     */
    private static DateTime um(String uhrzeit) {
        return new DateTime("2024-03-01T" + uhrzeit + ":00Z", DateTimeZone.UTC);
    }

    /**
     * Builds a value in the form ["timestamp", value], the same shape the events carry.
     */
    private static List<Object> wert(String uhrzeit) {
        return List.of("2024-03-01T" + uhrzeit + ":00.000Z", 1);
    }

    @Test
    void ohneAuflösungGilt15MinutenRaster() {
        assertEquals(15, new Resolutions(new Messstelle(1)).rasterMinutesFor(um("10:00")));
    }

    @Test
    void zeitbereicheWerdenGeteiltWoDieLückeDasRasterÜbersteigt() {
        Resolutions auflösungen = new Resolutions(new Messstelle(1));
        // A 10-minute raster until 11:00; from 11:00 on, the 15-minute default applies.
        auflösungen.add(new Resolution(1, null, um("11:00"), 10));

        // Sorted, the times are 10:00, 10:10, 10:20, 10:30, 11:00 and 11:15. The 10-minute steps
        // stay in one interval. The 30-minute gap to 11:00 exceeds the raster and starts a new
        // one. 11:00 to 11:15 matches the default raster, so it stays joined.
        List<List> werte = List.of(wert("10:20"), wert("10:00"), wert("10:10"), wert("10:30"), wert("11:00"), wert("11:15"));

        assertEquals(List.of(new Interval(um("10:00"), um("10:30")), new Interval(um("11:00"), um("11:15"))),
            new Timeline(auflösungen).zeitbereiche(werte));
    }

    @Test
    void zeitpunktDavorNimmtAmWechselDasRasterDesEndendenFensters() {
        Resolutions auflösungen = new Resolutions(new Messstelle(1));
        auflösungen.add(new Resolution(1, null, um("12:00"), 10));
        auflösungen.add(new Resolution(1, um("12:00"), null, 15));
        Timeline timeline = new Timeline(auflösungen);

        // At 12:00 the step back uses the ending window's 10 minutes, giving 11:50; at 12:15 it
        // uses 15 minutes, giving 12:00.
        assertEquals(um("11:50"), timeline.timestampBefore(um("12:00")));
        assertEquals(um("12:00"), timeline.timestampBefore(um("12:15")));
    }
}
