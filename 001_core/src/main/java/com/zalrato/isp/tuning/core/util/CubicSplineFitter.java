/*
 * Fits a natural cubic spline through sample points. setSamples stores copies of the samples and
 * clears the cache. The first spline call then solves for the second derivatives, and later calls
 * reuse them until new samples arrive. xSample must be in ascending order for the interval search
 * to work.
 */
package com.zalrato.isp.tuning.core.util;

import java.util.Arrays;

/**
 * 自然样条插值拟合
 * 
 *
 */
public class CubicSplineFitter {
	
	private double[] xSample;
	private double[] ySample;
	/**
	 * Holds the second derivative at each sample. During the forward sweep it briefly holds the
	 * elimination factors instead.
	 */
	private double[] splineYSample;
	private int length;
	private boolean initialized = false;
	
	public void setSamples( double[] _xSample, double[] _ySample)
	{
		length = Math.min(_xSample.length, _ySample.length);
		xSample = Arrays.copyOf( _xSample, _xSample.length);
		ySample = Arrays.copyOf( _ySample, _ySample.length);
		
		initialized = false;
	}
	
	public double spline(double x)
	{
		if (length == 0)
			return 0;
		// A single sample has no interval: its value holds for every x.
		if (length == 1)
			return ySample[0];
		
		if (!initialized)
		{
			double[] us = new double[length-1];
			splineYSample = new double[length];
			splineYSample[0] = 0;
			us[0] = 0;
			for (int i = 1; i <= length-2; i++)
			{
				// Forward sweep of the tridiagonal system. The zero start values here and the zero
				// end value set below make the curvature zero at both ends.
				double sig = (xSample[i] - xSample[i-1]) / (xSample[i+1] - xSample[i-1]);
				double p = sig * splineYSample[i-1] + 2;
				splineYSample[i] = (sig-1) / p;
				us[i] = (ySample[i+1] - ySample[i])/(xSample[i+1] - xSample[i])
						- (ySample[i] - ySample[i-1])/(xSample[i] - xSample[i-1]);
				us[i] = (6*us[i]/(xSample[i+1] - xSample[i-1]) - sig*us[i-1]) / p;
				
			}
			double un = 0;
			double qn = 0;
			splineYSample[length-1] = (un - qn * us[length-2]) / (qn*splineYSample[length-2] + 1);
			for (int k = length-2; k>=0; k--)
			{
				splineYSample[k] = splineYSample[k]*splineYSample[k+1]+us[k];
			}
			initialized = true;
		}
		
		int klo = 0;
		int khi = length - 1;
		// Bisection for the interval that brackets x. An x outside the sample range is
		// extrapolated from the first or last interval.
		while (khi - klo > 1)
		{
			int k = (khi + klo) >> 1;
			if (xSample[k] > x)
				khi = k;
			else
				klo = k;
		}
		
		double h = xSample[khi] - xSample[klo];
		// Equal neighbouring x values give an interval of zero width, so the call throws here
		// instead of dividing by zero.
		if (h == 0)
			throw new java.lang.ArithmeticException();
		double a = (xSample[khi] - x) / h;
		double b = (x - xSample[klo]) / h;
		return a*ySample[klo] + b*ySample[khi] + ((a*a*a - a)*splineYSample[klo] + (b*b*b - b)*splineYSample[khi])*(h*h)/6;
	}

}
