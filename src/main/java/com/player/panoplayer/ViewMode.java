package com.player.panoplayer;

/**
 * The display modes a panorama can be viewed in.
 */
public enum ViewMode {
    /** Perspective view from the centre of the sphere */
    VIEWMODE_DEF,
    /** Perspective view from behind the centre, showing more of the sphere */
    VIEWMODE_FISHEYE,
    /** Stereo view, one eye beside the other */
    VIEWMODE_VR,
    /** Stereo view, left eye in the left half and right eye in the right half */
    VIEWMODE_VR_HORIZONTAL,
    /** Stereo view, left eye in the bottom half and right eye in the top half */
    VIEWMODE_VR_VERTICAL,
    /** The image drawn flat, fitted into the view */
    VIEWMODE_PLANE,
    /** Perspective view from the edge of the sphere looking through it */
    VIEWMODE_LITTLEPLANET,
    /** The sphere seen from outside */
    VIEWMODEL_SPHERE,
    /** The panorama unwrapped to a flat 2:1 grid */
    VIEWMODEL_LINEFLAT,
    /** Flat grid of a wide-angle lens image */
    VIEWMODEL_WIDE_ANGLE,
    /** The two halves of the sphere drawn side by side, front and back */
    VIEWMODE_FRONTBACK
}
