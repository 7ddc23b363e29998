package com.valdario.maya;

import android.widget.Toast;

final class Audioplayer_1589394064_b3b43d24c2$19 implements Runnable {
   final Audioplayer_1589394064_b3b43d24c2 this$0;

   Audioplayer_1589394064_b3b43d24c2$19(Audioplayer_1589394064_b3b43d24c2 this$0) {
      this.this$0 = this$0;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
