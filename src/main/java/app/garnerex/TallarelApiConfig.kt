package app.garnerex

/**
 * The defaults describe five mp3 tracks of 30 seconds each, 150 seconds of audio in all.
 */
data class TallarelApiConfig(
  val generatedTrackDurationSec: Int = 30,
  val generateTrackBitrate: Int = 128,
  val generatedTrackIntencity: String = "high",
  val generatedTrackFormat: String = "mp3",
  val generatedTracksAmount: Int = 5,
  // Settings: where the music API and the connection probe are reached (the local stand-in server).
  val baseUrl: String = "http://127.0.0.1:$LOCAL_PORT/v2/",
  val connectionProbeHost: String = "127.0.0.1",
  val connectionProbePort: Int = LOCAL_PORT,
) {
  companion object {
    const val LOCAL_PORT = 18480
  }
}
