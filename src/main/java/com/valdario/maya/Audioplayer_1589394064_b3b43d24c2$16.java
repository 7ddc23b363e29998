package com.valdario.maya;

final class Audioplayer_1589394064_b3b43d24c2$16 implements TrackLookup.Callback {
   final Audioplayer_1589394064_b3b43d24c2 this$0;
   final AudioItem val$item;

   Audioplayer_1589394064_b3b43d24c2$16(Audioplayer_1589394064_b3b43d24c2 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackLookupResult result) {
      Audioplayer_1589394064_b3b43d24c2.access$3300(this.this$0, this.val$item, result);
   }

   @Override
   public final void onMessage(String message, int code) {
      // Only codes -3 and -1 keep the message. Other codes are dropped without changing
      // lastErrorMessage.
      if(code == -3 || code == -1) {
         this.this$0.lastErrorMessage = message;
      }

   }
}
