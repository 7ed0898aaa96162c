package camera.viewmodel

/**
 * The controls' part of a ScreenState. No caller reads a field of it yet.
 */
class ControlsState
