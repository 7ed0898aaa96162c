package app.mask.video;

/**
 * Told when a mask effect starts loading for the first time and when it is ready; both get the
 * effect's Uri as text.
 */
public interface EffectListener {
  void onEffectLoading(String effectName);

  void onEffectLoaded(String effectName);
}
