package com.belsanex.SurahAlFalaq;

final class Audio165315$18
  implements Runnable
{
  final Audio165315 audio;
  final AudioItem item;

  Audio165315$18(Audio165315 paramAudio1, AudioItem paramAudioItem)
  {
    this.audio = paramAudio1;
    this.item = paramAudioItem;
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
    this.audio.refreshPlaylistView();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
