/*
 * Shows the library's geofence flow from start to end under Robolectric. A store is loaded, given
 * location and distance settings from JSON, filled with three parsed regions, then saved. A second
 * store loaded from the same application reads those regions back. Each valid region is then
 * turned into a Play Services geofence and checked against a GPS fix, and an event JSON is printed
 * when the fix falls inside.
 */
package com.kochava.base.location;

import android.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app's location code does with the library. Not part of the test suite: run it with
 * mvn -B -q test -Dtest=GeofenceExample
 */
@RunWith(RobolectricTestRunner.class)
public final class GeofenceExample
{
	@Test
	public void run() throws Exception {
		final GeofenceStore store = new GeofenceStore(RuntimeEnvironment.getApplication());
		// Loading reads any values saved earlier, and the two apply calls then overwrite the
		// settings named in their JSON.
		store.load();
		store.applyConfig(new JSONObject("{\"enabled\":true,\"responsiveness\":10,\"dwell\":30,\"priority\":\"high_accuracy\",\"radius_modifier\":5}"));
		store.applyDistanceConfig(new JSONObject("{\"valid_distance\":150,\"staleness\":3600}"));
		System.out.println("settings: enabled=" + store.enabled + " responsiveness=" + store.responsiveness + " dwell=" + store.dwell
			+ " priority=" + store.priority + " radius_modifier=" + store.radiusModifier + " valid_distance=" + store.validDistance
			+ " staleness=" + store.staleness + " saved=" + store.saved);
		
		// The third entry reads back clamped to 90,-180 with radius 0. With its empty campaign id
		// it prints as invalid.
		store.geofences = GeofenceStore.geofencesFromJson("["
			+ "{\"id\":\"shop\",\"name\":\"Shop\",\"push_campaign_id\":\"c1\",\"latitude\":47.6062,\"longitude\":-122.3321,\"radius\":200},"
			+ "{\"id\":\"park\",\"name\":\"\",\"push_campaign_id\":\"c2\",\"latitude\":47.62,\"longitude\":-122.35,\"radius\":100},"
			+ "{\"id\":\"broken\",\"push_campaign_id\":\"\",\"latitude\":95,\"longitude\":-200,\"radius\":-1}]");
		for(final GeofenceRegion region : store.geofences) {
			System.out.println("read: " + region.id + " at " + region.latitude + "," + region.longitude + " radius " + region.radius
				+ (region.isValid() ? "" : " (invalid)"));
		}
		store.save();
		
		// This separate instance sees the regions only because save ran before it loaded.
		final GeofenceStore loaded = new GeofenceStore(RuntimeEnvironment.getApplication());
		loaded.load();
		System.out.println("stored: " + GeofenceStore.geofencesToJson(loaded.geofences));
		
		// This fix lies about 45 m from the shop's centre and about 1.5 km from the park's.
		final Location location = new Location("gps");
		location.setLatitude(47.6065);
		location.setLongitude(-122.3325);
		location.setAccuracy(20);
		for(final GeofenceRegion region : loaded.geofences) {
			if(!region.isValid()) {
				continue;
			}
			// Seconds become milliseconds, and the modifier is added to the radius. Responsiveness
			// 10 gives 10000 ms, dwell 30 gives 30000 ms, and radius 200 + 5 gives 205.
			System.out.println("geofence: " + region.toGeofence(loaded.responsiveness, loaded.dwell, loaded.expireTime, loaded.radiusModifier));
			final boolean inside = region.containsLocation(location, loaded.radiusModifier);
			System.out.println("location in " + region.id + ": " + inside);
			if(inside) {
				System.out.println("event: " + region.toJson(true, location));
			}
		}
	}
}
