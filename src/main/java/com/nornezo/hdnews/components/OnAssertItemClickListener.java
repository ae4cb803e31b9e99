/*
 * Callback receiving the ColumnItem of a clicked banner page.
 */
package com.nornezo.hdnews.components;

import com.nornezo.hdnews.model.ColumnItem;

public interface OnAssertItemClickListener {
    void onClick(ColumnItem assetItem);
}
