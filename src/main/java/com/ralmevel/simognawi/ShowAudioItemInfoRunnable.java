/*
 * Fills the owner activity's info fields from the audio item alone, with empty artist, album, year
 * and comment, then refreshes the info text, marks the info available and shows dialog 2.
 */
package com.ralmevel.simognawi;

final class ShowAudioItemInfoRunnable implements Runnable {
  final Audioplayer_1602695763_0fcac33a35 owner;
  final AudioItem audioItem;
  ShowAudioItemInfoRunnable(Audioplayer_1602695763_0fcac33a35 activity, AudioItem item) {
    this.owner = activity;
    this.audioItem = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Audioplayer_1602695763_0fcac33a35.clearInfoText(owner);
    Audioplayer_1602695763_0fcac33a35.removeInfoDialog(owner);
    owner.infoTitle = this.audioItem.title;
    // The tag fields are blanked so that no values from an earlier track remain.
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoDescription = this.audioItem.description;
    Audioplayer_1602695763_0fcac33a35.updateInfoText(owner);
    owner.infoAvailable = true;
    owner.showDialog(2);
  }
}
