package com.talvatix.celine.dion.best.free.music;

final class Audio172409$17
  implements TrackInfoListener
{
  final Audio172409 activity;
  final AudioItem item;

  Audio172409$17(Audio172409 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    Audio172409.access$5000(activity);
    activity.trackInfoTitle = item.title;
    // A null result still opens the info dialog, with artist, album and year left blank.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared for this item type.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio172409.access$4800(activity);
    activity.showingTrackInfo = true;
    Audio172409.access$5200(activity);
    // All track fields are assigned before showDialog(2) runs.
    activity.showDialog(2);
  }
}
