package com.ralmevel.simognawi;

/**
 * Fills the activity's info fields from fetched metadata, then shows dialog 2.
 */
final class Audioplayer_1602695763_0fcac33a35$17 implements TrackMetadataCallback {
  final Audioplayer_1602695763_0fcac33a35 outer;
  final AudioItem audioItem;
  Audioplayer_1602695763_0fcac33a35$17(Audioplayer_1602695763_0fcac33a35 activity, AudioItem item) {
    this.outer = activity;
    this.audioItem = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata info) {
    final Audioplayer_1602695763_0fcac33a35 activity = this.outer;
    activity.removeDialog(3);
    Audioplayer_1602695763_0fcac33a35.access$5300(this.outer);
    final Audioplayer_1602695763_0fcac33a35 outer = this.outer;
    final AudioItem audioItem = this.audioItem;
    outer.infoTitle = audioItem.title;
    // With no metadata, artist, album and year become empty strings. Title and description always
    // come from the AudioItem, and the comment is always cleared.
    if (info != null) {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoYear = info.year;
    }
    else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoComment = "";
    this.outer.infoDescription = audioItem.description;
    Audioplayer_1602695763_0fcac33a35.access$5100(this.outer);
    // Set before showDialog(2), which is the last step.
    this.outer.infoAvailable = true;
    Audioplayer_1602695763_0fcac33a35.access$5500(activity);
    activity.showDialog(2);
  }
}
