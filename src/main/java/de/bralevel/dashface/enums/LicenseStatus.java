/*
 * Declares six license status constants with no fields or methods.
 */
package de.bralevel.dashface.enums;

public enum LicenseStatus {
	NoLicense,
	LicenseRequested,
	LicenseValid,
	LicenseInvalid,
	LicenseUpdateRequested,
	LicenseExpired
}
