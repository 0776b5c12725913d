package com.belsanex.SurahAlFalaq;

final class Audio165314$18
  implements Runnable
{
  final Audio165314 audio;
  final AudioItem item;

  Audio165314$18(Audio165314 paramAudio1, AudioItem paramAudioItem)
  {
    this.audio = paramAudio1;
    this.item = paramAudioItem;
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
    this.audio.refreshTrackList();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
