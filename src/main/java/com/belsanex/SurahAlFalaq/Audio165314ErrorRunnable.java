/*
 * Runs when a track info lookup fails: it removes dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.belsanex.SurahAlFalaq;

import android.widget.Toast;

final class Audio165314ErrorRunnable
  implements Runnable
{
  final Audio165314 audio;

  Audio165314ErrorRunnable(Audio165314 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
