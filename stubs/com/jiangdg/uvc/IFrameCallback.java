// Stand-in of the UVC driver's frame callback (com.jiangdg.uvc): receives each preview frame.
package com.jiangdg.uvc;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
