/*
 * Registers Android sensor listeners on request and streams each reading to a script callback as a
 * JSON object with x, y, z, proximity and status keys. startSensor maps an integer type code to a
 * sensor, creates one listener for that type and keeps it in a field. That field doubles as the
 * running flag, so starting a type that is already running does nothing. stopSensor unregisters
 * one listener, clears its field and interrupts the callback it held. stopAllSensors unregisters
 * every type and drops the SensorManager, so the next start fetches it again.
 */
package com.uzmap.pkg.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.uzmap.pkg.uzcore.AppRuntime;
import com.uzmap.pkg.uzcore.uzmodule.callback.CallbackContext;

import org.json.JSONObject;

public class SensorController {

	/**
	 * Fetched lazily on the first start and reset to null by stopAllSensors. It is non-null
	 * whenever any listener field is set, which stopSensor relies on when it calls
	 * unregisterListener without a null check.
	 */
	private SensorManager sensorManager;
	/**
	 * There is one field per sensor type; null means that type is not running. The listener object
	 * also carries the callback that stopSensor interrupts.
	 */
	private AccelerometerListener accelerometerListener;
	private GyroscopeListener gyroscopeListener;
	private MagneticListener magneticListener;
	private ProximityListener proximityListener;
	private OrientationListener orientationListener;
	private PressureListener pressureListener;
	private StepListener stepListener;

	/**
	 * Type codes are 0 accelerometer, 1 gyroscope, 2 magnetic field, 3 proximity, 4 orientation
	 * (accelerometer plus magnetic field), 5 pressure and 6 step counter. Returns false when the
	 * service is unavailable, the device lacks the sensor or the code is unknown. Returns true
	 * when a listener is now running, including when it already was; in that case the new callback
	 * and interval are ignored.
	 */
	public boolean startSensor(int type, int interval, CallbackContext listener) {
		// A negative interval selects the game rate. Other values go straight to registerListener,
		// which accepts either a SENSOR_DELAY constant or a sampling period in microseconds.
		if (interval < 0) {
			interval = SensorManager.SENSOR_DELAY_GAME;
		}
		if (sensorManager == null) {
			sensorManager = (SensorManager) AppRuntime.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
		}
		// getSystemService can return null. The field then stays null, so the next call tries
		// again.
		if (sensorManager == null) {
			return false;
		}
		switch (type) {
			case 0:
				Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (acc == null) {
					return false;
				} else {
					if (accelerometerListener == null) {
						accelerometerListener = new AccelerometerListener(listener);
						sensorManager.registerListener(accelerometerListener, acc, interval);
					} else {
						// Already running, so the first registration and its callback are kept
						// rather than adding a second listener for the same sensor.
						return true;
					}
				}
				break;
			case 1:
				Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
				if (gyro == null) {
					return false;
				} else {
					if (gyroscopeListener == null) {
						gyroscopeListener = new GyroscopeListener(listener);
						sensorManager.registerListener(gyroscopeListener, gyro, interval);
					} else {
						return true;
					}
				}
				break;
			case 2:
				Sensor mag = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				if (mag == null) {
					return false;
				} else {
					if (magneticListener == null) {
						magneticListener = new MagneticListener(listener);
						sensorManager.registerListener(magneticListener, mag, interval);
					} else {
						return true;
					}
				}
				break;
			case 3:
				Sensor prox = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (prox == null) {
					return false;
				} else {
					if (proximityListener == null) {
						proximityListener = new ProximityListener(listener);
						sensorManager.registerListener(proximityListener, prox, interval);
					} else {
						return true;
					}
				}
				break;
			// Orientation needs both sensors, and nothing is registered if either is missing. The
			// same listener is registered for both so it receives both event streams and can
			// combine them.
			case 4:
				Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if (accel == null) {
					return false;
				}
				Sensor field = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				if (field == null) {
					return false;
				} else {
					if (orientationListener == null) {
						orientationListener = new OrientationListener(listener);
						sensorManager.registerListener(orientationListener, accel, interval);
						sensorManager.registerListener(orientationListener, field, interval);
					} else {
						return true;
					}
				}
				break;
			case 5:
				Sensor pre = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
				if (pre == null) {
					return false;
				} else {
					if (pressureListener == null) {
						pressureListener = new PressureListener(listener);
						// Pressure and step counting ignore the requested interval and always use
						// the normal rate.
						sensorManager.registerListener(pressureListener, pre, SensorManager.SENSOR_DELAY_NORMAL);
					} else {
						return true;
					}
				}
				break;
			case 6:
				Sensor step = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
				if (step == null) {
					return false;
				} else {
					if (stepListener == null) {
						stepListener = new StepListener(listener);
						sensorManager.registerListener(stepListener, step, SensorManager.SENSOR_DELAY_NORMAL);
					} else {
						return true;
					}
				}
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Unknown codes and types that are not running leave sensorListener null, so nothing is
	 * unregistered or interrupted.
	 */
	public void stopSensor(int type) {
		CallbackContext sensorListener = null;
		switch (type) {
			case 0:
				if (accelerometerListener != null) {
					sensorManager.unregisterListener(accelerometerListener);
					sensorListener = accelerometerListener.getCallbackContext();
					accelerometerListener = null;
				}
				break;
			case 1:
				if (gyroscopeListener != null) {
					sensorManager.unregisterListener(gyroscopeListener);
					sensorListener = gyroscopeListener.getCallbackContext();
					gyroscopeListener = null;
				}
				break;
			case 2:
				if (magneticListener != null) {
					sensorManager.unregisterListener(magneticListener);
					sensorListener = magneticListener.getCallbackContext();
					magneticListener = null;
				}
				break;
			case 3:
				if (proximityListener != null) {
					sensorManager.unregisterListener(proximityListener);
					sensorListener = proximityListener.getCallbackContext();
					proximityListener = null;
				}
				break;
			case 4:
				if (orientationListener != null) {
					sensorManager.unregisterListener(orientationListener);
					sensorListener = orientationListener.getCallbackContext();
					orientationListener = null;
				}
				break;
			case 5:
				if (pressureListener != null) {
					sensorManager.unregisterListener(pressureListener);
					sensorListener = pressureListener.getCallbackContext();
					pressureListener = null;
				}
				break;
			case 6:
				if (stepListener != null) {
					sensorManager.unregisterListener(stepListener);
					sensorListener = stepListener.getCallbackContext();
					stepListener = null;
				}
				break;
			default:
				break;
		}
		// One interrupt after the switch covers all seven types. It ends the callback that
		// startSensor handed to the stopped listener.
		if (sensorListener != null) {
			sensorListener.interrupt();
		}
	}

	/**
	 * Unregisters every type, started or not. It then clears the manager and all listener fields,
	 * so each type can be started afresh.
	 */
	public void stopAllSensors() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(accelerometerListener);
			sensorManager.unregisterListener(gyroscopeListener);
			sensorManager.unregisterListener(magneticListener);
			sensorManager.unregisterListener(proximityListener);
			sensorManager.unregisterListener(orientationListener);
			sensorManager.unregisterListener(pressureListener);
			sensorManager.unregisterListener(stepListener);
			sensorManager = null;

			accelerometerListener = null;
			gyroscopeListener = null;
			magneticListener = null;
			proximityListener = null;
			orientationListener = null;
			pressureListener = null;
			stepListener = null;
		}
	}

	/**
	 * 加速传感器监听
	 */
	private class AccelerometerListener implements SensorEventListener {

		private CallbackContext callbackContext;

		public AccelerometerListener(CallbackContext context) {
			callbackContext = context;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Each axis is negated before sending. For example, a device lying flat that reads (0,
			// 0, 9.81) is reported as z = -9.81.
			float x = event.values[0] * -1;
			float y = event.values[1] * -1;
			float z = event.values[2] * -1;
			JSONObject obj = new JSONObject();
			try {
				obj.put("x", x);
				obj.put("y", y);
				obj.put("z", z);
				// proximity is false and status true for every non-proximity reading, so all
				// sensor types share one payload shape.
				obj.put("proximity", false);
				obj.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(obj, false);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * 陀螺仪旋转数据监听
	 */
	private class GyroscopeListener implements SensorEventListener {
		private CallbackContext callbackContext;

		public GyroscopeListener(CallbackContext context) {
			callbackContext = context;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Angular speeds are negated like the accelerometer axes, so 0.5 rad/s about x is sent
			// as x = -0.5.
			float x = event.values[0] * -1;
			float y = event.values[1] * -1;
			float z = event.values[2] * -1;
			JSONObject obj = new JSONObject();
			try {
				obj.put("x", x);
				obj.put("y", y);
				obj.put("z", z);
				obj.put("proximity", false);
				obj.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(obj, false);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * 磁力计数据监听
	 */
	private class MagneticListener implements SensorEventListener {

		private CallbackContext callbackContext;

		public MagneticListener(CallbackContext context) {
			callbackContext = context;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			JSONObject obj = new JSONObject();
			try {
				// Magnetic field values pass through unchanged, unlike the negated accelerometer
				// and gyroscope axes.
				obj.put("x", event.values[0]);
				obj.put("y", event.values[1]);
				obj.put("z", event.values[2]);
				obj.put("proximity", false);
				obj.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(obj, false);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * 距离传感器监听
	 */
	private class ProximityListener implements SensorEventListener {
		private CallbackContext callbackContext;

		public ProximityListener(CallbackContext context) {
			callbackContext = context;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The distance is reduced to a near flag: a reading of 0 gives true and 5 gives false,
			// since only values below 1 count. x, y and z are fixed at 0.
			boolean proximity = (event.values[0] < 1f);
			JSONObject obj = new JSONObject();
			try {
				obj.put("x", 0);
				obj.put("y", 0);
				obj.put("z", 0);
				obj.put("proximity", proximity);
				obj.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(obj, false);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * 方向传感监听（加速传感器与磁力计）
	 */
	private class OrientationListener implements SensorEventListener {

		private CallbackContext callbackContext;
		/**
		 * Hold the most recent accelerometer and magnetic readings. Each starts as three zeros
		 * until its sensor first reports.
		 */
		private float[] accelValues = new float[3];
		private float[] magValues = new float[3];
		private float[] orientationValues = new float[3];
		/**
		 * Buffers reused on every event: a 3x3 rotation matrix, and the azimuth, pitch and roll
		 * derived from it.
		 */
		private float[] rotationMatrix = new float[9];

		public OrientationListener(CallbackContext context) {
			callbackContext = context;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Only the array for the sensor that fired is replaced; the other keeps its last
			// value. As a result, every event from either sensor produces a fresh orientation.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelValues = event.values;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magValues = event.values;
			}
			// null is passed because the inclination matrix is not needed. getOrientation then
			// yields azimuth, pitch and roll in radians.
			SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
			SensorManager.getOrientation(rotationMatrix, orientationValues);
			// Radians become degrees and are then negated. For example, an azimuth of 1.5708 rad
			// becomes 90 degrees and is sent as x = -90.
			orientationValues[0] = (float) Math.toDegrees(orientationValues[0]);
			orientationValues[1] = (float) Math.toDegrees(orientationValues[1]);
			orientationValues[2] = (float) Math.toDegrees(orientationValues[2]);
			JSONObject obj = new JSONObject();
			try {
				obj.put("x", orientationValues[0] * -1);
				obj.put("y", orientationValues[1] * -1);
				obj.put("z", orientationValues[2] * -1);
				obj.put("proximity", false);
				obj.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(obj, false);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * 气压传感
	 */
	private class PressureListener implements SensorEventListener {

		private CallbackContext callbackContext;

		public PressureListener(CallbackContext context) {
			callbackContext = context;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			JSONObject obj = new JSONObject();
			try {
				// Only the first value, air pressure in hPa, is sent, in x; y and z are 0.
				obj.put("x", event.values[0]);
				obj.put("y", 0);
				obj.put("z", 0);
				obj.put("proximity", false);
				obj.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(obj, false);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	class StepListener implements SensorEventListener {

		private CallbackContext callbackContext;

		public StepListener(CallbackContext context) {
			callbackContext = context;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		/**
		 * stepCount keeps the latest counter total, and detectedSteps counts detector events whose
		 * value is 1.
		 */
		private float stepCount;

		float detectedSteps;

		private void setStepCount(float stepCount) {
			this.stepCount = stepCount;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// A step counter reports the total steps since boot in values[0]. This is the only
			// step type that startSensor registers.
			if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
				setStepCount(event.values[0]);
			}
			// Step detector events carry 1.0 per step, and each such event adds one to
			// detectedSteps.
			if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
				if (event.values[0] == 1.0f) {
					detectedSteps++;
				}
			}
			JSONObject obj = new JSONObject();
			try {
				// x carries values[0] whichever type fired, so a counter total of 1234 is sent as
				// x = 1234.
				obj.put("x", event.values[0]);
				obj.put("y", 0);
				obj.put("z", 0);
				obj.put("proximity", false);
				obj.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(obj, false);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	}

}
