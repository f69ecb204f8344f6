package com.ralmevel.simognawi;

/**
 * A TrackInfoFetcher that hands its listener the reason of a failure rather than the URL.
 */
class TrackInfoRequest extends TrackInfoFetcher {

	interface Listener {

		void onResponse(TrackInfoResponse result);

		void onError(String error, int errorCode);

	}

	TrackInfoRequest(String location) {
		super(location);
	}

	boolean send(Listener listener) {
		final TrackInfoResponse response = new TrackInfoResponse(location);
		final int errorCode = connect(response);
		if (errorCode != 0) {
			listener.onError(error, errorCode);
			return false;
		}
		listener.onResponse(response);
		return true;
	}

}
