/*
 * Receives fused location batches for one pending channel request. The holders are shared with the
 * code that created this callback, so the best fix stays readable outside it. Once a fix is
 * accurate enough, the client, the flag, both holders and the result go to finishLocationRequest.
 */
package app.widget;

import channel.ChannelResult;

import com.elrolio.wintime.MainActivity;

import fusedlocation.FusedLocationClient;
import locationupdates.LocationResultCallback;
import refs.FlagHolder;
import refs.ObjectHolder;

/**
 * Keeps the most precise fix in locationHolder. A fix at 8 m or better hands all holders to
 * MainActivity.finishLocationRequest.
 */
public final class LocationUpdateCallback extends LocationResultCallback {
	public final ObjectHolder locationHolder;
	public final FlagHolder finished;
	public final ObjectHolder callbackHolder;
	public final ChannelResult result;
	public final FusedLocationClient locationClient;
	public LocationUpdateCallback(
			FusedLocationClient locationClient,
			FlagHolder finished,
			ObjectHolder locationHolder,
			ObjectHolder callbackHolder,
			ChannelResult result) {
		this.locationHolder = locationHolder;
		this.finished = finished;
		this.callbackHolder = callbackHolder;
		this.result = result;
		this.locationClient = locationClient;
	}
	@Override
	public final void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
		java.util.List<android.location.Location> locations = locationResult.getLocations();
		// Only the last location of the batch is used; an empty batch is ignored.
		android.location.Location location =
				locations.isEmpty() ? null : locations.get(locations.size() - 1);
		if (location == null) return;
		android.location.Location best = (android.location.Location) locationHolder.value;
		// Garde la position la plus précise reçue jusqu'ici
		if (best == null || location.getAccuracy() < best.getAccuracy()) {
			locationHolder.value = location;
		}
		// Tested on the new fix, not the kept one: with 12 m kept and a 6 m fix, the holder
		// becomes 6 m and the request finishes. A 9 m fix never finishes it.
		if (location.getAccuracy() <= 8f) {
			MainActivity.finishLocationRequest(
					locationClient, finished, callbackHolder, locationHolder, result);
		}
	}
}
