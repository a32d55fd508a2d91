/*
 * Holds the geofencing configuration and runtime state as public fields, backed by the private
 * "kosp-loc" SharedPreferences file. load() fills the fields from storage. applyConfig() and
 * applyDistanceConfig() overwrite them from JSON with clamped values. save() writes every field
 * back, with region lists and the last location stored as JSON strings through the static helpers.
 * The saved flag tracks whether memory and storage agree, and load, applyConfig, save and clear
 * lock on the instance while they change it.
 */
package com.kochava.base.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.annotation.AnyThread;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.Priority;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GeofenceStore
{
	// Child Settings
	public boolean enabled = false;
	public int responsiveness = 5;
	public int dwell = 10;
	/**
	 * Geofence.NEVER_EXPIRE is -1, which is why applyConfig allows -1 as the lower bound for
	 * expire_time.
	 */
	public long expireTime = Geofence.NEVER_EXPIRE;
	// Location Settings
	public long interval = 300;
	public long fastestInterval = 60;
	public long smallestDisplacement = 500;
	/**
	 * Balanced power by default; see priorityFromString().
	 */
	public int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
	public long maxWaitTime = -1;
	public long resubscribeTime = 86400;
	public float radiusModifier = 0;
	// Distance Settings
	public int validDistance = 200;
	public long staleness = 86400;
	// Service settings
	@Nullable
	public String lastGeofenceEvent = null;
	@Nullable
	public String lastGeofenceId = null;
	public long lastSubscribeTime = 0;
	@Nullable
	public List<GeofenceRegion> geofences = null;
	@Nullable
	public List<GeofenceRegion> lastGeofences = null;
	@Nullable
	public Location lastLocation = null;
	
	@NonNull
	private final SharedPreferences preferences;
	
	public GeofenceStore(@NonNull final Context context) {
		// Each store opens the same named file, so separate instances built from any Context read
		// and write the same keys.
		this.preferences = context.getSharedPreferences("kosp-loc", Context.MODE_PRIVATE);
	}
	
	@AnyThread
	@CheckResult
	@Contract(pure = true)
	private static int clampInt(final int num, final int min, final int max) {
		// Values outside the range are pinned to its nearest end, so clampInt(-3, 0, MAX) gives 0.
		return num < min ? min : num > max ? max : num;
	}
	
	// Maps a priority name to its location request priority value.
	@Contract(pure = true)
	public static int priorityFromString(@NonNull final String str, final int fallback) {
		switch(str) {
			case "high_accuracy":
				return Priority.PRIORITY_HIGH_ACCURACY;
			case "low_power":
				return Priority.PRIORITY_LOW_POWER;
			case "balanced_power":
				return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
			case "no_power":
				return Priority.PRIORITY_PASSIVE;
			default:
				// Any unrecognized name, including the empty string applyConfig passes when
				// "priority" is missing, returns the caller's fallback.
				return fallback;
		}
	}
	
	@AnyThread
	@CheckResult
	@Contract(pure = true)
	private static long clampLong(final long num, final long min, final long max) {
		return num < min ? min : num > max ? max : num;
	}
	
	@Nullable
	@Contract("null -> null")
	public static Location locationFromJson(@Nullable final String string) {
		if(string == null)
			return null;
		// A non-null input always yields a Location. If parsing fails, the fields not yet set keep
		// their defaults instead of returning null.
		final Location location = new Location("Location");
		try {
			final JSONObject json = new JSONObject(string);
			location.setLatitude(json.optDouble("latitude", 0));
			location.setLongitude(json.optDouble("longitude", 0));
			location.setTime(json.optLong("time", 0));
			//noinspection NumericCastThatLosesPrecision
			location.setAccuracy((float)json.optDouble("accuracy", 0));
		} catch(final Throwable ignore) {
			// Ignore error
		}
		return location;
	}
	
	@Nullable
	@Contract("null -> null")
	public static String locationToJson(@Nullable final Location location) {
		if(location == null)
			return null;
		final JSONObject json = new JSONObject();
		try {
			json.put("latitude", location.getLatitude());
			json.put("longitude", location.getLongitude());
			json.put("time", location.getTime());
			json.put("accuracy", location.getAccuracy());
		} catch(final Throwable ignore) {
			// Ignore error
		}
		// If a put fails, the JSON holds only the fields written before the failure.
		return json.toString();
	}
	
	@Nullable
	@Contract("null -> null; !null -> !null")
	public static String geofencesToJson(@Nullable final List<GeofenceRegion> list) {
		if(list == null)
			return null;
		return GeofenceRegion.toJsonArray(list).toString();
	}
	
	@Nullable
	@Contract("null -> null")
	public static List<GeofenceRegion> geofencesFromJson(@Nullable final String string) {
		if(string == null)
			return null;
		try {
			// Malformed JSON is caught and returns null, the same value as absent storage.
			return GeofenceRegion.fromJsonArray(new JSONArray(string));
		} catch(final Throwable ignore) {
			// Ignore error
		}
		return null;
	}
	
	public final void load() {
		synchronized(this) {
			this.enabled = this.preferences.getBoolean("enabled", false);
			this.responsiveness = this.preferences.getInt("responsiveness", 5);
			this.dwell = this.preferences.getInt("dwell", 10);
			this.expireTime = this.preferences.getLong("expire_time", Geofence.NEVER_EXPIRE);
			this.interval = this.preferences.getLong("interval", 300);
			this.fastestInterval = this.preferences.getLong("fastest_interval", 60);
			this.smallestDisplacement = this.preferences.getLong("smallest_displacement", 500);
			this.priority = this.preferences.getInt("priority", Priority.PRIORITY_BALANCED_POWER_ACCURACY);
			this.maxWaitTime = this.preferences.getLong("max_wait_time", -1);
			this.resubscribeTime = this.preferences.getLong("resubscribe_time", 86400);
			this.radiusModifier = this.preferences.getFloat("radius_modifier", 0);
			
			this.validDistance = this.preferences.getInt("valid_distance", 200);
			this.staleness = this.preferences.getLong("staleness", 86400);
			
			this.lastGeofenceEvent = this.preferences.getString("last_geofence_event", null);
			this.lastGeofenceId = this.preferences.getString("last_geofence_id", null);
			this.lastSubscribeTime = this.preferences.getLong("last_subscribe_time", 0);
			
			// Absent or unparseable strings leave these fields null.
			this.geofences = geofencesFromJson(this.preferences.getString("geofences", null));
			this.lastGeofences = geofencesFromJson(this.preferences.getString("last_geofences", null));
			this.lastLocation = locationFromJson(this.preferences.getString("last_location", null));
			
			// The fields now mirror storage, so no save is pending.
			this.saved = true;
		}
	}
	
	public final void applyConfig(@Nullable final JSONObject config) {
		synchronized(this) {
			final boolean enabled;
			final int responsiveness;
			final int dwell;
			final long expireTime;
			final long interval;
			final long fastestInterval;
			final long smallestDisplacement;
			final int priority;
			final long maxWaitTime;
			final long resubscribeTime;
			final float radiusModifier;
			if(config != null) {
				// Each key that is missing from config falls back to its default, not to the
				// current value. Omitting a key therefore resets that setting.
				enabled = config.optBoolean("enabled", false);
				responsiveness = clampInt(config.optInt("responsiveness", 5), 0, Integer.MAX_VALUE);
				// Negative responsiveness or dwell is clamped to 0, and a dwell of 0 makes
				// toGeofence use ENTER|EXIT instead of DWELL.
				dwell = clampInt(config.optInt("dwell", 10), 0, Integer.MAX_VALUE);
				expireTime = clampLong(config.optLong("expire_time", Geofence.NEVER_EXPIRE), -1, Long.MAX_VALUE);
				interval = clampLong(config.optLong("interval", 300), -1, Long.MAX_VALUE);
				fastestInterval = clampLong(config.optLong("fastest_interval", 60), -1, Long.MAX_VALUE);
				smallestDisplacement = clampLong(config.optLong("smallest_displacement", 500), -1, Long.MAX_VALUE);
				priority = priorityFromString(config.optString("priority", ""), Priority.PRIORITY_BALANCED_POWER_ACCURACY);
				maxWaitTime = clampLong(config.optLong("max_wait_time", -1), -1, Long.MAX_VALUE);
				resubscribeTime = clampLong(config.optLong("resubscribe_time", 86400), 0, Long.MAX_VALUE);
				// The radius modifier is not clamped, so a negative value shrinks every region's
				// effective radius.
				radiusModifier = (float)config.optDouble("radius_modifier", 0);
			} else {
				// A null config resets every setting to the same defaults that load and the field
				// initializers use.
				enabled = false;
				responsiveness = 5;
				dwell = 10;
				expireTime = Geofence.NEVER_EXPIRE;
				interval = 300;
				fastestInterval = 60;
				smallestDisplacement = 500;
				priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
				maxWaitTime = -1;
				resubscribeTime = 86400;
				radiusModifier = 0;
			}
			// Skip update if all of the values are the same.
			if(enabled == this.enabled &&
				responsiveness == this.responsiveness &&
				dwell == this.dwell &&
				expireTime == this.expireTime &&
				interval == this.interval &&
				fastestInterval == this.fastestInterval &&
				smallestDisplacement == this.smallestDisplacement &&
				priority == this.priority &&
				maxWaitTime == this.maxWaitTime &&
				resubscribeTime == this.resubscribeTime &&
				Float.compare(radiusModifier, this.radiusModifier) == 0) {
				// An unchanged config leaves saved as it was, so callers can use the flag to
				// decide whether to persist and re-register.
				return;
			}
			this.enabled = enabled;
			this.responsiveness = responsiveness;
			this.dwell = dwell;
			this.expireTime = expireTime;
			this.interval = interval;
			this.fastestInterval = fastestInterval;
			this.smallestDisplacement = smallestDisplacement;
			this.priority = priority;
			this.maxWaitTime = maxWaitTime;
			this.resubscribeTime = resubscribeTime;
			this.radiusModifier = radiusModifier;
			// Marks a pending change for save() to persist.
			this.saved = false;
		}
	}
	
	public final void applyDistanceConfig(@NonNull final JSONObject config) {
		synchronized(this) {
			// Unlike applyConfig, this leaves the saved flag as it is.
			this.validDistance = clampInt(config.optInt("valid_distance", 200), 0, Integer.MAX_VALUE);
			this.staleness = clampLong(config.optLong("staleness", 86400), 0, Long.MAX_VALUE);
		}
	}
	
	/**
	 * True when the fields match what was last loaded or saved. It is set false by applyConfig
	 * when something changes and by clear.
	 */
	public boolean saved = true;
	
	public final void save() {
		synchronized(this) {
			this.preferences.edit()
				.putBoolean("enabled", this.enabled)
				.putInt("responsiveness", this.responsiveness)
				.putInt("dwell", this.dwell)
				.putLong("expire_time", this.expireTime)
				.putLong("interval", this.interval)
				.putLong("fastest_interval", this.fastestInterval)
				.putLong("smallest_displacement", this.smallestDisplacement)
				.putInt("priority", this.priority)
				.putLong("max_wait_time", this.maxWaitTime)
				.putLong("resubscribe_time", this.resubscribeTime)
				.putFloat("radius_modifier", this.radiusModifier)
				
				.putInt("valid_distance", this.validDistance)
				.putLong("staleness", this.staleness)
				
				.putString("last_geofence_event", this.lastGeofenceEvent)
				.putString("last_geofence_id", this.lastGeofenceId)
				.putLong("last_subscribe_time", this.lastSubscribeTime)
				
				.putString("geofences", geofencesToJson(this.geofences))
				.putString("last_geofences", geofencesToJson(this.lastGeofences))
				.putString("last_location", locationToJson(this.lastLocation))
				
				.apply();
			this.saved = true;
		}
	}
	
	public final void clear() {
		synchronized(this) {
			// Only storage is wiped. The in-memory fields keep their values, and because saved
			// becomes false, the next save() writes them back.
			this.preferences.edit().clear().apply();
			this.saved = false;
		}
	}
}
