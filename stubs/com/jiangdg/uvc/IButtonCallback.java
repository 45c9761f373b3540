// Stand-in of the UVC driver's button callback (com.jiangdg.uvc): told when the camera's button changes.
package com.jiangdg.uvc;

public interface IButtonCallback {
    void onButton(int button, int state);
}
