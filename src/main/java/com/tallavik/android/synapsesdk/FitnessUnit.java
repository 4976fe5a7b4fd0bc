/*
 * Enumerates length and weight units and unit systems, led by Undefined.
 */
package com.tallavik.android.synapsesdk;

public enum FitnessUnit {
	Undefined, Metric, Imperial, FEET, CM, POUNDS, STONE, KG
}
