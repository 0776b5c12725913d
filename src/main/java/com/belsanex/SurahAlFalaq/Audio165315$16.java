package com.belsanex.SurahAlFalaq;

final class Audio165315$16
  implements ShoutcastInfoFetcher.PlaylistCallback
{
  final Audio165315 audio;
  final AudioItem item;

  Audio165315$16(Audio165315 paramAudio1, AudioItem paramAudioItem)
  {
    this.audio = paramAudio1;
    this.item = paramAudioItem;
  }

  @Override
  public final void onPlaylistResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.audio.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onStatusChanged(String paramString, int paramInt)
  {
    // Only statuses -1 and -3 store paramString as lastBadHtml; any other status returns and
    // leaves it unchanged.
    switch (paramInt)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = paramString;
  }
}
