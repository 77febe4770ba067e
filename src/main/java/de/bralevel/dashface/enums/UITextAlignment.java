/*
 * Declares three text alignment constants with no fields or methods.
 */
package de.bralevel.dashface.enums;

public enum UITextAlignment {
	LEFT,
	CENTER,
	RIGHT
}
