/*
 * With an active effect action, copies its effect duration into the auto-stop time when auto-stop
 * is set, then sends its activation call to the effect player.
 */
package camera.viewmodel

internal suspend fun startVideoRecordingJob(viewModel: CameraViewModel) {
    viewModel.arEffectActionLive.value?.let { activation ->
        activation.effectInfo.takeIf { it.withAutoStop }?.let { viewModel.autoStopTime = it.effectDuration }
        viewModel.arEffectHandler.invokeEffectPlayerMethod(
                activation.doOnActivate(viewModel.resolveArAction(activation))
        )
    }
}
