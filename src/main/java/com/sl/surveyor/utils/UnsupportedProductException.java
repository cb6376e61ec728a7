/*
 * A licence failure for a product mismatch; its message is built on demand from two fields set
 * after construction.
 */
package com.sl.surveyor.utils;

/**
 * The licence is for other products than this one.
 */
public class UnsupportedProductException extends UnlicensedException
{
	private static final long serialVersionUID = 1L;

	private String licensedProducts;
	private String thisProduct;

	public UnsupportedProductException()
	{
		super();
	}

	public void setLicensedProducts(String licensedProducts)
	{
		this.licensedProducts = licensedProducts;
	}

	public void setThisProduct(String thisProduct)
	{
		this.thisProduct = thisProduct;
	}

	@Override
	public String getMessage()
	{
		// Without the licensed products the message is generic; with them it names both sides,
		// e.g. "The license covers A, not B."
		if (licensedProducts == null)
			return "The license does not cover this product.";
		return "The license covers " + licensedProducts + ", not " + thisProduct + ".";
	}
}
