// Stand-in for the face recognizer set-up of the native face-AR SDK (recognizer.b_2.m(paths,
// token)): keeps the resource folders it was given. It checks no token and unlocks nothing.
package com.fenriro.sdk.recognizer

import java.io.File

object b_2 {
    var resourcePaths: List<String> = emptyList()
        private set

    @JvmStatic
    fun m(paths: ArrayList<String>, token: String) {
        require(paths.all { File(it).isDirectory }) { "Recognizer resources missing: $paths" }
        resourcePaths = paths.toList()
    }
}
