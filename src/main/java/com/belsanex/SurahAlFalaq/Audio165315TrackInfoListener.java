/*
 * Receives the result of a track info lookup for one item and shows it in dialog 2 of Audio165315.
 * It copies the item's title and description and the result's artist, album and year into the
 * activity's shared trackInfo fields. It then refreshes the playlist view, expands the playlist
 * and opens the dialog. The fields are set before showDialog(2), so the dialog shows this item and
 * not a previous one.
 */
package com.belsanex.SurahAlFalaq;

final class Audio165315TrackInfoListener
  implements TrackInfoCallback
{
  final Audio165315 audio;
  final AudioItem item;

  Audio165315TrackInfoListener(Audio165315 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dismisses dialog 3 and stops the refresh animation before the info dialog 2 opens.
    this.audio.removeDialog(3);
    this.audio.stopRefreshAnimation();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year blank.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    this.audio.expandPlaylist();
    this.audio.showDialog(2);
  }
}
