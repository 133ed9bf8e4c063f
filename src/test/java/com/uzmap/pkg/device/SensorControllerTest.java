/*
 * Robolectric tests for SensorController, driven through a shadowed SensorManager. Sensors are
 * added to the shadow, startSensor registers for a numeric type from 0 to 6, and events sent
 * through the shadow must reach a recording callback as JSON with x, y, z, proximity and status
 * fields. The cases cover each type's sensor and axis signs, the fused orientation reading,
 * refusal of unknown or absent sensors, and how a repeated start, a single stop and stop-all
 * change registration and delivery.
 */
package com.uzmap.pkg.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.uzmap.pkg.uzcore.AppRuntime;
import com.uzmap.pkg.uzcore.uzmodule.callback.CallbackContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorControllerTest {

	private ShadowSensorManager sensors;
	private SensorController controller;

	/**
	 * Collects each reading and counts interrupts; a reading delivered with delete true fails the
	 * test, since a streaming callback must be kept for later readings.
	 */
	static class Recorder implements CallbackContext {
		final List<JSONObject> readings = new ArrayList<JSONObject>();
		int interrupts;

		@Override
		public void success(JSONObject result, boolean delete) {
			assertFalse(delete);
			readings.add(result);
		}

		@Override
		public void interrupt() {
			interrupts++;
		}
	}

	@Before
	public void setUp() {
		// The runtime is initialised with the same application whose sensor service is shadowed
		// here.
		Context context = RuntimeEnvironment.getApplication();
		AppRuntime.init(context, false);
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		controller = new SensorController();
	}

	private Sensor add(int sensorType) {
		Sensor sensor = ShadowSensor.newInstance(sensorType);
		sensors.addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/**
	 * Starts one type, sends a single event from a freshly added sensor, stops, and expects
	 * exactly one reading; the stop lets a later call start the same type again with a new
	 * callback.
	 */
	private JSONObject read(int type, int sensorType, float... values) {
		Recorder callback = new Recorder();
		assertTrue(controller.startSensor(type, SensorManager.SENSOR_DELAY_NORMAL, callback));
		send(add(sensorType), values);
		controller.stopSensor(type);
		assertEquals(1, callback.readings.size());
		return callback.readings.get(0);
	}

	/**
	 * Each axis is compared within 0.01, and status must be true in every reading.
	 */
	private static void assertReading(JSONObject reading, double x, double y, double z, boolean proximity) throws Exception {
		assertEquals(x, reading.getDouble("x"), 0.01);
		assertEquals(y, reading.getDouble("y"), 0.01);
		assertEquals(z, reading.getDouble("z"), 0.01);
		assertEquals(proximity, reading.getBoolean("proximity"));
		assertTrue(reading.getBoolean("status"));
	}

	@Test
	public void startSensorHandsEachReadingToTheCallbackAsJson() throws Exception {
		add(Sensor.TYPE_ACCELEROMETER);
		add(Sensor.TYPE_GYROSCOPE);
		add(Sensor.TYPE_MAGNETIC_FIELD);
		add(Sensor.TYPE_PROXIMITY);
		add(Sensor.TYPE_PRESSURE);
		add(Sensor.TYPE_STEP_COUNTER);
		// Accelerometer and gyroscope readings are expected with every axis negated, e.g. 0.5,
		// -0.2, 9.81 comes back as -0.5, 0.2, -9.81, while the magnetic field passes through
		// unchanged.
		assertReading(read(0, Sensor.TYPE_ACCELEROMETER, 0.5f, -0.2f, 9.81f), -0.5, 0.2, -9.81, false);
		assertReading(read(1, Sensor.TYPE_GYROSCOPE, 0.1f, 0.02f, -0.3f), -0.1, -0.02, 0.3, false);
		assertReading(read(2, Sensor.TYPE_MAGNETIC_FIELD, 22f, 5f, -40f), 22, 5, -40, false);
		// Proximity maps a distance of 0 to true and 5 to false, with x, y and z left at 0.
		assertReading(read(3, Sensor.TYPE_PROXIMITY, 0f), 0, 0, 0, true);
		assertReading(read(3, Sensor.TYPE_PROXIMITY, 5f), 0, 0, 0, false);
		// Single-value sensors put their value in x: a pressure of 1013.25 and a step count of 42.
		assertReading(read(5, Sensor.TYPE_PRESSURE, 1013.25f), 1013.25, 0, 0, false);
		assertReading(read(6, Sensor.TYPE_STEP_COUNTER, 42f), 42, 0, 0, false);
	}

	@Test
	public void orientationCombinesAccelerometerAndMagneticField() throws Exception {
		Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
		Sensor field = add(Sensor.TYPE_MAGNETIC_FIELD);
		Recorder callback = new Recorder();
		// Type 4 combines two sensors, so only the last reading is checked, after both have
		// reported.
		assertTrue(controller.startSensor(4, SensorManager.SENSOR_DELAY_NORMAL, callback));
		send(accelerometer, 0f, 0f, 9.81f);
		send(field, 22f, 0f, -40f);
		// flat, magnetic north along the device's x axis: the top points west, azimuth -90°
		assertReading(callback.readings.get(callback.readings.size() - 1), 90, 0, 0, false);
		// top edge raised 30°, the field level so the azimuth stays: pitch comes in degrees too
		send(field, 22f, 0f, 0f);
		// Gravity tilted 30° about the x axis: 9.81 × sin 30° gives 4.905 on y and 9.81 × cos 30°
		// gives 8.496 on z, expected back as 30 in y.
		send(accelerometer, 0f, 4.905f, 8.496f);
		assertReading(callback.readings.get(callback.readings.size() - 1), 90, 30, 0, false);
	}

	@Test
	public void startSensorRefusesUnknownTypeAndMissingSensor() {
		add(Sensor.TYPE_ACCELEROMETER);
		Recorder callback = new Recorder();
		// Type 7 is unknown, type 5 needs a pressure sensor and type 4 a magnetic field sensor,
		// and neither of those was added, so all three are refused and no listener stays
		// registered.
		assertFalse(controller.startSensor(7, 0, callback));
		assertFalse(controller.startSensor(5, 0, callback));
		assertFalse(controller.startSensor(4, 0, callback));
		assertTrue(sensors.getListeners().isEmpty());
	}

	@Test
	public void secondStartRegistersNothingMore() {
		Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		assertTrue(controller.startSensor(0, 0, first));
		// Starting a running type again still reports true but keeps the first callback: one
		// listener exists and the event reaches only first.
		assertTrue(controller.startSensor(0, 0, second));
		assertEquals(1, sensors.getListeners().size());
		send(accelerometer, 1f, 2f, 3f);
		assertEquals(1, first.readings.size());
		assertTrue(second.readings.isEmpty());
	}

	@Test
	public void stopSensorInterruptsOnlyItsOwnCallback() {
		Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
		add(Sensor.TYPE_GYROSCOPE);
		Recorder acc = new Recorder();
		Recorder gyro = new Recorder();
		controller.startSensor(0, 0, acc);
		controller.startSensor(1, 0, gyro);
		// Stopping type 0 interrupts its callback once and ends its delivery; the accelerometer
		// event is still expected to reach the gyroscope callback, which is not interrupted.
		controller.stopSensor(0);
		send(accelerometer, 1f, 2f, 3f);
		assertEquals(1, acc.interrupts);
		assertTrue(acc.readings.isEmpty());
		assertEquals(0, gyro.interrupts);
		assertEquals(1, gyro.readings.size());
	}

	@Test
	public void stopAllSensorsStopsDeliveryAndAllowsNewStart() {
		Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
		add(Sensor.TYPE_PROXIMITY);
		Recorder acc = new Recorder();
		Recorder proximity = new Recorder();
		controller.startSensor(0, 0, acc);
		controller.startSensor(3, 0, proximity);
		// Stop-all detaches both listeners so neither callback gets the event, and type 0 can then
		// be started again and receives readings.
		controller.stopAllSensors();
		send(accelerometer, 1f, 2f, 3f);
		assertTrue(acc.readings.isEmpty());
		assertTrue(proximity.readings.isEmpty());
		Recorder again = new Recorder();
		assertTrue(controller.startSensor(0, 0, again));
		send(accelerometer, 1f, 2f, 3f);
		assertEquals(1, again.readings.size());
	}
}
