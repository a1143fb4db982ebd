/*
 * Checks the health endpoint, the creation of a regression whose W ranges, measurements and points
 * land in separate tables keyed by the new id, and the adding and removing of supporting W/Q point
 * groups parsed from a text block. Rejected requests must leave no rows. Each test uses its own
 * station from 5001 to 5004.
 */
package luwa.marlin.captain.http;

import static luwa.marlin.captain.TestUmgebung.get;
import static luwa.marlin.captain.TestUmgebung.post;
import static luwa.marlin.captain.TestUmgebung.spalte;
import static luwa.marlin.captain.TestUmgebung.zeilen;
import static luwa.marlin.captain.TestUmgebung.zeit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import luwa.marlin.captain.TestUmgebung;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GET /health, POST /create_regression and /supporting_points.
 */
class RegressionUndWQPunkteTest {

    private static final ObjectMapper json = new ObjectMapper();

    @BeforeAll
    static void starte() throws Exception {
        TestUmgebung.starte();
    }

    @Test
    void health() throws Exception {
        assertEquals(200, get("/health").statusCode());
    }

    @Test
    void regressionErstellen() throws Exception {
        // One W range, one measurement reference and one point, each checked in its own table
        // below.
        HttpResponse<String> antwort = post("/create_regression", """
            {"station":5001,"name":"R1","w_ranges":[{"parameter":"A","w_start":50,"w_end":150}],
             "measurements":[{"station":5001,"timestamp":"2024-03-01T00:00:00.000Z"}],
             "points":[{"w":100,"parameter":"v","value":0.8}]}""");

        assertEquals(200, antwort.statusCode());
        JsonNode regression = json.readTree(antwort.body());
        // The response echoes station and name and adds the generated id used by the queries
        // below.
        assertEquals(List.of(5001, "R1"), List.of(regression.get("station").asInt(), regression.get("name").asText()));
        int id = regression.get("id").asInt();
        assertEquals(List.of(List.of(id)), zeilen("select id from ak_regression where messtellen_nr=5001 and regression_name='R1'"));
        // w_start and w_end are stored as w_von and w_bis.
        assertEquals(List.of(List.of("A", 50.0, 150.0)), zeilen("select parameter, w_von, w_bis from ak_regression_abschnitt where regression_id=?", id));
        assertEquals(List.of(List.of(5001, zeit("2024-03-01T00:00:00Z"))), zeilen("select messtellen_nr, zeit from ak_regression_am where regression_id=?", id));
        assertEquals(List.of(List.of(100.0, "v", 0.8)), zeilen("select w, parameter, wert from ak_regression_punkt where regression_id=?", id));
    }

    @Test
    void eineAbgelehnteRegressionHinterlässtKeineZeile() throws Exception {
        // The measurement lacks a timestamp, so creation fails.
        assertEquals(500, post("/create_regression", """
            {"station":5004,"name":"R2","w_ranges":[{"parameter":"A","w_start":50,"w_end":150}],
             "measurements":[{"station":5004}],"points":[]}""").statusCode());

        // Not even the head row stays behind, so the earlier inserts of the request are undone as
        // well.
        assertEquals(List.of(), zeilen("select * from ak_regression where messtellen_nr=5004"));
    }

    @Test
    void wqPunkteHinzufügenUndEntfernen() throws Exception {
        // After JSON decoding the text has three lines: "100;10,5;P1", an empty line and "120
        // 14.2". Fields are split on a semicolon or a space, a decimal comma is accepted, the
        // blank line is skipped, and the optional third field is the point name.
        HttpResponse<String> antwort = post("/supporting_points", """
            {"type":"add","station":5002,"timestamp":1719828000000,"user":7,"name":"G1","comment":"Messung",
             "points":"100;10,5;P1\\n\\n120 14.2"}""");

        assertEquals(200, antwort.statusCode());
        long id = json.readTree(antwort.body()).get("id").asLong();
        assertEquals(List.of(List.of("G1", "Messung", 0)), zeilen("select name, bemerkung, geloescht from stuetzpunkte_gruppe where id=?", id));
        // 10,5 became 10.5, and the unnamed second point has a null name.
        assertEquals(Arrays.asList(Arrays.asList("P1", 100.0, 10.5), Arrays.asList(null, 120.0, 14.2)),
            zeilen("select name, w, q from stuetzpunkte where messtellen_nr=5002 and gruppe=? order by w", id));

        // Removal refers to the group by the id returned from the add.
        assertEquals(200, post("/supporting_points", """
            {"type":"remove","station":5002,"timestamp":1719828000000,"user":7,"name":"G1","id":%d}""".formatted(id)).statusCode());
        // Removal is soft: the group stays with geloescht set to 1.
        assertEquals(List.of(1), spalte("select geloescht from stuetzpunkte_gruppe where id=?", id));
    }

    @Test
    void eineWQZeileOhneQWirdAbgelehnt() throws Exception {
        // The second line has a W but no Q, so the request fails.
        assertEquals(500, post("/supporting_points", """
            {"type":"add","station":5003,"timestamp":1719828000000,"user":7,"name":"G2","comment":"","points":"100;10\\n120"}""")
            .statusCode());

        // Neither the group nor the valid first point is kept.
        assertEquals(List.of(), zeilen("select * from stuetzpunkte_gruppe where messtellen_nr=5003"));
        assertEquals(List.of(), zeilen("select * from stuetzpunkte where messtellen_nr=5003"));
    }
}
