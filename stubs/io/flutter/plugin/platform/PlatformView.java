// Stand-in for Flutter's PlatformView (host program, not served).
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    /**
     * Flutter's also requires dispose.
     */
    View getView();
}
