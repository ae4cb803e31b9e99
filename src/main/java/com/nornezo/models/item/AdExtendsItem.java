/*
 * Serializable holder for an ad's logo and text; AssetItem fills it.
 */
package com.nornezo.models.item;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AdExtendsItem implements Serializable {
    public String ad_logo;
    public String ad_text;
}
