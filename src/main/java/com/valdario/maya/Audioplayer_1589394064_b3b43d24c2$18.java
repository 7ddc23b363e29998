package com.valdario.maya;

final class Audioplayer_1589394064_b3b43d24c2$18 implements Runnable {
   final Audioplayer_1589394064_b3b43d24c2 this$0;
   final AudioItem val$item;

   Audioplayer_1589394064_b3b43d24c2$18(Audioplayer_1589394064_b3b43d24c2 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Follows the same path as the track info callback with no result. Only title and location
      // come from the item.
      this.this$0.removeDialog(3);
      Audioplayer_1589394064_b3b43d24c2.access$5300(this.this$0);
      Audioplayer_1589394064_b3b43d24c2.access$5500(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // Blanked so that dialog 2 never shows artist, album or genre left over from an earlier
      // track.
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
      this.this$0.trackComment = "";
      this.this$0.trackLocation = this.val$item.location;
      Audioplayer_1589394064_b3b43d24c2.access$5100(this.this$0);
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
