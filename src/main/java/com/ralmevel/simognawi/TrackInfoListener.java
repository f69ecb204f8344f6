/*
 * Relays track-info fetch results for one audio item to its owning activity: fetched info goes to
 * the activity's static callback, and some error codes record the failing URL there.
 */
package com.ralmevel.simognawi;

final class TrackInfoListener implements TrackInfoFetcher.Listener {
  final Audioplayer_1602695763_0fcac33a35 owner;
  final AudioItem audioItem;
  TrackInfoListener(Audioplayer_1602695763_0fcac33a35 activity, AudioItem item) {
    this.owner = activity;
    this.audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    Audioplayer_1602695763_0fcac33a35.onTrackReached(owner, audioItem, info);
  }
  
  @Override
  public final void onError(String url, int errorId) {
    // Only codes -3 and -1 set failedStreamUrl; any other error is ignored and leaves the previous
    // value in place.
    if (errorId == -3 || errorId == -1) {
      owner.failedStreamUrl = url;
    }
  }
}
