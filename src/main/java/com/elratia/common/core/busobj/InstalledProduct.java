/*
 * Builds a product label from its number alone; no product table is consulted.
 */
package com.elratia.common.core.busobj;

/**
 * Products that a target version can name.
 */
public final class InstalledProduct
{
	private InstalledProduct()
	{
	}

	public static String getDescription(int productId)
	{
		return "Product " + productId;
	}
}
