/*
 * Models one circular geofence: a center point, a radius in meters, and identifying strings. It
 * can be built from or written to JSON, turned into a Play Services Geofence for registration, or
 * used to test whether a Location falls inside it. Static helpers work on lists of regions: lookup
 * by id, listing ids, subtracting one list from another and comparing two lists. equals, hashCode
 * and compareTo all use the same six fields, so list membership, sorting and equality agree on
 * what counts as the same region.
 */
package com.kochava.base.location;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GeofenceRegion
	implements Comparable<Object>
{
	// Geofence definitions
	@NonNull
	public final String	id;
	@NonNull
	public final String	name;
	/**
	 * The Push Campaign Id of this geofence.
	 */
	@NonNull
	public final String	pushCampaignId;
	/**
	 * Latitude, -90 to 90
	 */
	public final double	latitude;
	/**
	 * Longitude, -180 to 180
	 */
	public final double	longitude;
	/**
	 * Radius in meters.
	 */
	public final float	radius;
	
	public GeofenceRegion(@NonNull final String id, @NonNull final String name, @NonNull final String pushCampaignId, final double latitude, final double longitude, final float radius) {
		this.id = id;
		this.name = name;
		this.pushCampaignId = pushCampaignId;
		// Out-of-range coordinates are pinned to the nearest bound rather than rejected, so
		// latitude 95 becomes 90 and longitude -200 becomes -180.
		this.latitude = Math.min(90.0, Math.max(-90.0, latitude));
		this.longitude = Math.min(180.0, Math.max(-180.0, longitude));
		// A negative radius becomes 0, which isValid then rejects.
		this.radius = Math.max(0.0F, radius);
	}
	
	@Nullable
	@Contract(pure = true)
	public static GeofenceRegion findById(@NonNull final List<GeofenceRegion> list, @NonNull final String id) {
		for(final GeofenceRegion geofence : list) {
			if(geofence.id.equals(id)){
				return geofence;
			}
		}
		return null;
	}
	
	@NonNull
	public static List<String> extractIds(@NonNull final List<GeofenceRegion> list) {
		final List<String> result = new ArrayList<>();
		for(final GeofenceRegion geofence : list) {
			result.add(geofence.id);
		}
		return result;
	}
	
	@NonNull
	public static List<GeofenceRegion> excludeAll(@NonNull final List<GeofenceRegion> list, @NonNull final List<GeofenceRegion> excludeList) {
		final List<GeofenceRegion> result = new ArrayList<>();
		for(final GeofenceRegion geofence : list) {
			if(!excludeList.contains(geofence)){
				result.add(geofence);
			}
		}
		return result;
	}
	
	@Nullable
	@Contract(pure = true, value = "null -> null; !null -> !null")
	public static List<GeofenceRegion> fromJsonArray(@Nullable final JSONArray jsonArray) {
		if(jsonArray == null){
			return null;
		}
		final List<GeofenceRegion> list = new ArrayList<>();
		// Each array index produces one region, so the output has the same length and order as the
		// input.
		for(int i = 0; i < jsonArray.length(); i++) {
			final JSONObject jsonObject = jsonArray.optJSONObject(i);
			final GeofenceRegion region;
			if(jsonObject != null) {
				final String id = jsonObject.optString("id", "");
				final String name = jsonObject.optString("name", "");
				final String pushCampaignId = jsonObject.optString("push_campaign_id", "");
				final double latitude = jsonObject.optDouble("latitude", 0);
				final double longitude = jsonObject.optDouble("longitude", 0);
				//noinspection NumericCastThatLosesPrecision
				final float radius = (float)jsonObject.optDouble("radius", 0);
				region = new GeofenceRegion(id, name, pushCampaignId, latitude, longitude, radius);
			} else {
				// An entry that is not a JSON object becomes an empty region at origin with radius
				// 0. It keeps the list positions aligned, and isValid returns false for it.
				region = new GeofenceRegion("", "", "", 0, 0, 0);
			}
			list.add(region);
		}
		return list;
	}
	
	@Nullable
	@Contract(pure = true, value = "null -> null; !null -> !null")
	public static JSONArray toJsonArray(@Nullable final List<GeofenceRegion> list) {
		if(list == null){
			return null;
		}
		final JSONArray jsonArray = new JSONArray();
		for(final GeofenceRegion region : list) {
			final JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("id", region.id);
				jsonObject.put("name", region.name);
				jsonObject.put("push_campaign_id", region.pushCampaignId);
				jsonObject.put("latitude", region.latitude);
				jsonObject.put("longitude", region.longitude);
				jsonObject.put("radius", region.radius);
				jsonArray.put(jsonObject);
			} catch(final Throwable ignore) {
			}
		}
		return jsonArray;
	}
	
	@Contract(pure = true)
	public static boolean sameElements(@Nullable final List<GeofenceRegion> geofences1, @Nullable final List<GeofenceRegion> geofences2) {
		if(geofences1 == null || geofences2 == null)
			return false;
		// Both lists are sorted in place, which reorders the caller's lists. Equal lists then
		// compare element by element, so order in the input does not matter but duplicates do.
		Collections.sort(geofences1);
		Collections.sort(geofences2);
		return geofences1.equals(geofences2);
	}
	
	@NonNull
	public final Geofence toGeofence(final int responsiveness, final int dwell, final long expireTime, final float radiusModifier) {
		// radiusModifier is added to the stored radius here and in containsLocation, so both
		// checks use the same enlarged or reduced circle.
		final float radius = this.radius + radiusModifier;
		final Geofence.Builder builder = new Geofence.Builder()
			.setRequestId(this.id)
			.setCircularRegion(this.latitude, this.longitude, radius)
			.setNotificationResponsiveness(responsiveness * 1000)
			.setExpirationDuration(expireTime);
		// With a positive dwell, entry is reported only after loitering: dwell 10 gives a 10000 ms
		// delay and EXIT|DWELL transitions. Zero or negative dwell reports plain ENTER|EXIT.
		if(dwell > 0){
			builder
				.setLoiteringDelay(dwell * 1000)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL);
		} else {
			builder
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
		}
		return builder.build();
	}
	
	@NonNull
	public final JSONObject toJson(final boolean isExisting, @NonNull final Location location) {
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", this.id);
			jsonObject.put("push_campaign_id", this.pushCampaignId);
			// An empty name is left out of the payload, while id and push_campaign_id are always
			// written.
			if(!this.name.isEmpty()) {
				jsonObject.put("name", this.name);
			}
			// Only for existing regions, the accuracy of the supplied location is added. For other
			// regions the location is unused.
			if(isExisting) {
				jsonObject.put("existing", true);
				jsonObject.put("accuracy", location.getAccuracy());
			}
		} catch(final Throwable ignore) {
		}
		return jsonObject;
	}
	
	/**
	 * Check if the geofence has an id, a push campaign id and a positive radius.
	 *
	 * @return {@link Boolean#TRUE} to indicate the geofence is valid.
	 */
	public final boolean isValid() {
		return !this.id.isEmpty() && !this.pushCampaignId.isEmpty() && this.radius > 0;
	}
	
	/**
	 * Checks if the given {@link Location} is within the bounds of this geofence.  We allow for some
	 * inaccuracy in the measurement so that we don't miss GPS inaccuracies that cross the geofence.
	 *
	 * @param location       {@link Location}
	 * @param radiusModifier Offset added to the radius of this geofence.
	 * @return {@link Boolean#TRUE} to indicate the location falls within the geofence
	 */
	@Contract("null, _ -> false")
	public final boolean containsLocation(@Nullable final Location location, final float radiusModifier) {
		if(location == null) {
			return false;
		}
		
		final float radius = this.radius + radiusModifier;
		
		// Reject the location if its accuracy is worse than the threshold
		// and also worse than twice the radius.
		final float HIGH_ACCURACY = 50;
		final float accuracy = location.getAccuracy();
		// Both conditions must hold to reject. With radius 100, accuracy 300 is rejected (over 50
		// and over 200), but accuracy 120 passes because it is not above 200.
		if(accuracy > HIGH_ACCURACY && accuracy > 2.0F * radius){
			return false;
		}
		
		// Get the actual distance of this location from the center of the geofence.
		final float distance = location.distanceTo(this.toLocation());
		// Check the distance against the radius, but with extra offset because of potential inaccuracy.
		final float ALLOWED_PLUS_OR_MINUS = 0.5F;
		// The margin is half the accuracy, capped at half the radius. With radius 100 and accuracy
		// 30 the margin is 15, so the distance must be at most 85. With accuracy 120 the margin
		// caps at 50, so the distance must be at most 50.
		return Math.min(accuracy * ALLOWED_PLUS_OR_MINUS, ALLOWED_PLUS_OR_MINUS * radius) + distance <= radius;
	}
	
	@NonNull
	public final Location toLocation() {
		// Only latitude and longitude are set; the result serves as a distance target.
		final Location location = new Location("Geofence");
		location.setLatitude(this.latitude);
		location.setLongitude(this.longitude);
		return location;
	}
	
	@Override
	public final int compareTo(@Nullable final Object object) {
		// Ordering is by id, then by the other fields; equal regions compare as 0.
		if(this.equals(object)){
			return 0;
		}
		if(object != null && GeofenceRegion.class == object.getClass()){
			final GeofenceRegion that = (GeofenceRegion)object;
			// Fields are compared in a fixed precedence, stopping at the first difference. Any
			// negative result, a null argument or another class all collapse to -1, and any
			// positive result collapses to 1.
			int order = this.id.compareTo(that.id);
			if(order == 0) order = this.name.compareTo(that.name);
			if(order == 0) order = this.pushCampaignId.compareTo(that.pushCampaignId);
			if(order == 0) order = Double.compare(this.latitude, that.latitude);
			if(order == 0) order = Double.compare(this.longitude, that.longitude);
			if(order == 0) order = Float.compare(this.radius, that.radius);
			if(order > 0){
				return 1;
			}
		}
		return -1;
	}
	
	@Override
	@Contract(pure = true, value = "null -> false")
	public final boolean equals(@Nullable final Object object) {
		if(this == object){
			return true;
		}
		if(object == null || GeofenceRegion.class != object.getClass()){
			return false;
		}
		final GeofenceRegion that = (GeofenceRegion)object;
		return Double.compare(that.latitude, this.latitude) == 0 &&
			Double.compare(that.longitude, this.longitude) == 0 &&
			Float.compare(that.radius, this.radius) == 0 &&
			this.id.equals(that.id) &&
			this.name.equals(that.name) &&
			this.pushCampaignId.equals(that.pushCampaignId);
	}
	
	@Override
	public final int hashCode() {
		return Arrays.hashCode(
			new Object[] { this.id, this.name, this.pushCampaignId, this.latitude, this.longitude, this.radius });
	}
}
