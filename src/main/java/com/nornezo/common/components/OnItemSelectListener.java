/*
 * Callback reporting either the selected strings or that nothing was selected.
 */
package com.nornezo.common.components;

import java.util.List;

public interface OnItemSelectListener {
	void onSelected(List<String> selectData);
	void onNoneSelect();
}
