package com.ixtafen.sdkx

/** 实验性 API，使用需显式 opt-in。 */
@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalXhSdk

/** SDK 内部 API。 */
annotation class InternalApi
