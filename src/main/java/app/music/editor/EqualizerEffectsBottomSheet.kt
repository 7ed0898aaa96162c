/*
 * The sheet has no layout file: its view is a horizontal RecyclerView built in code. It gets its
 * view model through Koin's sharedViewModel, so it reads the same equalizer items as its host
 * activity's other screens and applies presets there.
 */
package app.music.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media2.ImageLoader
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

/**
 * The equalizer presets of the selected music effect. A tap applies the preset through the view
 * model (FFmpeg's EqualizerFilter); tapping the checked one removes it.
 */
class EqualizerEffectsBottomSheet : BottomSheetDialogFragment() {

    companion object {
        fun newInstance(): EqualizerEffectsBottomSheet = EqualizerEffectsBottomSheet()
    }

    private val viewModel: MusicEditorViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resolved through Koin with this fragment's context as the parameter. The lazy delegate
        // is local, so a new loader is resolved each time a view is created.
        val imageLoader: ImageLoader by inject { parametersOf(requireContext()) }
        // Each tap hands the tapped item's effect data to the view model, which decides whether to
        // apply the preset or remove it.
        val adapter = EqualizerAdapter(imageLoader) { viewModel.applyCheckableEffect(it.effectData) }
        (view as RecyclerView).adapter = adapter
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, and
        // submitList diffs each new list against the one shown.
        viewModel.getEqualizerItems().observe(viewLifecycleOwner) { adapter.submitList(it) }
    }
}
