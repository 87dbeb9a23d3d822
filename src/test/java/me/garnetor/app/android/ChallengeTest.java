/*
 * Robolectric tests of the challenge flow against the local test server. They cover the challenge
 * and invitation lists in DrawerActivity, ChallengeDetailsActivity with its path and join rules,
 * inviting a user, the map screen that leads to the start, and both ride screens up to
 * TripSummaryActivity. Positions are faked by a broadcast with latitude and longitude, and OBD
 * readings by an OBDService broadcast. seed signs a user in when needed, may set the engine, saves
 * a trip along PATH and creates a challenge from it, so challenge ids and finish dates follow
 * creation order. The last test covers ServiceHandler's three methods and its null on a refused
 * connection.
 */
package me.garnetor.app.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import java.net.ServerSocket;
import java.util.List;

import me.garnetor.app.android.enums.EcoURL;
import me.garnetor.app.android.maps.MapsActivity;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChallengeTest extends AppTestCase {

	/**
	 * Three points due north of each other, 0.0003 degrees apart, about 33 m per step.
	 */
	private static final String PATH = "[{\"latitude\":\"50.0\",\"longitude\":\"19.0\"},"
			+ "{\"latitude\":\"50.0003\",\"longitude\":\"19.0\"},{\"latitude\":\"50.0006\",\"longitude\":\"19.0\"}]";
	/**
	 * Two ratios, used both as the gear array the ride screens receive and as the stored ratios
	 * that let Join go past calibration.
	 */
	private static final double[] GEARS = {0.01, 0.02};

	/** Every challenge listed with its engine decoded (unknown ids: the separator); a row opens its details; a list left while loading is let be. */
	@Test
	public void challengeListShowsEveryChallengeAndOpensDetails() throws Exception {
		// alice, with engine ids 1 and 3, gets challenge 1 finishing 2015-06-01; the following
		// trip() saves a trip but makes no challenge; bob, with no engine, gets challenge 2
		// finishing 2015-06-02.
		seed("alice", 1, 3);
		trip();
		seed("bob", 0, 0);
		DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		// The list is opened and left at once, and drain lets its load finish; this covers a list
		// left while still loading.
		a.findViewById(R.id.drawer_challenges).performClick();
		a.findViewById(R.id.drawer_home).performClick();
		drain();
		a.findViewById(R.id.drawer_challenges).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ChallengeListFragment f = (ChallengeListFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		waitFor(() -> f.getListAdapter() != null);
		ListView lv = f.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// Engine ids 1 and 3 read as diesel and "1.6 - 2.0", joined by three spaces.
		assertEquals("diesel   1.6 - 2.0", rowText(lv.getAdapter(), 0, R.id.challenge_list_engine));
		// bob set no engine, so both names are empty and only the three-space separator is left.
		assertEquals("   ", rowText(lv.getAdapter(), 1, R.id.challenge_list_engine));
		assertEquals("2015-06-02", rowText(lv.getAdapter(), 1, R.id.challenge_list_date));
		shadowOf(lv).performItemClick(1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ChallengeDetailsActivity.class.getName(), next.getComponent().getClassName());
		// Both extras are strings: the id 2 as "2", and the finish date as shown in the row.
		assertEquals("2", next.getStringExtra("CHALLENGE_INDEX"));
		assertEquals("2015-06-02", next.getStringExtra("CHALLENGE_FINISH_DATE"));
	}

	/** Path drawn with start and finish markers; Join's four ways; Invite. */
	@Test
	public void challengeDetailsDrawsPathAndJoins() throws Exception {
		seed("alice", 1, 3);
		// Challenge 1 is the one seeded for alice along PATH.
		Intent in = new Intent().putExtra("CHALLENGE_INDEX", "1").putExtra("CHALLENGE_FINISH_DATE", "2015-06-01");
		ChallengeDetailsActivity a = Robolectric.buildActivity(ChallengeDetailsActivity.class, in).setup().get();
		GoogleMap map = map(a, R.id.map);
		waitFor(() -> map.getPolylines().size() == 1);
		List<LatLng> line = map.getPolylines().get(0).getPoints();
		// The polyline follows PATH in order, and the two markers sit on its first and last
		// points.
		assertEquals("50.0,19.0 50.0003,19.0 50.0006,19.0", at(line.get(0)) + " " + at(line.get(1)) + " " + at(line.get(2)));
		assertEquals("50.0,19.0", at(map.getMarkers().get(0).getPosition()));
		assertEquals("50.0006,19.0", at(map.getMarkers().get(1).getPosition()));
		assertEquals("2015-06-01", a.txt_finish_date.getText().toString());

		// The first Join, with no gear ratios stored, goes to CalibrateActivity marked
		// navigate_to_challenge and carrying the index.
		Intent next = join(a);
		assertEquals(CalibrateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("navigate_to_challenge", next.getStringExtra("IS_BEFORE_LEARNING"));
		assertEquals("1", next.getStringExtra("CHALLENGE_INDEX"));

		SQLGearsRatiosDataSource ratios = new SQLGearsRatiosDataSource(a);
		ratios.open();
		ratios.createGearRatios(2, GEARS[0], GEARS[1], 0, 0, 0, 0);
		ratios.close();
		// With ratios stored but no position received yet, Join starts nothing and shows the
		// no-GPS toast.
		assertNull(join(a));
		assertEquals(a.getString(R.string.recordTrip_noGPSsignal), ShadowToast.getTextOfLatestToast());

		// 50.01 is about 1.1 km north of the start, so Join opens MapsActivity aimed at the start
		// point 50.0,19.0.
		position(50.01, 19.0);
		next = join(a);
		assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(50.0, next.getDoubleExtra("latitude_start_point_of_challenge", 0), 0);
		assertEquals(19.0, next.getDoubleExtra("longitude_start_point_of_challenge", 0), 0);

		// 50.00005 is about 5.6 m from the start, under 10 m, so Join opens JoinChallengeActivity
		// with the path, the index and the stored ratios.
		position(50.00005, 19.0);
		next = join(a);
		assertEquals(JoinChallengeActivity.class.getName(), next.getComponent().getClassName());
		// The extra equals PATH as JSONArray.toString writes it, not the PATH literal.
		assertEquals(new JSONArray(PATH).toString(), next.getStringExtra("WAYPOINTS"));
		assertEquals(1, next.getIntExtra("INDEX", -1));
		assertArrayEquals(GEARS, next.getDoubleArrayExtra("GEARS_ARRAY"), 0);

		a.btn_invite.performClick();
		next = shadowOf(a).getNextStartedActivity();
		assertEquals(UsersToInviteActivity.class.getName(), next.getComponent().getClassName());
		// CHALLENGE_ID is an int extra here, while CHALLENGE_INDEX was a string.
		assertEquals(1, next.getIntExtra("CHALLENGE_ID", -1));
	}

	/** Users listed; choosing one sends the invitation, toasts and closes; a refused one toasts not invited. */
	@Test
	public void inviteUserSendsInvitationAndCloses() throws Exception {
		// bob registers first, then a new client lets seed register alice; with alice's session
		// making the request, the list holds bob alone.
		signIn("bob");
		SaveUser.httpClient = new DefaultHttpClient();
		seed("alice", 1, 3);
		UsersToInviteActivity a = invitees(1);
		assertEquals(1, a.getListAdapter().getCount());
		assertEquals("bob", a.getListAdapter().getItem(0));
		shadowOf(a.getListView()).performItemClick(0);
		// The screen closing shows that the invite request has finished.
		waitFor(a::isFinishing);
		assertEquals(1, server.invitations().size());
		assertEquals("bob", server.invitations().get(0).getString("user"));
		assertEquals(1, server.invitations().get(0).getInt("challenge_id"));
		assertEquals(a.getString(R.string.user_invited), ShadowToast.getTextOfLatestToast());

		// Challenge 9 does not exist, so the server stores no invitation and the not-invited toast
		// shows; the screen still closes.
		UsersToInviteActivity b = invitees(9);
		shadowOf(b.getListView()).performItemClick(0);
		waitFor(b::isFinishing);
		assertEquals(1, server.invitations().size());
		assertEquals(b.getString(R.string.user_not_invited), ShadowToast.getTextOfLatestToast());
	}

	/** Invitations listed; Accept joins, Reject closes, each reloads, also when two rows are tapped before it; none left: toast, not once left. */
	@Test
	public void invitationsAreAcceptedAndRejected() throws Exception {
		signIn("bob");
		// Keeps bob's session aside, creates three challenges as alice and invites bob to each,
		// then switches back to bob to see his invitations.
		DefaultHttpClient bob = SaveUser.httpClient;
		SaveUser.httpClient = new DefaultHttpClient();
		seed("alice", 1, 3);
		seed("alice", 0, 0);
		seed("alice", 0, 0);
		for (int c = 1; c <= 3; c++)
			new ServiceHandler().makeServiceCall(EcoURL.INVITE_USER.getUrl(), ServiceHandler.POST, new JSONObject().put("user", "bob").put("challenge", c));
		SaveUser.httpClient = bob;
		DrawerActivity a = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		a.findViewById(R.id.drawer_invitations).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		InvitationListFragment f = (InvitationListFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		waitFor(() -> f.getListAdapter() != null);
		ListView lv = f.getListView();
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals("alice", rowText(lv.getAdapter(), 0, R.id.invitation_list_created_by));
		assertEquals("50.0, 19.0", rowText(lv.getAdapter(), 0, R.id.invitation_list_start));
		assertEquals("2015-06-02", rowText(lv.getAdapter(), 1, R.id.invitation_list_date));

		ListAdapter first = lv.getAdapter();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.invitation_btn_accept).performClick();
		// Accept reloads the list, which arrives as a new adapter, so waitFor compares references.
		waitFor(() -> f.getListAdapter() != first);
		assertEquals(2, f.getListAdapter().getCount());
		assertFalse(server.invitations().get(0).getBoolean("open"));
		assertEquals("bob", server.challenges().get(0).getJSONArray("joined").getString(0));

		ListAdapter second = f.getListAdapter();
		// Both taps go through the same adapter before either reload ends, and they still reject
		// challenge 2 and accept challenge 3.
		second.getView(0, null, lv).findViewById(R.id.invitation_btn_reject).performClick();
		second.getView(1, null, lv).findViewById(R.id.invitation_btn_accept).performClick();
		waitFor(() -> f.getListAdapter().getCount() == 0);
		assertFalse(server.invitations().get(1).getBoolean("open"));
		assertEquals(0, server.challenges().get(1).getJSONArray("joined").length());
		assertFalse(server.invitations().get(2).getBoolean("open"));
		assertEquals("bob", server.challenges().get(2).getJSONArray("joined").getString(0));
		// With no invitations left, the list shows the no_invitations toast.
		assertEquals(a.getString(R.string.no_invitations), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// The list opened and left at once shows no toast when its load finishes.
		a.findViewById(R.id.drawer_invitations).performClick();
		a.findViewById(R.id.drawer_home).performClick();
		drain();
		assertNull(ShadowToast.getLatestToast());
	}

	/** The map follows the position; within 10 m of the start JoinChallengeActivity opens. */
	@Test
	public void mapsFollowsPositionAndJoinsAtStart() throws Exception {
		Intent in = new Intent().putExtra("latitude_start_point_of_challenge", 50.0)
				.putExtra("longitude_start_point_of_challenge", 19.0).putExtra("WAYPOINTS", PATH)
				.putExtra("INDEX", 1).putExtra("GEARS_ARRAY", GEARS);
		// The camera and the start point come from the extras, and PATH's three points are drawn.
		MapsActivity a = Robolectric.buildActivity(MapsActivity.class, in).setup().get();
		GoogleMap map = map(a, R.id.map);
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		// About 1.1 km away: the camera moves there but nothing starts.
		position(50.01, 19.0);
		assertEquals("50.01,19.0", at(map.getCameraPosition().target));
		assertNull(shadowOf(a).getNextStartedActivity());
		// About 5.6 m from the start, under 10 m: JoinChallengeActivity opens with the extras
		// passed on unchanged.
		position(50.00005, 19.0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(JoinChallengeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PATH, next.getStringExtra("WAYPOINTS"));
		assertEquals(1, next.getIntExtra("INDEX", -1));
		assertArrayEquals(GEARS, next.getDoubleArrayExtra("GEARS_ARRAY"), 0);
		assertTrue(a.isFinishing());
	}

	/** Route drawn; steps over 15 m add readings; at the end the summary, with no removed ride's distance, path or readings, whose Save sends challenge_id. */
	@Test
	public void rideChallengeEndsInSummaryThatSavesChallengeId() throws Exception {
		seed("alice", 1, 3);
		Intent in = new Intent().putExtra("WAYPOINTS", PATH).putExtra("INDEX", 1).putExtra("GEARS_ARRAY", GEARS);
		// The fix at 50.0003 is recorded, then removeRecording drops it; after the restart only
		// the step to 50.0006, about 33 m, counts, so DISTANCE is about 0.0333 and PATH has one
		// entry.
		ActivityController<JoinChallengeActivity> removed = Robolectric.buildActivity(JoinChallengeActivity.class, in).setup();
		waitFor(() -> map(removed.get(), R.id.join_challenge_fragment).getPolylines().size() == 1);
		position(50.0003, 19.0);
		TripTest.removeRecording(removed.get());
		removed.pause().stop().restart().resume();
		// OBD readings arrive by an OBDService broadcast; 1400 rpm becomes the RPM extra "1400.0".
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("OBDService").putExtra("OBD_RPM", 1400).putExtra("OBD_SPEED", 30));
		position(50.0006, 19.0);
		Intent resumed = shadowOf(removed.get()).getNextStartedActivity();
		assertEquals("1400.0", resumed.getStringExtra("RPM"));
		assertEquals(0.0333, Float.parseFloat(resumed.getStringExtra("DISTANCE")), 0.0005);
		assertEquals(1, new JSONArray(resumed.getStringExtra("PATH")).length());
		removed.pause().stop().destroy();
		// A fresh ride on the same intent, moving from 50.0 through 50.0003 to 50.0006.
		JoinChallengeActivity a = Robolectric.buildActivity(JoinChallengeActivity.class, in).setup().get();
		GoogleMap map = map(a, R.id.join_challenge_fragment);
		waitFor(() -> map.getPolylines().size() == 1);
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("OBDService").putExtra("OBD_RPM", 1400).putExtra("OBD_SPEED", 30));
		position(50.0003, 19.0);
		// The move to 50.0003 adds the one path entry; the 5.6 m step to 50.00035 is under 15 m
		// and adds none, while the ridden line appears as a second polyline.
		position(50.00035, 19.0);
		assertEquals(1, a.path.length());
		assertEquals(2, map.getPolylines().size());
		assertNull(shadowOf(a).getNextStartedActivity());
		position(50.0006, 19.0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TripSummaryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("true", next.getStringExtra("IS_CHALLENGE"));
		assertEquals(1, next.getIntExtra("INDEX", -1));
		assertEquals("1400.0", next.getStringExtra("RPM"));
		// Two steps of about 33 m give about 0.0667 and two path entries.
		assertEquals(0.0667, Float.parseFloat(next.getStringExtra("DISTANCE")), 0.0005);
		assertEquals(2, new JSONArray(next.getStringExtra("PATH")).length());

		TripSummaryActivity s = Robolectric.buildActivity(TripSummaryActivity.class, next).setup().get();
		s.btn_save.performClick();
		// alice already has a trip from seed, so the saved ride is her second, carrying
		// challenge_id 1 and its path.
		waitFor(() -> server.trips("alice").size() == 2);
		JSONObject trip = server.trips("alice").get(1);
		assertEquals(1, trip.getInt("challenge_id"));
		assertEquals(2, trip.getJSONArray("path").length());
	}

	/** Checkpoints drawn as circles; a reached one gets a green circle; within 5 m of the end the summary. */
	@Test
	public void rideByCheckpointsMarksThemAndEndsInSummary() throws Exception {
		Intent in = new Intent().putExtra("WAYPOINTS", PATH).putExtra("GEARS_ARRAY", GEARS);
		// One circle per waypoint is drawn, and the last has a red outline.
		JoinChallengeActivity2 a = Robolectric.buildActivity(JoinChallengeActivity2.class, in).setup().get();
		GoogleMap map = map(a, R.id.join_challenge_fragment);
		List<Circle> circles = map.getCircles();
		assertEquals(3, circles.size());
		assertEquals(Color.RED, circles.get(2).getStrokeColor());
		// After these two fixes, one green circle has been added, centred on 50.0003.
		position(50.0, 19.0);
		position(50.0003, 19.0);
		assertEquals(4, circles.size());
		assertEquals(Color.GREEN, circles.get(3).getFillColor());
		assertEquals("50.0003,19.0", at(circles.get(3).getCenter()));
		assertNull(shadowOf(a).getNextStartedActivity());
		// 50.00058 is about 2.2 m from the last point, within 5 m, so the summary opens.
		position(50.00058, 19.0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TripSummaryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, new JSONArray(next.getStringExtra("PATH")).length());
		assertTrue(a.isFinishing());
	}

	/** A challenge without a path gives nothing to draw, a ride over no waypoints stops cleanly, a first fix at the end gives a summary, a ride closed midway keeps no receivers. */
	@Test
	public void challengeScreensWithoutRouteOrSamples() throws Exception {
		signIn("alice");
		// Challenge 9 does not exist, so the details draw no path, and the ride gets WAYPOINTS
		// "[]" to follow; drain lets both loads finish before the checks.
		ActivityController<ChallengeDetailsActivity> details = Robolectric.buildActivity(ChallengeDetailsActivity.class,
				new Intent().putExtra("CHALLENGE_INDEX", "9").putExtra("CHALLENGE_FINISH_DATE", "2015-06-01")).setup();
		ActivityController<JoinChallengeActivity> empty = Robolectric.buildActivity(JoinChallengeActivity.class,
				new Intent().putExtra("WAYPOINTS", "[]").putExtra("GEARS_ARRAY", GEARS)).setup();
		drain();
		assertTrue(map(details.get(), R.id.map).getPolylines().isEmpty());
		details.pause().stop().destroy();
		empty.pause().stop().destroy();

		Intent in = new Intent().putExtra("WAYPOINTS", PATH).putExtra("GEARS_ARRAY", GEARS);
		JoinChallengeActivity2 atEnd = Robolectric.buildActivity(JoinChallengeActivity2.class, in).setup().get();
		// A first fix already at the last point ends the ride, with RPM "0" because no reading was
		// received.
		position(50.0006, 19.0);
		assertEquals("0", shadowOf(atEnd).getNextStartedActivity().getStringExtra("RPM"));
		// After this, no receiver for GPS_FILTER is left, neither from the ride that ended at the
		// finish nor from the one closed without a fix.
		Robolectric.buildActivity(JoinChallengeActivity2.class, in).setup().pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(LocationService.GPS_FILTER)).isEmpty());
	}

	/** ServiceHandler sends GET, POST with the JSON body and DELETE through the session, and gives null on failure. */
	@Test
	public void serviceHandlerMethodsAndFailure() throws Exception {
		signIn("ann");
		ServiceHandler sh = new ServiceHandler();
		// POST with a JSON body: the server answers success "true" and stores the two ids for ann.
		assertEquals("{\"success\":\"true\"}", sh.makeServiceCall(EcoURL.UPDATE_CAR_TYPE.getUrl(), ServiceHandler.POST,
				new JSONObject().put("engine_type_id", 2).put("engine_displacement_id", 4)));
		assertArrayEquals(new int[]{2, 4}, server.carType("ann"));
		// GET on WHOAMI returns the session's name under data.
		assertEquals("ann", new JSONObject(sh.makeServiceCall(EcoURL.WHOAMI.getUrl(), ServiceHandler.GET)).getString("data"));
		// DELETE on LOGOUT ends ann's session.
		sh.makeServiceCall(EcoURL.LOGOUT.getUrl(), ServiceHandler.DELETE);
		assertFalse(server.loggedIn("ann"));
		int port;
		// Binds a free port and closes it, so a request to that port is refused and
		// makeServiceCall returns null.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		assertNull(sh.makeServiceCall("http://127.0.0.1:" + port + "/whoami", ServiceHandler.GET));
	}

	private void seed(String user, int type, int disp) throws Exception {
		// Only users not yet registered are signed in; otherwise the requests go out on whatever
		// session the shared client holds.
		if (!server.users().contains(user))
			signIn(user);
		// A type of 0 leaves the user's engine unset.
		if (type > 0)
			new ServiceHandler().makeServiceCall(EcoURL.UPDATE_CAR_TYPE.getUrl(), ServiceHandler.POST,
					new JSONObject().put("engine_type_id", type).put("engine_displacement_id", disp));
		// The finish date comes from the number of challenges so far: the first is 2015-06-01, the
		// second 2015-06-02.
		new ServiceHandler().makeServiceCall(EcoURL.CREATE_CHALLENGE.getUrl(), ServiceHandler.POST, new JSONObject().put("challenge",
				new JSONObject().put("trip_id", trip()).put("finish_date", "2015-06-0" + (server.challenges().size() + 1))));
	}

	/**
	 * Saves a trip along PATH for the current session and returns the id the server gives it.
	 */
	private static int trip() throws Exception {
		JSONObject trip = new JSONObject().put("distance", "0.07").put("avg_rpm", "1500").put("avg_fuel", "6.0")
				.put("date", "2015-05-01T10:00Z").put("avg_speed", "40").put("mark", "8").put("path", new JSONArray(PATH));
		String saved = new ServiceHandler().makeServiceCall(EcoURL.SAVE_TRIP.getUrl(), ServiceHandler.POST, new JSONObject().put("trip", trip));
		return new JSONObject(saved).getJSONObject("data").getInt("id");
	}

	private UsersToInviteActivity invitees(int challenge) {
		// CHALLENGE_ID is an int extra; waitFor holds until the user list has loaded.
		UsersToInviteActivity a = Robolectric.buildActivity(UsersToInviteActivity.class,
				new Intent().putExtra("CHALLENGE_ID", challenge)).setup().get();
		waitFor(() -> a.getListAdapter() != null);
		return a;
	}

	private static Intent join(ChallengeDetailsActivity a) {
		a.btn_join.performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void position(double lat, double lng) {
		// Broadcasts a fix on the me.garnetor.location action with latitude and longitude extras,
		// then idles the main looper so the receivers have run before the next check.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("me.garnetor.location").putExtra("latitude", lat).putExtra("longitude", lng));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GoogleMap map(android.support.v4.app.FragmentActivity a, int id) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	/**
	 * Formats a point as lat,lng in Java's double text, such as 50.0,19.0.
	 */
	private static String at(LatLng p) {
		return p.latitude + "," + p.longitude;
	}

	private static String rowText(ListAdapter adapter, int row, int id) {
		// Builds a fresh row view with no parent, only to read one of its cells.
		View v = adapter.getView(row, null, null);
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
