/*
 * Receives the result of a track info lookup for one item and shows it in dialog 2 of Audio165314.
 * It copies the item's title and description and the result's artist, album and year into the
 * activity's shared trackInfo fields. It then refreshes the track list and the playlist and opens
 * the dialog. The fields are set before showDialog(2), so the dialog shows this item and not a
 * previous one.
 */
package com.belsanex.SurahAlFalaq;

final class Audio165314TrackInfoListener
  implements TrackInfoCallback
{
  final Audio165314 audio;
  final AudioItem item;

  Audio165314TrackInfoListener(Audio165314 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dismisses dialog 3 and the progress indicator before the info dialog 2 opens.
    this.audio.removeDialog(3);
    this.audio.hideProgressIndicator();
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
    this.audio.refreshTrackList();
    this.audio.showingTrackInfo = true;
    this.audio.refreshPlaylist();
    this.audio.showDialog(2);
  }
}
