/*
 * Steps a caller passes to SdkXComponent.launchFlow and gets back in its callback.
 */
package com.ixtafen.sdkx

/** 启动流程中的步骤。 */
enum class LaunchAction {
    CHECK_PERMISSIONS, SHOW_POLICY, LOGIN, CHECK_REAL_NAME, CHECK_GAME_TIME
}
