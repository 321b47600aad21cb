package com.galroro.classes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An offer of the user, as the server describes it (the field names are the JSON keys, see
 * /newOffer.php's parameters).
 */
@DatabaseTable(tableName = "offers")
public class OfferItem {
	@DatabaseField(id = true)
	private String offerid;
	@DatabaseField
	private String userId;
	// "desc" is an SQL keyword, so the column has another name
	@DatabaseField(columnName = "description")
	private String desc;
	@DatabaseField
	private String price;
	@DatabaseField
	private String phone;
	@DatabaseField
	private String address;
	@DatabaseField
	private String pict;
	@DatabaseField
	private String lat;
	@DatabaseField
	private String lon;

	public OfferItem() {
	}

	public String getOfferid() {
		return offerid;
	}

	public String getDesc() {
		return desc;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getPict() {
		return pict;
	}

	public String getPrice() {
		return price;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}
}
