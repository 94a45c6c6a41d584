// Small replacement for the ShowcaseView library's sequence of showcases (com.espian.showcaseview, served by no registry), written from the app's callers.
package com.espian.showcaseview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * Shows showcases one after another over the parent view; OK on one hides it and shows the next.
 * After the last one the OnShowcaseAcknowledged listener is told.
 */
public class ShowcaseViews {

	/**
	 * Told once the last showcase has been hidden.
	 */
	public interface OnShowcaseAcknowledged {
		void onShowCaseAcknowledged(ShowcaseView showcaseView);
	}

	/**
	 * One showcase: the view it rings, its title and message resources, the ring's scale and the
	 * options.
	 */
	public static class ItemViewProperties {
		final int viewId;
		final int titleRes;
		final int messageRes;
		final float scale;
		final ShowcaseView.ConfigOptions options;

		public ItemViewProperties(int viewId, int titleRes, int messageRes, float scale,
				ShowcaseView.ConfigOptions options) {
			this.viewId = viewId;
			this.titleRes = titleRes;
			this.messageRes = messageRes;
			this.scale = scale;
			this.options = options;
		}
	}

	private static class Item {
		final ItemViewProperties properties;
		final OnShowcaseEventListener listener;

		Item(ItemViewProperties properties, OnShowcaseEventListener listener) {
			this.properties = properties;
			this.listener = listener;
		}
	}

	private final Activity mActivity;
	private final OnShowcaseAcknowledged mAcknowledged;
	private final LinkedList<Item> mItems = new LinkedList<Item>();
	private int mParentViewId;

	public ShowcaseViews(Activity activity, OnShowcaseAcknowledged acknowledged) {
		mActivity = activity;
		mAcknowledged = acknowledged;
	}

	/**
	 * @param parentViewId the RelativeLayout the showcases are laid over
	 */
	public void setParentViewId(int parentViewId) {
		mParentViewId = parentViewId;
	}

	public void addView(ItemViewProperties properties, OnShowcaseEventListener listener) {
		mItems.add(new Item(properties, listener));
	}

	/**
	 * Shows the next showcase, if there is one.
	 */
	public void show() {
		final Item item = mItems.poll();
		if (item == null) {
			return;
		}
		final ViewGroup parent = (ViewGroup) mActivity.findViewById(mParentViewId);
		ItemViewProperties p = item.properties;
		final ShowcaseView[] shown = new ShowcaseView[1];
		shown[0] = new ShowcaseView(mActivity, p.options, mActivity.getText(p.titleRes),
				mActivity.getText(p.messageRes), parent.findViewById(p.viewId), p.scale,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hide(parent, shown[0], item.listener);
					}
				});
		parent.addView(shown[0], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		item.listener.onShowcaseViewShow(shown[0]);
	}

	private void hide(ViewGroup parent, ShowcaseView view, OnShowcaseEventListener listener) {
		if (view.getParent() == null) {
			return;
		}
		listener.onShowcaseViewHide(view);
		parent.removeView(view);
		listener.onShowcaseViewDidHide(view);
		if (mItems.isEmpty()) {
			mAcknowledged.onShowCaseAcknowledged(view);
		} else {
			show();
		}
	}
}
