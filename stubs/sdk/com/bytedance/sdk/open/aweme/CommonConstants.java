// Stand-in for the Douyin OpenSDK's CommonConstants: the invoke strategies that say which of the
// Douyin family's apps a call may go to (OpenCheckHelper.createHelpers reads them).
package com.bytedance.sdk.open.aweme;

public final class CommonConstants {
    private CommonConstants() {
    }

    public enum InvokeStrategy {
        AUTO,
        DOUYIN_ONLY,
        LITE_ONLY,
        HOTSOON_ONLY,
        DOUYIN_AND_LITE,
        DOUYIN_AND_HOTSOON,
        LITE_AND_HOTSOON,
        SEARCH_ONLY,
        SELECT_ONLY,
        MAYA_ONLY
    }
}
