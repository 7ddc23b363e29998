package com.valdario.maya;

final class Audioplayer_1589394064_b3b43d24c2$17 implements TrackInfoCallback {
   final Audioplayer_1589394064_b3b43d24c2 this$0;
   final AudioItem val$item;

   Audioplayer_1589394064_b3b43d24c2$17(Audioplayer_1589394064_b3b43d24c2 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audioplayer_1589394064_b3b43d24c2.access$5300(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // Without track info the fields are blanked, so values from an earlier track are never
      // shown.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackGenre = info.genre;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackGenre = "";
      }

      // The comment is always reset. Track info does not supply one here.
      this.this$0.trackComment = "";
      this.this$0.trackLocation = this.val$item.location;
      Audioplayer_1589394064_b3b43d24c2.access$5100(this.this$0);
      // All track fields are set before this flag turns true and before dialog 2 is shown.
      this.this$0.trackInfoReady = true;
      Audioplayer_1589394064_b3b43d24c2.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
