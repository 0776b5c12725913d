/*
 * Posted to show the info dialog for an Audio165315 item without any looked-up track info. It
 * clears dialog 3, stops the refresh animation and expands the playlist. It then fills the
 * activity's shared trackInfo fields from the item alone, marks showingTrackInfo and opens dialog
 * 2.
 */
package com.belsanex.SurahAlFalaq;

final class Audio165315ShowInfoRunnable
  implements Runnable
{
  final Audio165315 audio;
  final AudioItem item;

  Audio165315ShowInfoRunnable(Audio165315 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as a null track info: dialog 2 opens with only title and description filled,
    // after expandPlaylist runs.
    this.audio.removeDialog(3);
    this.audio.stopRefreshAnimation();
    this.audio.expandPlaylist();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // All the track fields are set before refreshPlaylistView and showDialog, so both read this
    // item's values.
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
