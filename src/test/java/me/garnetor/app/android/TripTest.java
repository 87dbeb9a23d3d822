/*
 * Robolectric tests drive the trip screens end to end: RecordTripActivity is fed location and OBD
 * broadcasts, TripSummaryActivity saves a trip to the server or to local SQLite, and
 * DrawerActivity lists trips and challenges. The position, obd and click helpers each idle the
 * main looper after acting, so the app's receivers and handlers have run before the next
 * assertion. record() blocks until the serial AsyncTask queue drains, and list() waits for the
 * adapter, because both screens load in the background. Server-side results are read back through
 * server.
 */
package me.garnetor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TripTest extends AppTestCase {

	/**
	 * Two points 0.0001° of latitude apart, about 11 m; used as the path of the summary screen and
	 * of every posted trip.
	 */
	private static final String PATH = "[{\"latitude\":\"52.0\",\"longitude\":\"21.0\"},{\"latitude\":\"52.0001\",\"longitude\":\"21.0\"}]";

	/** Start needs a fix and starts from the latest one; steps over 5 m add readings, distance and score; Stop opens the summary; a screen destroyed keeps no receivers. */
	@Test
	public void recordTrip() throws Exception {
		carUser("ann");
		RecordTripActivity a = record();
		// Start before any fix must only toast; the two fixes that follow make 52.0 the latest
		// one, which the trip then starts from.
		click(a, R.id.btnStartRec);
		assertEquals(a.getString(R.string.recordTrip_noGPSsignal), ShadowToast.getTextOfLatestToast());
		position(a, 51.999);
		position(a, 52.0);
		click(a, R.id.btnStartRec);
		obd(a, 1300, 30, 6.0);
		position(a, 52.0001);
		obd(a, 1800, 50, 8.0);
		// 52.00012 is about 2 m past 52.0001, under 5 m, so it adds nothing; 52.0002 is then about
		// 11 m from 52.0001.
		position(a, 52.00012);
		position(a, 52.0002);
		// The count fits 1300 rpm (1200–1500) adding 2 good and 1800 (1501–2000) adding 1; there
		// are no bad readings, so the mark below is 10.0.
		assertEquals(3f, a.good_rpms, 0);
		// One line per accepted step: 52.0 to 52.0001 and 52.0001 to 52.0002.
		assertEquals(2, ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment)).getMap().getPolylines().size());
		click(a, R.id.btnStartRec);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TripSummaryActivity.class.getName(), next.getComponent().getClassName());
		// Summary values are the means of the two OBD readings: (1300+1800)/2 = 1550, (30+50)/2 =
		// 40, (6.0+8.0)/2 = 7.0.
		assertEquals("1550", next.getStringExtra("RPM"));
		assertEquals("40", next.getStringExtra("SPEED"));
		assertEquals("7.0", next.getStringExtra("CONSUMPTION"));
		// 0.0002° of latitude is about 0.0222 km, at roughly 111 km per degree.
		assertEquals(0.0222, Float.parseFloat(next.getStringExtra("DISTANCE")), 0.0005);
		assertEquals("10.0", next.getStringExtra("MARK"));
		JSONArray path = new JSONArray(next.getStringExtra("PATH"));
		assertEquals(2, path.length());
		JSONObject last = path.getJSONObject(1);
		assertEquals("52.0002", last.getString("latitude"));
		assertEquals(1800, last.getInt("rpm"));
		// 50 km/h over 1800 rpm is about 0.0278, next to the second GEARS_ARRAY value, 0.028,
		// passed in record().
		assertEquals(2, last.getInt("gear"));
		Robolectric.buildActivity(RecordTripActivity.class, a.getIntent()).setup().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("OBDService")).isEmpty());
	}

	/** RPM scoring bands and the mark, scored only while recording, none carried from a removed trip; mark 0 when the gear limits are 0. */
	@Test
	public void rpmScoringAndMark() throws Exception {
		carUser("ann");
		RecordTripActivity a = record();
		// This fix and the 1300 rpm reading come before Start, so the reading must not be scored.
		position(a, 52.0);
		obd(a, 1300, 30, 6.0);
		click(a, R.id.btnStartRec);
		// This reading and step belong to the trip removed next, so they must not carry into the
		// restarted one.
		obd(a, 1000, 30, 6.0);
		position(a, 52.0001);
		removeRecording(a);
		click(a, R.id.btnStartRec);
		// The values sit on either side of 1200, 1500 and 2000; the totals fit 1200–1500 adding 2
		// good, 1501–2000 adding 1 good and anything else 1 bad: 2+2+1+1 = 6 good, 2 bad.
		for (int rpm : new int[]{1200, 1500, 1501, 2000, 1199, 2001}) {
			obd(a, rpm, 30, 6.0);
		}
		assertEquals(6f, a.good_rpms, 0);
		assertEquals(2f, a.bad_rpms, 0);
		click(a, R.id.btnStartRec);
		Intent next = shadowOf(a).getNextStartedActivity();
		// 10 × 6 / (6 + 2) = 7.5; no position came after the restart, so the distance is 0.0.
		assertEquals("7.5", next.getStringExtra("MARK"));
		assertEquals("0.0", next.getStringExtra("DISTANCE"));

		// bob gets no carUser call, so no car type is posted for him.
		signIn("bob");
		a = record();
		position(a, 52.0);
		click(a, R.id.btnStartRec);
		obd(a, 1300, 30, 6.0);
		assertEquals(0f, a.good_rpms + a.bad_rpms, 0);
		click(a, R.id.btnStartRec);
		assertEquals("0.0", shadowOf(a).getNextStartedActivity().getStringExtra("MARK"));
	}

	/** Online Save sends the trip, dated in UTC, and the ticked challenge; offline stores trip and path; Don't save closes, also with no path. */
	@Test
	public void saveTrip() throws Exception {
		// With the default zone 5 hours from UTC, a date stamped with local clock time but a UTC
		// offset would parse 5 hours off and fail the 2-minute check below.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		signIn("ann");
		TripSummaryActivity a = summary();
		click(a, R.id.chkChallenge);
		// Ticking the challenge box shows the date picker under this tag.
		DialogFragment picker = (DialogFragment) a.getFragmentManager().findFragmentByTag("Finish date");
		DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
		// Month 0 is January, hence the finish date 2030-01-05 expected below.
		dialog.updateDate(2030, 0, 5);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the picker's callback before Save reads the chosen date.
		shadowOf(Looper.getMainLooper()).idle();
		click(a, R.id.btnSaveDetails);
		assertEquals(DrawerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		String saved = a.getString(R.string.string_saved);
		// The upload runs off the main thread; the saved toast marks it done.
		waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		JSONObject trip = server.trips("ann").get(0);
		assertEquals("0.5", trip.getString("distance"));
		assertEquals("1500", trip.getString("avg_rpm"));
		assertEquals("8.0", trip.getString("mark"));
		// X reads the offset from the string itself, so the parse does not depend on the default
		// zone, which is then reset so later tests are unaffected.
		long at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmX").parse(trip.getString("date")).getTime();
		TimeZone.setDefault(null);
		assertTrue(Math.abs(System.currentTimeMillis() - at) < 120000);
		assertEquals(2, trip.getJSONArray("path").length());
		assertEquals("2030-01-05_000000", server.challenges().get(0).getString("finish_date"));
		// The challenge must point at the id the server gave the trip just saved.
		assertEquals(trip.getInt("id"), server.challenges().get(0).getInt("trip_id"));

		a = summary();
		// With no active network, Save takes the offline path.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(a, R.id.btnSaveDetails);
		assertEquals(a.getString(R.string.tripSummary_noInternetConnectionSaveTrip), ShadowToast.getTextOfLatestToast());
		assertEquals(DrawerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		SQLTripDataSource trips = new SQLTripDataSource(a);
		trips.open();
		List<SQLTrip> stored = trips.getAllTrips();
		trips.close();
		assertEquals(1, stored.size());
		assertEquals(0.5f, stored.get(0).getDistance(), 0);
		assertEquals(40, stored.get(0).getAvgSpeed());
		assertEquals(1500f, stored.get(0).getAvgRpm(), 0);
		SQLLocationSamplesDataSource samples = new SQLLocationSamplesDataSource(a);
		samples.open();
		List<SQLLocationSamples> points = samples.getSamplesByTripId((int) stored.get(0).getId());
		samples.close();
		assertEquals(2, points.size());
		assertEquals("52.0001", points.get(1).getLatitude());
		assertEquals("21.0", points.get(1).getLongitude());
		// Still only the trip from the online save, so the offline save sent nothing.
		assertEquals(1, server.trips("ann").size());

		// Only MARK is given, with no PATH, to check that Don't save still closes the screen.
		a = Robolectric.buildActivity(TripSummaryActivity.class, new Intent().putExtra("MARK", "8.0")).setup().get();
		click(a, R.id.btnDontSave);
		assertTrue(a.isFinishing());
	}

	/** The drawer's trips item lists this user's trips, one row each with its values. */
	@Test
	public void myTrips() throws Exception {
		signIn("bob");
		// bob's trip must not show in ann's list.
		postTrip("9.9");
		signIn("ann");
		postTrip("1.5");
		postTrip("2.5");
		ListFragment list = list(R.id.drawer_trips);
		assertTrue(list instanceof TripsListFragment);
		assertEquals(2, list.getListAdapter().getCount());
		// Row 1 is the second trip posted, distance 2.5; the other values are the fixed ones from
		// postTrip.
		View row = list.getListAdapter().getView(1, null, list.getListView());
		assertEquals("2.5", text(row, R.id.trip_list_distance));
		assertEquals("2024-05-01T10:00Z", text(row, R.id.trip_list_date));
		assertEquals("1800", text(row, R.id.trip_list_avg_rpm));
		assertEquals("6.1", text(row, R.id.trip_list_avg_fuel));
		assertEquals("45", text(row, R.id.trip_list_avg_speed));
		assertEquals("7.5", text(row, R.id.trip_list_mark));
	}

	/** SaveChallenge posts the trip id and finish date; the challenge is then listed. */
	@Test
	public void saveChallenge() throws Exception {
		signIn("ann");
		postTrip("1.5");
		TripSummaryActivity summary = summary();
		// The constructor alone starts the request; the open summary screen finishing is taken as
		// the sign it is done.
		new SaveChallenge("1", "2030-01-05_000000");
		waitFor(summary::isFinishing);
		assertEquals(1, server.challenges().size());
		// Trip id 1 is ann's trip posted above; the row's distance 1.5 comes from that trip.
		assertEquals(1, server.challenges().get(0).getInt("trip_id"));
		ListFragment list = list(R.id.drawer_challenges);
		assertEquals(1, list.getListAdapter().getCount());
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("2030-01-05_000000", text(row, R.id.challenge_list_date));
		assertEquals("1.5", text(row, R.id.challenge_list_distance));
	}

	/** The finish date is year-month-day with month + 1, zero-padded, and "_000000". */
	@Test
	public void finishDateFormat() {
		TripSummaryActivity.DatePickerFragment picker = new TripSummaryActivity.DatePickerFragment();
		// Months are zero-based: 0 and 9 check padding to 01 and the two-digit 10, day 15 needs no
		// padding, and 11/31 is the last day of the year.
		int[][] dates = {{2030, 0, 5}, {2030, 9, 5}, {2030, 0, 15}, {2030, 11, 31}};
		String[] expected = {"2030-01-05_000000", "2030-10-05_000000", "2030-01-15_000000", "2030-12-31_000000"};
		for (int i = 0; i < dates.length; i++) {
			// A null view is passed, so onDateSet must work from the numbers alone; it writes the
			// static challengeDateString.
			picker.onDateSet(null, dates[i][0], dates[i][1], dates[i][2]);
			assertEquals(expected[i], TripSummaryActivity.challengeDateString);
		}
	}

	/**
	 * Signs in and posts a car type (engine type and displacement ids) for that user through the
	 * app's own ServiceHandler.
	 */
	private static void carUser(String name) throws Exception {
		signIn(name);
		new ServiceHandler().makeServiceCall(EcoURL.UPDATE_CAR_TYPE.getUrl(), ServiceHandler.POST,
				new JSONObject().put("engine_type_id", "1").put("engine_displacement_id", "2"));
	}

	/**
	 * Posts a trip for whoever is signed in, wrapped under "trip"; every value is fixed except
	 * distance, which tells the trips apart in the lists.
	 */
	private static void postTrip(String distance) throws Exception {
		JSONObject trip = new JSONObject().put("distance", distance).put("avg_rpm", "1800").put("avg_fuel", "6.1")
				.put("date", "2024-05-01T10:00Z").put("avg_speed", "45").put("mark", "7.5").put("path", new JSONArray(PATH));
		new ServiceHandler().makeServiceCall(EcoURL.SAVE_TRIP.getUrl(), ServiceHandler.POST, new JSONObject().put("trip", trip));
	}

	/** Starts the recording screen and lets its gear-limit task finish. */
	private static RecordTripActivity record() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordTripActivity.class)
				.putExtra("GEARS_ARRAY", new double[]{0.023, 0.028});
		RecordTripActivity a = Robolectric.buildActivity(RecordTripActivity.class, intent).setup().get();
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after any
		// task the screen queued during setup, and await blocks until then.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		return a;
	}

	private static TripSummaryActivity summary() {
		// Fixed values that the save assertions expect (0.5 km, 1500 rpm, speed 40), with
		// IS_CHALLENGE as the string "false".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripSummaryActivity.class)
				.putExtra("RPM", "1500").putExtra("SPEED", "40").putExtra("CONSUMPTION", "6.5")
				.putExtra("DISTANCE", "0.5").putExtra("MARK", "8.0").putExtra("PATH", PATH).putExtra("IS_CHALLENGE", "false");
		return Robolectric.buildActivity(TripSummaryActivity.class, intent).setup().get();
	}

	/** Opens a DrawerActivity, picks the drawer item and waits for its list. */
	private static ListFragment list(int item) {
		DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		click(drawer, item);
		ListFragment list = (ListFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.container);
		// The adapter is set only once the drawer's background load finishes.
		waitFor(() -> list.getListAdapter() != null);
		return list;
	}

	private static void position(Activity a, double latitude) {
		// Longitude stays at 21.0, so every step in these tests runs along latitude.
		a.sendBroadcast(new Intent("me.garnetor.location").putExtra("latitude", latitude).putExtra("longitude", 21.0));
		// Idling lets the receiver run before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void obd(Activity a, int rpm, int speed, double fuel) {
		a.sendBroadcast(new Intent("OBDService").putExtra("OBD_RPM", rpm).putExtra("OBD_SPEED", speed).putExtra("OBD_FUEL", fuel));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Back while recording, then Yes in the "Stop Recording" dialog. */
	static void removeRecording(Activity a) {
		a.onBackPressed();
		// The positive button is Yes; idling lets the removal finish before recording starts
		// again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
