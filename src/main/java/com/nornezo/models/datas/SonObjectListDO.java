/*
 * Serializable holder for SonListDO items grouped as a list of lists.
 */
package com.nornezo.models.datas;

import java.io.Serializable;
import java.util.List;

public class SonObjectListDO implements Serializable {
	public List<List<SonListDO>> datas;

}
