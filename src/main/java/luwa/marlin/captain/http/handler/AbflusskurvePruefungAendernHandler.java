/*
 * Edits an existing Abflusskurvenprüfung, found by its id, through plain SQL on a connection from
 * the DataSource. Only values present in the request are changed: the comment on ak_pruefung, and
 * date and status on the grund=5 row of ak_pruefung_grund for that check. Each change is a
 * separate statement, and the response returns only the station number.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Map;

import javax.sql.DataSource;

import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.zeit.Zeitzone;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AbflusskurvePruefungAendernHandler implements HttpHandler {

  /**
   * Same dd.MM.yyyy format in MEZ that the check-creating handler uses; parseDay turns it into
   * epoch milliseconds.
   */
  private static final DateTimeFormatter dayFormat = DateTimeFormat.forPattern("dd.MM.yyyy")
      .withZone(Zeitzone.zeitzoneMEZ);

  private final DataSource dataSource;

  public AbflusskurvePruefungAendernHandler(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
  public void handleRequest(HttpServerExchange exchange) throws Exception {
    if (exchange.isInIoThread()) {
      exchange.dispatch(this);
      return;
    }

    exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");

    exchange.startBlocking();

    Logger.log().info("Request: Abflusskurvenprüfung ändern");

    ObjectMapper mapper = new ObjectMapper();
    Map<String, Object> data;
    data = mapper.readValue(ExchangeReader.from(exchange), new TypeReference<Map<String, Object>>() {});

    int pegelNummer = ((Number) data.get("station")).intValue();
    // id selects the ak_pruefung row. An id that matches no row makes each update affect zero
    // rows, and no error is raised.
    int checkId = ((Number) data.get("id")).intValue();
    String comment = (String) data.get("comment");
    // reasons must be present, since reasons.get is called without a null check. A missing hwgk
    // entry only skips the two reason updates.
    Map<String, Object> reasons = (Map) data.get("reasons");

    try (Connection connection = dataSource.getConnection()) {

      // Update Bemerkung
      if (comment != null) {
        // A missing or null comment leaves the stored Bemerkung unchanged.
        try (PreparedStatement updateCheck = connection.prepareStatement("update ak_pruefung set bemerkung=? where id=?")) {
          updateCheck.setString(1, comment);
          updateCheck.setInt(2, checkId);
          updateCheck.executeUpdate();
          Logger.log().info("Bemerkung aktualisiert");
        }
      }

      // Update Projekt HW-Gef.karte
      Map<String, Object> hwgk = (Map) reasons.get("hwgk");
      if (hwgk != null) {
        if (hwgk.get("date") != null) {
          // Only the row with grund=5 for this check is changed; other reason rows keep their
          // dates.
          try (PreparedStatement updateHWGKDate = connection.prepareStatement(
              "update ak_pruefung_grund set datum=? where pruefung=? and grund=5")) {
            // The Timestamp holds the parsed epoch milliseconds. The Calendar passed to
            // setTimestamp sets the zone in which JDBC writes it.
            updateHWGKDate.setTimestamp(1, new Timestamp(parseDay((String)hwgk.get("date"))), SQLHelpers.calendar());
            updateHWGKDate.setInt(2, checkId);
            updateHWGKDate.executeUpdate();
            Logger.log().info("Datum aktualisiert");
          }
        }
        if (hwgk.get("status") != null) {
          try (PreparedStatement updateHWGKStatus = connection.prepareStatement(
              "update ak_pruefung_grund set status=? where pruefung=? and grund=5")) {
            // status is sent as a string and parsed, so a non-numeric value throws
            // NumberFormatException before this update runs.
            updateHWGKStatus.setInt(1, Integer.parseInt((String) hwgk.get("status")));
            updateHWGKStatus.setInt(2, checkId);
            updateHWGKStatus.executeUpdate();
            Logger.log().info("Status aktualisiert");
          }
        }
      }
    }

    try (JsonGenerator json = new JsonFactory().createGenerator(exchange.getOutputStream())) {
      json.writeStartObject();
      json.writeNumberField("station", pegelNummer);
      json.writeEndObject();
      json.flush();
    }
  }

  /**
   * Returns the epoch milliseconds of midnight MEZ on the given day.
   */
  private long parseDay(String utc1Date) {
    return dayFormat.parseDateTime(utc1Date).toDate().getTime();
  }

}
