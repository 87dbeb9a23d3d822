/*
 * Connects over Bluetooth RFCOMM to the OBD adapter whose address arrives in the start intent,
 * configures it, then loops reading engine RPM, speed and mass air flow. Each pass derives fuel
 * consumption from speed and MAF and broadcasts the three values under the action "OBDService".
 * onHandleIntent does all the work on the IntentService worker thread, while toasts go through a
 * Handler made in onCreate so they show on the main thread. onDestroy closes the socket and clears
 * is_running, the flag the polling loop checks.
 */
package me.garnetor.app.android;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

import pt.lighthouselabs.obd.commands.SpeedObdCommand;
import pt.lighthouselabs.obd.commands.engine.EngineRPMObdCommand;
import pt.lighthouselabs.obd.commands.engine.MassAirFlowObdCommand;
import pt.lighthouselabs.obd.commands.protocol.EchoOffObdCommand;
import pt.lighthouselabs.obd.commands.protocol.LineFeedOffObdCommand;
import pt.lighthouselabs.obd.commands.protocol.SelectProtocolObdCommand;
import pt.lighthouselabs.obd.commands.protocol.TimeoutObdCommand;
import pt.lighthouselabs.obd.enums.ObdProtocols;

public class OBDService extends IntentService {

	BluetoothAdapter mBluetoothAdapter;
	private static final int REQUEST_ENABLE_BT = 1;
	
	String deviceAddress;
	BluetoothDevice device;
	/**
	 * Service record UUID handed to createInsecureRfcommSocketToServiceRecord; the adapter must
	 * expose a record with this UUID for connect() to succeed.
	 */
	UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	BluetoothSocket socket;
	private Handler handler;

	
	/**
	 * Latest values from one polling pass; current_consumption holds the L/100 km figure computed
	 * by countConsumption.
	 */
	int current_speed;
	int current_RPM;
	double current_consumption;
	double current_MAF;
	
	/**
	 * Set true in onCreate and false in onDestroy; the polling loop keeps going only while it is
	 * true.
	 */
	boolean is_running;

	public OBDService() {
		super("OBDService");
		current_speed = 0;
		current_RPM = 0;
		current_consumption = 0;
		current_MAF = 0;
		socket = null;
	}

	/**
	 * The address stored here is overwritten in onHandleIntent by the intent's "BLUETOOTH_ADDRESS"
	 * extra.
	 */
	public OBDService(String name, String deviceAddress) {
		super(name);
		current_speed = 0;
		current_RPM = 0;
		current_consumption = 0;
		current_MAF = 0;
		socket = null;
		this.deviceAddress = deviceAddress;
	}

	public OBDService(String name) {
		super(name);
		current_speed = 0;
		current_RPM = 0;
		current_consumption = 0;
		current_MAF = 0;
		socket = null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, which runs on the main thread, so runnables posted from the worker
		// thread in onHandleIntent show their toasts there.
		handler = new Handler();
		Log.d("OBD_SERVICE::ADDRESS ", "onCreate()");
        is_running = true;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("OBD_SERVICE::SPEED ","onHandleIntent");
		Log.d("OBD_SERVICE::ADDRESS ", "onStart");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		deviceAddress = intent.getStringExtra("BLUETOOTH_ADDRESS");
		Log.d("OBD_SERVICE::ADDRESS ", deviceAddress);
		
		device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
		try {
			// connect() blocks until the link is up or throws IOException.
			socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
			socket.connect();
		} catch (IOException e) {
			// On failure the socket is closed and set to null, so the branch below falls through
			// to the IOException toast instead of polling.
			stopSelf();
			Log.d("OBD_SERVICE::ADDRESS exception ", e.toString());
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			socket = null;
		}
		
		if(socket != null){
			handler.post(new Runnable() {  
			     public void run() {
			         Toast.makeText(OBDService.this, getResources().getString(R.string.bluetooth_connectedOK), Toast.LENGTH_LONG).show();  
			     }  
			    });
			
			try {
			    // Setup sequence before polling: echo off, line feeds off, timeout 255, protocol
			    // auto-select. A failure here is only logged, and polling still starts.
			    new EchoOffObdCommand().run(socket.getInputStream(), socket.getOutputStream());
			    new LineFeedOffObdCommand().run(socket.getInputStream(), socket.getOutputStream());
			    new TimeoutObdCommand(255).run(socket.getInputStream(), socket.getOutputStream());
			    new SelectProtocolObdCommand(ObdProtocols.AUTO).run(socket.getInputStream(), socket.getOutputStream());
			} catch (IOException e) {
				Log.d("OBD_TEST: ", "IOException: " + e.toString());
				e.printStackTrace();
			} catch (InterruptedException e) {
				Log.d("OBD_TEST: ", "InterruptedException: " + e.toString());
				e.printStackTrace();
			}catch(NullPointerException e){
				Log.d("OBD_TEST: ", "NullPointerException: " + e.toString());
			}
			
			// Each command object is created once and rerun on every pass; its value is read right
			// after it runs.
			final EngineRPMObdCommand engineRpmCommand = new EngineRPMObdCommand();
			final SpeedObdCommand speedCommand = new SpeedObdCommand();
			final MassAirFlowObdCommand airFlowCommand = new MassAirFlowObdCommand();
			
			// Poll the adapter until the service stops or a read fails
		    while (is_running) {
		      try {
		    	// Any exception from a command or a getter reaches the catch below, which ends the
		    	// loop; the disconnect toast is then shown.
		    	engineRpmCommand.run(socket.getInputStream(), socket.getOutputStream());
		    	speedCommand.run(socket.getInputStream(), socket.getOutputStream());
		        airFlowCommand.run(socket.getInputStream(), socket.getOutputStream());
		    	
		    	current_RPM = engineRpmCommand.getRPM();
		    	current_speed = speedCommand.getMetricSpeed();
		    	current_MAF = airFlowCommand.getMAF();
		    	
		    	// Consumption is derived, not read from the car: it uses only this pass's speed
		    	// and MAF.
		    	current_consumption = countConsumption(current_speed, current_MAF);
		    	
		    	// The action and extra keys must match OBDReceiver in RecordTripActivity, which
		    	// filters on "OBDService" and reads OBD_RPM, OBD_SPEED and OBD_FUEL.
		    	Intent intentData = new Intent("OBDService");
                intentData.putExtra("OBD_RPM", current_RPM);
                intentData.putExtra("OBD_SPEED", current_speed);
                intentData.putExtra("OBD_FUEL", current_consumption);
                sendBroadcast(intentData);

		      } catch (Exception e) {
		        break;
		      }
		    }
		    
		    
		    handler.post(new Runnable() {  
			     public void run() {
			         Toast.makeText(OBDService.this, getResources().getString(R.string.bluetooth_disconnected), Toast.LENGTH_LONG).show();  
			     }  
			    });
		} else {
			Log.d("OBD_SERVICE::SOCKET ", "socket == null");
			handler.post(new Runnable() {  
			     public void run() {
			         Toast.makeText(OBDService.this, getResources().getString(R.string.bluetooth_IOException), Toast.LENGTH_LONG).show();  
			     }  
			    });
			
		}
	}
	
	/**
	 * Returns 235.214 * maf / (7.107 * speed); 235.214 converts miles per gallon to L/100 km.
	 * Example: speed 50 and MAF 10 give v_t 355.35, 35.535 mpg, about 6.62 L/100 km. With speed
	 * 0 the double division yields Infinity (or NaN when MAF is also 0) rather than throwing.
	 */
	private double countConsumption(int current_speed, double current_maf){
		double v_t = 7.107*current_speed;
		double mpg = v_t / current_maf;
		double L_100km = 235.214 / mpg;
		
		return L_100km;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Closing and nulling the socket releases the Bluetooth link when the service ends.
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		 is_running = false;
	}

}
