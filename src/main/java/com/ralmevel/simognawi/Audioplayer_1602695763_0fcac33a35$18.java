package com.ralmevel.simognawi;

/**
 * Shows the same info as the metadata callback but without metadata: only title and description
 * come from the AudioItem, and all other fields are blank.
 */
final class Audioplayer_1602695763_0fcac33a35$18 implements Runnable {
  final Audioplayer_1602695763_0fcac33a35 outer;
  final AudioItem audioItem;
  Audioplayer_1602695763_0fcac33a35$18(Audioplayer_1602695763_0fcac33a35 activity, AudioItem item) {
    this.outer = activity;
    this.audioItem = item;
  }
  
  @Override
  public final void run() {
    final Audioplayer_1602695763_0fcac33a35 activity = this.outer;
    activity.removeDialog(3);
    Audioplayer_1602695763_0fcac33a35.access$5300(this.outer);
    Audioplayer_1602695763_0fcac33a35.access$5500(activity);
    this.outer.infoTitle = this.audioItem.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.audioItem.description;
    Audioplayer_1602695763_0fcac33a35.access$5100(this.outer);
    this.outer.infoAvailable = true;
    activity.showDialog(2);
  }
}
