/*
 * Lends out video players from a list guarded by a lock, creating one through the factory whenever
 * the list is empty. acquire removes a player and counts it as active. recycle clears the player's
 * ranges, overlays, rotation, listener and callback, returns it to the list and wakes any waiters.
 * releaseAll releases only the players in the list, and can first wait until every lent player has
 * been recycled.
 */
package video2

import android.util.Size
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Managed Pool of players.
 */
class PlayerPool(private val playerFactory: VideoPlayerFactory) {
	
	@Volatile
	private var activeCount = 0
	
	private val players = ArrayList<VideoPlayer>()
	private val lock = ReentrantLock()
	private val condition = lock.newCondition()
	
	fun acquire(size: Size): VideoPlayer {
		lock.withLock {
			if (players.isEmpty()) {
				// Add new player
				players.add(playerFactory.create())
			}
			
			val player = players.removeAt(0)
			activeCount++
			if(!player.isReady()) {
				player.isSizeSupported(size)
			} else {
				player.setOutputSize(size)
			}
			return player
		}
		
	}
	
	fun recycle(videoPlayer: VideoPlayer) {
		lock.withLock {
			// Reset state for next user
			videoPlayer.setVideoRanges(emptyList())
			videoPlayer.setOverlays(emptyList())
			videoPlayer.setRotation(0)
			videoPlayer.setListener(null)
			videoPlayer.setMessageCallback(null)
			// Add to the pool
			players.add(videoPlayer)
			activeCount--
			condition.signalAll()
		}
	}
	
	fun releaseAll(waitForActive: Boolean) {
		lock.withLock {
			// await gives up the lock so recycle can run, and the loop checks the count again
			// after each wake-up.
			while (waitForActive && activeCount != 0) {
				condition.await()
			}
			players.forEach { player ->
				player.release(waitForActive)
			}
			players.clear()
		}
	}
	
}
