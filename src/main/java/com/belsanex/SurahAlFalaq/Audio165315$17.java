package com.belsanex.SurahAlFalaq;

final class Audio165315$17
  implements TrackInfoCallback
{
  final Audio165315 audio;
  final AudioItem item;

  Audio165315$17(Audio165315 paramAudio1, AudioItem paramAudioItem)
  {
    this.audio = paramAudio1;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dismisses dialog 3 and stops the refresh animation before the info dialog 2 opens.
    this.audio.removeDialog(3);
    this.audio.stopRefreshAnimation();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year blank.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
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
