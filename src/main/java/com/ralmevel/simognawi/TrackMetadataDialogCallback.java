/*
 * Takes a track's tags, or null when none were read, and puts them with the item's title and
 * description into the owner's info fields, then refreshes the info text and shows dialog 2.
 */
package com.ralmevel.simognawi;

final class TrackMetadataDialogCallback implements TrackMetadataCallback {
  final Audioplayer_1602695763_0fcac33a35 owner;
  final AudioItem audioItem;
  TrackMetadataDialogCallback(Audioplayer_1602695763_0fcac33a35 activity, AudioItem item) {
    this.owner = activity;
    this.audioItem = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata info) {
    owner.removeDialog(3);
    Audioplayer_1602695763_0fcac33a35.clearInfoText(owner);
    owner.infoTitle = audioItem.title;
    // A null result leaves these three fields empty; a non-null result may still carry null tags,
    // since TrackMetadata keeps a tag the track lacks as null.
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoYear = info.year;
    }
    else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoComment = "";
    owner.infoDescription = audioItem.description;
    Audioplayer_1602695763_0fcac33a35.updateInfoText(owner);
    owner.infoAvailable = true;
    Audioplayer_1602695763_0fcac33a35.removeInfoDialog(owner);
    owner.showDialog(2);
  }
}
