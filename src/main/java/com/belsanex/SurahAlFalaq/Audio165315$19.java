package com.belsanex.SurahAlFalaq;

import android.widget.Toast;

final class Audio165315$19
  implements Runnable
{
  final Audio165315 audio;

  Audio165315$19(Audio165315 paramAudio1)
  {
    this.audio = paramAudio1;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
