package app.widget;

import com.elrolio.wintime.MainActivity;

import fusedlocation.FusedLocationClient;
import locationupdates.LocationResultCallback;
import refs.FlagHolder;
import refs.ObjectHolder;
import reply.ChannelReply;

/**
 * Keeps the most precise fix in locationHolder. A fix at 8 m or better hands all holders to
 * MainActivity.finishLocationRequest.
 */
public final class LocationUpdateCallback extends LocationResultCallback {
	public final ObjectHolder locationHolder;
	public final FlagHolder flagHolder;
	public final ObjectHolder fallbackHolder;
	public final ChannelReply callback;
	public final FusedLocationClient locationClient;
	public LocationUpdateCallback(
			FusedLocationClient locationClient,
	                                                 FlagHolder flagHolder,
	                                                 ObjectHolder locationHolder,
	                                                 ObjectHolder fallbackHolder,
	                                                 ChannelReply callback) {
		this.locationHolder = locationHolder;
		this.flagHolder = flagHolder;
		this.fallbackHolder = fallbackHolder;
		this.callback = callback;
		this.locationClient = locationClient;
	}
	@Override
	public final void onLocationResult(com.google.android.gms.location.LocationResult result) {
		java.util.List<android.location.Location> locations = result.getLocations();
		android.location.Location location =
				locations.isEmpty() ? null : locations.get(locations.size() - 1);
		if (location == null) return;
		ObjectHolder lh = locationHolder;
		android.location.Location best = (android.location.Location) lh.value;
		// Garde la position la plus précise reçue jusqu'ici
		if (best == null || location.getAccuracy() < best.getAccuracy()) {
			lh.value = location;
		}
		// Tested on the incoming fix, even if it was not kept as best.
		if (location.getAccuracy() <= 8f) {
			FlagHolder flag = flagHolder;
			ObjectHolder fb = fallbackHolder;
			ChannelReply result2 =
					callback;
			FusedLocationClient fused =
					locationClient;
			MainActivity.finishLocationRequest(
					fused, flag, fb, lh, result2);
		}
	}
}
