/*
 * Creates a regression from an HTTP request. The JSON body is parsed into a Regression with nested
 * W ranges, measurements and points, then written to four tables in one transaction, and the new
 * id, station and name are sent back as JSON. Parsing happens before a database connection is
 * taken, so a malformed body fails without any database work. The parent row is inserted first
 * because its generated key is the foreign key for all three child batches.
 */
package luwa.marlin.captain.http.handler;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.quantity.Length;
import javax.sql.DataSource;

import luwa.marlin.captain.http.ExchangeReader;
import luwa.marlin.captain.model.regression.Regression;
import luwa.marlin.captain.model.regression.RegressionMeasurement;
import luwa.marlin.captain.model.regression.RegressionParameter;
import luwa.marlin.captain.model.regression.RegressionPoint;
import luwa.marlin.captain.model.regression.RegressionWRange;
import luwa.marlin.captain.model.zeit.Zeitzone;
import luwa.marlin.captain.utils.SQLHelpers;
import luwa.marlin.logging.Logger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

public class RegressionErstellenHandler implements HttpHandler {

  private final DataSource dataSource;

  public RegressionErstellenHandler(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  @Override
	public void handleRequest(final HttpServerExchange exchange) throws Exception {
    // Undertow calls handlers on an IO thread, where blocking JDBC and stream work must not run;
    // dispatch re-enters this method on a worker thread, where this check is false and processing
    // continues.
    if (exchange.isInIoThread()) {
      exchange.dispatch(this);
      return;
    }

		exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
		// Blocking mode must be on before ExchangeReader and getOutputStream use the exchange's
		// streams synchronously.
		exchange.startBlocking();

		Logger.log().info("Request: Regression erstellen");

		Regression regression = readRegressionData(ExchangeReader.from(exchange));

		try (Connection dbConnection = dataSource.getConnection()) {
			// With autocommit off, the parent row and every child batch become visible together on
			// commit or are discarded together.
			dbConnection.setAutoCommit(false);
			Regression savedRegression;
			try {
				savedRegression = save(regression, dbConnection);
				dbConnection.commit();
			} catch (Exception e) {
				// The rollback undoes partial inserts, and rethrowing passes the exception on, so
				// no JSON body is written in that case.
				dbConnection.rollback();
				throw e;
			}

			try (JsonGenerator json = new JsonFactory().createGenerator(exchange.getOutputStream())) {
				json.writeStartObject();
				// save returns the regression with Optional.of the generated key, so get() finds a
				// value here.
				json.writeNumberField("id", savedRegression.regressionID().get());
				json.writeNumberField("station", savedRegression.stationID());
				json.writeStringField("name", savedRegression.name());
				json.writeEndObject();
				json.flush();
			}
		}
  }

	private Regression save(Regression regression, Connection connection) throws SQLException {
		printDebug(regression);

		String[] generatedKeyColumns = new String[] { "id" };

		// The "id" column name tells the driver which generated value to return after the parent
		// insert.
		try (PreparedStatement insertRegression = connection.prepareStatement("insert into ak_regression (messtellen_nr, regression_name) values (?, ?)",
						generatedKeyColumns);
				 PreparedStatement insertWRange = connection.prepareStatement("insert into ak_regression_abschnitt (regression_id, parameter, w_von, w_bis) values (?, ?, ?, ?)");
				 PreparedStatement insertMeasurement = connection.prepareStatement("insert into ak_regression_am (regression_id, messtellen_nr, zeit) values (?, ?, ?)");
				 PreparedStatement insertPoint = connection.prepareStatement("insert into ak_regression_punkt (regression_id, w, parameter, wert) values (?, ?, ?, ?)")
		) {
			insertRegression.setLong(1, regression.stationID());
			insertRegression.setString(2, regression.name());

			insertRegression.execute();
			ResultSet generatedKeys = insertRegression.getGeneratedKeys();
			// This moves the cursor onto the generated-key row so that getLong(1) can read the new
			// regression's key.
			generatedKeys.next();
			long newRegressionID = generatedKeys.getLong(1);

			// The foreign key is bound once before the loop because JDBC keeps parameter values
			// across addBatch, so each row only rebinds columns 2 to 4.
			insertWRange.setLong(1, newRegressionID);
			for (RegressionWRange wRange : regression.wRanges()) {
				insertWRange.setString(2, wRange.parameter().key());
				SQLHelpers.setW(insertWRange, 3, wRange.W_start());
				SQLHelpers.setW(insertWRange, 4, wRange.W_end());
				insertWRange.addBatch();
			}
			insertWRange.executeBatch();

			insertMeasurement.setLong(1, newRegressionID);
			for (RegressionMeasurement measurement : regression.measurements()) {
				insertMeasurement.setLong(2, measurement.stationID());
				SQLHelpers.setDateTime(insertMeasurement, 3, measurement.timestamp());
				insertMeasurement.addBatch();
			}
			insertMeasurement.executeBatch();

			insertPoint.setLong(1, newRegressionID);
			for (RegressionPoint point : regression.points()) {
				SQLHelpers.setW(insertPoint, 2, point.W());
				insertPoint.setString(3, point.parameter().key());
				insertPoint.setDouble(4, point.value());
				insertPoint.addBatch();
			}
			insertPoint.executeBatch();

			return regression.withID(Optional.of(newRegressionID));
		}
	}

	private static void printDebug(Regression regression) {
		Logger.log().debug(regression);
	}

	private static Regression readRegressionData(Reader jsonReader) throws IOException {
		ObjectMapper mapper = new ObjectMapper();

		// Reading into a raw Map leaves JSON numbers as Integer, Long or Double, which is why the
		// fields are cast to Number rather than a concrete type.
		Map data = mapper.readValue(jsonReader, Map.class);

		// A missing "station" yields null and a NullPointerException, and a missing list key fails
		// in the extract loops, all before any SQL runs.
		int stationID = ((Number) data.get("station")).intValue();
		String name = (String) data.get("name");
		List<RegressionWRange> wRanges = extractWRanges(data.get("w_ranges"));
		List<RegressionMeasurement> measurements = extractMeasurements(data.get("measurements"));
		List<RegressionPoint> points = extractPoints(data.get("points"));

		return new Regression(Optional.empty(), stationID, name, wRanges, measurements, points);
	}

	private static List<RegressionWRange> extractWRanges(Object wRangesEntry) {
		List wRangeObjects = (List) wRangesEntry;
		List<RegressionWRange> wRanges = new ArrayList<>();
		// An empty JSON array gives an empty list, so save adds no rows to that batch.
		for (Object pointObject : wRangeObjects) {
			Map pointData = (Map) pointObject;

			RegressionParameter parameter = RegressionParameter.fromKey((String) pointData.get("parameter"));
			// Bounds arrive as bare numbers and are taken as centimetres; for example, a w_start
			// of 125 becomes 125 cm, which SQLHelpers.setW then binds.
			Quantity<Length> W_start = Quantities.getQuantity(((Number) pointData.get("w_start")).doubleValue(), MetricPrefix.CENTI(Units.METRE));
			Quantity<Length> W_end = Quantities.getQuantity(((Number) pointData.get("w_end")).doubleValue(), MetricPrefix.CENTI(Units.METRE));
			wRanges.add(new RegressionWRange(Optional.empty(), parameter, W_start, W_end));
		}
		return wRanges;
	}

	private static List<RegressionMeasurement> extractMeasurements(Object measurementsEntry) {
		List measurementObjects = (List) measurementsEntry;
		List<RegressionMeasurement> measurements = new ArrayList<>();
		for (Object measurementObject : measurementObjects) {
			Map measurementData = (Map) measurementObject;

			int stationID = ((Number) measurementData.get("station")).intValue();
			// A missing timestamp becomes a null DateTime through parseUTCDate, not an exception.
			DateTime timestamp = parseUTCDate((String) measurementData.get("timestamp"));
			measurements.add(new RegressionMeasurement(Optional.empty(), stationID, timestamp));
		}
		return measurements;
	}

	private static List<RegressionPoint> extractPoints(Object pointsEntry) {
		List pointObjects = (List) pointsEntry;
		List<RegressionPoint> points = new ArrayList<>();
		for (Object pointObject : pointObjects) {
			Map pointData = (Map) pointObject;

			// Like the range bounds, the point's W is read as centimetres, while value stays a
			// plain double with no unit.
			Quantity<Length> W = Quantities.getQuantity(((Number) pointData.get("w")).doubleValue(), MetricPrefix.CENTI(Units.METRE));
			RegressionParameter parameter = RegressionParameter.fromKey((String) pointData.get("parameter"));
			double value = ((Number) pointData.get("value")).doubleValue();
      points.add(new RegressionPoint(Optional.empty(), W, parameter, value));
    }
    return points;
  }

  private static DateTime parseUTCDate(String isoFormattedDate) {
    // A null input returns null, so callers must accept a null timestamp.
    if (null == isoFormattedDate) return null;

    // The strict ISO dateTime parser needs a full date and time with milliseconds. Input without
    // an offset is read as UTC, and the result is moved to Zeitzone.zeitzoneMEZ, which keeps the
    // same instant and changes only its zone.
    return ISODateTimeFormat.dateTime().withZone(DateTimeZone.UTC).parseDateTime(isoFormattedDate).withZone(Zeitzone.zeitzoneMEZ);
  }

}
