/*
 * Queues thumbnail collection commands onto the collector thread and runs them there, one at a
 * time and in order. Each public method builds a Command, and sendCommand wraps it in a Message.
 * handleMessage then passes it to the ThumbCollectorThread held as task. Methods that restart or
 * abort work call stopCollection on the thread directly, before queueing anything, because a
 * queued command is only handled after the current one returns.
 */
package com.fenriro.sdk.ve.thumbs

import android.os.Message
import app.android.exhaustive
import app.thread.HandlerBase

internal class CollectorHandler(thread: ThumbCollectorThread) :
    HandlerBase<ThumbCollectorThread>(thread) {
    private var finishListener: (() -> Unit)? = null

    fun notifyFinished() {
        finishListener?.invoke()
    }

    fun collectAll(shouldCollectFirstFrames: Boolean = true) {
        task?.stopCollection()
        sendCommand(Command.CollectAll(shouldCollectFirstFrames))
    }

    fun cancel() {
        task?.stopCollection()
        sendCommand(Command.Cancel)
    }

    fun collectRanges(ranges: List<LongRange>) {
        // CollectAll and CollectRange share the CMD_COLLECT_RANGES code, so this drops any pending
        // collect request of either kind. Two quick calls leave only the second range list queued.
        removeMessages(CMD_COLLECT_RANGES)
        sendCommand(Command.CollectRange(ranges))
    }

    fun requestParams(params: ThumbRequestParams): Boolean {
        // With no task this is null rather than false, so the params are still queued.
        if (task?.isNewParams(params) == false) {
            return false
        }

        task?.stopCollection()
        // Clears every pending command so that none of them runs before the new params are
        // applied.
        removeCallbacksAndMessages(null)

        sendCommand(Command.RequestParams(params))

        return true
    }

    fun setFinishListener(listener: (() -> Unit)?) {
        finishListener = listener
    }

    fun reset() {
        removeCallbacksAndMessages(null)
        task?.stopCollection()
    }

    override fun handleMessage(msg: Message) {
        val thread = task ?: return
        // Messages whose obj is not a Command are ignored, and so are all messages once task is
        // null.
        val command = msg.obj as? Command ?: return
        when (command) {
            is Command.RequestParams -> {
                thread.startCollection(command.params)
            }

            is Command.CollectAll -> {
                if (command.shouldCollectFirstFrames) {
                    thread.collectFirstFrames()
                }
                thread.collectAllThumbs()
            }

            is Command.CollectRange -> {
                thread.collectIndices(command.ranges)
            }

            is Command.Cancel -> {
                // Cancel does not leave the thread idle: after the stopCollection call in cancel,
                // it runs first-frame collection only.
                thread.collectFirstFrames()
            }

            is Command.Quit -> {
                thread.shutdown()
            }
        }.exhaustive()
    }

    fun release() {
        finishListener = null
        removeCallbacksAndMessages(null)
        // The thread is interrupted before Quit is queued. Quit reaches shutdown only if task is
        // still set when the message is handled.
        task?.interrupt()

        sendCommand(Command.Quit)
    }

    private fun sendCommand(command: Command) {
        // Only RequestParams, Cancel and Quit get their own code. Every other command shares
        // CMD_COLLECT_RANGES.
        val what = when (command) {
            is Command.RequestParams -> PARAMS
            is Command.Cancel -> CANCEL
            is Command.Quit -> QUIT
            else -> CMD_COLLECT_RANGES
        }
        sendMessage(obtainMessage(what, command))
    }

    private companion object {
        const val CANCEL = 1
        const val CMD_COLLECT_RANGES = 2
        const val QUIT = 3
        const val PARAMS = 4
    }

    private sealed class Command {
        data class CollectAll(val shouldCollectFirstFrames: Boolean) : Command()
        object Cancel : Command()
        data class CollectRange(val ranges: List<LongRange>) : Command()
        data class RequestParams(val params: ThumbRequestParams) : Command()
        object Quit : Command()
    }
}
