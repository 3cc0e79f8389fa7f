/*
 * Control listener that, as soon as the insets animation controller is ready, ends it with the
 * controlled insets hidden through finish(false); the finish and cancel callbacks do nothing.
 */
package app.widget;

import android.view.WindowInsetsAnimationController;

public final class InsetsAnimationCallback implements android.view.WindowInsetsAnimationControlListener {
    @Override
    public void onReady(WindowInsetsAnimationController controller, int currentInsetTypeMask) {
        controller.finish(false);
    }

    @Override
    public void onFinished(WindowInsetsAnimationController controller) {
    }

    @Override
    public void onCancelled(WindowInsetsAnimationController controller) {
    }
}
