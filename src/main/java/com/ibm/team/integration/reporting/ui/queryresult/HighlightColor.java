/*
 * Holds an RGB color with an alpha value and blends highlight colors into it, giving an opaque
 * result that is written out as a CSS rgb() or rgba() string.
 */
package com.ibm.team.integration.reporting.ui.queryresult;

public class HighlightColor {
	
	private int r, g, b;
	private float a;
	
	public HighlightColor (int r, int g, int b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	public HighlightColor duplicate () {
		return new HighlightColor(r, g, b, a);
	}
	
	/**
	 * Blends newColor over this color in place. For example, a base of (0,0,255,0.5) is first
	 * flattened to (127,127,255); mixing in (255,0,0,0.5) then gives (191,63,127) with alpha 1.
	 */
	public void mixColor (HighlightColor newColor) {
		// An alpha of 0 changes nothing, and an alpha of exactly 1 replaces the color outright.
		if (newColor == null || newColor.a == 0) {
			return;
		} else if (newColor.a == 1) {
			this.r = newColor.r;
			this.g = newColor.g;
			this.b = newColor.b;
			this.a = newColor.a;
			return;
		}
		
		int[] rgb = new int[3];
		rgb[0] = this.r;
		rgb[1] = this.g;
		rgb[2] = this.b;
		
		// A translucent base color is first composited onto white (255) so that the blend below
		// starts from an opaque color.
		if (this.a > 0 && this.a < 1) {
			// it means the current base color has opacity lower than 1, we need to update it as
			// it will remain opacity lower than 1 after composite.
			float oldColorFactor = 1 - this.a;
			float red = 	this.a*rgb[0] + oldColorFactor*255;
			float green = 	this.a*rgb[1] + oldColorFactor*255;
			float blue = 	this.a*rgb[2] + oldColorFactor*255;
			
			rgb[0] = toColorComponentValue(red);
			rgb[1] = toColorComponentValue(green);
			rgb[2] = toColorComponentValue(blue);
		}
		
		// Standard source-over blending: the new color's alpha weights its own components, and the
		// remainder weights the base.
		float oldColorFactor = 1 - newColor.a;
		float red = 	newColor.a*newColor.r + oldColorFactor*rgb[0];
		float green = 	newColor.a*newColor.g + oldColorFactor*rgb[1];
		float blue = 	newColor.a*newColor.b + oldColorFactor*rgb[2];
		
		this.r = toColorComponentValue(red);
		this.g = toColorComponentValue(green);
		this.b = toColorComponentValue(blue);
		this.a = 1;
	}
	
	/**
	 * Truncates toward zero and then clamps to 0..255, so 127.5 becomes 127.
	 */
	private static int toColorComponentValue (float floatValue) {
		int value=(int)floatValue;
		if (value > 255) {
			value = 255;
		}
		if (value < 0) {
			value = 0;
		}
		return value;
	}
	
	public String getRgbString () {
		StringBuffer sb = new StringBuffer();
		// Only an alpha of exactly 1 yields rgb(r,g,b); any other alpha yields rgba(r,g,b,a), for
		// example rgba(10,20,30,0.5).
		if (a == 1) {
			sb.append("rgb(");
		} else {
			sb.append("rgba(");
		}
		sb.append(this.r).append(',');
		sb.append(this.g).append(',');
		sb.append(this.b);
		
		if (a != 1) {
			sb.append(',').append(a);
		}
		sb.append(')');
		
		return sb.toString();
	}
	
	@Override
	public String toString () {
		return getRgbString();
	}
}
