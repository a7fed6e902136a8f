package com.bririra.ui.showcaseview;

/**
 * Told when a showcase starts to show, when it starts to hide and when it is gone.
 */
public interface OnShowcaseEventListener {

    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}
