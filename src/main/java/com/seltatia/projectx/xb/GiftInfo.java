/*
 * Holds one gift's id, name, price and price type in public fields that the constructor sets.
 */
package com.seltatia.projectx.xb;

public class GiftInfo { // 礼品信息

	public int nID;
	public String Name;
	public int nPrices;
	public int nPricesType;

	public GiftInfo(int nID, String Name, int nPrices, int nPricesType) {
		this.nID = nID;
		this.Name = Name;
		this.nPrices = nPrices;
		this.nPricesType = nPricesType;
	}
}
