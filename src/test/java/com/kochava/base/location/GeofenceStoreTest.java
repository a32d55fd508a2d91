/*
 * Checks GeofenceStore's settings and persistence under Robolectric. Each store() call builds a
 * new instance and loads it from the application's storage, so a later store() reads back whatever
 * an earlier save wrote. filled() sets every field to a non-default value without saving, and
 * assertFilled and assertDefaults compare against those two known states. The tests cover config
 * clamping, priority names, distance settings, saving and loading every field, location JSON, and
 * how clear differs from the in-memory state.
 */
package com.kochava.base.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class GeofenceStoreTest
{
	private static GeofenceStore store() {
		final GeofenceStore store = new GeofenceStore(RuntimeEnvironment.getApplication());
		store.load();
		return store;
	}
	
	/**
	 * These are the values a store holds before anything is saved. Priority 102 is the same value
	 * the balanced_power name maps to below.
	 */
	private static void assertDefaults(final GeofenceStore store) {
		assertFalse(store.enabled);
		assertEquals(5, store.responsiveness);
		assertEquals(10, store.dwell);
		assertEquals(-1, store.expireTime);
		assertEquals(300, store.interval);
		assertEquals(60, store.fastestInterval);
		assertEquals(500, store.smallestDisplacement);
		assertEquals(102, store.priority);
		assertEquals(-1, store.maxWaitTime);
		assertEquals(86400, store.resubscribeTime);
		assertEquals(0F, store.radiusModifier, 0F);
		assertEquals(200, store.validDistance);
		assertEquals(86400, store.staleness);
	}
	
	/**
	 * Every value differs from its default, so any field that save or load skips fails
	 * assertFilled.
	 */
	private static GeofenceStore filled() {
		final GeofenceStore store = store();
		store.enabled = true;
		store.responsiveness = 7;
		store.dwell = 20;
		store.expireTime = 3600;
		store.interval = 120;
		store.fastestInterval = 30;
		store.smallestDisplacement = 250;
		store.priority = 100;
		store.maxWaitTime = 900;
		store.resubscribeTime = 43200;
		store.radiusModifier = 15.5F;
		store.validDistance = 300;
		store.staleness = 600;
		store.lastGeofenceEvent = "enter";
		store.lastGeofenceId = "a";
		store.lastSubscribeTime = 1700000000000L;
		store.geofences = Arrays.asList(new GeofenceRegion("a", "Shop", "p1", 10.5, 20.25, 100F),
			new GeofenceRegion("b", "", "p2", -33, 151, 50F));
		store.lastGeofences = Collections.singletonList(new GeofenceRegion("c", "Park", "p3", 1, 2, 75F));
		// The time and accuracy are set so the round trip can show they are stored along with the
		// coordinates.
		final Location location = new Location("gps");
		location.setLatitude(47.6);
		location.setLongitude(-122.3);
		location.setTime(1700000001000L);
		location.setAccuracy(8.5F);
		store.lastLocation = location;
		return store;
	}
	
	private static void assertFilled(final GeofenceStore store) {
		assertTrue(store.enabled);
		assertEquals(7, store.responsiveness);
		assertEquals(20, store.dwell);
		assertEquals(3600, store.expireTime);
		assertEquals(120, store.interval);
		assertEquals(30, store.fastestInterval);
		assertEquals(250, store.smallestDisplacement);
		assertEquals(100, store.priority);
		assertEquals(900, store.maxWaitTime);
		assertEquals(43200, store.resubscribeTime);
		assertEquals(15.5F, store.radiusModifier, 0F);
		assertEquals(300, store.validDistance);
		assertEquals(600, store.staleness);
		assertEquals("enter", store.lastGeofenceEvent);
		assertEquals("a", store.lastGeofenceId);
		assertEquals(1700000000000L, store.lastSubscribeTime);
		assertEquals(Arrays.asList(new GeofenceRegion("a", "Shop", "p1", 10.5, 20.25, 100F),
			new GeofenceRegion("b", "", "p2", -33, 151, 50F)), store.geofences);
		assertEquals(Collections.singletonList(new GeofenceRegion("c", "Park", "p3", 1, 2, 75F)), store.lastGeofences);
		assertEquals(47.6, store.lastLocation.getLatitude(), 0);
		assertEquals(-122.3, store.lastLocation.getLongitude(), 0);
		assertEquals(1700000001000L, store.lastLocation.getTime());
		assertEquals(8.5F, store.lastLocation.getAccuracy(), 0F);
	}
	
	@Test
	public void appliesLocationConfig() throws Exception {
		final GeofenceStore store = store();
		// The negative inputs clamp in two ways. dwell -3 and resubscribe_time -7 become 0, while
		// expire_time -9, interval -5 and max_wait_time -2 become -1.
		final String config = "{\"enabled\":true,\"responsiveness\":3,\"dwell\":-3,\"expire_time\":-9,\"interval\":-5," +
			"\"fastest_interval\":30,\"smallest_displacement\":100,\"priority\":\"high_accuracy\",\"max_wait_time\":-2," +
			"\"resubscribe_time\":-7,\"radius_modifier\":12.5}";
		store.applyConfig(new JSONObject(config));
		// Before any save, saved stays false. After a save, applying the same config keeps it
		// true.
		assertFalse(store.saved);
		assertTrue(store.enabled);
		assertEquals(3, store.responsiveness);
		assertEquals(0, store.dwell);
		assertEquals(-1, store.expireTime);
		assertEquals(-1, store.interval);
		assertEquals(30, store.fastestInterval);
		assertEquals(100, store.smallestDisplacement);
		assertEquals(100, store.priority);
		assertEquals(-1, store.maxWaitTime);
		assertEquals(0, store.resubscribeTime);
		assertEquals(12.5F, store.radiusModifier, 0F);
		store.save();
		store.applyConfig(new JSONObject(config));
		assertTrue(store.saved);
		// A null config clears saved and puts every setting back to its default.
		store.applyConfig(null);
		assertFalse(store.saved);
		assertDefaults(store);
	}
	
	@Test
	public void mapsPriorityNames() {
		assertEquals(100, GeofenceStore.priorityFromString("high_accuracy", 1));
		assertEquals(102, GeofenceStore.priorityFromString("balanced_power", 1));
		assertEquals(104, GeofenceStore.priorityFromString("low_power", 1));
		assertEquals(105, GeofenceStore.priorityFromString("no_power", 1));
		// Only the exact lower-case names map to a value. Upper case or an empty string returns
		// the given fallback.
		assertEquals(1, GeofenceStore.priorityFromString("HIGH_ACCURACY", 1));
		assertEquals(7, GeofenceStore.priorityFromString("", 7));
	}
	
	@Test
	public void appliesDistanceConfig() throws Exception {
		final GeofenceStore store = store();
		store.applyDistanceConfig(new JSONObject("{\"valid_distance\":350,\"staleness\":1200}"));
		assertEquals(350, store.validDistance);
		assertEquals(1200, store.staleness);
		// Negative distance settings clamp to 0.
		store.applyDistanceConfig(new JSONObject("{\"valid_distance\":-1,\"staleness\":-60}"));
		assertEquals(0, store.validDistance);
		assertEquals(0, store.staleness);
	}
	
	@Test
	public void savesAndLoadsEveryField() {
		final GeofenceStore empty = store();
		assertDefaults(empty);
		assertNull(empty.geofences);
		assertNull(empty.lastGeofences);
		assertNull(empty.lastLocation);
		// The filled store is a separate instance, so only persisted data can reach loaded, which
		// also reports saved as true.
		filled().save();
		final GeofenceStore loaded = store();
		assertTrue(loaded.saved);
		assertFilled(loaded);
	}
	
	@Test
	public void locationJsonRoundTripsAndToleratesMalformed() {
		final Location location = GeofenceStore.locationFromJson(GeofenceStore.locationToJson(filled().lastLocation));
		assertEquals(47.6, location.getLatitude(), 0);
		assertEquals(8.5F, location.getAccuracy(), 0F);
		// Malformed JSON still gives a Location, at 0,0, rather than null. Null maps to null in
		// both directions.
		final Location malformed = GeofenceStore.locationFromJson("{latitude:");
		assertEquals(0.0, malformed.getLatitude(), 0);
		assertEquals(0.0, malformed.getLongitude(), 0);
		assertNull(GeofenceStore.locationFromJson(null));
		assertNull(GeofenceStore.locationToJson(null));
	}
	
	@Test
	public void clearKeepsFieldsUntilSavedAgain() {
		final GeofenceStore store = filled();
		store.save();
		// clear resets the stored data, so a fresh store sees defaults and null geofences. This
		// instance keeps its fields, and saving it again writes them all back.
		store.clear();
		assertFalse(store.saved);
		assertDefaults(store());
		assertNull(store().geofences);
		assertFilled(store);
		store.save();
		assertFilled(store());
	}
}
