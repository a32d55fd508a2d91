/*
 * Checks GeofenceRegion's behaviour through its public helpers and through GeofenceStore's string
 * wrappers. The tests cover JSON reading and writing, the validity rule, lookup, exclusion and
 * ordering, conversion to a Play Services Geofence and to a Location, the event JSON, and the
 * containment test that weighs a fix's accuracy. The shared fixtures A, B and C are immutable
 * inputs reused across tests.
 */
package com.kochava.base.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class GeofenceRegionTest
{
	private static final GeofenceRegion A = new GeofenceRegion("a", "Shop", "p1", 10.5, 20.25, 100F);
	/**
	 * B has an empty name, so the event JSON test can check the name key. C sits at 0,0, so a
	 * latitude offset of 0.0006 is about 66 m.
	 */
	private static final GeofenceRegion B = new GeofenceRegion("b", "", "p2", -33.0, 151.0, 50F);
	private static final GeofenceRegion C = new GeofenceRegion("c", "Park", "p3", 0.0, 0.0, 100F);
	
	/**
	 * Only the coordinates and accuracy matter to the containment checks. The provider string is
	 * just a label.
	 */
	private static Location fix(final double latitude, final double longitude, final float accuracy) {
		final Location location = new Location("test");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		return location;
	}
	
	@Test
	public void readsGeofenceListFromJson() {
		// A non-object entry is kept as an all-empty region rather than dropped, so the list still
		// has 3 items. Latitude 95 clamps to 90, longitude -200 clamps to -180, and radius -4
		// becomes 0.
		final List<GeofenceRegion> list = GeofenceStore.geofencesFromJson("[" +
			"{\"id\":\"a\",\"name\":\"Shop\",\"push_campaign_id\":\"p1\",\"latitude\":95,\"longitude\":-200,\"radius\":120.5}," +
			"\"not an object\"," +
			"{\"id\":\"b\",\"push_campaign_id\":\"p2\",\"latitude\":-33,\"longitude\":151,\"radius\":-4}]");
		assertEquals(3, list.size());
		assertEquals(new GeofenceRegion("a", "Shop", "p1", 90, -180, 120.5F), list.get(0));
		assertTrue(list.get(0).isValid());
		assertEquals(new GeofenceRegion("", "", "", 0, 0, 0), list.get(1));
		assertFalse(list.get(1).isValid());
		assertEquals(0F, list.get(2).radius, 0F);
		assertFalse(list.get(2).isValid());
		// Truncated JSON yields null, not a partial list.
		assertNull(GeofenceStore.geofencesFromJson("[{\"id\":"));
		assertNull(GeofenceRegion.fromJsonArray(null));
	}
	
	@Test
	public void validityNeedsIdCampaignAndRadius() {
		// A valid region needs a non-empty id, a non-empty campaign id and a non-zero radius. The
		// name may be empty.
		assertFalse(new GeofenceRegion("", "n", "p", 1, 1, 10).isValid());
		assertFalse(new GeofenceRegion("i", "n", "", 1, 1, 10).isValid());
		assertFalse(new GeofenceRegion("i", "n", "p", 1, 1, 0).isValid());
		assertTrue(new GeofenceRegion("i", "", "p", 1, 1, 10).isValid());
	}
	
	@Test
	public void writesGeofencesToJsonThatReadsBackEqual() throws Exception {
		// The values 1.1, 2.2 and 12.3F check that doubles and floats come back exactly equal
		// after the JSON round trip.
		final List<GeofenceRegion> list = Arrays.asList(A, B, new GeofenceRegion("d", "x", "p4", 1.1, 2.2, 12.3F));
		final JSONArray array = GeofenceRegion.toJsonArray(list);
		assertEquals("p2", array.getJSONObject(1).getString("push_campaign_id"));
		assertEquals(list, GeofenceRegion.fromJsonArray(array));
		assertEquals(list, GeofenceStore.geofencesFromJson(GeofenceStore.geofencesToJson(list)));
		assertNull(GeofenceStore.geofencesToJson(null));
	}
	
	@Test
	public void findsAndComparesRegions() {
		final List<GeofenceRegion> list = Arrays.asList(A, B, C);
		assertSame(B, GeofenceRegion.findById(list, "b"));
		assertNull(GeofenceRegion.findById(list, "z"));
		assertEquals(Arrays.asList("a", "b", "c"), GeofenceRegion.extractIds(list));
		final GeofenceRegion wider = new GeofenceRegion("b", "", "p2", -33.0, 151.0, 60F);
		// excludeAll matches on full equality. The wider region differs from B only in radius (60
		// vs 50), so excluding it removes nothing.
		assertEquals(Arrays.asList(A, C), GeofenceRegion.excludeAll(list, Collections.singletonList(B)));
		assertEquals(list, GeofenceRegion.excludeAll(list, Collections.singletonList(wider)));
		final GeofenceRegion copy = new GeofenceRegion("b", "", "p2", -33.0, 151.0, 50F);
		assertEquals(B, copy);
		assertEquals(B.hashCode(), copy.hashCode());
		assertFalse(B.equals(wider));
		// Ordering goes by id first (a before c). For the same id, the smaller radius sorts first
		// (50 before 60), and a field-for-field copy compares as 0, consistent with equals.
		assertEquals(0, B.compareTo(copy));
		assertTrue(A.compareTo(C) < 0);
		assertTrue(C.compareTo(A) > 0);
		assertTrue(B.compareTo(wider) < 0 && wider.compareTo(B) > 0);
	}
	
	@Test
	public void sameElementsIgnoresOrderButNotNull() {
		// Lists holding the same regions in a different order match. A null on either side gives
		// false rather than an exception.
		assertTrue(GeofenceRegion.sameElements(new ArrayList<>(Arrays.asList(C, A, B)), new ArrayList<>(Arrays.asList(B, C, A))));
		assertFalse(GeofenceRegion.sameElements(new ArrayList<>(Arrays.asList(A, B)), new ArrayList<>(Arrays.asList(A, C))));
		final GeofenceRegion renamed = new GeofenceRegion("a", "Mall", "p1", 10.5, 20.25, 100F);
		assertTrue(GeofenceRegion.sameElements(new ArrayList<>(Arrays.asList(A, renamed)), new ArrayList<>(Arrays.asList(renamed, A))));
		assertFalse(GeofenceRegion.sameElements(null, new ArrayList<>(Arrays.asList(A))));
		assertFalse(GeofenceRegion.sameElements(new ArrayList<>(Arrays.asList(A)), null));
	}
	
	@Test
	public void buildsPlayServicesGeofence() {
		// Responsiveness 5 s becomes 5000 ms and dwell 30 s becomes 30000 ms, and radius 100 +
		// modifier 25 gives 125. A positive dwell asks for EXIT and DWELL, while dwell 0 below
		// asks for ENTER and EXIT.
		final Geofence dwelling = A.toGeofence(5, 30, 3600000L, 25F);
		assertEquals("a", dwelling.getRequestId());
		assertEquals(10.5, dwelling.getLatitude(), 0);
		assertEquals(20.25, dwelling.getLongitude(), 0);
		assertEquals(125F, dwelling.getRadius(), 0F);
		assertEquals(5000, dwelling.getNotificationResponsiveness());
		assertEquals(30000, dwelling.getLoiteringDelay());
		assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL, dwelling.getTransitionTypes());
		final Geofence entering = B.toGeofence(2, 0, Geofence.NEVER_EXPIRE, 0F);
		assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, entering.getTransitionTypes());
		assertEquals(2000, entering.getNotificationResponsiveness());
		assertEquals(50F, entering.getRadius(), 0F);
	}
	
	@Test
	public void describesGeofenceEvent() throws Exception {
		// With existing true, the JSON carries the name, the existing flag and the fix's accuracy.
		// B, with existing false and an empty name, has none of those three keys.
		final JSONObject existing = A.toJson(true, fix(10.5, 20.25, 12.5F));
		assertEquals("a", existing.getString("id"));
		assertEquals("p1", existing.getString("push_campaign_id"));
		assertEquals("Shop", existing.getString("name"));
		assertTrue(existing.getBoolean("existing"));
		assertEquals(12.5, existing.getDouble("accuracy"), 0);
		final JSONObject fresh = B.toJson(false, fix(-33, 151, 8F));
		assertEquals("b", fresh.getString("id"));
		assertFalse(fresh.has("name"));
		assertFalse(fresh.has("existing"));
		assertFalse(fresh.has("accuracy"));
	}
	
	@Test
	public void containsLocationAllowingForAccuracy() {
		final Location centre = C.toLocation();
		assertEquals(0.0, centre.getLatitude(), 0);
		assertEquals(0.0, centre.getLongitude(), 0);
		// A distance of 0 between the region's Location and a fix at the same coordinates confirms
		// that toLocation keeps the centre.
		assertEquals(0.0, A.toLocation().distanceTo(fix(10.5, 20.25, 0)), 0.01);
		// about 66 m from the centre, accuracy 40 m: inside
		assertTrue(C.containsLocation(fix(0.0006, 0, 40F), 0F));
		// about 221 m from the centre: outside
		assertFalse(C.containsLocation(fix(0.002, 0, 10F), 0F));
		// A null fix counts as outside rather than throwing.
		assertFalse(C.containsLocation(null, 0F));
	}
	
	@Test
	public void containsLocationRejectsCoarseOrEdgeFixes() {
		// 250 m is worse than 50 m and than twice the radius, even at the centre
		assertFalse(C.containsLocation(fix(0, 0, 250F), 0F));
		// a modifier of 30 makes the radius 130, and twice that is above 250
		assertTrue(C.containsLocation(fix(0, 0, 250F), 30F));
		// about 94 m from the centre, inside by distance but within 20 m of the edge
		assertFalse(C.containsLocation(fix(0.00085, 0, 40F), 0F));
		// The same point 94 m out passes with a 4 m accuracy, so the edge margin depends on the
		// fix's accuracy.
		assertTrue(C.containsLocation(fix(0.00085, 0, 4F), 0F));
	}
}
