/*
 * With an active effect action, sends its destroy call to the effect player when recording stops;
 * otherwise nothing happens.
 */
package camera.viewmodel

internal suspend fun stopVideoRecordingJob(viewModel: CameraViewModel) {
    viewModel.arEffectActionLive.value?.let { activation ->
        viewModel.arEffectHandler.invokeEffectPlayerMethod(
                activation.doOnDestroy(viewModel.resolveArAction(activation))
        )
    }
}
