/*
 * Receives a playlist fetch's results for one Audio165315 item. A result goes to showTrackInfo
 * together with that item. A status change of -1 or -3 records the reported url in the activity's
 * lastBadHtml field.
 */
package com.belsanex.SurahAlFalaq;

final class Audio165315PlaylistListener
  implements ShoutcastInfoFetcher.PlaylistCallback
{
  final Audio165315 audio;
  final AudioItem item;

  Audio165315PlaylistListener(Audio165315 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onPlaylistResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.audio.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onStatusChanged(String url, int status)
  {
    // Only statuses -1 and -3 store url as lastBadHtml; any other status returns and
    // leaves it unchanged.
    switch (status)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastBadHtml = url;
  }
}
