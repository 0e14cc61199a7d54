// Stand-in for the Google Analytics (v1) e-commerce Item: one purchased item of an order.
package com.google.android.apps.analytics;

public class Item
{
	private final String orderId;
	private final String itemSku;
	private final double itemPrice;
	private final long itemCount;
	private final String itemName;
	private final String itemCategory;

	private Item(Builder b)
	{
		orderId = b.orderId;
		itemSku = b.itemSku;
		itemPrice = b.itemPrice;
		itemCount = b.itemCount;
		itemName = b.itemName;
		itemCategory = b.itemCategory;
	}

	@Override
	public String toString()
	{
		return "order=" + orderId + " sku=" + itemSku + " name=" + itemName + " category=" + itemCategory
				+ " price=" + itemPrice + " count=" + itemCount;
	}

	public static class Builder
	{
		private final String orderId;
		private final String itemSku;
		private final double itemPrice;
		private final long itemCount;
		private String itemName;
		private String itemCategory;

		public Builder(String orderId, String itemSku, double price, long count)
		{
			this.orderId = orderId;
			this.itemSku = itemSku;
			this.itemPrice = price;
			this.itemCount = count;
		}

		public Builder setItemCategory(String category)
		{
			itemCategory = category;
			return this;
		}

		public Builder setItemName(String name)
		{
			itemName = name;
			return this;
		}

		public Item build()
		{
			return new Item(this);
		}
	}
}
