package app.draft

import app.editor.EditorScreen
import app.ui.BaseFragment
import java.util.Stack

// This class is used for restoring callstack. It contains:
// - session : fragment callstack with all fragments
// - forceRestore : whether or not we have a particular fragment we want to start with.
// - entryPoint : this one is used with forceRestore, it has info about particular fragment callstack
//                we want to have.
class SessionRestoreState(
    val session: Stack<BaseFragment>,
    val forceRestore: Boolean,
    val entryPoint: EditorScreen
)
