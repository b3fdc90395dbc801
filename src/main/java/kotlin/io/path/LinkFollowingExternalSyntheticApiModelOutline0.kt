/*
 * Wraps Android accessibility and input-method constructors, one java.nio exception constructor
 * and one EditorInfo setter in static functions on a single class. The functions share no state
 * and need no call order, and each forwards its arguments unchanged.
 */
package kotlin.io.path

import android.graphics.Region
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import java.nio.file.FileSystemException

class LinkFollowingExternalSyntheticApiModelOutline0 {
    companion object {
        @JvmStatic
        fun newCollectionItemInfoBuilder(): AccessibilityNodeInfo.CollectionItemInfo.Builder {
            return AccessibilityNodeInfo.CollectionItemInfo.Builder()
        }

        @JvmStatic
        fun newSelection(selectionPosition: AccessibilityNodeInfo.SelectionPosition, selectionPosition1: AccessibilityNodeInfo.SelectionPosition): AccessibilityNodeInfo.Selection {
            return AccessibilityNodeInfo.Selection(selectionPosition, selectionPosition1)
        }

        @JvmStatic
        fun newSelectionPosition(view: View, i: Int): AccessibilityNodeInfo.SelectionPosition {
            return AccessibilityNodeInfo.SelectionPosition(view, i)
        }

        @JvmStatic
        fun newSelectionPositionRange(view: View, i: Int, i1: Int): AccessibilityNodeInfo.SelectionPosition {
            return AccessibilityNodeInfo.SelectionPosition(view, i, i1)
        }

        @JvmStatic
        fun newNodeSelectionPosition(accessibilityNodeInfo: AccessibilityNodeInfo, i: Int): AccessibilityNodeInfo.SelectionPosition {
            return AccessibilityNodeInfo.SelectionPosition(accessibilityNodeInfo, i)
        }

        @JvmStatic
        fun newTouchDelegateInfo(map: Map<Region, View>): AccessibilityNodeInfo.TouchDelegateInfo {
            return AccessibilityNodeInfo.TouchDelegateInfo(map)
        }

        @JvmStatic
        fun newFileSystemException(str: String?): FileSystemException {
            return FileSystemException(str)
        }

        @JvmStatic
        fun noOp() {}

        @JvmStatic
        fun setContentMimeTypes(editorInfo: EditorInfo, array: Array<String>?) {
            editorInfo.contentMimeTypes = array
        }

        @JvmStatic
        fun noOpAlternate() {}

        @JvmStatic
        fun noOpSpare() {}
    }
}
