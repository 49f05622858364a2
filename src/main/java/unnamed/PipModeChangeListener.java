package unnamed;

import androidx.core.app.PictureInPictureModeChangedInfo;

public final class PipModeChangeListener implements Consumer {
    public final androidx.fragment.app.m fragment;

    public PipModeChangeListener(androidx.fragment.app.m host) {
        this.fragment = host;
    }

    @Override
    public final void accept(Object obj) {
        PictureInPictureModeChangedInfo pictureInPictureModeChangedInfo = (PictureInPictureModeChangedInfo) obj;
        androidx.fragment.app.m host = this.fragment;
        if (host.J()) {
            host.r(pictureInPictureModeChangedInfo.isInPictureInPictureMode(), false);
        }
    }
}
