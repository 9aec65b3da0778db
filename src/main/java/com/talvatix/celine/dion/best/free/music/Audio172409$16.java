package com.talvatix.celine.dion.best.free.music;

final class Audio172409$16
  implements ContentLoader.Listener
{
  final Audio172409 activity;
  final AudioItem item;

  Audio172409$16(Audio172409 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    Audio172409.access$3000(activity, item, result);
  }
  
  @Override
  public final void onContent(String html, int code)
  {
    // Only codes -1 and -3 keep the HTML. Every other code is ignored.
    switch (code)
    {
    default: 
      return;
    case -1: 
    case -3: 
      activity.lastHtml = html;
    }
  }
}
