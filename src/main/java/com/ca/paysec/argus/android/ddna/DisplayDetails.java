/*
 * Collects the density values of the default display into the "display" bucket and lets callers
 * switch those five attributes' collect and disable flags by identifier. The attributes are
 * static, so every DisplayDetails instance shares them and their flags. collectAttributeValues
 * reads one DisplayMetrics snapshot and appends each attribute, and its timing is bracketed by
 * startTime and stopTime.
 */
package com.ca.paysec.argus.android.ddna;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;

class DisplayDetails extends AttributeBucket {
	
	
	/**
	 * Static and shared, so flags and values set through any instance apply to all of them.
	 */
	private static Attribute displayDensity = new Attribute("density", AttributeIdentifier.A131);
	private static Attribute displayDensityDpi= new Attribute("densityDpi", AttributeIdentifier.A132);
	private static Attribute displayScaledDensity= new Attribute("scaledDensity", AttributeIdentifier.A133);
	private static Attribute displayXDPI= new Attribute("xdpi", AttributeIdentifier.A134);
	private static Attribute displayYDPI= new Attribute("ydpi", AttributeIdentifier.A135);
	
	DisplayDetails(Context context) {
		super(context, "display");
	}
	
	@Override
	public void configureBucket(List<AttributeIdentifier> attributeIdsList, boolean configureAttribute) {
		// Identifiers other than A131 to A135 fall to the default case and are ignored, as are
		// duplicates after the first, since each simply sets the same flag again.
		for (AttributeIdentifier attributeName : attributeIdsList) {
			switch (attributeName) {
			case A131:
				displayDensity.isCollected = configureAttribute;
				break;
			case A132:
				displayDensityDpi.isCollected = configureAttribute;
				break;
			case A133:
				displayScaledDensity.isCollected = configureAttribute;
				break;
			case A134:
				displayXDPI.isCollected = configureAttribute;
				break;
			case A135:
				displayYDPI.isCollected = configureAttribute;
				break;
			default:
				break;
			}
		}
		
	}
	
	@Override
	public void setDisabledAttribute(List<AttributeIdentifier> attributeList, boolean disableAttribute) {
		for (AttributeIdentifier attributeName : attributeList) {
			switch (attributeName) {
			case A131:
				displayDensity.isDisabled = disableAttribute;
				break;
			case A132:
				displayDensityDpi.isDisabled = disableAttribute;
				break;
			case A133:
				displayScaledDensity.isDisabled = disableAttribute;
				break;
			case A134:
				displayXDPI.isDisabled = disableAttribute;
				break;
			case A135:
				displayYDPI.isDisabled = disableAttribute;
				break;
			default:
				break;
			}
		}
		
	}
	

	@Override
	public void collectAttributeValues() {
		try {
			startTime();
			DisplayMetrics densityMetrics = new DisplayMetrics();
			WindowManager windowManager = ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE));
			// Fills densityMetrics in place; the five fields below are read from this one
			// snapshot.
			windowManager.getDefaultDisplay().getMetrics(densityMetrics);
			

			// Values become strings through String.valueOf, for example a density of 3.0f gives
			// "3.0" and a densityDpi of 480 gives "480". Each attribute is appended whatever its
			// flags are.
			displayDensity.attrValue = String.valueOf(densityMetrics.density);
			bucketAttributeList.add(displayDensity);
			
			displayDensityDpi.attrValue = String.valueOf(densityMetrics.densityDpi);
			bucketAttributeList.add(displayDensityDpi);
			
			displayScaledDensity.attrValue = String.valueOf(densityMetrics.scaledDensity);
			bucketAttributeList.add(displayScaledDensity);
			
			displayXDPI.attrValue = String.valueOf(densityMetrics.xdpi);
			bucketAttributeList.add(displayXDPI);
			
			displayYDPI.attrValue = String.valueOf(densityMetrics.ydpi);
			bucketAttributeList.add(displayYDPI);
			
			
			stopTime();
		} catch (Exception e) {
			// The timer is stopped here too so the bucket's time is still recorded. Attributes
			// appended before the failure stay in the list.
			stopTime();
			Logger.e("Failed to collect display details.",e);
		}

	}
}
