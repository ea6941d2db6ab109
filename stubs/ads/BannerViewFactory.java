// Stand-in for the ad network's banner view (an ad service, not rebuilt): a plain placeholder banner,
// the word "Ad" on a solid colour.
package ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class BannerViewFactory extends PlatformViewFactory {
    public BannerViewFactory(BinaryMessenger messenger, Activity activity) {
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        TextView banner = new TextView(context);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.DKGRAY);
        return () -> banner;
    }
}
