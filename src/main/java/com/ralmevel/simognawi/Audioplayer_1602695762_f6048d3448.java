package com.ralmevel.simognawi;

/**
 * The player screen of Audioplayer_1602695763_0fcac33a35 with its own callbacks: it records why
 * the track could not be reached, and shows the genre in place of the year.
 */
public class Audioplayer_1602695762_f6048d3448 extends Audioplayer_1602695763_0fcac33a35 {

	String trackInfoError;
	String infoGenre;
	boolean trackInfoReady;

	@Override
	boolean requestTrackInfo(AudioItem track) {
		return new TrackInfoRequest(track.location).send(new TrackInfoCallback(this, track));
	}

	@Override
	Runnable trackInfoError() {
		return new TrackInfoErrorRunnable(this);
	}

	@Override
	Runnable showTrackInfo(AudioItem track, TrackDetails tags) {
		if (tags == null)
			return new ShowTrackInfoRunnable(this, track);
		return () -> new TrackInfoDialogCallback(this, track).onTrackDetails(tags);
	}

	/** The info fields are set: makes the text dialog 2 shows. */
	static void updateInfoText(Audioplayer_1602695762_f6048d3448 owner) {
		owner.infoText = owner.formatInfo(R.string.info_genre, owner.infoGenre);
	}

}
