package com.talvatix.celine.dion.best.free.music;

final class Audio172409$18
  implements Runnable
{
  final Audio172409 activity;
  final AudioItem item;

  Audio172409$18(Audio172409 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's own title and description. Artist, album and year
    // are left blank.
    activity.removeDialog(3);
    Audio172409.access$5000(activity);
    Audio172409.access$5200(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio172409.access$4800(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
