/*
 * Robolectric tests cover the OBD path. Choosing a paired Bluetooth device starts OBDService,
 * whose readings are broadcast under the action "OBDService" with OBD_RPM, OBD_SPEED and OBD_FUEL
 * extras. CalibrateActivity turns such readings into one speed-to-rpm ratio per gear and stores
 * them; EcoLearningActivity matches readings against those ratios and the server's rpm limits to
 * pick a gear and a hint. Outside the first test, obd sends the readings as broadcasts and idles
 * so receivers have run before each check. Calibration needs its gear count chosen in a dialog
 * before Start, and learning needs its limits loaded before the first reading.
 */
package me.garnetor.app.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import me.garnetor.app.android.enums.EcoURL;
import me.garnetor.app.android.standin.Elm327StandIn;
import me.garnetor.app.android.standin.ShadowInsecureBluetoothDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ObdTest extends AppTestCase {

	/**
	 * The paired device's address, which both the Bluetooth list entry and the service intent must
	 * carry.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();

	/** A paired device chosen on the drawer's Bluetooth screen starts OBDService, which polls the ELM327 and broadcasts each reading. */
	@Test
	@Config(shadows = ShadowInsecureBluetoothDevice.class)
	public void connectsAdapterAndBroadcastsReadings() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("OBDII");
		// The adapter is enabled and the device bonded so the Bluetooth screen lists it as
		// "name\naddress".
		shadowOf(adapter).setBondedDevices(Set.of(device));
		DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
		drawer.findViewById(R.id.drawer_bluetooth).performClick();
		idle();
		ListView list = drawer.getSupportFragmentManager().findFragmentById(R.id.container).getView()
				.findViewById(R.id.bluetooth_list);
		assertEquals("OBDII\n" + ADDRESS, list.getItemAtPosition(0));
		// Clears services the drawer already started, such as LocationService, so the next one
		// read is the one the item click starts.
		shadowOf(app).clearStartedServices();
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(OBDService.class.getName(), intent.getComponent().getClassName());
		assertEquals(ADDRESS, intent.getStringExtra("BLUETOOTH_ADDRESS"));

		List<Intent> got = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				got.add(i);
			}
		}, new IntentFilter("OBDService"));
		// elm listens on an RFCOMM socket to the same device; its rpm, speed and maf fields set
		// the values the first reading must show.
		Elm327StandIn elm = new Elm327StandIn(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		elm.rpm = 2000;
		elm.speed = 50;
		elm.maf = 10;
		elm.start();
		OBDService service = Robolectric.buildService(OBDService.class, intent).create().get();
		// onHandleIntent keeps polling until the service is destroyed, so it runs on its own
		// thread while the test waits for broadcasts.
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		try {
			waitFor(() -> !got.isEmpty());
			assertReading(got.get(0), 2000, 50, 10);
			assertEquals(app.getString(R.string.bluetooth_connectedOK), ShadowToast.getTextOfLatestToast());
			// After new values, the test waits for a broadcast showing both the new rpm and speed,
			// since readings taken before may still carry old ones.
			elm.maf = 20.5;
			elm.speed = 80;
			elm.rpm = 3000;
			waitFor(() -> got.get(got.size() - 1).getIntExtra("OBD_RPM", 0) == 3000
					&& got.get(got.size() - 1).getIntExtra("OBD_SPEED", 0) == 80);
			assertReading(got.get(got.size() - 1), 3000, 80, 20.5);
		} finally {
			// Destroying the service ends the polling, the join waits up to five seconds for that,
			// and elm is stopped even when an assertion failed.
			service.onDestroy();
			worker.join(5000);
			elm.stop();
		}
		// The worker must have ended within the join's limit; idle then lets the disconnect toast
		// post.
		assertFalse(worker.isAlive());
		idle();
		assertEquals(app.getString(R.string.bluetooth_disconnected), ShadowToast.getTextOfLatestToast());
	}

	/** With no link to the adapter, OBDService shows the bluetooth_IOException toast. */
	@Test
	public void unreachableAdapterShowsToast() {
		Intent intent = new Intent(app, OBDService.class).putExtra("BLUETOOTH_ADDRESS", ADDRESS);
		// With no Bluetooth set up and nothing listening, onHandleIntent runs on the test thread,
		// fails to connect, returns and posts the IOException toast.
		Robolectric.buildService(OBDService.class, intent).create().get().onHandleIntent(intent);
		idle();
		assertEquals(app.getString(R.string.bluetooth_IOException), ShadowToast.getTextOfLatestToast());
	}

	/** Readings after Start give one ratio per gear, the row is stored, and IS_BEFORE_LEARNING picks the next screen; the gear count can't be skipped. */
	@Test
	public void calibratesGearsAndOpensNextScreen() {
		// modes and next are parallel: IS_BEFORE_LEARNING "true" leads to EcoLearningActivity,
		// "false" to RecordTripActivity and "navigate_to_challenge" to ChallengeDetailsActivity.
		String[] modes = {"true", "false", "navigate_to_challenge"};
		Class<?>[] next = {EcoLearningActivity.class, RecordTripActivity.class, ChallengeDetailsActivity.class};
		for (int m = 0; m < 3; m++) {
			ActivityController<CalibrateActivity> c = calibration(modes[m], 2);
			CalibrateActivity a = c.get();
			a.findViewById(R.id.btnStartCalibration).performClick();
			// With two gears, 20 km/h at 2000 rpm gives ratio 0.01 and 30 at 1000 gives 0.03,
			// which completes calibration and finishes the activity.
			obd(2000, 20);
			obd(1000, 30);
			assertTrue(a.isFinishing());
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(next[m].getName(), i.getComponent().getClassName());
			// The learning and trip screens get the ratios; the challenge screen instead gets the
			// challenge extras passed on from the calibration intent.
			if (m < 2) {
				assertArrayEquals(new double[]{0.01, 0.03}, i.getDoubleArrayExtra("GEARS_ARRAY"), 1e-9);
			} else {
				assertEquals("4", i.getStringExtra("CHALLENGE_INDEX"));
				assertEquals("2030-05-01", i.getStringExtra("CHALLENGE_FINISH_DATE"));
			}
			SQLGearsRatiosDataSource db = new SQLGearsRatiosDataSource(app);
			db.open();
			List<SQLGearsRatios> rows = db.getAllRatios();
			db.close();
			// Rows accumulate across iterations, so run m sees m + 1 rows and checks the last;
			// gears past the count are stored as 0.
			assertEquals(m + 1, rows.size());
			SQLGearsRatios row = rows.get(m);
			assertEquals(2, row.getGearsNumber());
			assertArrayEquals(new double[]{0.01, 0.03, 0, 0, 0, 0}, new double[]{row.getFirstGear(), row.getSecondGear(),
					row.getThirdGear(), row.getFourthGear(), row.getFifthGear(), row.getSixthGear()}, 1e-9);
			c.destroy();
		}
		// Back on the gear-count dialog must leave it showing, so calibration cannot proceed
		// without a count.
		Robolectric.buildActivity(CalibrateActivity.class, new Intent().putExtra("IS_BEFORE_LEARNING", "true")).setup();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** Learning mode takes its limits from get_gear_params and shows the gear and a green gear-up hint, spoken; destroyed, it lets go of both. */
	@Test
	public void learningModeHintsGearUp() throws Exception {
		ActivityController<EcoLearningActivity> c = learning();
		EcoLearningActivity a = c.get();
		obd(1800, 18);
		// 18 km/h at 1800 rpm is ratio 0.01, first gear, and 1800 lies within the limits 1500 to
		// 2000, so the hint is a spoken, green gear-up.
		assertEquals("1800", ((TextView) a.findViewById(R.id.txtRPM)).getText().toString());
		assertHint(a, "1", R.string.ecoLearning_txtGearUp, View.VISIBLE, View.INVISIBLE);
		assertEquals(0xFF00FF00, ((TextView) a.findViewById(R.id.txtGearChange)).getCurrentTextColor());
		assertEquals(a.getString(R.string.ecoLearning_voiceGearUp), shadowOf(a.engine).getLastSpokenText());
		c.destroy();
		// After destroy no receiver is left for the OBD action and the speech engine is shut down.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("OBDService")).isEmpty());
		assertTrue(shadowOf(a.engine).isShutdown());
	}

	/** Calibration rule: only readings after Start and above 10 km/h count, each gear above the last + 0.004, the bar a step per gear. */
	@Test
	public void calibrationTakesOnlyRisingRatiosAboveTenKmh() {
		// With three gears each accepted gear moves the bar by 100 / 3, truncated to 33 and then
		// 66.
		CalibrateActivity a = calibration("true", 3).get();
		ProgressBar bar = a.findViewById(R.id.progressBarCalibration);
		// Sent before Start, so it must not count.
		obd(2000, 20);
		a.findViewById(R.id.btnStartCalibration).performClick();
		// 10 km/h is not above 10, so this reading gives no gear.
		obd(1000, 10);
		assertEquals(0, bar.getProgress());
		obd(2000, 20);
		assertEquals(33, bar.getProgress());
		// 26 / 2000 = 0.013 is not above 0.01 + 0.004 = 0.014, and 16 / 2000 = 0.008 is lower
		// still, so neither counts.
		obd(2000, 26);
		obd(2000, 16);
		assertEquals(33, bar.getProgress());
		// 0.015 clears 0.014 as the second gear; 40 / 1000 = 0.04 then becomes the third and
		// finishes calibration.
		obd(2000, 30);
		assertEquals(66, bar.getProgress());
		assertFalse(a.isFinishing());
		obd(1000, 40);
		assertTrue(a.isFinishing());
		assertArrayEquals(new double[]{0.01, 0.015, 0.04},
				shadowOf(a).getNextStartedActivity().getDoubleArrayExtra("GEARS_ARRAY"), 1e-9);
	}

	/** Learning rule: gear within 0.004 of a ratio, red hint above the range, gear-down below gear_down past first gear, none otherwise, in top gear or with no limits from the server. */
	@Test
	public void learningModeChoosesGearAndHint() throws Exception {
		EcoLearningActivity a = learning().get();
		// 24 / 2400 = 0.01 is first gear, and 2400 rpm lies above 2000, so the gear-up hint turns
		// red.
		obd(2400, 24);
		assertHint(a, "1", R.string.ecoLearning_txtGearUp, View.VISIBLE, View.INVISIBLE);
		assertEquals(0xFFFF0000, ((TextView) a.findViewById(R.id.txtGearChange)).getCurrentTextColor());
		// 26 / 2500 = 0.0104 is within 0.004 of 0.01, so it is still first gear with the same
		// hint, which is not spoken a second time.
		obd(2500, 26);
		assertEquals(1, shadowOf(a.engine).getSpokenTextList().size());
		// 21 / 1000 = 0.021 is second gear and 1000 rpm is below 1200, so a gear-down hint is
		// shown and spoken.
		obd(1000, 21);
		assertHint(a, "2", R.string.ecoLearning_txtGearDown, View.INVISIBLE, View.VISIBLE);
		assertEquals(a.getString(R.string.ecoLearning_voiceGearDown), shadowOf(a.engine).getLastSpokenText());
		// 0.01 is first gear, where no gear-down is given despite 1000 rpm.
		obd(1000, 10);
		assertHint(a, "1", 0, View.INVISIBLE, View.INVISIBLE);
		// 0.05 is not within 0.004 of any ratio, so the shown gear stays "1" with no hint.
		obd(1000, 50);
		assertHint(a, "1", 0, View.INVISIBLE, View.INVISIBLE);
		obd(1800, 36);
		assertHint(a, "2", R.string.ecoLearning_txtGearUp, View.VISIBLE, View.INVISIBLE);
		// 0.03 is the top gear, so no hint although 1600 rpm is within range.
		obd(1600, 48);
		assertHint(a, "3", 0, View.INVISIBLE, View.INVISIBLE);
		// Port 1 on loopback is expected to refuse connections, so activity b, built with the same
		// ratios, gets no limits and gives no hint even at 2400 rpm.
		System.setProperty("ecourl.base", "http://127.0.0.1:1/");
		EcoLearningActivity b = Robolectric.buildActivity(EcoLearningActivity.class, a.getIntent()).setup().get();
		obd(2400, 24);
		assertHint(b, "1", 0, View.INVISIBLE, View.INVISIBLE);
	}

	/**
	 * The challenge extras let the challenge mode pass them on. The dialog's Spinner lists counts
	 * from position 0 for one gear, so count minus one is selected before the positive button.
	 */
	private ActivityController<CalibrateActivity> calibration(String mode, int gears) {
		Intent i = new Intent(app, CalibrateActivity.class).putExtra("IS_BEFORE_LEARNING", mode)
				.putExtra("CHALLENGE_INDEX", "4").putExtra("CHALLENGE_FINISH_DATE", "2030-05-01");
		ActivityController<CalibrateActivity> c = Robolectric.buildActivity(CalibrateActivity.class, i).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) shadowOf(dialog).getView()).setSelection(gears - 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return c;
	}

	/**
	 * The car type is posted before the activity is built, then the test waits until all three
	 * limits from the server are set.
	 */
	private ActivityController<EcoLearningActivity> learning() throws Exception {
		signIn("driver");
		new ServiceHandler().makeServiceCall(EcoURL.UPDATE_CAR_TYPE.getUrl(), ServiceHandler.POST,
				new JSONObject().put("engine_type_id", 1).put("engine_displacement_id", 2));
		Intent i = new Intent(app, EcoLearningActivity.class).putExtra("GEARS_ARRAY", new double[]{0.01, 0.02, 0.03});
		ActivityController<EcoLearningActivity> c = Robolectric.buildActivity(EcoLearningActivity.class, i).setup();
		waitFor(() -> c.get().gear_up_min == 1500 && c.get().gear_up_max == 2000 && c.get().gear_down == 1200);
		return c;
	}

	/**
	 * Sends a reading under OBDService's action with rpm and speed extras, then idles so every
	 * registered receiver has handled it.
	 */
	private void obd(int rpm, int speed) {
		app.sendBroadcast(new Intent("OBDService").putExtra("OBD_RPM", rpm).putExtra("OBD_SPEED", speed));
		idle();
	}

	private static void assertReading(Intent i, int rpm, int speed, double maf) {
		assertEquals(rpm, i.getIntExtra("OBD_RPM", 0));
		assertEquals(speed, i.getIntExtra("OBD_SPEED", 0));
		// Fuel is expected as 235.214 × maf / (7.107 × speed); maf 10 at 50 km/h gives 2352.14 /
		// 355.35, about 6.62.
		assertEquals(235.214 * maf / (7.107 * speed), i.getDoubleExtra("OBD_FUEL", 0), 1e-9);
	}

	/**
	 * text 0 means no hint: the hint must be invisible and its text is not checked; up and down
	 * are the expected visibilities of the two arrow images.
	 */
	private static void assertHint(EcoLearningActivity a, String gear, int text, int up, int down) {
		TextView hint = a.findViewById(R.id.txtGearChange);
		assertEquals(gear, ((TextView) a.findViewById(R.id.txtGear)).getText().toString());
		assertEquals(text == 0 ? View.INVISIBLE : View.VISIBLE, hint.getVisibility());
		if (text != 0) {
			assertEquals(a.getString(text), hint.getText().toString());
		}
		assertEquals(up, a.findViewById(R.id.img_up_gear).getVisibility());
		assertEquals(down, a.findViewById(R.id.img_down_gear).getVisibility());
	}

	/**
	 * Runs every task already queued on the main looper without advancing its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
