package jp.co.velsafen.htbapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 全画面動画を表示するためのFrameLayout（activity_main の video_parent_frame）
 * The top panels add the player's fullscreen view here and show or hide this frame.
 */
public class LandscapeFrameLayout extends FrameLayout {

    public LandscapeFrameLayout(Context context) {
        super(context);
    }

    public LandscapeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
