/*
 * Three quality levels for server-side chart images, declared from lowest to highest.
 */
package com.sl.surveyor.functions;

/**
 * Rendering quality of server-side chart images. Stored by name in the user property
 * chart.image.quality and passed to the chart functions through the context key
 * "chart-image-quality". Only HIGH draws with antialiasing.
 */
public enum ChartImageQuality
{
	LOW,
	MEDIUM,
	HIGH
}
