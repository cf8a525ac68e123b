package com.obnovia.xunxin.biz.qqcg.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.obnovia.xunxin.biz.qqcg.R;

/**
 * Base of MainActivity's tab fragments. getTitleBar() gives the TitleBar of the fragment's view:
 * the one its layout holds, else one put in the layout's R.id.title slot, else one put at the top
 * of its root layout.
 */
public class BaseFragment extends Fragment {

	private TitleBar titleBar;

	public TitleBar getTitleBar() {
		if (titleBar != null) return titleBar;
		View root = getView();
		titleBar = findTitleBar(root);
		View slot = root == null ? null : root.findViewById(R.id.title);
		if (titleBar == null && slot instanceof ViewGroup) {
			titleBar = new TitleBar(requireContext());
			((ViewGroup) slot).addView(titleBar, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		} else if (titleBar == null && root instanceof ViewGroup) {
			titleBar = new TitleBar(requireContext());
			ViewGroup group = (ViewGroup) root;
			if (group instanceof LinearLayout) {
				group.addView(titleBar, 0, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				group.addView(titleBar, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}
		return titleBar;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		titleBar = null;
	}

	private static TitleBar findTitleBar(View view) {
		if (view instanceof TitleBar) return (TitleBar) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TitleBar found = findTitleBar(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
