/*
 * Posts /events packages, each wrapping a station's events with a change_validities flag, and
 * checks the W and Q tables, the update log, the sheet offsets and the curve validities. The
 * helpers seed state by SQL: kurve writes curve points, gültigAb2024 makes a curve valid from
 * 2024-01-01 with no end, and qAusW sets q_quelle 2 for a station, which in these tests makes W
 * edits recompute Q. Expected Q values follow linear interpolation between neighbouring curve
 * points, shifted by any W correction and weighted across curve transitions. Each test uses its
 * own stations.
 */
package luwa.marlin.captain.http;

import static luwa.marlin.captain.TestUmgebung.post;
import static luwa.marlin.captain.TestUmgebung.spalte;
import static luwa.marlin.captain.TestUmgebung.sql;
import static luwa.marlin.captain.TestUmgebung.zeilen;
import static luwa.marlin.captain.TestUmgebung.zeit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import luwa.marlin.captain.TestUmgebung;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * POST /events: edits of the W and Q series and the Q recomputed from W.
 */
class ZeitreihenBearbeitungTest {

    @BeforeAll
    static void starte() throws Exception {
        TestUmgebung.starte();
    }

    /**
     * kurvengültigkeitenAnpassen becomes change_validities, and the given event objects are joined
     * with commas into the events array.
     */
    private static String paket(long station, boolean kurvengültigkeitenAnpassen, String... events) {
        return """
            {"station":%d,"author":7,"date_created":"2024-07-01T10:00:00.000Z","comment":"manuell",
             "change_validities":%b,"events":[%s]}""".formatted(station, kurvengültigkeitenAnpassen, String.join(",", events));
    }

    /**
     * werte is the inner content of the values array, that is, comma-separated ["time", value]
     * pairs; the affected range is passed separately and need not end at the last value.
     */
    private static String einfügen(long station, String zeitreihe, String start, String ende, String werte) {
        return """
            {"event":"insert","station":%d,"author":7,"user_action":"manual","date_created":"2024-07-01T10:00:00.000Z",
             "series":"%s","origin_series":null,"affected_range":{"start":"%s","end":"%s"},"values":[%s]}"""
            .formatted(station, zeitreihe, start, ende, werte);
    }

    /** W in 2024-03-01 00:00, 00:15, 00:30 (UTC). */
    private static void fügeWEin(long station, double... w) throws Exception {
        // Only three slots exist, so passing more than three values indexes past this array.
        String[] zeiten = {"2024-03-01T00:00:00.000Z", "2024-03-01T00:15:00.000Z", "2024-03-01T00:30:00.000Z"};
        StringBuilder werte = new StringBuilder();
        for (int i = 0; i < w.length; i++) {
            werte.append(i > 0 ? "," : "").append("[\"").append(zeiten[i]).append("\",").append(w[i]).append("]");
        }
        // The range ends at 00:45, one 15-minute step after the last slot, so every slot lies
        // inside it.
        assertEquals(200, post("/events", paket(station, false,
            einfügen(station, "w", zeiten[0], "2024-03-01T00:45:00.000Z", werte.toString()))).statusCode());
    }

    /** Curve points as pairs of W (cm) and Q (m³/s). */
    private static void kurve(long kurve, double... wq) throws Exception {
        // Reads wq in pairs, so an odd count fails at wq[i + 1]. The tests pass the station number
        // as the curve id.
        for (int i = 0; i < wq.length; i += 2) {
            sql("insert into ak_wert (kurve, w, q) values (?, ?, ?)", kurve, wq[i], wq[i + 1]);
        }
    }

    private static void gültigAb2024(long station, long kurve) throws Exception {
        sql("insert into ak_gueltigkeit (messtellen_nr, kurve, von) values (?, ?, ?)", station, kurve, zeit("2024-01-01T00:00:00Z"));
    }

    private static void qAusW(long station) throws Exception {
        sql("insert into station_imports (messtellen_nr, q_quelle) values (?, 2)", station);
    }

    private static List<Object> q(long station) throws Exception {
        return spalte("select q from q where messtellen_nr=? order by zeit", station);
    }

    /**
     * Compares with a tolerance of 1e-9 because the interpolated values are doubles. The list is
     * put into each message so a failure shows every Q value.
     */
    private static void assertQ(List<Object> q, double... erwartet) {
        assertEquals(erwartet.length, q.size(), "Q: " + q);
        for (int i = 0; i < erwartet.length; i++) {
            assertEquals(erwartet[i], (Double) q.get(i), 1e-9, "Q: " + q);
        }
    }

    @Test
    void einfügenVonWSchreibtWUndBerechnetQAusDerKurve() throws Exception {
        qAusW(2001);
        // Points (100, 10), (101, 11), (102, 12): for example W 100.5 lies halfway between 100 and
        // 101 and gives Q 10.5, and 101.25 gives 11.25.
        kurve(2001, 100, 10, 101, 11, 102, 12);
        gültigAb2024(2001, 2001);

        fügeWEin(2001, 100.5, 101.25, 102);

        assertEquals(List.of(100.5, 101.25, 102.0), spalte("select w from w where messtellen_nr=2001 order by zeit"));
        assertQ(q(2001), 10.5, 11.25, 12.0);
        // Every computed Q row is marked with source 2.
        assertEquals(List.of(2, 2, 2), spalte("select quelle from q where messtellen_nr=2001"));
        // The logged end is 00:30, the last value, not the 00:45 end of the affected range.
        assertEquals(List.of(List.of("insert", "w", zeit("2024-03-01T00:00:00Z"), zeit("2024-03-01T00:30:00Z"))),
            zeilen("select typ, reihe, beginn, ende from w_updates where messtellen_nr=2001"));
    }

    @Test
    void löschenLegtDasRasterAnUndSetztWUndQAufNull() throws Exception {
        // W exists at 00:00 and 01:00 with nothing in between, and Q exists only at 00:00.
        sql("insert into w (messtellen_nr, zeit, w) values (2002, ?, 100), (2002, ?, 104)",
            zeit("2024-03-01T00:00:00Z"), zeit("2024-03-01T01:00:00Z"));
        sql("insert into q (messtellen_nr, zeit, q, quelle) values (2002, ?, 10, 2)", zeit("2024-03-01T00:00:00Z"));
        qAusW(2002);

        // Here the values sit inside affected_range; the deletion covers 00:00 to 01:00.
        String löschen = """
            {"event":"delete","station":2002,"author":7,"user_action":"manual","date_created":"2024-07-01T10:00:00.000Z",
             "series":"w","affected_range":{"start":"2024-03-01T00:00:00.000Z","end":"2024-03-01T01:00:00.000Z",
             "values":[["2024-03-01T00:00:00.000Z",100]]}}""";
        assertEquals(200, post("/events", paket(2002, false, löschen)).statusCode());

        // The deletion fills the 15-minute raster with null rows from 00:00 to 00:45 and leaves
        // the 104 at the range end of 01:00 untouched.
        assertEquals(Arrays.asList(
                Arrays.asList(zeit("2024-03-01T00:00:00Z"), null), Arrays.asList(zeit("2024-03-01T00:15:00Z"), null),
                Arrays.asList(zeit("2024-03-01T00:30:00Z"), null), Arrays.asList(zeit("2024-03-01T00:45:00Z"), null),
                Arrays.asList(zeit("2024-03-01T01:00:00Z"), 104.0)),
            zeilen("select zeit, w from w where messtellen_nr=2002 order by zeit"));
        // The existing Q at 00:00 is set to null, and no Q rows are added for the new raster
        // slots.
        assertEquals(Arrays.asList((Object) null), q(2002));
        assertEquals(List.of("delete"), spalte("select typ from w_updates where messtellen_nr=2002"));
    }

    @Test
    void verschiebenDesScansSpeichertDieOffsets() throws Exception {
        String verschieben = """
            {"event":"move_scan","station":2003,"sheetId":"blatt-2003","lowerLeftTimestampOffset":5,
             "lowerLeftValueOffset":1.5,"upperRightTimestampOffset":-3,"upperRightValueOffset":2.5}""";
        assertEquals(200, post("/events", paket(2003, false, verschieben)).statusCode());

        // The offsets are stored under the sheet id: minutes come back as longs and values as
        // doubles.
        assertEquals(List.of(List.of(1.5, 5L, 2.5, -3L)), zeilen("select offset_links_unten_wert, offset_links_unten_minuten, "
            + "offset_rechts_oben_wert, offset_rechts_oben_minuten from w_sheet_offset where sheet_id='blatt-2003'"));
    }

    @Test
    void bearbeitenVonQTeiltDieKurvengültigkeiten() throws Exception {
        // Curve 7 is valid from 2024-01-01 with no end.
        gültigAb2024(2004, 7);

        String werte = "[\"2024-03-01T00:00:00.000Z\",5],[\"2024-03-01T00:15:00.000Z\",6]";
        // change_validities is true, so the manual Q edit changes the validities.
        assertEquals(200, post("/events", paket(2004, true,
            einfügen(2004, "q", "2024-03-01T00:00:00.000Z", "2024-03-01T00:30:00.000Z", werte))).statusCode());

        assertQ(q(2004), 5, 6);
        // The open validity is split into three: curve 7 until 00:00, no curve from 00:00 to 00:15
        // with the package comment, then curve 7 again from 00:15 onward. The middle part ends at
        // the last value, 00:15, not at the 00:30 range end.
        assertEquals(Arrays.asList(
                Arrays.asList(7, zeit("2024-01-01T00:00:00Z"), zeit("2024-03-01T00:00:00Z"), ""),
                Arrays.asList(null, zeit("2024-03-01T00:00:00Z"), zeit("2024-03-01T00:15:00Z"), "manuell"),
                Arrays.asList(7, zeit("2024-03-01T00:15:00Z"), null, "")),
            zeilen("select kurve, von, bis, bemerkung from ak_gueltigkeit where messtellen_nr=2004 order by von"));
    }

    @Test
    void wKorrekturÄndertQNurInnerhalbIhrerGültigkeit() throws Exception {
        qAusW(2101);
        kurve(2101, 100, 10, 101, 11, 102, 12);
        gültigAb2024(2101, 2101);
        // A correction of +1 cm applies from 00:15 to 00:30.
        sql("insert into w_korrektur (messtellen_nr, von, bis, delta_w) values (2101, ?, ?, 1)",
            zeit("2024-03-01T00:15:00Z"), zeit("2024-03-01T00:30:00Z"));

        fügeWEin(2101, 100.2, 100.2, 100.2);

        // 100.2 gives 10.2 at 00:00. At 00:15 it is corrected to 101.2, giving 11.2. At 00:30 it
        // is uncorrected again (10.2), so the correction's end is exclusive.
        assertQ(q(2101), 10.2, 11.2, 10.2);

        // An open-ended correction also reaches the last value when the range ends on it.
        qAusW(2106);
        kurve(2106, 100, 10, 101, 11, 102, 12);
        gültigAb2024(2106, 2106);
        sql("insert into w_korrektur (messtellen_nr, von, delta_w) values (2106, ?, 1)", zeit("2024-01-01T00:00:00Z"));
        String werte = "[\"2024-03-01T00:00:00.000Z\",100.2],[\"2024-03-01T00:15:00.000Z\",100.2]";
        assertEquals(200, post("/events", paket(2106, false,
            einfügen(2106, "w", "2024-03-01T00:00:00.000Z", "2024-03-01T00:15:00.000Z", werte))).statusCode());

        // Both values are corrected to 101.2, which gives 11.2.
        assertQ(q(2106), 11.2, 11.2);
    }

    @Test
    void kurvenübergangGewichtetBeideKurvenNachDerZeit() throws Exception {
        qAusW(2102);
        kurve(21021, 100, 60, 101, 61);
        kurve(21022, 100, 120, 101, 122);
        // A transition from curve 21021 to 21022 spread over the two days from 03-01 to 03-03.
        sql("insert into ak_gueltigkeit (messtellen_nr, kurve, zu_kurve, von, bis) values (2102, 21021, 21022, ?, ?)",
            zeit("2024-03-01T00:00:00Z"), zeit("2024-03-03T00:00:00Z"));

        String werte = "[\"2024-03-01T12:00:00.000Z\",100],[\"2024-03-02T00:00:00.000Z\",100]";
        assertEquals(200, post("/events", paket(2102, false,
            einfügen(2102, "w", "2024-03-01T12:00:00.000Z", "2024-03-02T00:15:00.000Z", werte))).statusCode());

        // At 03-01 12:00 a quarter of the transition has passed: 0.75 × 60 + 0.25 × 120 = 75. At
        // 03-02 00:00 it is halfway: 0.5 × 60 + 0.5 × 120 = 90. W is exactly 100, so each curve
        // gives its point value directly.
        assertQ(q(2102), 0.75 * 60 + 0.25 * 120, 90);
    }

    @Test
    void ausfallOhneKurveSchreibtLückenInQ() throws Exception {
        qAusW(2103);
        // The validity row has a null curve.
        sql("insert into ak_gueltigkeit (messtellen_nr, kurve, von) values (2103, NULL, ?)", zeit("2024-01-01T00:00:00Z"));

        fügeWEin(2103, 100.5);

        // Q is written as a null value with source 2 rather than left out.
        assertEquals(Arrays.asList(Arrays.asList(zeit("2024-03-01T00:00:00Z"), null, 2)),
            zeilen("select zeit, q, quelle from q where messtellen_nr=2103"));
    }

    @Test
    void qWirdNurFürMessstellenMitQAusWOderSchulungspegelBerechnet() throws Exception {
        // Station 2104 gets no q_quelle row; station 99001 also gets none but receives a validity
        // for the same curve.
        kurve(2104, 100, 10, 101, 11);
        gültigAb2024(2104, 2104);
        gültigAb2024(99001, 2104);
        sql("insert into q (messtellen_nr, zeit, q, quelle) values (2104, ?, 7, 4)", zeit("2024-03-01T00:00:00Z"));

        fügeWEin(2104, 100.5);
        fügeWEin(99001, 100.5);

        // The existing Q of 2104, with source 4, is untouched, while 99001 gets 10.5 from the
        // curve.
        assertEquals(List.of(List.of(7.0, 4)), zeilen("select q, quelle from q where messtellen_nr=2104"));
        assertQ(q(99001), 10.5);
    }

    @Test
    void unbekannterEventTypSchreibtNichts() throws Exception {
        // A type not handled by /events, placed after a valid insert in the same package.
        String unbekannt = "{\"event\":\"verschieben\",\"station\":2105,\"author\":7}";
        assertEquals(500, post("/events", paket(2105, false,
            einfügen(2105, "w", "2024-03-01T00:00:00.000Z", "2024-03-01T00:15:00.000Z", "[\"2024-03-01T00:00:00.000Z\",100]"),
            unbekannt)).statusCode());

        // The preceding valid insert is not kept either: no W and no log row.
        assertEquals(List.of(), spalte("select w from w where messtellen_nr=2105"));
        assertEquals(List.of(), spalte("select typ from w_updates where messtellen_nr=2105"));
    }
}
