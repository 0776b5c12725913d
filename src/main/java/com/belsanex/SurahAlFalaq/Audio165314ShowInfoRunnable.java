/*
 * Posted to show the info dialog for an Audio165314 item without any looked-up track info. It
 * clears dialog 3 and the progress indicator and refreshes the playlist. It then fills the
 * activity's shared trackInfo fields from the item alone, marks showingTrackInfo and opens dialog
 * 2.
 */
package com.belsanex.SurahAlFalaq;

final class Audio165314ShowInfoRunnable
  implements Runnable
{
  final Audio165314 audio;
  final AudioItem item;

  Audio165314ShowInfoRunnable(Audio165314 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as a null track info: dialog 2 opens with only title and description filled,
    // after the playlist is refreshed.
    this.audio.removeDialog(3);
    this.audio.hideProgressIndicator();
    this.audio.refreshPlaylist();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // All the track fields are set before refreshTrackList and showDialog, so both read this
    // item's values.
    this.audio.refreshTrackList();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
