/*
 * Rounds a number to a given count of decimal places by scaling by ten to that power, rounding,
 * then scaling back: 3.14159 with precision 2 becomes 314.159, rounds to 314, and returns 3.14.
 */
package com.bribero.core.math;

public class MathUtil {
	
    public static double round(double Value, int Precision) {
    	int Precision2 = 1;
    	for (int Index = 0; Index < Precision; Index++)
    		Precision2 *= 10;
    	double Precision2AsDouble = Precision2;
        return Math.round(Value * Precision2AsDouble) / Precision2AsDouble;
    }
    
    public static double round(float Value, int Precision) {
    	int Precision2 = 1;
    	for (int Index = 0; Index < Precision; Index++)
    		Precision2 *= 10;
    	float Precision2AsFloat = Precision2;
        return Math.round(Value * Precision2AsFloat) / Precision2AsFloat;
    }
}
