/*
 * Builds a searchable three-level tree of track categories from a play-music response, or turns
 * the response's error into a failed Result. Categories, their groups and each group's channels
 * become TrackCategory values. Each one is wrapped in a TreeSearcher.TreeNode and linked twice:
 * through its parent field and through addChild on the node one level up. All of them hang under a
 * synthetic root, and the finished root node is handed to TreeSearcher. Context is only used to
 * resolve random background image URIs.
 */
package app.belnoro

import android.content.Context
import android.net.Uri
import app.garnerex.ApiException.UnknownError
import app.garnerex.Result
import app.cache.TreeSearcher
import com.fenriro.sdk.garnerex.domain.TrackCategory
import com.fenriro.sdk.garnerex.tallarel.GetPlayMusicResponse
import tallarel.ApiException as TallarelApiException

class CategoryResponseMapper(
    private val apiExceptionParser: ApiExceptionParser,
    private val context: Context
) : ResponseMapper<GetPlayMusicResponse, TreeSearcher<TrackCategory>> {
    override fun map(params: GetPlayMusicResponse): Result<TreeSearcher<TrackCategory>> {
        val responseCategories = params.data
        val responseError = params.error

        // Data is checked first, so a response carrying both data and an error still maps to
        // Success; with neither, the result is UnknownError.
        return when {
            responseCategories != null -> {

                // The root does not come from the response: it has id 0, CATEGORY type, no image
                // and no parent, and serves only as the top of the tree.
                val rootNode = TrackCategory(
                    id = 0,
                    title = "",
                    type = TrackCategory.TrackType.CATEGORY,
                    imageUri = Uri.EMPTY,
                    parent = null
                )

                val rootTreeNode = TreeSearcher.TreeNode(rootNode)

                responseCategories.categories.forEach { responseCategory ->
                    val category = TrackCategory(
                        id = responseCategory.categoryId,
                        title = responseCategory.name,
                        type = TrackCategory.TrackType.CATEGORY,
                        imageUri = ResourceUriProvider.pickResourceUri(context),
                        parent = rootNode
                    )
                    val categoryNode = TreeSearcher.TreeNode(category)

                    // For example, two categories each holding three groups of four channels give
                    // 1 + 2 + 6 + 24 = 33 nodes, root included.
                    responseCategory.groups.forEach { group ->
                        val mGroup = TrackCategory(
                            id = group.groupId,
                            title = group.name,
                            type = TrackCategory.TrackType.GROUPS,
                            imageUri = ResourceUriProvider.pickResourceUri(context),
                            parent = category
                        )
                        val mNode = TreeSearcher.TreeNode(mGroup)

                        // Channels are the leaves: they are typed TRACKS and get Uri.EMPTY instead
                        // of a random background.
                        group.channels.forEach { channel ->
                            val mChannel = TrackCategory(
                                id = channel.channelId,
                                title = channel.name,
                                type = TrackCategory.TrackType.TRACKS,
                                imageUri = Uri.EMPTY,
                                parent = mGroup
                            )
                            val channelNode = TreeSearcher.TreeNode(mChannel)
                            mNode.addChild(channelNode)
                        }

                        categoryNode.addChild(mNode)
                    }

                    rootTreeNode.addChild(categoryNode)
                }

                Result.Success(TreeSearcher(rootTreeNode))
            }

            responseError != null -> {
                Result.Failure(
                    apiExceptionParser.parse(
                        TallarelApiException(code = responseError.code, message = responseError.text)
                    )
                )
            }

            else -> {
                Result.Failure(UnknownError())
            }
        }
    }
}
