package com.talvatix.celine.dion.best.free.music;

import android.widget.Toast;

final class Audio172409$19
  implements Runnable
{
  final Audio172409 activity;

  Audio172409$19(Audio172409 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // The 1 is the value of Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
