/*
 * Robolectric tests drive DrawerActivity and the screens and data sources around it: dashboard
 * figures, the showcase tour, drawer navigation, upload of trips stored locally, LocationService
 * broadcasts, the trip database screen and gear-ratio storage. Each test builds its activities
 * through setup and lets posted work run with idle or waitFor. It then reads views, toasts,
 * started intents, server records or the SQL data sources. Server data is seeded by posting JSON
 * through ServiceHandler after signIn, so those posts come before the activity that reads them is
 * built.
 */
package me.garnetor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.garnetor.app.android.enums.EcoURL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DashboardTest extends AppTestCase {

	/**
	 * The Robolectric application supplies the system services whose shadows the tests alter, and
	 * the context for data sources and broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup takes the activity through create, start and resume, so work begun in those callbacks,
	 * such as starting services, is already under way when the test looks.
	 */
	private static DrawerActivity drawer() {
		return Robolectric.buildActivity(DrawerActivity.class).setup().get();
	}

	private static String text(DrawerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * With no active network info, code asking ConnectivityManager sees the device as offline, and
	 * this holds for the rest of the test.
	 */
	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * The JSON text may use org.json's relaxed syntax, with unquoted keys and single-quoted
	 * strings, as the callers do.
	 */
	private static void post(String url, String json) throws Exception {
		new ServiceHandler().makeServiceCall(url, ServiceHandler.POST, new JSONObject(json));
	}

	/**
	 * Moves the main looper clock on by one second, so tasks posted with a delay of up to a second
	 * also run.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Relies on the tour view being the last child added to the content frame, drawn over the
	 * layout.
	 */
	private static ShowcaseView tour(DrawerActivity a) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		return (ShowcaseView) content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * Showcase coordinates are relative to the ShowcaseView, so the target's centre is shifted by
	 * the view's own window origin. For example, a 40 by 20 target at (100, 200) in a view at (0,
	 * 50) must give x 120 and y 160.
	 */
	private static void assertCentred(ShowcaseView sv, View target) {
		int[] t = new int[2], s = new int[2];
		target.getLocationInWindow(t);
		sv.getLocationInWindow(s);
		assertEquals(t[0] + target.getWidth() / 2 - s[0], sv.getShowcaseX());
		assertEquals(t[1] + target.getHeight() / 2 - s[1], sv.getShowcaseY());
	}

	/** The dashboard shows the server's figures from this user's trips, tours once, and toasts offline. */
	@Test
	public void dashboardShowsTheUsersFiguresTheTourAndTheOfflineToast() throws Exception {
		signIn("ann");
		post(EcoURL.UPDATE_CAR_TYPE.getUrl(), "{engine_type_id:1,engine_displacement_id:3}");
		post(EcoURL.SAVE_TRIP.getUrl(), "{trip:{distance:'10',avg_fuel:'5',avg_speed:'40'}}");
		post(EcoURL.SAVE_TRIP.getUrl(), "{trip:{distance:'20.5',avg_fuel:'7',avg_speed:'60'}}");
		DrawerActivity a = drawer();
		// Only the engine field is waited on; the other figures are read at once after it.
		waitFor(() -> text(a, R.id.dashboard_txt_engine).equals("diesel"));
		assertEquals("1.6 - 2.0", text(a, R.id.dashboard_txt_capacity));
		assertEquals("2", text(a, R.id.dashboard_txt_number_of_trips));
		// Consumption 6.00 is the mean of 5 and 7, speed 50.00 the mean of 40 and 60, and mileage
		// 30.50 the sum 10 + 20.5, each with two decimals.
		assertEquals("6.00", text(a, R.id.dashboard_txt_consumption));
		assertEquals("50.00", text(a, R.id.dashboard_txt_speed));
		assertEquals("30.50", text(a, R.id.dashboard_txt_mileage));

		ShowcaseView sv = tour(a);
		assertTrue(sv.isShowing());
		// Six clicks walk the tour to its end. After click 1 it must centre on txtViewForShowCase
		// and after click 5 on the drawer menu, whose x above 0 rules out a showcase at the left
		// edge.
		for (int step = 1; step <= 6; step++) {
			sv.findViewById(R.id.showcase_button).performClick();
			idle();
			if (step == 1) {
				assertCentred(sv, a.findViewById(R.id.txtViewForShowCase));
			} else if (step == 5) {
				assertCentred(sv, a.findViewById(R.id.drawerMenu_LayoutElement));
				assertTrue(sv.getShowcaseX() > 0);
			}
		}
		assertFalse(sv.isShowing());
		assertEquals(View.GONE, sv.getVisibility());

		// A second activity built while offline must toast no_internet_connection and leave its
		// tour hidden.
		offline();
		DrawerActivity b = drawer();
		idle();
		assertEquals(b.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertFalse(tour(b).isShowing());
	}

	/** Each drawer item shows its screen in the container; the logout item opens LogoutActivity. */
	@Test
	public void drawerItemsShowTheirScreensAndLogoutOpensLogoutActivity() throws Exception {
		signIn("bob");
		DrawerActivity a = drawer();
		// items and screens are parallel: clicking items[i] must put a screens[i] instance in the
		// container, and home comes last so the loop ends on the dashboard.
		int[] items = {R.id.drawer_bluetooth, R.id.drawer_trips, R.id.drawer_challenges, R.id.drawer_invitations, R.id.drawer_home};
		Class<?>[] screens = {BluetoothFragment.class, TripsListFragment.class, ChallengeListFragment.class,
				InvitationListFragment.class, DashboardFragment.class};
		for (int i = 0; i < items.length; i++) {
			a.findViewById(items[i]).performClick();
			idle();
			Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.container);
			assertEquals(screens[i], shown.getClass());
			// A list screen's adapter may be set later, so the loop waits for it before the next
			// click replaces the fragment.
			waitFor(() -> !(shown instanceof ListFragment) || ((ListFragment) shown).getListAdapter() != null);
		}
		a.findViewById(R.id.drawer_logout).performClick();
		// The click only records the start, which Robolectric returns as the next started
		// activity.
		assertEquals(LogoutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Started online, DrawerActivity sends each stored trip with its path (a challenge one also as challenge) and empties the local database. */
	@Test
	public void storedTripsAreSentWithTheirPathsAndLeaveTheLocalDatabase() throws Exception {
		signIn("cat");
		SQLTripDataSource trips = new SQLTripDataSource(app);
		SQLLocationSamplesDataSource samples = new SQLLocationSamplesDataSource(app);
		trips.open();
		samples.open();
		// As the expected strings below show, createTrip takes distance, average speed, average
		// rpm, average fuel, date, a challenge flag and a finish date; the plain trip has flag 0
		// and an empty finish date.
		long plain = trips.createTrip(12.5f, 45, 1800f, 6.5f, "2015-04-01", 0, "").getId();
		long challenge = trips.createTrip(3f, 30, 1500f, 5f, "2015-04-02", 1, "2015-05-01_000000").getId();
		// Each sample takes a trip id, then longitude, then latitude, matching the
		// "longitude/latitude" pairs expected on the server.
		samples.createLocationSamples(plain, "8.1", "47.1");
		samples.createLocationSamples(plain, "8.2", "47.2");
		samples.createLocationSamples(challenge, "9.1", "48.1");
		samples.createLocationSamples(challenge, "9.2", "48.2");
		// Building DrawerActivity while online sends the stored trips; the test waits until the
		// server holds both trips and the single challenge.
		drawer();
		waitFor(() -> server.trips("cat").size() == 2 && server.challenges().size() == 1);
		assertEquals(app.getString(R.string.bluetooth_offlineTripsSaved), ShadowToast.getTextOfLatestToast());
		List<String> sent = new ArrayList<>();
		for (JSONObject t : server.trips("cat")) {
			JSONArray path = t.getJSONArray("path");
			// One line per received trip, path points included, makes the check independent of
			// upload order; floats come back as "12.5" and "1800.0", the integer speed as "45".
			String s = t.getString("date") + " " + t.getString("distance") + " " + t.getString("avg_rpm") + " "
					+ t.getString("avg_fuel") + " " + t.getString("avg_speed");
			for (int i = 0; i < path.length(); i++) {
				s += " " + path.getJSONObject(i).getString("longitude") + "/" + path.getJSONObject(i).getString("latitude");
			}
			sent.add(s);
		}
		assertTrue(sent.toString(), sent.contains("2015-04-01 12.5 1800.0 6.5 45 8.1/47.1 8.2/47.2"));
		assertTrue(sent.toString(), sent.contains("2015-04-02 3.0 1500.0 5.0 30 9.1/48.1 9.2/48.2"));
		JSONObject c = server.challenges().get(0);
		// trip_id is read as a 1-based position in the user's server trip list, so the challenge
		// must point at the trip dated 2015-04-02.
		assertEquals("2015-04-02", server.trips("cat").get(c.getInt("trip_id") - 1).getString("date"));
		assertEquals("2015-05-01_000000", c.getString("finish_date"));
		assertTrue(trips.getAllTrips().isEmpty());
		assertTrue(samples.getAllSamples().isEmpty());
		trips.close();
		samples.close();
	}

	/** DrawerActivity starts LocationService, which broadcasts each GPS fix with its latitude and longitude, once even if started twice. */
	@Test
	public void locationServiceBroadcastsEachGpsFix() {
		// Offline, so no upload runs, yet the first service started must still be LocationService.
		offline();
		drawer();
		assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		List<Intent> got = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(LocationService.GPS_FILTER), Context.RECEIVER_NOT_EXPORTED);
		// Two starts, with ids 1 and 2, must still give exactly one broadcast for one simulated
		// fix.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1).startCommand(0, 2);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.5);
		fix.setLongitude(8.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertEquals(1, got.size());
		// A delta of 0 demands the exact coordinates of the fix.
		assertEquals(47.5, got.get(0).getDoubleExtra("latitude", 0), 0);
		assertEquals(8.25, got.get(0).getDoubleExtra("longitude", 0), 0);
	}

	/** The local trip database screen lists the stored trips, Add stores the sample trip, Delete removes the first. */
	@Test
	public void databaseScreenListsAddsAndDeletesTrips() {
		SQLTripDataSource trips = new SQLTripDataSource(app);
		trips.open();
		// One stored trip dated 2015-03-01 exists before the screen opens, so its list starts with
		// one row.
		trips.createTrip(1f, 20, 900f, 4f, "2015-03-01", 0, "");
		TestDatabaseActivity a = Robolectric.buildActivity(TestDatabaseActivity.class,
				new Intent(app, TestDatabaseActivity.class)).setup().get();
		assertEquals(1, a.getListAdapter().getCount());
		a.findViewById(R.id.add).performClick();
		assertEquals(2, a.getListAdapter().getCount());
		a.findViewById(R.id.delete).performClick();
		// Delete took the 2015-03-01 trip, so the row left is the one Add stored: date 20150401,
		// speed 88, rpm 1200.0.
		List<SQLTrip> left = trips.getAllTrips();
		assertEquals(1, left.size());
		assertEquals(1, a.getListAdapter().getCount());
		assertEquals(left.get(0).getId(), ((SQLTrip) a.getListAdapter().getItem(0)).getId());
		assertEquals("20150401 88 1200.0", left.get(0).getDate() + " " + left.get(0).getAvgSpeed() + " " + left.get(0).getAvgRpm());
		trips.close();
	}

	/** A stored gear ratio row reads back with each of its six gears in its own place. */
	@Test
	public void gearRatiosReadBackGearByGear() {
		SQLGearsRatiosDataSource ratios = new SQLGearsRatiosDataSource(app);
		ratios.open();
		// The first argument is the gear count, then the six ratios from first to sixth gear.
		ratios.createGearRatios(6, 0.11, 0.2, 0.3, 0.4, 0.5, 0.6);
		SQLGearsRatios r = ratios.getAllRatios().get(0);
		ratios.close();
		// Joining all seven values into one string catches any two gears read back swapped.
		assertEquals("6 0.11 0.2 0.3 0.4 0.5 0.6", r.getGearsNumber() + " " + r.getFirstGear() + " " + r.getSecondGear() + " "
				+ r.getThirdGear() + " " + r.getFourthGear() + " " + r.getFifthGear() + " " + r.getSixthGear());
	}
}
