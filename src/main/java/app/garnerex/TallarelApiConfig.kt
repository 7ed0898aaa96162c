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
)
