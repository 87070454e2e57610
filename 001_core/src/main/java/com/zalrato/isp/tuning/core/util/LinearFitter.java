/*
 * Interpolates linearly between stored copies of the samples. xSample must be in ascending order,
 * and an x outside the range extends the end segment.
 */
package com.zalrato.isp.tuning.core.util;

import java.util.Arrays;

/**
 * 线性插值拟合
 * 
 *
 */
public class LinearFitter {
	
	private double[] xSample;
	private double[] ySample;
	private int length;
	
	public void setSamples( double[] _xSample, double[] _ySample)
	{
		// Only the shorter array's length is used; extra entries in the longer array are ignored.
		length = Math.min(_xSample.length, _ySample.length);
		xSample = Arrays.copyOf( _xSample, _xSample.length);
		ySample = Arrays.copyOf( _ySample, _ySample.length);
	}
	
	public double spline(double x)
	{
		if (length == 0)
			return 0;
		// A single sample has no interval: its value holds for every x.
		if (length == 1)
			return ySample[0];
		
		int klo = 0;
		int khi = length - 1;
		while (khi - klo > 1)
		{
			int k = (khi + klo) >> 1;
			if (xSample[k] > x)
				khi = k;
			else
				klo = k;
		}
		
		double h = xSample[khi] - xSample[klo];
		if (h == 0)
			throw new java.lang.ArithmeticException();
		double a = (xSample[khi] - x) / h;
		// Worked example: with samples x {0,10} and y {0,100}, x=2.5 gives a=0.75 and 100 -
		// 0.75*100 = 25.
		return ySample[khi] - a*(ySample[khi] - ySample[klo]);
	}
}
