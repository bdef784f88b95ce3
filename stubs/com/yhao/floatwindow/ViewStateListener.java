// Stand-in for the floating-window library com.github.yhaolpz:FloatWindow (not served by any
// registry here): the callbacks a floating window reports.
package com.yhao.floatwindow;

public interface ViewStateListener {
    void onPositionUpdate(int x, int y);

    void onShow();

    void onDismiss();
}
