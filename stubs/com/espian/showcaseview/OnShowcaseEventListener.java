// Stand-in for the ShowcaseView library's listener (com.espian.showcaseview, served by no registry), written from the app's callers.
package com.espian.showcaseview;

/**
 * Told when a showcase overlay is shown and when it hides: onShowcaseViewHide as hiding starts,
 * onShowcaseViewDidHide once it is gone.
 */
public interface OnShowcaseEventListener {

	void onShowcaseViewHide(ShowcaseView showcaseView);

	void onShowcaseViewDidHide(ShowcaseView showcaseView);

	void onShowcaseViewShow(ShowcaseView showcaseView);
}
