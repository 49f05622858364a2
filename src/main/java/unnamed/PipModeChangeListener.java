/*
 * Consumer that forwards picture-in-picture mode changes to a FragmentManager, but only while that
 * manager's parent is added; changes arriving at other times are ignored.
 */
package unnamed;

import androidx.core.app.PictureInPictureModeChangedInfo;

public final class PipModeChangeListener implements Consumer {
    public final androidx.fragment.app.FragmentManager fragmentManager;

    public PipModeChangeListener(androidx.fragment.app.FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void accept(Object info) {
        // The cast assumes the consumer is registered only for PictureInPictureModeChangedInfo;
        // any other input throws ClassCastException.
        PictureInPictureModeChangedInfo pictureInPictureModeChangedInfo = (PictureInPictureModeChangedInfo) info;
        if (fragmentManager.isParentAdded()) {
            fragmentManager.dispatchPictureInPictureModeChanged(pictureInPictureModeChangedInfo.isInPictureInPictureMode(), false);
        }
    }
}
