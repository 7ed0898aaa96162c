/*
 * Holds a tree of TreeNode values linked through addChild. find searches it depth first from root
 * and returns the first node whose data equals the search value. Nodes compare and hash by their
 * data alone.
 */
package app.cache

class TreeSearcher<T>(val root: TreeNode<T>) {
    class TreeNode<T>(val data: T) {
        private var parent: TreeNode<T>? = null
        var children: List<TreeNode<T>> = emptyList()
            private set

        fun addChild(child: TreeNode<T>) {
            child.parent = this
            // This builds a new list instead of changing the current one, so a children list read
            // earlier stays the same.
            children = children + child
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }

            if (other !is TreeNode<*>) {
                return false
            }

            if (data != other.data) {
                return false
            }

            return true
        }

        override fun hashCode(): Int {
            return data?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Node(data=$data)"
        }
    }

    /**
     * The node itself is checked before its children, and children are checked in list order. For
     * root A with children B and C, the order is A, then B and its subtree, then C. The result is
     * null if nothing matches.
     */
    private fun findNode(currentNode: TreeNode<T>, searchData: T): TreeNode<T>? {
        return when {
            currentNode.data == searchData -> currentNode
            currentNode.children.isNotEmpty() -> {
                var result: TreeNode<T>? = null
                for (i in currentNode.children.indices) {
                    // The loop stops after the first child subtree that returns a match, so later
                    // siblings are not searched.
                    if (result != null) break
                    result = findNode(currentNode.children[i], searchData)
                }
                result
            }
            else -> null
        }
    }

    fun find(dataToFind: T): TreeNode<T>? = findNode(root, dataToFind)

}
